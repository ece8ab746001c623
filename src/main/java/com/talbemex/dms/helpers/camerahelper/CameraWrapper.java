/*
 * Wraps the legacy Android Camera API as a single shared instance. Every camera call runs on one
 * dedicated HandlerThread. Public methods pack their arguments into a Message and post it to that
 * worker. Requests posted before the worker's looper is ready wait in a queue and are flushed in
 * order once it is. On the worker, a three-state machine (Closed, Open, Started) decides whether
 * each request is run or dropped. The internal methods then drive the Camera and cache its
 * parameters in mCameraParams, which the getters read from other threads. Results reach the caller
 * through UI messages on the Handler passed to open, and through the camera listeners. close()
 * blocks until the worker has released the camera.
 */
package com.talbemex.dms.helpers.camerahelper;

import com.eldazo.scanm.service.wrapper.camera.CameraNotify;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.annotation.WorkerThread;

import com.eldazo.scanm.service.wrapper.camera.blacklist.TorchBlacklist;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

/*
 * CameraWrapper is a singleton class which calls all the camera functions
 * with various configuration parameters.
 */
public class CameraWrapper extends CameraWrapperBase implements Camera.AutoFocusCallback
{

    private static final String TAG = "CameraWrapper";

    // Test switch to simulate a device without a camera
    private final static boolean TEST_NO_CAMERA = false;
    private final static String NONE = "(none)";

    // Number of Camera buffers to allocate at a time
    private final static int CAM_BUFFERS = 3;

    // regular expression to find supported values of a camera parameter.
    // e.g. "focus-mode-values=auto;infinity;fixed;continuous-picture;continuous-video;default".
    private static final Pattern mRegexPattern = Pattern.compile(";[[\\w][-]]+-values=");


    /**
     * Last parameter set read from or written to the camera. It is refreshed by
     * internalGetParameters and after each successful setParameters, and set to null by
     * internalClose. Getters called from other threads read this copy instead of querying the
     * camera.
     */
    private Camera.Parameters mCameraParams;
    /**
     * Focus mode saved just before a center focus switches to auto; onAutoFocus restores it.
     */
    private String mLastFocusMode;
    /**
     * Preview size cached at open; internalConfigureCameraBuffers uses it to size each callback
     * buffer.
     */
    private Camera.Size mPreviewSize;
    private Context mContext;
    /**
     * Filled at open from the preview format; its bitsPerPixel sets the byte size of the preview
     * buffers.
     */
    private PixelFormat mPixelFormat = null;
    /**
     * Non-null only between a successful open and internalClose. It is assigned and cleared only
     * on the worker thread.
     */
    private Camera mCamera = null;

    /**
     * True only after mCamera.startPreview() has returned without throwing, and false again after
     * internalStopPreview. Both methods check it, so a repeated start or stop does nothing.
     */
    private boolean mPreviewing = false;
    /**
     * Set with mSetTorchMode by internalSetTorch and cleared only when commitCameraParameter
     * succeeds. A request made before the camera exists therefore stays pending until
     * internalStartPreview commits it.
     */
    private boolean mTorchPending = false;
    /**
     * Requested torch state: true means torch, false means off.
     */
    private boolean mSetTorchMode = false;
    /**
     * Marks that the next onAutoFocus result belongs to a center focus and must restore the saved
     * focus mode.
     */
    private boolean mCenterFocusTriggered = false;
    /**
     * Computed once at open from the "auto" focus mode; both focus triggers do nothing while it is
     * false.
     */
    private boolean mCapAutoFocusSupported = false;
    /**
     * Becomes true at the end of a successful open and is not reset by internalClose. From then
     * on, isTorchSupported() returns mCapTorchSupported instead of re-reading parameters.
     */
    private boolean mCameraCapabilitiesAvailable = false;

    /**
     * Camera.setDisplayOrientation(int) is mostly sticky - it usually does not
     * get reset. So, we cache the current orientation anytime it needs to be
     * set, so we don't call the camera setter method multiple times. Use -1 to
     * indicate that the camera is not initialized yet. This is set in
     * internalSetRotationToMatchScreen.
     */
    private static int mCurrentCameraOrientation = -1;

    /**
     * One callback instance, reused for every buffer registration.
     */
    private final PreviewCallback mPreviewCallback = new PreviewCallback();
    /**
     * Set from the supported flash modes at open, and set to false when opening fails.
     */
    private boolean mCapTorchSupported;

    /**
     * Ids of messages sent to the caller's Handler: torch applied, no camera could be opened, the
     * preview texture could not be attached, and startPreview threw.
     */
    private static final int UI_MSG_TORCH_SUCCESS = 100;
    private static final int UI_MSG_NO_CAMERA_EXCEPTION = 101;
    private static final int UI_MSG_CAMERA_IO_EXCEPTION = 102;
    private static final int UI_MSG_CAMERA_RUNTIME_EXCEPTION = 103;

    /**
     * The worker thread that owns every direct camera call apart from a few getters.
     */
    private final CameraWorkerThread mCameraThread;

    /**
     * Surface passed to the most recent open; internalClose sets it back to null.
     */
    private static ViewGroup mSurfaceViewGroup;


