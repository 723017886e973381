package com.gallanex.util;

import com.gallanex.model.EffectItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The voice effects, in the order of the native library's effect table.
 */
public class EffectConfig {
    public static final String[] effectNames = {"Normal", "High", "Deep", "Robot", "Echo"};
    public static List<EffectItem> effects = new ArrayList<>();

    static {
        for (String name : effectNames) {
            effects.add(new EffectItem(name));
        }
    }
}
