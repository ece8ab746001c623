/*
 * Sorts how the device is held into three states, from pitch and roll.
 */
package com.eldazo.scanm.common.widget.orientation;

/**
 * How the device is held, judged from pitch and roll in degrees: lying flat (both within 45
 * degrees of level), upright on its short edge (portrait) or on its long edge (landscape).
 */
public enum Orientation {
    FLAT, PORTRAIT, LANDSCAPE;

    public static Orientation of(float pitch, float roll) {
        if (Math.abs(pitch) < 45 && Math.abs(roll) < 45) {
            return FLAT;
        }
        // Ties go to PORTRAIT: pitch 60 with roll 60 is PORTRAIT, and pitch 10 with roll 80 is
        // LANDSCAPE.
        return Math.abs(pitch) >= Math.abs(roll) ? PORTRAIT : LANDSCAPE;
    }
}
