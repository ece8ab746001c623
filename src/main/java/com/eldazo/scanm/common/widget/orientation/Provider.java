/*
 * Each constant builds the OrientationProvider for one source through that provider class's
 * getInstance, so switching the source means choosing another constant.
 */
package com.eldazo.scanm.common.widget.orientation;

import android.app.Activity;

import com.eldazo.scanm.common.widget.orientation.provider.ProviderAccelerometer;
import com.eldazo.scanm.common.widget.orientation.provider.ProviderOrientation;

/** The orientation sources; the setting "preference_sensor" holds a constant's name. */
public enum Provider {
    ACCELEROMETER {
        @Override
        public OrientationProvider getProvider(Activity activity) {
            return ProviderAccelerometer.getInstance(activity);
        }
    },
    ORIENTATION {
        @Override
        public OrientationProvider getProvider(Activity activity) {
            return ProviderOrientation.getInstance(activity);
        }
    };

    public abstract OrientationProvider getProvider(Activity activity);
}
