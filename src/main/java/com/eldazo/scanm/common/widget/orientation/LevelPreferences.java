/*
 * Holds the accelerometer value of the orientation sensor setting.
 */
package com.eldazo.scanm.common.widget.orientation;

/** Values of the orientation setting "preference_sensor". */
public class LevelPreferences {
    public static final String PROVIDER_ACCELEROMETER = "ACCELEROMETER";
}
