package com.talbemex.dms.helpers.camerahelper;

import android.graphics.Point;

import androidx.annotation.RequiresPermission;

/**
 * Most applications that want to use this library will most likely extend CameraHelperAdaptive.  Using this camera
 * helper class will allow an application to identify and process images from an embedded codes such as watermarks and
 * QR codes.  To use the adaptive camera helper, an application must implement the {@link #onConfigureResolution(int)}
 * method within their class.
 */
public abstract class CameraHelperAdaptive extends CameraHelper {

    /**
     * Create a camera adaptive helper object. Creates the Camera2 wrapper when Camera2 is available, otherwise the
     * Camera1 wrapper, and initializes the camera surface if it has not been initialized yet.
     */
    @RequiresPermission(android.Manifest.permission.CAMERA)
    public CameraHelperAdaptive() {
        // The chosen wrapper's create must leave an instance reachable through
        // CameraWrapperBase.get(); otherwise the setCameraObject call below throws
        // NullPointerException.
        if (CameraWrapperBase.isCamera2Available()) {
            Camera2Wrapper.create(CameraInitProvider.getAppContext());
        } else {
            CameraWrapper.create(CameraInitProvider.getAppContext());
        }

        CameraWrapperBase.get().setCameraObject(this);

        // The surface is initialized at most once. When no CameraSurfaceView has registered yet,
        // this step is skipped.
        CameraInstanceData instanceData = CameraInstanceData.getInstance();
        if (instanceData != null) {
            CameraSurfaceView surface = instanceData.getSurface();
            if (surface != null && !surface.isSurfaceInitialized()) {
                surface.initializeSurface();
            }
        }
    }

    @RequiresPermission(android.Manifest.permission.CAMERA)
    public static boolean deviceHasCamera() {

        try {
            // The order matters because of short-circuiting: camera "0" is checked for Camera2
            // only when a camera exists and the current wrapper is Camera2. A SecurityException,
            // such as one from missing camera permission, yields false instead of propagating.
            return CameraHelper.deviceHasCamera() && (!(CameraWrapperBase.get() instanceof Camera2Wrapper) || Camera2Wrapper.isCamera2Acceptable("0"));
        } catch (SecurityException e) {
            return false;
        }
    }


    /**
     * Called when a Camera2 camera is configured. The default implementation returns {@code null}.
     *
     * @param cameraId The id of the camera being configured.
     * @param device The Camera2 device.
     * @return The camera actions to use for the specified camera.
     */
    public String onConfigureCamera2(int cameraId, String device) {
        return null;
    }

    /**
     * Called prior to camera being re-initialized. This method should be used to set the desired resolution.  Requested
     * resolution needs to be supported by your device.
     *
     * @param cameraId The id of the camera being newly initialized or changed.
     * @return A point representing the height and width resolution of the camera, i.e Point(640,480)
     */
    protected abstract Point onConfigureResolution(int cameraId);

    /**
     * This has no effect unless the current wrapper is a Camera2Wrapper.
     */
    public void setCamera2ImageBufferCount(int count)
    {
        final CameraWrapperBase base = CameraWrapperBase.get();

        if(base instanceof Camera2Wrapper) {
            ((Camera2Wrapper)base).setMaxImageBuffers(count);
        }
    }
}
