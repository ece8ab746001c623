package com.eldazo.scanm.service.wrapper.camera;

import android.Manifest;
import android.graphics.Point;

import androidx.annotation.RequiresPermission;

/**
 * CameraHelper Adaptive class allows developer to use either camera 1 or 2
 * depending on whether camera 2 is available.
 *
 */

@SuppressWarnings("deprecation")
public abstract class CameraHelperAdaptive extends CameraHelper {

    /**
     * Constructor
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public CameraHelperAdaptive() {
        // Chooses the camera2 wrapper when camera2 is available and camera1 otherwise. The
        // CameraHelper constructor has already returned without creating either.
        if (CameraWrapperBase.isCamera2Available()) {
            Camera2Wrapper.create(CameraInitProvider.getAppContext());
        } else {
            CameraWrapper.create(CameraInitProvider.getAppContext());
        }
        // Registers this helper so Camera2SurfaceView can cast the camera object back to
        // CameraHelperAdaptive.
        CameraWrapperBase.get().setCameraObject(this);
        CameraInstanceData instance = CameraInstanceData.getInstance();
        if (instance != null) {
            CameraSurfaceView sv = instance.getSurfaceView();
            if (sv != null) {
                if (!sv.isSurfaceInitialized()) {
                    sv.initializeSurface();
                }
            }
        }
    }

    /**
     * Opens and closes the camera to see if it exists or is in use.
     * @return true if a camera is available
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public static boolean deviceHasCamera() {
        try {
            // A camera1 open must succeed; under the camera2 wrapper camera2 must also accept
            // camera "0". A SecurityException yields false.
            if (CameraHelper.deviceHasCamera()) {
                return !(CameraWrapperBase.get() instanceof Camera2Wrapper) || Camera2Wrapper.quickQuery("0");
            }
        } catch (SecurityException e) {}
        return false;
    }

    protected abstract Point getPreviewSize(int cameraId);

    /**
     * Applies the client's camera configuration when using camera2 API
     * @param cameraId the camera id
     * @param parameters current configuration string
     * @return the updated configuration string
     */
    public String onConfigureCamera2(int cameraId, String parameters) {
        // The default keeps the configuration string unchanged.
        return parameters;
    }

    /**
     * Sets the maximum number of buffers to allow receiving image frames.
     *
     * @param count the number of image buffers supported
     */
    public void setCamera2ImageBufferCount(int count) {
        // Applies only when the wrapper is a Camera2Wrapper; under camera1 it is ignored.
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        if (cameraWrapper instanceof Camera2Wrapper) {
            Camera2Wrapper c2 = (Camera2Wrapper)cameraWrapper;
            c2.setMaxImageBuffers(count);
        }
    }
}
