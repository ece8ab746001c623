/*
 * Base for sensor-driven orientation sources. startListening stores the listener, records the
 * display rotation and registers one shared SensorEventListener for every sensor type the subclass
 * names. Each event goes first to the subclass, which must update pitch and roll, and then to the
 * listener along with the Orientation classified from those values. stopListening removes that
 * single listener from all sensors at once.
 */
package com.eldazo.scanm.common.widget.orientation;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.eldazo.scanm.service.wrapper.listener.OrientationListener;

import java.util.List;

/**
 * Listens to the sensors a subclass names. The subclass turns each event into pitch and roll
 * (degrees); this class then reports them, with the Orientation they give, to the listener.
 */
public abstract class OrientationProvider {

    /**
     * Written by the subclass in onSensorChanged and read right after it, so these always hold the
     * values from the latest event.
     */
    protected float pitch;
    protected float roll;
    /** The display rotation (Surface.ROTATION_*) when listening started. */
    protected int displayRotation;

    private final Activity activity;
    private final SensorManager sensorManager;
    private OrientationListener listener;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            OrientationProvider.this.onSensorChanged(event);
            // Sensors are registered only in startListening, after listener is stored, so listener
            // is set by the time events arrive.
            listener.onOrientationChanged(Orientation.of(pitch, roll), pitch, roll);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    protected OrientationProvider(Activity activity) {
        this.activity = activity;
        this.sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    protected abstract List<Integer> getSensorTypes();

    protected abstract void onSensorChanged(SensorEvent event);

    /** True when the device has every sensor this provider needs. */
    public boolean isSupported() {
        // Asks for the default sensor of each type, and a single missing type makes the whole
        // provider unsupported.
        for (int type : getSensorTypes()) {
            if (sensorManager.getDefaultSensor(type) == null) {
                return false;
            }
        }
        return true;
    }

    public void startListening(OrientationListener listener) {
        this.listener = listener;
        // Read once here, so a rotation that happens while listening is not seen until
        // startListening runs again.
        displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        for (int type : getSensorTypes()) {
            // Call isSupported first, since a type the device lacks yields a null sensor here.
            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(type), SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stopListening() {
        sensorManager.unregisterListener(sensorListener);
    }
}
