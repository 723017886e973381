/*
 * An effect's display name and whether its row shows selected.
 */
package com.gallanex.model;

public class EffectItem {
    public String name;
    public boolean selected;

    public EffectItem(String name) {
        this.name = name;
    }
}
