/*
 * Base type for the camera wrappers. It provides neutral defaults (false, 0, -1 or no-op) that
 * subclasses such as Camera2Wrapper can replace. Static fields hold state shared by every
 * instance: the current wrapper returned by get() and the preview size. Each instance holds its
 * camera listeners, a back-reference to the owning CameraHelper, a UI handler, the current
 * SurfaceTexture and the focus state.
 */
package com.talbemex.dms.helpers.camerahelper;

import com.eldazo.scanm.service.wrapper.camera.CameraNotify;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Handler;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class CameraWrapperBase {

    /**
     * Nothing in this class assigns it, so get() returns null until a subclass sets it.
     */
    static CameraWrapperBase mThis = null;
    /**
     * Static, so setPreviewSize on any instance changes what every instance reports.
     */
    static Point mPreviewSize = null;
    static int mPreviewFormat;

    List<CameraNotify> mCameraListeners;
    CameraHelper mCameraHelperObject;
    Handler mUIHandler = null;
    public CameraWrapperBase() {
        mCameraListeners = new ArrayList<>();
    }

    /**
     * Base implementation; subclasses provide their own creation.
     *
     * @param context The application context.
     * @return {@code null}
     */
    protected static CameraWrapperBase create(Context context) {
        // Static methods are not overridden, so the wrappers' own create methods are called by
        // class name and this one is never reached through them.
        return null;
    }

    @Nullable
    public static CameraWrapperBase get() {
        return mThis;
    }

    /**
     * Gets the orientation of the current camera wrapper.
     *
     * @return The orientation of the current camera wrapper, or 90 if there is none.
     */
    public static int getCameraOrientation() {
        // Example: with no current wrapper the result is 90; with one, its getOrientation value,
        // which is 0 in this base.
        CameraWrapperBase cwb = get();
        if (cwb != null) {
            return cwb.getOrientation();
        }

        return 90;
    }

    public static boolean haveCameraPermission() {
        // Needs CameraInitProvider to have captured the application context first.
        return ContextCompat.checkSelfPermission(CameraInitProvider.getAppContext(),
                android.Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Determines whether using Camera2 is possible for camera "0".
     *
     * @return {@code true} if can use Camera2 and {@code false} if using Camera1.
     */
    public static boolean isCamera2Available() {
        // Only camera id "0" is checked.
        return Camera2Wrapper.canUseCamera2("0");
    }

    public static boolean useCamera2() {
        // False for a Camera1 wrapper and for no wrapper at all, since instanceof on null is
        // false.
        if (get() instanceof Camera2Wrapper) {
            return isCamera2Available();
        }

        return false;
    }

    public int getPreviewFormat() {
        return -1;
    }

    public int getAdjustedRotation() {
        return 0;
    }

    protected boolean isCurrentTexture(SurfaceTexture surfaceTexture) {
        // Compares references; with no texture set, passing null matches.
        return this.mSurfaceTexture == surfaceTexture;
    }

    public int getOrientation() {
        return 0;
    }

    
    @RequiresPermission(android.Manifest.permission.CAMERA)
    public void triggerAutoFocus() {
    }
    /**
     * Capitalized alias that delegates to triggerAutoFocus.
     */
    @Deprecated
    @RequiresPermission(android.Manifest.permission.CAMERA)
    public void TriggerAutoFocus() { triggerAutoFocus(); }

    /**
     * Triggers a center focus.
     */
    @Deprecated
    @RequiresPermission(android.Manifest.permission.CAMERA)
    public void TriggerCenterFocus() { triggerCenterFocus(); }

    @RequiresPermission(android.Manifest.permission.CAMERA)
    public void triggerCenterFocus() {
    }

    public boolean isFocusing() {
        // mFocusState starts null, so this stays false until a subclass sets it.
        return mFocusState == FocusState.Focusing;
    }

    public boolean isTorchSupported() {
        return false;
    }

    public boolean isTorchOn() {
        return false;
    }

    public void setTorch(boolean enable) {
    }

    /**
     * Null until setPreviewSize runs; the stored Point itself is returned, so changes to it are
     * seen by every holder.
     */
    @Nullable
    public Point getPreviewSizeAsPoint() {
        return mPreviewSize;
    }

    protected void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.mSurfaceTexture = surfaceTexture;
    }

    protected SurfaceTexture mSurfaceTexture;
    FocusState mFocusState;
    protected void onCameraClosed() {
    }

    public void close(String id) {
    }

    protected void onError(Throwable e, CameraHelper.CameraError error) {
    }

    protected void stopPreview() {
    }

    /**
     * Duplicates are allowed, and remove drops only the first equal entry.
     */
    public void setCameraListener(CameraNotify cameraListener) {
        mCameraListeners.add(cameraListener);
    }

    public void removeCameraListener(CameraNotify cameraListener) {
        mCameraListeners.remove(cameraListener);
    }

    protected boolean startPreview() {
        return false;
    }

    /**
     * CameraSurfaceView uses this to decide whether to force the Camera1 API.
     */
    protected boolean isCamera2WrapperObject() {
        return false;
    }

    public int getSensorToDeviceRotation(int rotation) {
        return 0;
    }

    public void setUIHandler(Handler handler) {
        mUIHandler = handler;
    }

    public CameraHelper getCameraObject() {
        return mCameraHelperObject;
    }

    /**
     * CameraHelperAdaptive's constructor sets itself here.
     */
    public void setCameraObject(CameraHelper cameraHelper) {
        mCameraHelperObject = cameraHelper;
    }


    protected void setPreviewSize(Point point) {
        mPreviewSize = point;
    }

    enum FocusState {
        Inactive,
        Focusing,
        Focused,
        Unfocused
    }
}