    /**
     * The worker thread is started here, so its looper may not yet be prepared when the first
     * requests arrive; postMessageToHandler queues those until onLooperPrepared.
     */
    private CameraWrapper()
    {
        // Focus state starts as Focused.
        mFocusState = CameraWrapperBase.FocusState.Focused;
        mCameraThread = new CameraWorkerThread(this);
        mCameraThread.start();
    }

    /**
     * in place of constructor used to create CameraWrapper
     */
    public static CameraWrapper create(Context context)
    {
        // The instance is created lazily on first call and returned by every later call. The
        // context argument is not stored.
        if (mThis == null)
        {
            mThis = new CameraWrapper();
        }
        return (CameraWrapper) mThis;
    }

    /**
     * Closes the camera
     */
    @Override
    @RequiresPermission(Manifest.permission.CAMERA)
    public void close(String cameraId)
    {
        // there is a lot of overlap between this and internalStopPreview()
        Semaphore sema = new Semaphore(0);
        // The semaphore starts with zero permits. The worker releases it either in internalClose
        // or, when close does not apply in the current state, at the end of stateOperation.
        mCameraThread.close(sema);
        try
        {
            // Blocks the calling thread until the worker is done. If the thread is interrupted,
            // close returns without waiting further.
            sema.acquire();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        Log.i(TAG, "Wait for close complete");
    }

    /**
     * Runs on the worker. It releases the camera and resets every cached value tied to it. The
     * caller's semaphore is released only when a camera was actually open.
     */
    @WorkerThread
    private void internalClose(@NonNull Semaphore s)
    {
        if (mCamera != null)
        {
            try
            {
                // cancelAutoFocus can throw, for example when no focus is running. It is caught so
                // that release() below still runs.
                mCamera.cancelAutoFocus();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            mCamera.release();
            mCamera = null;
            mSurfaceViewGroup = null;
            // Resetting to -1 forces the next open to call setDisplayOrientation again.
            mCurrentCameraOrientation = -1;
            mCameraParams = null;
            // Wakes the thread blocked in close().
            s.release();
        }
        else
        {
            // The semaphore is not released on this path.
            Log.v(TAG, "Camera is already closed");
        }
    }

    @WorkerThread
    private static Point calculateAR(int width, int height)
    {
        CameraWrapper cam = get();
        Camera.Size cSize = cam.internalGetParameters().getPreviewSize();
        int camSizeX = cSize.width;
        int camSizeY = cSize.height;

        boolean swapCamOrientation = (width > height) != (camSizeX > camSizeY);
        if (swapCamOrientation)
        {
            int tmp = camSizeX;
            camSizeX = camSizeY;
            camSizeY = tmp;
        }

        if (camSizeX < width)
        {
            float ar;
            if (swapCamOrientation)
                ar = (float) camSizeY / (float) camSizeX;
            else
                ar = (float) camSizeX / (float) camSizeY;
            camSizeY = (int) (width * ar);
            camSizeX = width;
        }
        return new Point(camSizeX, camSizeY);
    }

    /**
     * Gets the internal camera capabilities.
     */
    @Override
    public boolean isTorchSupported()
    {
        // mCapTorchSupported is a boolean field computed during open()
        boolean val = mCapTorchSupported;

        // Before the first successful open, torch support is computed from the cached parameters
        // if any exist; otherwise the result is the default false of mCapTorchSupported.
        if (!mCameraCapabilitiesAvailable)
        {
            // capabilities not cached yet, check the cached parameters instead
            Camera.Parameters params = mCameraParams;
            if (params != null)
            {
                val = this.isTorchSupported(params);
            }
        }

        return val;
    }

    /**
     * Returns if Torch is currently on
     */
    @Override
    @RequiresPermission(Manifest.permission.CAMERA)
    public boolean isTorchOn()
    {
        // Reads only the cached parameters, without querying the camera. A null cache, a null mode
        // or an empty mode all give false.
        boolean isOn = false;

        try
        {
            final Camera.Parameters params = mCameraParams;
            if (params != null)
            {
                String mode = params.getFlashMode();
                if (mode != null)
                {
                    if (!mode.isEmpty())
                    {
                        // True only when the flash mode equals "torch", ignoring case.
                        isOn = (mode.compareToIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH) == 0);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "CameraWrapper.IsTorchOn", e);
        }

        return isOn;
    }

    /**
     * Runs on the worker from the Closed state. It returns true when the camera is open, including
     * when it was already open, and the state machine then moves to Open. On false the state stays
     * Closed.
     */
    @WorkerThread
    private boolean internalOpenCamera(final Activity activity, final SurfaceTexture surfaceTexture,
                                       final int width, final int height, final ViewGroup surface, final int rotation, Handler handler)
    {
        // The surface is stored even when the camera turns out to be open already.
        mSurfaceViewGroup = surface;
        // An already open camera keeps its handler and parameters unchanged.
        if (mCamera != null)
        {
            Log.e(TAG, "Attempting to open camera that is already open.");
            return true;
        }

        // UI messages for torch success and preview start failure go to the caller's handler.
        mUIHandler = handler;

        try
        {
            // A missing camera feature throws, so it shares the failure path in the catch below.
            if (TEST_NO_CAMERA || !hasCameraFeature(CameraInitProvider.getAppContext()))
            {
                throw new RuntimeException();
            }

            // Try opening the camera up to three times, waiting a second between attempts.
            final int max_retries = 3;
            // Up to three attempts, with a 1000 ms sleep after each failure, including the last.
            // When the camera never opens, failure is reported after about three seconds.
            for (int i = 0; i < max_retries; ++i)
            {
                try
                {
                    // Always opens camera id 0; an exception is swallowed and leaves mCamera null.
                    mCamera = Camera.open(0);
                }
                catch (Exception e)
                {
                    // ignore exception - only break loop when mCamera != null
                }

                if (mCamera == null)
                {
                    try
                    {
                        // An interruption is ignored and the next attempt runs.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                else
                {
                    break;
                }
            }

            if (mCamera == null)
            {
                throw new RuntimeException();
            }
        }
        catch (RuntimeException e)
        {
            // e.g. thrown if there is no camera.
            Log.e(TAG, "Couldn't acquire camera");
            // On failure the torch flag is cleared and the caller's handler receives
            // UI_MSG_NO_CAMERA_EXCEPTION.
            mCapTorchSupported = false;
            handler.obtainMessage(UI_MSG_NO_CAMERA_EXCEPTION).sendToTarget();
            return false;
        }

        // Configure camera parameters
        Camera.Parameters params = mCamera.getParameters();
        // The helper object adjusts the parameters for camera 0. Continuous-picture focus is then
        // set only if the camera lists it. isFocusModeSupported reads fresh parameters from the
        // camera, not the local copy.
        params = mCameraHelperObject.configureCamera(0, params);
        if (isFocusModeSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        this.mPixelFormat = new PixelFormat();
        // Fills bitsPerPixel and bytesPerPixel for the preview format; the buffer sizing below
        // depends on it.
        PixelFormat.getPixelFormatInfo(params.getPreviewFormat(), this.mPixelFormat);
        // The main settings are applied on their own first. If the camera rejects the denoise key
        // below, these settings are already in effect.
        mCamera.setParameters(params);

        // Disable camera noise reduction
        try
        {
            // A camera-specific key. If setting it throws, the error is logged and opening
            // continues.
            params.set("denoise", "denoise-off");
            mCamera.setParameters(params);
        }
        catch (Throwable t)
        {
            Log.e(TAG, "Exception while setting denoise parameter, ignoring the exception & continuing", t);
        }

        // Set to match screen orientation
        internalSetRotationToMatchScreen(activity, width, height, rotation);

        // Attach surface texture and display.
        try
        {
            mCamera.stopPreview();
            mCamera.setPreviewTexture(surfaceTexture);
        }
        catch (IOException e)
        {
            // The error is only reported if the texture is still the current one;
            // otherwise the exception is ignored.
            if (this.isCurrentTexture(surfaceTexture))
            {
                // Reports the failure to the caller and to the helper object's error callback.
                handler.obtainMessage(UI_MSG_CAMERA_IO_EXCEPTION).sendToTarget();
                if (mCameraHelperObject != null)
                    mCameraHelperObject.onError(CameraHelper.CameraError.Error_IO_Exception);
                e.printStackTrace();
            }
            else
            {
                Log.v(TAG, "********* texture doesn't match");
            }
            // The camera is released, so the state stays Closed and a later open can retry.
            internalClose(new Semaphore(0));
            // The camera has been released, so returning false keeps the state machine in Closed.
            return false;
        }

        // Cache Camera Attributes and Capabilities
        params = this.internalGetParameters();
        // Preview format cached for internalConfigureCameraBuffers, which passes it to the preview
        // callback.
        mPreviewFormat = params.getPreviewFormat();
        mPreviewSize = params.getPreviewSize();
        // Reads the camera's focus modes again; this decides whether focus triggers do anything.
        mCapAutoFocusSupported = this.isAutoFocusSupported();
        mCapTorchSupported = this.isTorchSupported(params);
        // From here on, isTorchSupported() returns the value cached just above.
        mCameraCapabilitiesAvailable = true;
        mCameraParams = params;

        // Send camera available notification.
        for (CameraNotify l : mCameraListeners)
        {
            try
            {
                // Each listener is called in turn; one listener throwing does not stop the others.
                l.onCameraAvailable();
            }
            catch (Exception e)
            { /*Prevent any crash related to client code here */}
        }

        return true;
    }


    /**
     * Opens the camera using the given surface texture
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public void open(final Activity activity, final SurfaceTexture surfaceTexture,
                     final int width, final int height, final ViewGroup surface, final int rotation, final Handler handler)
    {
        // Returns at once. The open runs later on the worker and takes effect only in the Closed
        // state. Its outcome arrives as a UI message on the given handler, or as onCameraAvailable
        // to the listeners.
        OpenCameraData data = new OpenCameraData();
        data.activity = activity;
        data.surfaceTexture = surfaceTexture;
        data.width = width;
        data.height = height;
        data.surface = surface;
        data.rotation = rotation;
        data.handler = handler;
        mCameraThread.open(data);
    }

    /**
     * Acts only in the Started state; in any other state the request is dropped.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public void configureCameraBuffers()
    {
        mCameraThread.configureCameraBuffers();
    }

    /**
     * Allocates the preview callback buffers and registers the preview callback.
     */
    @WorkerThread
    private void internalConfigureCameraBuffers()
    {
        // Needs an open camera with preview running; otherwise nothing is registered.
        if (mCamera != null && mPreviewing)
        {
            // Tells the callback which format and size the incoming frames have.
            this.mPreviewCallback.setPreviewData(CameraWrapperBase.mPreviewFormat, this.mPreviewSize);

            // Compute number of bytes per preview image buffer
            int numBytes = this.mPreviewSize.width * this.mPreviewSize.height * mPixelFormat.bitsPerPixel / 8;

            // register camera buffers if we're using them
            boolean callbackRegistered = false;
            // Buffer size is width × height × bitsPerPixel / 8. For example, a 1280×720 preview in
            // a 12-bit format gives 1,382,400 bytes per buffer, and three buffers give about 4.1
            // MB. Each call adds up to three more buffers to the camera's queue.
            for (int i = 0; i < CameraWrapper.CAM_BUFFERS; ++i)
            {
                byte[] buf = null;
                try
                {
                    buf = new byte[numBytes];
                }
                catch (OutOfMemoryError err)
                {
                    // An allocation failure asks for garbage collection and moves on, leaving that
                    // slot without a buffer.
                    System.gc();
                }
                if (buf != null)
                {
                    // Each buffer joins the camera's queue of buffers to fill with preview frames.
                    mCamera.addCallbackBuffer(buf);
                    callbackRegistered = true;
                }
            }

            // If no buffer could be allocated, fall back to the single buffer callback.
            if (callbackRegistered)
            {
                // With this callback, frames are delivered only into buffers added through
                // addCallbackBuffer.
                mCamera.setPreviewCallbackWithBuffer(this.mPreviewCallback);
            }
            else
            {
                // Without buffers, the camera allocates a new array for each frame.
                mCamera.setPreviewCallback(this.mPreviewCallback);
            }
        }
    }

    /**
     * Posted to the worker; it acts only in the Started state.
     */
    @Override
    @RequiresPermission(Manifest.permission.CAMERA)
    public void triggerAutoFocus()
    {
        mCameraThread.triggerAutoFocus();
    }

    /**
     * Posted to the worker; it acts only in the Started state.
     */
    @Override
    @RequiresPermission(Manifest.permission.CAMERA)
    public void triggerCenterFocus()
    {
        mCameraThread.triggerCenterFocus();
    }

    /**
     * Cancels any focus pass in progress, then starts a single one. The result comes back to
     * onAutoFocus.
     */
    @WorkerThread
    private void internalTriggerAutoFocus()
    {
        try
        {
            if (mCapAutoFocusSupported && mCamera != null)
            {
                mCamera.cancelAutoFocus();
                mCamera.autoFocus(this);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "CameraWrapper.TriggerAutoFocus", e);
        }
    }

    /**
     * First phase of a center focus. It saves the current focus mode, switches to "auto" and
     * starts one focus pass. onAutoFocus later restores the saved mode and starts a second pass.
     */
    @WorkerThread
    private void internalTriggerCenterFocus()
    {
        try
        {
            if (mCapAutoFocusSupported && mCamera != null)
            {
                mCamera.cancelAutoFocus();
                mCenterFocusTriggered = true;
                // Re-reads the parameters so that the saved mode is the one the camera is using
                // now.
                this.mCameraParams = mCamera.getParameters();
                mLastFocusMode = this.mCameraParams.getFocusMode();
                // "auto" is known to be supported here, because mCapAutoFocusSupported was
                // computed from the same mode.
                internalSetFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                mCamera.autoFocus(this);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "CameraWrapper.TriggerAutoFocus", e);
        }
    }

    /**
     * Turns on the torch
     */
    @Override
    @RequiresPermission(Manifest.permission.CAMERA)
    public void setTorch(boolean isOn)
    {
        // Handled in every state. In Closed the request is only recorded, and it is applied later
        // when preview starts.
        mCameraThread.setTorch(isOn);
    }

    /**
     * Records the requested torch mode and applies it.
     */
    @WorkerThread
    private void internalSetTorch(boolean isOn)
    {
        mSetTorchMode = isOn;
        mTorchPending = true;
        this.commitCameraParameter();
    }

    /**
     * Returns the mPreviewSize
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public Camera.Size getPreviewSize()
    {
        // Reads the cached parameters, so it needs a successful open first.
        return this.mCameraParams.getPreviewSize();
    }

    @Override
    public int getPreviewFormat()
    {
        // Queries the camera directly from the calling thread, so the camera must be open.
        return this.mCamera.getParameters().getPreviewFormat();
    }

    /**
     * Returns the possibly cached parameter or null if parameter is null
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public Camera.Parameters getCachedParameters()
    {
        // Null before the first open and after close.
        return this.mCameraParams;
    }

    @Override
    public int getOrientation()
    {
        // -1 until an orientation has been set, and again after close.
        return mCurrentCameraOrientation;
    }

    @Override
    public int getSensorToDeviceRotation(int sensorOrientation)
    {
        // Always 0, whatever the argument.
        return 0;
    }

    /**
     * Returns the mPreviewSize
     */
    @Override
    @Nullable
    public Point getPreviewSizeAsPoint()
    {
        // Returns null while no parameters are cached, for example after close.
        if (this.mCameraParams == null)
            return null;
        return new Point(this.mCameraParams.getPreviewSize().width, this.mCameraParams.getPreviewSize().height);
    }

    /**
     * Applies a pending torch mode change to the camera parameters
     */
    @WorkerThread
    private void commitCameraParameter()
    {
        // Applies a pending torch request to a fresh copy of the camera's parameters.
        // mTorchPending is cleared only after setParameters succeeds, so a failed attempt is
        // retried at the next preview start.
        Log.v(TAG, "CT: commitCameraParameters");
        try
        {
            if (this.mTorchPending && mCamera != null)
            {
                // Fresh parameters keep every other setting the camera currently has.
                Camera.Parameters params = this.internalGetParameters();
                if (params != null)
                {
                    if (this.mSetTorchMode)
                    {
                        Log.v(TAG, "Setting flash mode to FLASH_MODE_TORCH");
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    }
                    else
                    {
                        Log.v(TAG, "Setting flash mode to FLASH_MODE_OFF");
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }

                    // cancel auto focus before changing the flash mode
                    mCamera.cancelAutoFocus();
                    // After this succeeds, the caller's handler receives UI_MSG_TORCH_SUCCESS.
                    mCamera.setParameters(params);

                    if (this.mUIHandler != null)
                    {
                        this.mUIHandler.sendEmptyMessage(UI_MSG_TORCH_SUCCESS);
                    }

                    this.mTorchPending = false;
                    // Caches the parameter set that now holds the new flash mode.
                    this.mCameraParams = params;
                }
            }

        }
        catch (RuntimeException e)
        {
            // The pending flag stays set, so the request can be committed again later.
            Log.e(TAG, "Failed to set camera parameters");
            e.printStackTrace();
        }
    }

    /**
     * The preview layout is left unchanged.
     */
    @WorkerThread
    private void calculateCameraPreviewLayout(final Activity activity, final int width, final int height) {
    }

    /**
     * Always returns true as soon as the request is posted. A failure to start shows up later as
     * UI_MSG_CAMERA_RUNTIME_EXCEPTION.
     */
    @Override
    @RequiresPermission(Manifest.permission.CAMERA)
    public boolean startPreview()
    {
        mCameraThread.startPreview();
        return true;
    }

    /**
     * Posted to the worker; it acts only in the Started state.
     */
    @Override
    @RequiresPermission(Manifest.permission.CAMERA)
    public void stopPreview()
    {
        mCameraThread.stopPreview();
    }

    /**
     * Posted to the worker; applied in the Open and Started states.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public void setRotationToMatchScreen(final Activity activity, final int width, final int height, final int rotation)
    {
        RotationData data = new RotationData();
        data.activity = activity;
        data.width = width;
        data.height = height;
        data.rotation = rotation;
        mCameraThread.setRotationToMatchScreen(data);
    }

    @WorkerThread
    private void internalStartPreview()
    {
        // A second start while previewing does nothing.
        if (mCamera != null && !mPreviewing)
        {
            try
            {
                mCamera.startPreview();
                // Set only after startPreview returns without throwing.
                mPreviewing = true;

                // A torch request made before the camera opened is applied now that preview runs.
                if (mTorchPending)
                {
                    this.commitCameraParameter();
                }
            }
            catch (RuntimeException e)
            {
                // Sent to the handler from the most recent open.
                if (mUIHandler != null)
                {
                    mUIHandler.obtainMessage(UI_MSG_CAMERA_RUNTIME_EXCEPTION).sendToTarget();
                }
                e.printStackTrace();
            }
        }
    }

    @WorkerThread
    private void internalStopPreview()
    {
        // Does nothing unless preview is running.
        if (mCamera != null && mPreviewing)
        {
            // there is a lot of overlap between this and close()
            try
            {
                mCamera.cancelAutoFocus();
            }
            catch (Exception e)
            {
                // cancelAutoFocus() may throw here; ignore it and move on.
                Log.v(TAG, "Caught exception while stopping auto-focus. Ignoring it and moving on.");
            }
            mCamera.stopPreview();
            // Clearing the callback also removes the buffered callback registered in
            // internalConfigureCameraBuffers.
            mCamera.setPreviewCallback(null);
            mPreviewing = false;

            // Reset the torch state.
            mSetTorchMode = false;
            mTorchPending = false;
        }
    }

    /**
     * Callback run when AutoFocusing is complete
     */
    @Override
    @WorkerThread
    public void onAutoFocus(boolean success, Camera camera)
    {
        // The camera was opened on the worker, so this callback arrives on the worker's looper. A
        // plain focus pass ends with cancelAutoFocus. A center focus clears its flag before the
        // second pass, so that pass also ends after one round.
        try
        {
            if (mCamera != null)
            {
                Log.v(TAG, "onAutoFocus, result: " + success);
                // cancel auto focus since auto-focus is a one time thing
                mCamera.cancelAutoFocus();

                if (mCenterFocusTriggered)
                {
                    mCenterFocusTriggered = false;
                    // Restores the mode saved in internalTriggerCenterFocus. If that mode is no
                    // longer supported, the camera stays in auto.
                    internalSetFocusMode(mLastFocusMode);
                    mCamera.autoFocus(this);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "CameraWrapper.onAutoFocus", e);
        }
    }

    /**
     * Sets the given focus mode if the camera supports it.
     */
    @WorkerThread
    private void internalSetFocusMode(@NonNull String mode)
    {
        // Does nothing if the mode is not listed or the camera is closed. Errors are logged, and
        // the cached parameters change only after a successful set.
        try
        {
            if (isFocusModeSupported(mode) && mCamera != null)
            {
                Camera.Parameters params = this.internalGetParameters();
                if (params != null)
                {
                    params.setFocusMode(mode);
                    mCamera.setParameters(params);
                    this.mCameraParams = params;
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "CameraWrapper.SetFocusMode", e);
        }
    }

    @WorkerThread
    private boolean isAutoFocusSupported()
    {
        // Auto focus counts as supported when "auto" is among the supported focus modes.
        return this.isFocusModeSupported(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    @WorkerThread
    private boolean isFocusModeSupported(@NonNull String mode)
    {
        boolean val = false;

        try
        {
            if (mCamera != null)
            {
                Camera.Parameters params = this.internalGetParameters();
                if (params != null)
                {
                    List<String> modes = params.getSupportedFocusModes();
                    // A null or empty list of modes counts as unsupported.
                    if (modes != null && modes.size() > 0)
                        val = modes.contains(mode);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "CameraWrapper.isFocusModeSupported", e);
        }

        return val;
    }

    /**
     * Torch support needs "torch" in the supported flash modes and a device model that
     * TorchBlacklist accepts. A null list or an exception gives false.
     */
    private boolean isTorchSupported(Camera.Parameters parameters)
    {
        Log.v(TAG, "CT: internalIsTorchSupported");
        try
        {
            final List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes == null)
                return false;

            final boolean isSupported = flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
            if (!isSupported)
                return false;
        }
        catch (Exception ignored)
        {
            return false;
        }
        // The model check runs only after the camera has reported a torch mode.
        return TorchBlacklist.isSupported(Build.MODEL);
    }

    @WorkerThread
    private void internalSetRotationToMatchScreen(final Activity activity, final int width, final int height, final int rotation)
    {
        // Nothing to rotate while closed.
        if (mCamera == null)
            return;

        Log.v(TAG, "CT: internalSetRotationToMatchScreen");

        // Get the camera sensor orientation and use it as the display orientation.
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        // The sensor orientation is normalised into 0–359: 90 stays 90, and 360 becomes 0. The
        // width, height and rotation arguments do not affect it.
        final int previewOrientation = (info.orientation + 360) % 360;

        // Only rotate if this is a new orientation, since the setDisplayOrientation method is sticky.
        if (mCurrentCameraOrientation == -1 || previewOrientation != mCurrentCameraOrientation)
        {
            // Called only when there is no cached value (-1) or the orientation differs, since the
            // setting persists on the camera.
            mCamera.setDisplayOrientation(previewOrientation);
            mCurrentCameraOrientation = previewOrientation;
        }

        calculateCameraPreviewLayout(activity, width, height);
    }

    /**
     * Gets the internal camera parameters
     */
    @WorkerThread
    private Camera.Parameters internalGetParameters()
    {
        // Besides returning fresh parameters, it overwrites mCameraParams. It returns null when
        // closed or when getParameters throws.
        try
        {
            if (mCamera != null)
            {
                final Camera.Parameters params = mCamera.getParameters();
                this.mCameraParams = params;
                return params;
            }
        }
        catch (Exception e)
        {
            return null;
        }

        return null;
    }

    @Override
    protected boolean isCamera2WrapperObject()
    {
        // False marks this object as the legacy-Camera wrapper.
        return false;
    }

    public static CameraWrapper get()
    {
        // Returns null until create has run.
        return (CameraWrapper) mThis;
    }

    private static boolean hasCameraFeature(Context context)
    {
        // FEATURE_CAMERA_ANY is reported when the device has any camera at all.
        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Carries the open arguments to the worker as a Message's obj.
     */
    private class OpenCameraData
    {
        public Activity activity;
        public SurfaceTexture surfaceTexture;
        public int width;
        public int height;
        public ViewGroup surface;
        public int rotation;
        public Handler handler;
    }

    /**
     * Carries the rotation arguments to the worker as a Message's obj.
     */
    private class RotationData
    {
        public Activity activity;
        public int width;
        public int height;
        public int rotation;
    }

    /**
     * Holds a message id and its data while the worker's Handler does not exist yet.
     */
    private class CameraMessage
    {
        final int mMsgId;
        final Object mData;

        CameraMessage(int msgId, Object data)
        {
            mMsgId = msgId;
            mData = data;
        }
    }

    /**
     * Looper thread that runs every queued camera operation in order. Its Handler turns message
     * ids into state-machine opcodes.
     */
    private class CameraWorkerThread extends HandlerThread
    {

        /**
         * Message ids used on the worker's Handler.
         */
        private static final int MSG_START_PREVIEW = 1;
        private static final int MSG_STOP_PREVIEW = 2;
        private static final int MSG_SET_ROTATION = 3;
        private static final int MSG_OPEN_CAMERA = 4;
        private static final int MSG_CLOSE_CAMERA = 7;
        private static final int MSG_CONFIGURE_BUFS = 8;
        private static final int MSG_START_NORMAL_AF = 9;
        private static final int MSG_START_CENTER_FOCUS = 10;
        private static final int MSG_SET_TORCH = 11;

        /**
         * Opcodes understood by stateOperation; they are kept separate from the message ids.
         */
        private static final int Op_OpenCamera = 0;
        private static final int Op_StartPreview = 1;
        private static final int Op_SetRotation = 2;
        private static final int Op_Configure = 3;
        private static final int Op_StartAF = 4;
        private static final int Op_CenterAF = 5;
        private static final int Op_SetTorch = 6;
        private static final int Op_StopPreview = 7;
        private static final int Op_CloseCamera = 8;

        /**
         * Closed: no camera. Open: camera held, no preview. Started: preview requested.
         */
        private static final int State_Closed = 0;
        private static final int State_Open = 1;
        private static final int State_Started = 2;

        private final CameraWrapper mWrapper;
        /**
         * Messages posted before onLooperPrepared created the Handler, kept in posting order.
         */
        private final ConcurrentLinkedQueue<CameraMessage> mPendingQueue;

        /**
         * Read and written only on the worker, inside stateOperation.
         */
        private int mState;
        /**
         * Null until onLooperPrepared runs on the worker.
         */
        private Handler mHandler;
        /**
         * Has a single permit. Checking the handler and posting happen under it, and so does
         * creating the handler and flushing the queue. A message therefore cannot land in the
         * queue after the flush and stay there.
         */
        private final Semaphore mHandlerSemaphore;


        CameraWorkerThread(CameraWrapper wrapper)
        {
            super("CameraWorkerThread");
            mWrapper = wrapper;
            mState = State_Closed;
            mHandlerSemaphore = new Semaphore(1);
            mPendingQueue = new ConcurrentLinkedQueue<>();
        }

        /**
         * Drops open and start-preview requests still waiting in the Handler, so they cannot run
         * once the close is queued. Before the Handler exists, the resulting NullPointerException
         * is caught and the close simply goes to the pending queue.
         */
        void close(Semaphore sema)
        {
            try
            {
                mHandler.removeMessages(MSG_START_PREVIEW);
                mHandler.removeMessages(MSG_OPEN_CAMERA);
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
            // The semaphore rides along as the message data; stateOperation always releases it on
            // one path or another.
            this.postMessageToHandler(MSG_CLOSE_CAMERA, sema);
        }

        void configureCameraBuffers()
        {
            this.postMessageToHandler(MSG_CONFIGURE_BUFS, null);
        }

        void open(OpenCameraData data)
        {
            this.postMessageToHandler(MSG_OPEN_CAMERA, data);
        }

        void setRotationToMatchScreen(RotationData data)
        {
            this.postMessageToHandler(MSG_SET_ROTATION, data);
        }

        void setTorch(boolean val)
        {
            // The boolean is boxed here and unboxed in stateOperation.
            this.postMessageToHandler(MSG_SET_TORCH, val);
        }

        void startPreview()
        {
            this.postMessageToHandler(MSG_START_PREVIEW, null);
        }

        void stopPreview()
        {
            this.postMessageToHandler(MSG_STOP_PREVIEW, null);
        }

        void triggerAutoFocus()
        {
            this.postMessageToHandler(MSG_START_NORMAL_AF, null);
        }

        void triggerCenterFocus()
        {
            this.postMessageToHandler(MSG_START_CENTER_FOCUS, null);
        }

        /**
         * only safe way to communicate with the background thread
         */
        private void postMessageToHandler(int what, Object obj)
        {
            // Posts directly once the Handler exists; otherwise the message waits in
            // mPendingQueue.
            try
            {
                // Waits while onLooperPrepared is creating the Handler and flushing.
                this.mHandlerSemaphore.acquire();
                if (mHandler != null)
                {
                    mHandler.obtainMessage(what, obj).sendToTarget();
                }
                else
                {
                    mPendingQueue.add(new CameraMessage(what, obj));
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            finally
            {
                this.mHandlerSemaphore.release();
            }
        }

        @SuppressLint("HandlerLeak")
        @Override
        protected void onLooperPrepared()
        {
            // Runs on the worker once, before its looper starts handling messages.
            super.onLooperPrepared();

            // flush pending messages
            try
            {
                // Holding the permit keeps posters waiting, so queued messages reach the Handler
                // ahead of any new ones.
                mHandlerSemaphore.acquire();
                mHandler = new Handler(this.getLooper())
                {
                    public void handleMessage(Message msg)
                    {
                        // Every known id maps to one opcode; the message data is passed through
                        // unchanged.
                        switch (msg.what)
                        {
                            case MSG_START_PREVIEW:
                                stateOperation(Op_StartPreview, null);
                                break;

                            case MSG_SET_ROTATION:
                                stateOperation(Op_SetRotation, msg.obj);
                                break;

                            case MSG_STOP_PREVIEW:
                                stateOperation(Op_StopPreview, null);
                                break;

                            case MSG_OPEN_CAMERA:
                                stateOperation(Op_OpenCamera, msg.obj);
                                break;

                            case MSG_CONFIGURE_BUFS:
                                stateOperation(Op_Configure, null);
                                break;

                            case MSG_START_NORMAL_AF:
                                stateOperation(Op_StartAF, null);
                                break;

                            case MSG_START_CENTER_FOCUS:
                                stateOperation(Op_CenterAF, null);
                                break;

                            case MSG_SET_TORCH:
                                stateOperation(Op_SetTorch, msg.obj);
                                break;
                            case MSG_CLOSE_CAMERA:
                                stateOperation(Op_CloseCamera, msg.obj);
                                break;

                            default:
                                super.dispatchMessage(msg);
                        }
                    }
                };

                // flush messages queued before the handler existed
                CameraMessage pending;
                // Drained in FIFO order, so requests run in the order they were posted.
                while ((pending = mPendingQueue.poll()) != null)
                {
                    mHandler.obtainMessage(pending.mMsgId, pending.mData).sendToTarget();
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            finally
            {
                mHandlerSemaphore.release();
            }
        }

        /**
         * All operations are executed through a state machine
         */
        private void stateOperation(int opcode, @Nullable Object data)
        {

            // Used only to decide whether a close request still needs its semaphore released
            // below.
            boolean success = false;

            switch (mState)
            {
                case State_Closed:
                    switch (opcode)
                    {
                        case Op_OpenCamera:
                            // An open without data is dropped and the state stays Closed.
                            if (data != null)
                            {
                                OpenCameraData openParams = (OpenCameraData) data;
                                success = mWrapper.internalOpenCamera(openParams.activity, openParams.surfaceTexture, openParams.width, openParams.height, openParams.surface, openParams.rotation, openParams.handler);
                                if (success)
                                {
                                    mState = State_Open;
                                }
                            }
                            break;

                        case Op_SetTorch:
                            if (data != null)
                            {
                                mWrapper.internalSetTorch((boolean) data);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                case State_Open:
                    switch (opcode)
                    {
                        case Op_StartPreview:
                            // The state becomes Started once internalStartPreview returns; a start
                            // failure is reported to the caller through
                            // UI_MSG_CAMERA_RUNTIME_EXCEPTION.
                            success = true;
                            mWrapper.internalStartPreview();
                            mState = State_Started;
                            break;

                        case Op_SetRotation:
                            if (data != null)
                            {
                                RotationData rotParams = (RotationData) data;
                                mWrapper.internalSetRotationToMatchScreen(rotParams.activity, rotParams.width, rotParams.height, rotParams.rotation);
                            }
                            break;

                        case Op_SetTorch:
                            if (data != null)
                            {
                                mWrapper.internalSetTorch((boolean) data);
                            }
                            break;

                        case Op_CloseCamera:
                            if (data != null)
                            {
                                success = true;
                                // internalClose releases the caller's semaphore when a camera was
                                // held.
                                mWrapper.internalClose((Semaphore) data);
                                mState = State_Closed;
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                case State_Started:
                    switch (opcode)
                    {
                        case Op_Configure:
                            success = true;
                            mWrapper.internalConfigureCameraBuffers();
                            break;

                        case Op_SetTorch:
                            if (data != null)
                            {
                                mWrapper.internalSetTorch((boolean) data);
                            }
                            break;

                        case Op_StartAF:
                            success = true;
                            mWrapper.internalTriggerAutoFocus();
                            break;

                        case Op_CenterAF:
                            success = true;
                            mWrapper.internalTriggerCenterFocus();
                            break;

                        case Op_SetRotation:
                            if (data != null)
                            {
                                RotationData rotParams = (RotationData) data;
                                mWrapper.internalSetRotationToMatchScreen(rotParams.activity, rotParams.width, rotParams.height, rotParams.rotation);
                            }
                            break;

                        case Op_StopPreview:
                            success = true;
                            mWrapper.internalStopPreview();
                            // Back to Open, so start preview is accepted again.
                            mState = State_Open;
                            break;

                        // Close while previewing stops the preview first, as stopPreview would.
                        case Op_CloseCamera:
                            if (data != null)
                            {
                                success = true;
                                // Preview is stopped before the camera is released, as a separate
                                // stop request would do.
                                mWrapper.internalStopPreview();
                                mWrapper.internalClose((Semaphore) data);
                                mState = State_Closed;
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }

            // release the caller waiting in close() if the camera was not closed here
            if (!success && opcode == Op_CloseCamera)
            {
                // For example, close while already Closed matches no case, so success is false and
                // the semaphore is released here, and close() returns.
                Semaphore sema = (Semaphore) data;
                if (sema != null)
                    sema.release();
            }

        }
    }

    private class SettingDiff
    {
        String mOldValue;
        String mNewValue;

        SettingDiff(String oldVal, String newVal)
        {
            mOldValue = oldVal;
            mNewValue = newVal;
        }
    }

}
