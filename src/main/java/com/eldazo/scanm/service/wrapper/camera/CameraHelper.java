package com.eldazo.scanm.service.wrapper.camera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.TextureView;

import androidx.annotation.RequiresPermission;

import com.eldazo.scanm.R;

import java.util.List;

/**
 * Camera Helper base class
 */

@SuppressWarnings("deprecation")
public abstract class CameraHelper {

    /*
     * Camera error codes.
     */
    public enum CameraError {
        None,
        Error_IO_Exception,
        Error_Camera_Not_Available,
        Error_Camera_Access_Exception,
        Error_No_Cameras_Available,
        Error_Camera_Already_Open,
        Error_Camera_Disconnected,
        Error_Camera_Capture_Session_Configuration_Failed,
        Error_Camera_Not_Have_Full_Support;
    }

    /**
     * Constructor
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public CameraHelper() {
        // A Java superclass constructor runs before the subclass body. CameraHelperAdaptive
        // creates its own wrapper, so this constructor returns early for it.
        if (this instanceof CameraHelperAdaptive) {
            return;
        }
        // Creates the camera1 wrapper and registers this helper as its camera object. It then
        // finishes setup of a surface view that was built before any wrapper existed.
        CameraWrapper.create(CameraInitProvider.getAppContext());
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
     * Returns true if the device has a camera
     * @return true if the device has a camera
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public static boolean deviceHasCamera() {
        // Opens the default camera and releases it immediately. Returns false when no camera
        // exists, or when opening fails, for example because the camera is in use.
        try {
            Camera cam = Camera.open();
            if (cam != null) {
                cam.release();
                return true;
            }
        } catch (RuntimeException e) {
            Log.i("CameraHelper", "deviceHasCamera fault - no camera found");
        }
        return false;
    }

    /**
     * Returns a string describing the error code.
     * @param error the error code
     * @return a string describing the error condition
     */
    public static String getDescriptionForErrorCode(CameraError error) {
        // Error_IO_Exception, Error_No_Cameras_Available and None fall through to the
        // unknown-error text. A null error throws NullPointerException.
        switch(error) {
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
     * Returns true if the app has permission to access the camera.
     *
     * <p>
     *     Call this method before creating any camera related classes as they have
     *     a CAMERA permission annotation.
     * </p>
     *
     * @return true if the app has permission to access the camera.
     */
    public static boolean haveCameraPermission() {
        // Below API 23 the CAMERA permission is granted at install time.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        int res = CameraInitProvider.getAppContext().checkSelfPermission(Manifest.permission.CAMERA);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Applies the client's camera configuration
     * @param cameraId the camera id
     * @param parameters current parameters
     * @return the camera parameters
     */
    protected Camera.Parameters applyConfigureCamera(int cameraId,
                                                          Camera.Parameters parameters) {
        return onConfigureCamera(cameraId, parameters);
    }

    /**
     * Returns the camera rotation
     * @return the rotation
     */
    public int getCameraRotation() {
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        if (cameraWrapper != null) {
            return cameraWrapper.getOrientation();
        }
        // 90 degrees is reported when no wrapper exists.
        return 90;
    }

    /**
     * Returns the maximum zoom factor
     * @return the maximum zoom factor
     */
    public int getMaxZoom() {
        // Requires a wrapper to exist. Unlike most methods here, this call is not null-checked.
        return CameraWrapperBase.get().getMaxZoom();
    }

    /**
     * Returns the zoom factor
     * @return the zoom factor
     */
    public int getZoom() {
        // Requires a wrapper to exist; not null-checked.
        return CameraWrapperBase.get().getZoom();
    }

    /**
     * Returns a list of zoom ratios for the current camera
     * @return an list of zoom ratios
     */
    public List<Integer> getZoomRatios() {
        // Requires a wrapper to exist; not null-checked.
        return CameraWrapperBase.get().getZoomRatios();
    }

    /**
     * Returns the image frame and sends it to the client through this method.
     * @param yuv the pixels representing the frame in YUV format
     * @param width the width of the image
     * @param height the height of the image
     */
    public abstract void onPreviewFrame(byte[] yuv, int width, int height);

    /**
     * Empty by default.
     */
    public void isCameraStarted() {
        // Do nothing
    }

    /**
     * Returns true if the camera is focusing
     * @return true if the camera is focusing
     */
    public boolean isCameraFocusing() {
        CameraWrapperBase cw = CameraWrapperBase.get();
        if (cw != null) {
            return cw.isFocusing();
        }
        return false;
    }

    /**
     * Returns true if the torch is turned on
     * @return true if the torch is turned on
     */
    public boolean isTorchOn() {
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        if (cameraWrapper != null) {
            return cameraWrapper.isTorchOn();
        }
        return false;
    }

    /**
     * Returns whether torch mode is supported
     * @return true if supported
     */
    public boolean isTorchSupported() {
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        if (cameraWrapper != null) {
            return cameraWrapper.isTorchSupported();
        }
        return false;
    }

    /**
     * Returns whether zoom is supported
     * @return true if zoom is supported
     */
    public boolean isZoomSupported() {
        // Requires a wrapper to exist; not null-checked.
        return CameraWrapperBase.get().isZoomSupported();
    }

    /**
     * Called when a camera error occurs.
     * @param errorCode an enumerated error code
     */
    public abstract void onError(CameraError errorCode);

    /**
     * Called to let the client update the camera parameters before they are applied.
     * @param cameraId the unique identity of the camera
     * @param cameraParameters the camera parameters that will be set on the configured camera
     * @return updated camera parameters to be applied
     */
    public abstract Camera.Parameters onConfigureCamera(int cameraId,
                                               Camera.Parameters cameraParameters);

    /**
     * Sets the camera listener.
     * @param listener listener to add
     */
    public void setCameraListener(CameraNotify listener) {
        CameraWrapperBase cw = CameraWrapperBase.get();
        if (cw != null) {
            cw.setCameraListener(listener);
        }
    }

    /**
     * Sets the UI handler on the camera wrapper
     * @param handler handler
     */
    public void setUIHandler(Handler handler) {
        CameraWrapperBase cw = CameraWrapperBase.get();
        if (cw != null) {
            cw.setUIHandler(handler);
        }
    }

    /**
     * Sets the surface texture listener
     * @param listener a listener that listens for ready events on the surface textures
     */
    public void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        CameraInstanceData instance = CameraInstanceData.getInstance();
        if (instance != null) {
            instance.setSurfaceTextureListener(listener);
        }
    }

    /**
     * Turns on/off the torch
     * @param on true to turn on, false to turn off
     */
    public void setTorch(boolean on) {
        CameraWrapperBase cw = CameraWrapperBase.get();
        if (cw != null) {
            cw.setTorch(on);
        }
    }

    /**
     * Zooms the camera to the desired level
     * @param index the index of the desired zoom level
     */
    public void setZoom(int index) {
        // Requires a wrapper to exist. index selects an entry in getZoomRatios(), not a zoom
        // factor.
        CameraWrapperBase.get().setZoom(index);
    }

    /**
     * Starts the image frame preview
     */
    public void startPreview() {
        CameraWrapperBase cw = CameraWrapperBase.get();
        if (cw != null) {
            cw.startPreview();
        }
    }

    /**
     * Stops the image frame preview
     */
    public void stopPreview() {
        CameraWrapperBase cw = CameraWrapperBase.get();
        if (cw != null) {
            cw.stopPreview();
        }
    }

    /**
     * Triggers a center focus
     */
    public void triggerCenterFocus() {
        CameraWrapperBase cw = CameraWrapperBase.get();
        if (cw != null) {
            cw.triggerCenterFocus();
        }
    }

    /**
     * Returns whether the camera currently being used is camera 2
     * @return true if using camera 2
     */
    public boolean useCamera2() {
        return CameraWrapperBase.useCamera2();
    }
}
