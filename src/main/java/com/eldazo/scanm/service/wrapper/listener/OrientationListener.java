/*
 * Callbacks for orientation updates and for the outcome of resetting or saving a calibration.
 */
package com.eldazo.scanm.service.wrapper.listener;

import com.eldazo.scanm.common.widget.orientation.Orientation;

/** Receives the device orientation from an OrientationProvider. */
public interface OrientationListener {
    /**
     * pitch and roll are in degrees, as the provider computed them.
     */
    void onOrientationChanged(Orientation orientation, float pitch, float roll);

    void onCalibrationReset(boolean success);

    void onCalibrationSaved(boolean success);
}
