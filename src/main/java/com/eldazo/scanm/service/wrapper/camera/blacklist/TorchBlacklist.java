/*
 * Decides whether the torch may be used on a model, by a case-insensitive match against the list.
 * An empty list allows every model.
 */
package com.eldazo.scanm.service.wrapper.camera.blacklist;

/**
 * Device models whose torch must not be switched on through the camera parameters.
 */
public final class TorchBlacklist {
    /** Models listed here report torch support but fail when it is used; none is known yet. */
    private static final String[] MODELS = {};

    private TorchBlacklist() {
    }

    public static boolean isSupported(String model) {
        for (String listed : MODELS) {
            if (listed.equalsIgnoreCase(model)) {
                return false;
            }
        }
        return true;
    }
}
