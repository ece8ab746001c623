/*
 * Shows a camera preview in a TextureView and starts and stops the camera in step with the
 * surface, the screen and the window visibility. Start, stop and preview-size requests are posted
 * as messages to a main-looper handler that holds the view weakly. Surface callbacks and screen
 * broadcasts therefore only queue work, and the camera calls run later on the main thread.
 * startCamera opens the CameraWrapper from CameraWrapper.get() on the kept SurfaceTexture and
 * starts a reader thread; stopCamera ends that thread, resets the FrameQueue and closes the
 * camera. applyPreviewTransform scales and turns the preview to fill the view once the wrapper
 * reports a preview size.
 */
package com.eldazo.scanm.service.wrapper.camera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.RequiresPermission;

import java.lang.ref.WeakReference;

/**
 * A TextureView that houses the camera preview.  It starts and stops the camera along with
 * the surface lifecycle, the screen state and the view visibility, and runs a reader thread
 * while the camera is running.
 */

@SuppressWarnings("deprecation")
public class Camera1SurfaceView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Runs the three camera messages on the main looper against the view. The view is held through
     * a weak reference, so queued messages do not keep it alive, and they are dropped once it has
     * been collected.
     */
    protected static class Camera1Handler extends Handler {

        private final WeakReference<Camera1SurfaceView> viewRef;

        Camera1Handler(Camera1SurfaceView view) {
            super(Looper.getMainLooper());
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                Camera1SurfaceView view = viewRef.get();
                if (view != null) {
                    // startCamera and stopCamera can be overridden, so a subclass's versions
                    // receive these scheduled calls.
                    switch (msg.what) {
                        case MSG_CAMERA_ONLINE:
                            view.startCamera();
                            break;
                        case MSG_CAMERA_OFFLINE:
                            view.stopCamera();
                            break;
                        case MSG_PREVIEW_SIZE_UPDATE:
                            view.updatePreviewSize();
                            break;
                        default:
                            super.dispatchMessage(msg);
                            break;
                    }
                }
            }
        }
    }

    protected static final int MSG_CAMERA_ONLINE = 1000;
    protected static final int MSG_CAMERA_OFFLINE = 1001;
    protected static final int MSG_PREVIEW_SIZE_UPDATE = 1002;
    /**
     * Main-thread handler passed to the camera wrapper when startCamera opens it.
     */
    protected static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private CameraWrapper cameraWrapper = null;
    private FrameQueue frameQueue = null;
    private ReaderWorkerThread readerThread = null;
    private BroadcastReceiver screenReceiver;
    /**
     * Set while the view is off its window; onSurfaceTextureDestroyed then stops the camera at
     * once instead of posting a stop.
     */
    private boolean detached = false;
    /**
     * Last window visibility; the screen receiver and onSurfaceTextureAvailable read it to decide
     * whether to start or stop.
     */
    private int viewVisibility = View.VISIBLE;
    private Context context;
    /**
     * Texture kept by onSurfaceTextureAvailable and handed to the camera when a scheduled start
     * opens it.
     */
    private SurfaceTexture surfaceTexture = null;
    /*package*/ Camera1Handler handler = new Camera1Handler(this);
    /* package */ CameraNotify cameraNotify = new CameraNotify() {
        @Override
        public void onCameraAvailable() {
            updatePreviewSize();
        }
    };
    /**
     * Takes the startPreview result and is cleared by stopCamera; the screen receiver uses it to
     * choose between start and stop.
     */
    protected boolean cameraRunning;
    protected boolean surfaceInitialized;

    /**
     * Constructor for layout XML
     * @param context the application context
     * @param attrs Attribute set
     */
    public Camera1SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        cameraRunning = false;
        surfaceInitialized = false;
        // Unlike the one-argument constructor, this one calls initCamera without a permission
        // check; initCamera still returns early in edit mode, under camera2 or without a wrapper.
        initCamera();
    }

    /**
     * Constructor
     * @param context the application context
     */
    public Camera1SurfaceView(Context context) {
        super(context);
        this.context = context;
        // Only under camera1, with camera permission and an existing wrapper, does this
        // constructor prepare the camera. Otherwise surfaceInitialized stays false and
        // initializeSurface can do the setup later.
        if (!CameraWrapperBase.useCamera2() && CameraWrapperBase.haveCameraPermission()) {
            if (hasCameraWrapper()) {
                initCamera();
            }
        }
    }

    private void registerScreenReceiver(Context context) {
        // The layout editor preview registers nothing.
        if (isInEditMode()) return;
        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);

        // Screen off stops a running camera and screen on restarts a stopped one, but only while
        // the window is visible, so unlocking does not reopen a hidden view.
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String strAction = intent.getAction();

                if (strAction.equals(Intent.ACTION_SCREEN_OFF)) {
                    Log.v("CameraSurfaceView", "Key lock received");
                    if (cameraRunning && viewVisibility == View.VISIBLE) {
                        scheduleStopCamera();
                    }
                }
                else if (strAction.equals(Intent.ACTION_SCREEN_ON)) {
                    Log.v("CameraSurfaceView", "Key unlock received");
                    if (!cameraRunning && viewVisibility == View.VISIBLE) {
                        scheduleStartCamera();
                    }
                }
            }
        };
        context.registerReceiver(screenReceiver, theFilter);
    }

    private void scheduleSizeUpdate() {
        // Removing a pending size update first leaves at most one in the queue, so the retry loop
        // in updatePreviewSize cannot pile up messages.
        handler.removeMessages(MSG_PREVIEW_SIZE_UPDATE);
        handler.obtainMessage(MSG_PREVIEW_SIZE_UPDATE).sendToTarget();
    }

    private void unregisterScreenReceiver(Context context) {
        // The null check makes a second unregister, or one without a matching register, do
        // nothing.
        if (screenReceiver != null) {
            context.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    private void scheduleStartCamera() {
        // Clearing both pending kinds makes the latest request win: a stop queued just before this
        // start is discarded rather than run after it.
        handler.removeMessages(MSG_CAMERA_OFFLINE);
        handler.removeMessages(MSG_CAMERA_ONLINE); // Drop any camera online events left in the queue
        handler.obtainMessage(MSG_CAMERA_ONLINE).sendToTarget();
    }

    /**
     * Same coalescing as scheduleStartCamera in reverse, so a queued start cannot reopen the
     * camera after this stop.
     */
    private void scheduleStopCamera() {
        handler.removeMessages(MSG_CAMERA_ONLINE);
        handler.removeMessages(MSG_CAMERA_OFFLINE); // Drop any camera offline messages in the queue
        handler.removeMessages(MSG_PREVIEW_SIZE_UPDATE); // Since we're stopping, no need send any size updates
        handler.obtainMessage(MSG_CAMERA_OFFLINE).sendToTarget();
    }

    private void updatePreviewSize() {
        Activity activity = getActivity();
        // The size is read and applied on the UI thread because setTransform changes the view.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Point dimensions = CameraWrapperBase.get().getPreviewSizeAsPoint();
                if (dimensions != null) {
                    applyPreviewTransform(dimensions.x, dimensions.y);
                } else {
                    // No size yet, so another size message is posted, which calls this method
                    // again. Polling continues until the wrapper reports a size or
                    // scheduleStopCamera drops the pending message.
                    scheduleSizeUpdate();
                }
            }
        });
    }

    /**
     * Called to setup the surface and create any necessary objects
     */
    private void initCamera() {
        if (isInEditMode()) return;

        // Only the camera1 path is set up here; under camera2, surfaceInitialized is left for
        // Camera2SurfaceView to set.
        if (!CameraWrapperBase.useCamera2()) {

            if (!hasCameraWrapper()) {
                return;
            }

            cameraRunning = false;
            cameraWrapper = CameraWrapper.get();
            frameQueue = FrameQueue.getInstance();
            // Marks setup as done so initializeSurface does not repeat it.
            surfaceInitialized = true;
        }
    }

    /**
     * Stops the reader thread
     */
    private void stopReaderThread() {
        if (readerThread != null) {
            // Asks the reader to end, then waits at most 500 ms. The reference is dropped in
            // finally either way, so a reader still running after the wait is no longer tracked
            // here.
            readerThread.stopReader();
            try {
                Log.v("CameraSurfaceView", "Waiting for reader thread to exit");
                readerThread.join(500);
            } catch (InterruptedException e) {
                Log.v("CameraSurfaceView", "Join timed out waiting for Reader thread to exit.");
            } finally {
                Log.v("CameraSurfaceView", "Reader thread wait complete, continuing");
                readerThread = null;
            }
        }
    }

    /**
     * Records the window visibility of the view
     * @param visibility the visibility
     */
    private synchronized void setViewVisibility(int visibility) {
        viewVisibility = visibility;
    }

    /**
     * Scales and rotates the preview so it fills the view, cropping the overflow rather than
     * stretching. Example without camera2: view 1080x1920, preview 1280x960. largeSideScale = 1920/1280 =
     * 1.5, smallSideScale = 1080/960 = 1.125, scale = 1.5. scaledLargeSide = 1920 and scaledSmallSide =
     * 1440, so deltaLeft = 0 and deltaRight = 180. The small side extends 180 px past each edge.
     */
    void applyPreviewTransform(int previewW, int previewH){
        Matrix m = new Matrix();

        // getRotation returns an index from 0 to 3; multiplying by 90 gives degrees, so 1 becomes
        // 90.
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;

        int textureW = getWidth();
        int textureH = getHeight();

        int wLarge = Math.max(textureW, textureH);
        int wSmall = Math.min(textureW, textureH);
        int pLarge = Math.max(previewW, previewH);
        int pSmall = Math.min(previewW, previewH);

        // Scale factors from the preview frame to the view along the large and the small side.
        // The larger one is used so the view is filled; the preview is cropped rather than stretched.
        float largeSideScale = (float)wLarge / pLarge;
        float smallSideScale = (float)wSmall / pSmall;

        float idealAspect = 1.0f;
        // Example under camera2, with a portrait preview of 960x1280 in a 1080x1920 view:
        // previewAspect 0.75 picks 4:3, so idealAspect = 0.75 / 1.333 = 0.5625. A 1280x960 or
        // 1920x1080 preview gives idealAspect 1.
        if (CameraWrapperBase.isCamera2Available()) {
            // Correct the large side scale for the preview aspect relative to 16:9 or 4:3
            float previewAspect = (float) previewW / previewH;
            idealAspect = previewAspect > 1.7f ? 16.0f / 9.0f : 4.0f / 3.0f;
            idealAspect = previewAspect / idealAspect;
        }

        // Continuing the camera2 example: aspectHeight = 1.5 * 0.5625 = 0.84375, which is below
        // smallSideScale 1.125, so scale = 1.125. Then scaledLargeSide = 1.333 * 1920 = 2560 and
        // scaledSmallSide = 1080, which gives deltaLeft = 320 and deltaRight = 0.
        float aspectHeight = largeSideScale * idealAspect;
        float scale = aspectHeight;
        if (scale < smallSideScale) {
            scale = smallSideScale;
        }

        int scaledLargeSide = (int)(scale / aspectHeight * wLarge);
        int scaledSmallSide = (int)(scale / smallSideScale * wSmall);

        // Half of each side's overflow is pushed past both edges so the enlarged image stays
        // centred; deltaLeft belongs to the large side and deltaRight to the small side.
        int deltaLeft = (scaledLargeSide - wLarge) / 2;
        int deltaRight = (scaledSmallSide - wSmall) / 2;

        float previewSourceLeftTop[] = {0, 0};
        float previewSourceRightTop[] = {0, 0};
        float previewSourceRightBottom[] = {0, 0};
        float previewSourceBottomLeft[] = {0, 0};

        // Each case places the four view corners so the image spans the overflowing extent on each
        // side and is turned to match the display rotation. The rotation is already 0 to 270, and
        // any other value falls to the unrotated case.
        switch((rotation) % 360){
            case 90:
                previewSourceLeftTop[0] = -deltaLeft;
                previewSourceLeftTop[1] = wSmall + deltaRight;
                previewSourceBottomLeft[0] = -deltaLeft;
                previewSourceBottomLeft[1] = -deltaRight;
                previewSourceRightTop[0] = wLarge + deltaLeft;
                previewSourceRightTop[1] = wSmall + deltaRight;
                previewSourceRightBottom[0] = wLarge + deltaLeft;
                previewSourceRightBottom[1] = -deltaRight;

                break;

            case 180:

                previewSourceLeftTop[0] = wSmall + deltaRight;
                previewSourceLeftTop[1] = wLarge + deltaLeft;
                previewSourceBottomLeft[0] = -deltaRight;
                previewSourceBottomLeft[1] = wLarge + deltaLeft;
                previewSourceRightTop[0] = wSmall + deltaRight;
                previewSourceRightTop[1] = -deltaLeft;
                previewSourceRightBottom[0] = -deltaRight;
                previewSourceRightBottom[1] = -deltaLeft;

                break;

            case 270:

                previewSourceLeftTop[0] = wLarge + deltaLeft;
                previewSourceLeftTop[1] = -deltaRight;
                previewSourceBottomLeft[0] = wLarge + deltaLeft;
                previewSourceBottomLeft[1] = wSmall + deltaRight;
                previewSourceRightTop[0] = -deltaLeft;
                previewSourceRightTop[1] = -deltaRight;
                previewSourceRightBottom[0] = -deltaLeft;
                previewSourceRightBottom[1] = wSmall + deltaRight;

                break;

            case 0:
            default:

                // With the Javadoc example (deltaLeft 0, deltaRight 180), the view corners land at
                // x = -180 and 1260 and at y = 0 and 1920, widening 1080 px to 1440 px around the
                // centre.
                previewSourceLeftTop[0] = -deltaRight;
                previewSourceLeftTop[1] = -deltaLeft;
                previewSourceBottomLeft[0] = wSmall + deltaRight;
                previewSourceBottomLeft[1] = -deltaLeft;
                previewSourceRightTop[0] = -deltaRight;
                previewSourceRightTop[1] = wLarge + deltaLeft;
                previewSourceRightBottom[0] = wSmall + deltaRight;
                previewSourceRightBottom[1] = wLarge + deltaLeft;

        }

        float[] sourceCoords = new float[]{
                0f, 0f,
                textureW, 0f,
                0f, textureH,
                textureW, textureH,
        };

        // Entries line up with sourceCoords by position. The second pair therefore takes view
        // top-right to previewSourceBottomLeft, and the third takes view bottom-left to
        // previewSourceRightTop.
        float[] destCoords = new float[]{
                previewSourceLeftTop[0], previewSourceLeftTop[1],
                previewSourceBottomLeft[0], previewSourceBottomLeft[1],
                previewSourceRightTop[0], previewSourceRightTop[1],
                previewSourceRightBottom[0], previewSourceRightBottom[1],
        };

        // Four point pairs fully define the matrix, covering scale, shift and rotation together.
        m.setPolyToPoly(sourceCoords, 0, destCoords, 0, sourceCoords.length / 2);
        setTransform(m);
    }

    /**
     * Returns true if the system has a camera wrapper
     * @return true if the camera wrapper has been created
     */
    protected boolean hasCameraWrapper() {
        return CameraWrapperBase.get() != null;
    }

    /**
     * Returns the parent activity
     * @return Activity
     */
    protected Activity getActivity() {
        Context context = this.context;
        // Follows base contexts down the ContextWrapper chain until it reaches an Activity;
        // returns null if the chain ends without one.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    /**
     * Initializes the surface view if it has not been initialized yet.
     */
    @CallSuper
    public void initializeSurface() {
        // Retry path for a view built before camera setup was possible; it does nothing once
        // initCamera has succeeded.
        if (!surfaceInitialized) {
            initCamera();
        }
    }

    /**
     * Returns true if the camera is running
     * @return true if running
     */
    public boolean isCameraRunning() {
        return cameraRunning;
    }

    /**
     * Returns true if the surface has been initialized
     * @return true if initialized
     */
    public boolean isSurfaceInitialized() {
        return surfaceInitialized;
    }

    @Override
    protected void onAttachedToWindow() {
        // Cleared here and set on detach; only onSurfaceTextureDestroyed reads it.
        detached = false;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        detached = true;
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The receiver is registered with the activity each time a surface appears and
        // unregistered when the surface is destroyed.
        registerScreenReceiver(getActivity());
        // Under camera2 this keeps neither the texture nor a start. GONE blocks a start, but
        // INVISIBLE does not.
        if (viewVisibility != View.GONE && !CameraWrapperBase.useCamera2()) {
            surfaceTexture = surface;
            scheduleStartCamera();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        unregisterScreenReceiver(getActivity());
        if (!CameraWrapperBase.useCamera2()) {
            // Once the view is detached, the stop runs now instead of being posted, so the camera
            // is closed before this callback returns.
            if (detached) {
                // A start still queued from the surface becoming available must not run after this.
                handler.removeMessages(MSG_CAMERA_ONLINE);
                stopCamera();
            } else {
                scheduleStopCamera();
            }
        }
        // True tells the TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        // Window visibility changes are only recorded for the screen receiver and the surface
        // callback; they do not start or stop the camera by themselves.
        setViewVisibility(visibility);
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Starts the camera
     */
    @RequiresPermission("android.permission.CAMERA")
    public synchronized boolean startCamera() {
        // startCamera and stopCamera are synchronized on the view, so one finishes before the
        // other begins.
        if (cameraWrapper == null)  {
            return false;
        }
        ViewGroup parent = (ViewGroup)getParent();
        // Any reader and frames left from an earlier run are cleared before the camera is
        // reopened.
        stopReaderThread();
        frameQueue.reset();

        cameraWrapper.setCameraListener(cameraNotify);
        // This passes the raw rotation index (0 to 3), not degrees.
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        // The parent layout, not this view, supplies the size passed to the camera.
        cameraWrapper.open(getActivity(),
                surfaceTexture,
                parent.getWidth(),
                parent.getHeight(),
                parent,
                rotation,
                mainHandler);
        try {
            // cameraRunning takes the startPreview result; the reader thread is started either way
            // unless a call throws.
            cameraRunning = cameraWrapper.startPreview();
            cameraWrapper.configureCameraBuffers();

            // Start the Reader thread
            readerThread = new ReaderWorkerThread();
            readerThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns true whenever a wrapper exists, even if the preview failed; isCameraRunning
        // reports the preview outcome.
        return true;
    }

    /**
     * Stops the camera
     */
    @RequiresPermission("android.permission.CAMERA")
    public synchronized void stopCamera() {
        if (cameraWrapper==null)  {
            return;
        }
        try {
            // The reader is stopped before the queue is reset and the camera closed, so it is not
            // reading while those change.
            stopReaderThread();
            frameQueue.reset();
            cameraWrapper.stopPreview();
            cameraWrapper.removeCameraListener(cameraNotify);
            cameraWrapper.close("");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when a step above throws, so a later screen-on or start can try again.
        cameraRunning = false;
    }
}
