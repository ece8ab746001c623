/*
 * Turns paired accelerometer and magnetic-field readings into pitch and roll in degrees, measured
 * relative to the screen's current rotation. getSensorTypes names the two sensors needed.
 * onSensorChanged stores each reading until both are present, then builds a rotation matrix,
 * remaps it for displayRotation and writes the inherited pitch and roll fields. getInstance hands
 * out one shared instance.
 */
package com.eldazo.scanm.common.widget.orientation.provider;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.Surface;

import com.eldazo.scanm.common.widget.orientation.OrientationProvider;

import java.util.Arrays;
import java.util.List;

/**
 * Class uses accelerometer and compass to detect position of the device
 */
public class ProviderAccelerometer extends OrientationProvider {

    /**
     * Working buffers reused on every event; getRotationMatrix and remapCoordinateSystem accept
     * 4x4 matrices, and orientationAngles receives azimuth, pitch and roll in radians.
     */
    private float[] rotationMatrix = new float[16];
    private float[] remappedMatrix = new float[16];
    private float[] inclinationMatrix = new float[16];
    private float[] orientationAngles = new float[3];
    /**
     * Shared by all callers: the Activity passed to the first getInstance call is the one used,
     * and later arguments are ignored.
     */
    private static OrientationProvider instance = null;
    /**
     * Latest reading of each sensor, or null until one arrives after the last computed result.
     */
    private float[] gravity;
    private float[] geomagnetic;

    private ProviderAccelerometer(Activity activity) {
        super(activity);
    }

    public static OrientationProvider getInstance(Activity activity) {
        if(instance == null) {
            instance = new ProviderAccelerometer(activity);
        }

        return instance;
    }

    @Override
    protected List<Integer> getSensorTypes() {
        return Arrays.asList(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
    }

    @Override
    protected void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Values are cloned so the stored reading stays fixed when later events arrive.
            gravity = event.values.clone();
        }
        if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = event.values.clone();
        }

        if (gravity != null && geomagnetic != null){
            // getRotationMatrix returns false when it cannot produce a matrix; then pitch and roll
            // stay unchanged and both readings are kept for the next event.
            if(SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic)) {
                // Remaps device axes so pitch and roll follow the screen; at ROTATION_90 the
                // device Y axis becomes the new X axis and minus X becomes the new Y.
                switch (this.displayRotation) {
                    case Surface.ROTATION_90:
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y,
                                SensorManager.AXIS_MINUS_X, remappedMatrix);
                        break;
                    case Surface.ROTATION_180:
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X,
                                SensorManager.AXIS_MINUS_Y, remappedMatrix);
                        break;
                    case Surface.ROTATION_270:
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y,
                                SensorManager.AXIS_X, remappedMatrix);
                        break;
                    case Surface.ROTATION_0:
                    default:
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X,
                                SensorManager.AXIS_Y, remappedMatrix);
                        break;

                }
                SensorManager.getOrientation(remappedMatrix, orientationAngles);

                // Converts radians to degrees, e.g. 0.5236 rad gives 30; roll is negated.
                pitch = (float)(orientationAngles[1] * 180 / Math.PI);
                roll = -(float)(orientationAngles[2] * 180 / Math.PI);
                // Clearing both readings makes the next result wait for a fresh sample from each
                // sensor, so one new reading is never paired with an older one.
                gravity = null;
                geomagnetic = null;
            }
        }
    }
}
