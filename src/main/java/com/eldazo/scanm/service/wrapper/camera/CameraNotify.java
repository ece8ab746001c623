package com.eldazo.scanm.service.wrapper.camera;

/**
 * Interface for notifying the app when a camera becomes available for access.
 */
public interface CameraNotify
{
    /**
     * Called when a camera becomes available for use.
     */
    public void onCameraAvailable();
}
