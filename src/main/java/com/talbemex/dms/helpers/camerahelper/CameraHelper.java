package com.talbemex.dms.helpers.camerahelper;

import com.eldazo.scanm.service.wrapper.camera.CameraNotify;
import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.TextureView;

import androidx.annotation.RequiresPermission;

/**
 * Provides abstract interface for creating the camera and using it in an application.
 */
public abstract class CameraHelper {
    private static final String TAG = "CameraHelper";

    @RequiresPermission(Manifest.permission.CAMERA)
    public CameraHelper() {
        // CameraHelperAdaptive instances skip this block; every other helper creates the wrapper
        // and registers itself as its camera object.
        if (!(this instanceof CameraHelperAdaptive)) {
            CameraWrapper.create(CameraInitProvider.getAppContext());
            CameraWrapperBase.get().setCameraObject(this);

            // A surface created before any helper could not find a camera object during its own
            // setup, so it is initialized here.
            CameraInstanceData surfaceData = CameraInstanceData.getInstance();
            if (surfaceData != null) {
                CameraSurfaceView surface = surfaceData.getSurface();
                if (surface != null) {
                    if (!surface.isSurfaceInitialized()) {
                        surface.initializeSurface();
                    }
                }
            }
        }
    }

    /**
     * Enumerates possible camera errors which can occur. These are passed to onError.
     */
    public enum CameraError {
        /**
         * The trailing numbers match each constant's ordinal; inserting or reordering constants
         * makes them wrong.
         */
        None, // 0
        Error_IO_Exception, // 1
        Error_Camera_Not_Available, // 2
        Error_Camera_Access_Exception, // 3
        Error_No_Cameras_Available, // 4
        Error_Camera_Already_Open, // 5
        Error_Camera_Disconnected, // 6
        Error_Camera_Capture_Session_Configuration_Failed, // 7
        Error_Camera_Not_Have_Full_Support, // 8
    }

    /**
     * Check for device camera availability.
     *
     * @return true if camera exists, false if it could not be opened.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public static boolean deviceHasCamera() {
        try {
            // Camera.open returns null when there is no back-facing camera and throws when the
            // camera is in use or missing, so a camera held by another client also reports false.
            Camera temp = Camera.open();
            if (temp != null) {
                temp.release();
                return true;
            }
        }
        catch (RuntimeException exception) {
            Log.i(TAG, "deviceHasCamera fault - no camera found");
            return false;
        }

        return false;
    }

    public static String getDescriptionForErrorCode(CameraError errCode) {
        // None, Error_IO_Exception and Error_No_Cameras_Available fall through to the
        // unknown-error text. A null errCode throws NullPointerException at the switch.
        switch (errCode) {
            case Error_Camera_Access_Exception:
                return CameraInitProvider.getAppContext().getString(R.string.error_camera_text_permission_error);
            case Error_Camera_Not_Available:
                return CameraInitProvider.getAppContext().getString(R.string.error_camera_text_no_camera);
            case Error_Camera_Already_Open:
                return CameraInitProvider.getAppContext().getString(R.string.error_camera_text_already_open);
            case Error_Camera_Disconnected:
                return CameraInitProvider.getAppContext().getString(R.string.error_camera_text_disconnected);
            case Error_Camera_Capture_Session_Configuration_Failed:
                return CameraInitProvider.getAppContext().getString(R.string.error_camera_text_configuration_failed);
            case Error_Camera_Not_Have_Full_Support:
                return CameraInitProvider.getAppContext().getString(R.string.error_camera_text_no_full_support);
            default:
                return CameraInitProvider.getAppContext().getString(R.string.error_camera_text_unknown);
        }
    }

    /**
     * Check for permission to use the camera.
     * @return true If the permission is granted (or if the Android version is below 6.0, where updated permissions system not in use).
     */
    public static boolean haveCameraPermission() {
        // Before Android 6.0, camera permission is granted at install time, so this is always true
        // there.
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || (CameraInitProvider.getAppContext().checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED));
    }

    /**
     * @return the current rotation of the camera
     */
    public int getCameraRotation() {
        CameraWrapperBase wrapper = CameraWrapperBase.get();

        if (wrapper != null) {
            return wrapper.getOrientation();
        }
        // With no wrapper, 90 degrees is returned as the default rotation.
        return 90;
    }

    /**
     * @return true if the camera is actively focusing
     */
    public boolean isCameraFocusing() {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null) {
            return wrapper.isFocusing();
        }
        return false;
    }

    /**
     * @return true if torch is turned on
     */
    public boolean isTorchOn() {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null) {
            return wrapper.isTorchOn();
        }
        return false;
    }

    /**
     * @return true if torch is supported by the device
     */
    public boolean isTorchSupported() {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null) {
            return wrapper.isTorchSupported();
        }
        return false;
    }

    /**
     * Set a listener for camera notifications.
     */
    public void setCameraListener(CameraNotify cameraListener) {
        // Like the other wrapper-forwarding methods, this does nothing when no wrapper exists.
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null) {
            wrapper.setCameraListener(cameraListener);
        }
    }
    /**
     * Set listener to monitor for surface state changes.
     *
     * @param surfaceListener A listener to monitor surface state changes.
     */
    public void setSurfaceTextureListener(TextureView.SurfaceTextureListener surfaceListener) {
        // Does nothing when no CameraInstanceData exists.
        CameraInstanceData data = CameraInstanceData.getInstance();
        if (data != null) {
            data.setSurfaceTextureListener(surfaceListener);
        }
    }

    /**
     * Turn the torch on or off.
     *
     * @param on If true turn on, if false turn off.
     */
    public void setTorch(boolean on) {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null) {
            wrapper.setTorch(on);
        }
    }

    /**
     * Set a handler to run callbacks on.
     *
     * @param handler A handler to run callbacks on, usually a UI thread.
     */
    public void setUIHandler(Handler handler) {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null) {
            wrapper.setUIHandler(handler);
        }
    }

    /**
     * Start reading from the camera.
     */
    public void startPreview() {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null) {
            wrapper.startPreview();
        }
    }

    /**
     * Stop reading from the camera.
     */
    public void stopPreview() {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null) {
            wrapper.stopPreview();
        }
    }

    /**
     * Set the camera focus to the center.
     */
    public void triggerCenterFocus() {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null) {
            wrapper.triggerCenterFocus();
        }
    }

    /**
     * Routes parameter setup through the subclass hook, which may return modified or replaced
     * parameters.
     */
    protected Camera.Parameters configureCamera(int cameraId, Camera.Parameters params) {
        return onConfigureCamera(cameraId, params);
    }

    /**
     * Override to adjust the camera parameters before the camera is configured.
     *
     * @param camera - the camera being configured
     * @param parameters - initial set of Camera parameters
     * @return the parameters to configure the camera with.
     */
    public abstract Camera.Parameters onConfigureCamera(int camera, Camera.Parameters parameters);

    /**
     * Notify CameraHelper that a camera error occurred.
     *
     * @param error The specific error that occurred.
     */
    public abstract void onError(CameraError error);

    /**
     * Receive the data from the overall preview image.
     *
     * @param data   The frame data
     * @param width  The width of the frame
     * @param height The height of the frame.
     */
    public abstract void onPreviewFrame(byte[] data, int width, int height);
}
