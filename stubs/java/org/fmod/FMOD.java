/*
 * Stand-in for FMOD's Java side, which is not served here. The sound engine itself is the native
 * stand-in stubs/native/fmod.c, which needs no Java set-up: init and close have nothing to do.
 */
package org.fmod;

import android.content.Context;

public class FMOD {
    public static void init(Context context) {
    }

    public static void close() {
    }
}
