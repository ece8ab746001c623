/*
 * Shows the Camera1 preview in a TextureView and starts or stops the camera as the surface, the
 * screen and the window change. Surface callbacks and screen on/off broadcasts post start, stop
 * and transform requests to a main-looper handler, which calls startCamera, stopCamera or
 * scheduleSetupSurfaceTransform. Each post first drops the pending requests it replaces, so the
 * latest start or stop wins. startCamera opens the shared CameraWrapper on the stored
 * SurfaceTexture, resets the shared FrameQueue and runs a ReaderWorkerThread, which stopCamera
 * ends before closing the wrapper. When CameraWrapperBase.useCamera2() is true, setup and the
 * surface callbacks skip all camera work here.
 */
package com.talbemex.dms.helpers.camerahelper;

import com.eldazo.scanm.service.wrapper.camera.CameraNotify;
import com.eldazo.scanm.service.wrapper.camera.FrameQueue;
import com.eldazo.scanm.service.wrapper.camera.ReaderWorkerThread;
import android.Manifest;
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
import android.view.Display;
import android.view.TextureView;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.RequiresPermission;

import java.lang.ref.WeakReference;

/**
 * Handles control of the camera surface. Camera startup and shutdown are delayed until the SurfaceTexture has been
 * created.
 */
@SuppressWarnings("deprecation")
public class Camera1SurfaceView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "CameraSurfaceView";

    /**
     * Reference aspect ratios (4:3 and 16:9) used by applyPreviewTransform to correct the horizontal scale
     * when Camera2 is available.
     */
    private static final float Default_Sensor_Scale = 4f / 3f;
    private static final float Extended_Sensor_Scale = 16f / 9f;
    /**
     * Longest wait in milliseconds for the reader thread to end; passed to Thread.join in
     * stopReaderThread.
     */
    private static final int THREAD_DELAY_TIME = 500;

    /**
     * Message codes for mInternalHandler; Camera1Handler maps each one to startCamera, stopCamera
     * or scheduleSetupSurfaceTransform.
     */
    private static final int Msg_Start_Camera = 1000;
    private static final int Msg_Stop_Camera = 1001;
    private static final int Msg_Set_Transform = 1002;

    /**
     * Main-looper handler shared by all instances and passed to CameraWrapper.open in startCamera.
     */
    protected final static Handler mCameraHandler = new Handler(Looper.getMainLooper());

    /**
     * Forces use of the Camera1 API.
     */
    protected boolean mForceUseOfCamera1Api = false;

    private Context mContext;
    protected boolean mCameraRunning;
    protected boolean mInitialized;
    private BroadcastReceiver mReceiver;
    /**
     * Set only by startCamera and cleared by stopReaderThread; startCamera stops the old reader
     * before making a new one, so at most one is kept.
     */
    private ReaderWorkerThread mReaderThread = null;
    private FrameQueue mQueue = null;
    private CameraWrapper mWrapper = null;
    /**
     * True between onDetachedFromWindow and the next onAttachedToWindow; decides whether
     * onSurfaceTextureDestroyed stops the camera at once or posts the stop.
     */
    private boolean mWindowDetached = false;
    /**
     * Last window visibility; screen broadcasts act only while it is VISIBLE, and GONE keeps
     * onSurfaceTextureAvailable from starting the camera.
     */
    private int mVisibility = VISIBLE;
    /**
     * Stored only in onSurfaceTextureAvailable and handed to CameraWrapper.open; it stays null
     * until the surface first appears.
     */
    private SurfaceTexture mSurfaceTexture = null;

    /**
     * Holds the view only through a weak reference, so queued messages don't keep a discarded view
     * alive; once the reference is cleared, messages do nothing.
     */
    Camera1Handler mInternalHandler = new Camera1Handler(this);

    public Camera1SurfaceView(Context context) {
        super(context);
        mContext = context;
        // This constructor sets up only when Camera1 is in use, permission is granted and a
        // wrapper exists; the XML constructor calls setup without the permission check.
        if (!CameraWrapperBase.useCamera2() && CameraWrapperBase.haveCameraPermission() && haveCameraObject()) {
            setup();
        }
    }

    /**
     * Instantiate supporting systems and register callbacks, synchronous.
     *
     * @param context application context
     * @param attrs XML attribute set
     */
    public Camera1SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        mCameraRunning = false;
        mInitialized = false;
        setup();
    }

    /**
     * Registered with the wrapper in startCamera and removed in stopCamera.
     */
    CameraNotify mNotify = new CameraNotify() {

        @Override
        public void onCameraAvailable() {
            scheduleSetupSurfaceTransform();
        }
    };

    /**
     * Reads the preview size on the UI thread. While the wrapper has no size yet it posts
     * Msg_Set_Transform, whose handling calls this method again, so it retries on each main-looper
     * pass until a size appears or queueStopCamera drops the pending message.
     */
    private void scheduleSetupSurfaceTransform() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Point previewSize = CameraWrapperBase.get().getPreviewSizeAsPoint();
                if (previewSize != null) {
                    applyPreviewTransform(previewSize.x, previewSize.y);
                }
                else {
                    queueSetTransform();
                }
            }
        });
    }

    private void queueSetTransform() {
        // Removing first keeps at most one transform request pending.
        mInternalHandler.removeMessages(Msg_Set_Transform);
        mInternalHandler.obtainMessage(Msg_Set_Transform).sendToTarget();
    }

    private void queueStartCamera() {
        // A start cancels a pending stop, and a repeated start replaces the earlier one, so only
        // the last request runs.
        mInternalHandler.removeMessages(Msg_Stop_Camera);
        mInternalHandler.removeMessages(Msg_Start_Camera);
        mInternalHandler.obtainMessage(Msg_Start_Camera).sendToTarget();
    }

    private void queueStopCamera() {
        mInternalHandler.removeMessages(Msg_Start_Camera);
        mInternalHandler.removeMessages(Msg_Stop_Camera);
        // Dropping the pending transform here ends the transform retry loop once a stop is queued.
        mInternalHandler.removeMessages(Msg_Set_Transform);
        mInternalHandler.obtainMessage(Msg_Stop_Camera).sendToTarget();
    }

    private void registerBroadcastReceiver(Context context) {
        // No receiver is registered in the layout editor.
        if (isInEditMode()) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    Log.v(TAG, "Key lock received");
                    // The running flag keeps a stop from being queued for a stopped camera and a
                    // start for a running one.
                    if (mCameraRunning && mVisibility == VISIBLE) {
                        queueStopCamera();
                    }
                }
                else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    Log.v(TAG, "Key unlock received");
                    if (!mCameraRunning && mVisibility == VISIBLE) {
                        queueStartCamera();
                    }
                }
            }
        };
        // Registered on the context passed in, which is getActivity() from
        // onSurfaceTextureAvailable; unregisterBroadcastReceiver must get the same context.
        context.registerReceiver(mReceiver, filter);
    }

    private synchronized void setViewVisibility(int visibility) {
        mVisibility = visibility;
    }

    /**
     * Does nothing in the layout editor, under Camera2, or with no wrapper; mInitialized then
     * stays false, so initializeSurface can retry later.
     */
    private void setup() {
        if (!isInEditMode()) {
            if (CameraWrapperBase.useCamera2()) {
                return; // Camera2 is set up by Camera2SurfaceView
            }

            if (haveCameraObject()) {
                setSurfaceTextureListener(this);
                mCameraRunning = false;

                mWrapper = CameraWrapper.get();
                mQueue = FrameQueue.getInstance();
                mInitialized = true;
            }
        }
    }

    private void stopReaderThread() {
        if (mReaderThread != null) {
            // Asks the reader to stop, then waits up to THREAD_DELAY_TIME ms; the reference is
            // cleared in finally whether the join ended, timed out or was interrupted.
            mReaderThread.stopReader();
            try {
                Log.v(TAG, "Waiting for reader thread to exit");
                mReaderThread.join(THREAD_DELAY_TIME);
            }
            catch (InterruptedException e) {
                Log.v(TAG, "Join timed out waiting for Reader thread to exit.");
            }
            finally {
                Log.v(TAG, "Reader thread wait complete, continuing");
                mReaderThread = null;
            }
        }
    }

    private void unregisterBroadcastReceiver(Context context) {
        // The null check makes a second call, or a call before registration, do nothing.
        if (mReceiver != null) {
            context.unregisterReceiver(mReceiver);
            mReceiver = null;
        }

    }

    /**
     * @return Returns the activity associated with the context
     */
    protected Activity getActivity() {
        Context context = mContext;
        // Walks the getBaseContext chain until it finds an Activity; returns null when the chain
        // ends without one, as for an application context.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Runs setup if the surface has not been initialized yet.
     */
    @CallSuper
    public void initializeSurface() {
        if (!mInitialized) {
            setup();
        }
    }

    /**
     * Builds a matrix that scales the preview to cover the whole view, cropping the overflow
     * equally on both sides, and rotates it to the display rotation. Sides are compared as longer
     * and shorter, so portrait or landscape input gives the same scale.
     */
    void applyPreviewTransform(int previewWidth, int previewHeight) {
        Matrix matrix = new Matrix();
        // Display rotation constants 0 to 3 become 0, 90, 180 or 270 degrees for the switch below.
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;

        int viewWidth = getWidth();
        int viewHeight = getHeight();

        int newWidth = (Math.max(viewWidth, viewHeight));
        int newHeight = (Math.min(viewWidth, viewHeight));

        int inputWidth = (Math.max(previewWidth, previewHeight));
        int inputHeight = (Math.min(previewWidth, previewHeight));

        float scale_width = ((float) newWidth) / inputWidth;
        float scale_height = ((float) newHeight) / inputHeight;

        float sensorSize = 1f;
        // Corrects the horizontal scale by how far the preview ratio is from the nearer reference,
        // 16:9 above 1.7 and 4:3 otherwise: 800x500 gives 1.6 / 1.333 = 1.2, 1280x720 gives 1.0.
        // The ratio is width over height as passed, not longer over shorter.
        if (CameraWrapperBase.isCamera2Available()) {
            float aspectRatio = (float) previewWidth / previewHeight;
            float ratio = aspectRatio > 1.7f ? Extended_Sensor_Scale : Default_Sensor_Scale;
            sensorSize = aspectRatio / ratio;
        }

        scale_width *= sensorSize;

        // The larger scale makes the preview cover the view, so the other axis overflows. Without
        // Camera2, view 2000x1000 and preview 800x500 give scales 2.5 and 2.0; 2.5 wins, addWidth
        // is 0 and addHeight is (1250 - 1000) / 2 = 125.
        float scale_resolved = Math.max(scale_width, scale_height);

        // Overflow on each side, computed with integer division
        float addWidth = ((int) ((scale_resolved / scale_width) * newWidth) - newWidth) / 2;
        float addHeight = ((int) ((scale_resolved / scale_height) * newHeight) - newHeight) / 2;

        // View corners in the order top-left, top-right, bottom-left, bottom-right; each case
        // lists its target corners in that order, pushed out by the overflow, with the short side
        // on x at 0 and 180 degrees and the long side on x at 90 and 270.
        float pts1[] = new float[] { 0, 0, viewWidth, 0, 0, viewHeight, viewWidth, viewHeight };
        float pts2[] = null;

        // At 0 degrees top-left goes to (-addHeight, -addWidth); at 180 it goes to the far corner,
        // and 90 and 270 swap the axes.
        switch (rotation) {
            case 0:
                pts2 = new float[] { -addHeight,
                        -addWidth,
                        addHeight + newHeight,
                        -addWidth,
                        -addHeight,
                        addWidth + newWidth,
                        addHeight + newHeight,
                        addWidth + newWidth };
                break;
            case 90:
                pts2 = new float[] { -addWidth,
                        addHeight + newHeight,
                        -addWidth,
                        -addHeight,
                        addWidth + newWidth,
                        addHeight + newHeight,
                        addWidth + newWidth,
                        -addHeight };
                break;
            case 270:
                pts2 = new float[] { addWidth + newWidth,
                        -addHeight,
                        addWidth + newWidth,
                        addHeight + newHeight,
                        -addWidth,
                        -addHeight,
                        -addWidth,
                        addHeight + newHeight };
                break;
            case 180:
                pts2 = new float[] { addHeight + newHeight,
                        addWidth + newWidth,
                        -addHeight,
                        addWidth + newWidth,
                        addHeight + newHeight,
                        -addWidth,
                        -addHeight,
                        -addWidth };
                break;
        }

        // Mapping all four corners gives scale, crop and rotation in one matrix.
        matrix.setPolyToPoly(pts1, 0, pts2, 0, 4);
        setTransform(matrix);
    }

    @Override
    protected void onAttachedToWindow() {
        mWindowDetached = false;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        mWindowDetached = true;
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Registered here and unregistered in onSurfaceTextureDestroyed, so screen broadcasts are
        // handled only while the surface exists.
        registerBroadcastReceiver(getActivity());
        if (mVisibility != GONE && !CameraWrapperBase.useCamera2()) {
            mSurfaceTexture = surface;
            // The start is posted rather than run, so it passes through the same
            // cancel-and-replace queue as the screen broadcasts.
            queueStartCamera();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        unregisterBroadcastReceiver(getActivity());
        if (!CameraWrapperBase.useCamera2()) {
            // Once detached from the window, the camera is stopped within this call; otherwise the
            // stop is queued, which also cancels a pending start.
            if (mWindowDetached) {
                stopCamera();
            }
            else {
                queueStopCamera();
            }
        }
        // Returning true lets the TextureView release the SurfaceTexture after this callback.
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
        setViewVisibility(visibility);
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Runs on the main looper, so start, stop and transform requests run on the UI thread in
     * posting order.
     */
    protected static class Camera1Handler extends Handler {
        private final WeakReference<Camera1SurfaceView> mViewRef;

        Camera1Handler(Camera1SurfaceView state) {
            super(Looper.getMainLooper());
            mViewRef = new WeakReference<>(state);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                Camera1SurfaceView state = mViewRef.get();
                if (state != null) {
                    switch (msg.what) {
                        case Msg_Start_Camera:
                            state.startCamera();
                            break;
                        case Msg_Stop_Camera:
                            state.stopCamera();
                            break;
                        case Msg_Set_Transform:
                            state.scheduleSetupSurfaceTransform();
                            break;
                        default:
                            super.dispatchMessage(msg);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Start the camera preview and surface.
     *
     * @return true if successful
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public synchronized boolean startCamera() {
        if (mWrapper == null) {
            // A null wrapper means setup returned early or found no wrapper.
            return false;
        }

        // The parent's size, not this view's, is passed to open below.
        ViewGroup parent = (ViewGroup) getParent();

        // Ends any earlier reader before a new one starts below, so at most one ReaderWorkerThread
        // runs for this view.
        stopReaderThread();

        mQueue.reset();

        mWrapper.setCameraListener(mNotify);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();

        mWrapper.open(getActivity(), mSurfaceTexture, parent.getWidth(), parent.getHeight(), parent, rotation,
                mCameraHandler);

        try {
            // It returns false when there is no wrapper or the preview or reader setup throws.
            mCameraRunning = mWrapper.startPreview();
            mWrapper.configureCameraBuffers();

            // The reader starts only after the preview and buffers are set up; if either throws,
            // no reader is started and false is returned.
            mReaderThread = new ReaderWorkerThread();
            mReaderThread.start();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Stop the camera preview and release the surface.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public synchronized void stopCamera() {
        if (mWrapper == null) {
            return;
        }
        try {
            // Order is reader, queue, preview, listener, then close; an exception skips the
            // remaining steps, but mCameraRunning is still cleared below.
            stopReaderThread();

            mQueue.reset();

            mWrapper.stopPreview();
            mWrapper.removeCameraListener(mNotify);
            mWrapper.close("");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        mCameraRunning = false;
    }

    /**
     * Test for camera hardware availability
     *
     * @return true if camera HW was detected by existence of device object.
     */
    protected boolean haveCameraObject() {
        return CameraWrapperBase.get() != null;
    }

    /**
     * @return true if camera is open and capturing frames into the callback
     */
    public boolean isCameraRunning() {
        return mCameraRunning;
    }

    /**
     * @return true if the camera surface was initialized
     */
    public boolean isSurfaceInitialized() {
        return mInitialized;
    }
}
