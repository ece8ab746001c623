/*
 * Provides the no-camera defaults of a camera wrapper, plus state shared by its subclasses. The
 * current wrapper is kept in the static instance and reached through get(), which the static
 * helpers use. getCameraOrientation falls back to 90 when no wrapper is set, and useCamera2 is
 * true only when that wrapper is a Camera2Wrapper and Camera2Wrapper.canUseCamera2 agrees. Preview
 * size and format are static, so every wrapper sees the last value set, while listeners, the UI
 * handler, the helper object and the surface texture belong to each instance. The camera
 * operations here return false, zero, null or -1, or do nothing, and subclasses such as
 * Camera2Wrapper can override them.
 */
package com.eldazo.scanm.service.wrapper.camera;

import android.Manifest;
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
     * get() returns whatever is stored here, which is null until something assigns it, so static
     * helpers must check for null.
     */
    static CameraWrapperBase instance;
    /**
     * Static, so one preview size is shared by all wrappers: setPreviewSize on any instance
     * replaces it, and getPreviewSizeAsPoint returns that same Point object, or null before the
     * first set.
     */
    static Point previewSize;
    Handler uiHandler = null;
    /**
     * Keeps registration order and allows duplicates: adding one listener twice stores two
     * entries, and a single removeCameraListener call removes only the first.
     */
    List<CameraNotify> cameraListeners = new ArrayList<>();
    CameraHelper cameraObject;
    static int previewFormat;
    protected SurfaceTexture surfaceTexture;

    enum FocusState{
        Inactive,
        Focusing,
        Focused,
        Unfocused
    }

    /**
     * Starts as null, which isFocusing treats like any state other than Focusing.
     */
    FocusState focusState;

    public static CameraWrapperBase get() {
        return instance;
    }

    /**
     * Convenience methods for frame reader
     * @return current camera orientation or 90 if no camera
     */
    public static int getCameraOrientation() {
        CameraWrapperBase cam = get();
        return cam != null ? cam.getOrientation() : 90;
    }

    public static boolean haveCameraPermission() {
        return ContextCompat.checkSelfPermission(CameraInitProvider.getAppContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isCamera2Available() {
        return Camera2Wrapper.canUseCamera2("0");
    }

    public static boolean useCamera2() {
        // With no wrapper set, instanceof is false and the result is false, so canUseCamera2 is
        // only consulted for an active Camera2Wrapper.
        if (get() instanceof Camera2Wrapper) {
            return isCamera2Available();
        }
        return false;
    }

    public void close(String from) {
        // nothing to do in the base
    }

    public CameraHelper getCameraObject() {
        return cameraObject;
    }

    @Nullable
    public Point getPreviewSizeAsPoint() {
        return previewSize;
    }

    public int getPreviewFormat() {
        // no preview format in the base
        return -1;
    }

    public int getAdjustedRotation() {
        // no camera, no rotation to do
        return 0;
    }

    public int getSensorToDeviceRotation(int rotation) {
        // no camera, no rotation to do
        return 0;
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    public void triggerAutoFocus() {
        // nothing to do in the base
    }

    /** @deprecated Use {@link #triggerAutoFocus()} */
    @RequiresPermission(Manifest.permission.CAMERA)
    @Deprecated
    public void TriggerAutoFocus() {
        triggerAutoFocus();
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    public void triggerCenterFocus() {
        // nothing to do in the base
    }

    public boolean isFocusing() {
        return focusState == FocusState.Focusing;
    }

    /** @deprecated Use {@link #triggerCenterFocus()} */
    @RequiresPermission(Manifest.permission.CAMERA)
    @Deprecated
    public void TriggerCenterFocus() {
        triggerCenterFocus();
    }

    public int getOrientation() {
        // nothing to do in the base
        return 0;
    }

    protected boolean startPreview() {
        return false;
    }

    protected void stopPreview() {
    }

    protected boolean isCamera2Wrapper() {
        return false;
    }

    /**
     * Compares by reference, so a different SurfaceTexture object never matches, even one wrapping
     * the same surface.
     */
    protected boolean isSameTexture(SurfaceTexture surfaceTx) {
        return surfaceTexture == surfaceTx;
    }

    protected int getZoom() {
        return 0;
    }

    protected void setZoom(int zoom) {
    }

    protected int getMaxZoom() { return 0; }

    public boolean isTorchOn() {
        return false;
    }

    public boolean isTorchSupported() {
        return false;
    }

    public void setTorch(boolean on) {
        // Nothing to do
    }

    public boolean isZoomSupported() {
        return false;
    }

    public List<Integer> getZoomRatios() { return null; }

    public void removeCameraListener(CameraNotify listener) {
        cameraListeners.remove(listener);
    }

    /**
     * Adds rather than replaces, so earlier listeners stay registered until removed.
     */
    public void setCameraListener(CameraNotify listener) {
        cameraListeners.add(listener);
    }

    public void setCameraObject(CameraHelper cameraObject) {
        this.cameraObject = cameraObject;
    }

    public void setUIHandler(@Nullable Handler handler) {
        uiHandler = handler;
    }

    protected void setSurfaceTexture(SurfaceTexture surface) {
        surfaceTexture = surface;
    }

    protected void setPreviewSize(Point size) {
        previewSize = size;
    }
}
