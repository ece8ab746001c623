/*
 * Decides whether Camera2 may be used: never below Lollipop (SDK 21), and never on a model in the
 * list, matched ignoring case.
 */
package com.eldazo.scanm.service.wrapper.camera.blacklist;

import android.os.Build;

/**
 * Device models (and SDK levels) on which the Camera2 API must not be used.
 */
public final class Camera2Blacklist {
    /** Models whose Camera2 support is known to be broken; none is known yet. */
    private static final String[] MODELS = {};

    private Camera2Blacklist() {
    }

    public static boolean isSupported(String model, int sdkInt) {
        // isSupported("X", 20) is false for any model, because 20 is below 21.
        if (sdkInt < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        for (String listed : MODELS) {
            if (listed.equalsIgnoreCase(model)) {
                return false;
            }
        }
        return true;
    }
}
