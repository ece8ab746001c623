/*
 * Reads pitch and roll in degrees straight from the orientation sensor (values[1] and values[2])
 * and adjusts them for displayRotation, storing the results in the inherited pitch and roll
 * fields. getInstance keeps one shared instance, tied to the Activity of its first call.
 */
package com.eldazo.scanm.common.widget.orientation.provider;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.view.Surface;

import com.eldazo.scanm.common.widget.orientation.OrientationProvider;

import java.util.Arrays;
import java.util.List;

public class ProviderOrientation extends OrientationProvider {

    private static OrientationProvider instance = null;
    /**
     * Holds the pre-swap pitch while pitch and roll trade places.
     */
    private float lastPitch;

    private ProviderOrientation(Activity activity) {
        super(activity);
    }

    public static OrientationProvider getInstance(Activity activity) {
        if(instance == null) {
            instance = new ProviderOrientation(activity);
        }
        return instance;
    }

    @Override
    protected List<Integer> getSensorTypes() {
        return Arrays.asList(Sensor.TYPE_ORIENTATION);
    }

    @Override
    protected void onSensorChanged(SensorEvent event) {
        pitch = event.values[1];
        roll = event.values[2];

        // The 180 and 270 rotations negate both angles; 0 and 90 leave them as read.
        switch (this.displayRotation) {
            case Surface.ROTATION_0:
                break;
            case Surface.ROTATION_90:
                break;
            case Surface.ROTATION_180:
                pitch = -pitch;
                roll = -roll;
                break;
            case Surface.ROTATION_270:
                pitch = -pitch;
                roll = -roll;
                break;
        }

        // In landscape the axes swap: the new pitch is minus the old roll, and the new roll is the
        // old pitch. A roll past ±90 is folded back; e.g. roll 120 with pitch 10 becomes roll 60
        // and pitch -190.
        switch (this.displayRotation) {
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                lastPitch = pitch;
                pitch = -roll;
                roll = lastPitch;
                if (roll > 90) {
                    roll = 180 - roll;
                    pitch = -pitch - 180;
                } else if (roll < -90) {
                    roll = -roll - 180;
                    pitch = 180 - pitch;
                }
                break;
        }
    }
}
