/*
 * Wraps the legacy android.hardware.Camera behind a single shared instance whose public calls
 * mostly become messages for one HandlerThread. On that thread a three-state machine decides
 * whether each request is acted on or dropped: 0 means no camera, 1 means open but idle, and 2
 * means previewing. Accepted requests call the private synchronized worker methods that open,
 * configure, preview, focus, switch the torch and release the camera. Requests posted before the
 * thread's looper is ready wait in a queue and are replayed in post order. Callers get results in
 * three ways: by reading cached parameters, by blocking on a semaphore as close does, or from
 * message codes sent to the UI handler given to open.
 */
package com.eldazo.scanm.service.wrapper.camera;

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
import com.talbemex.dms.helpers.camerahelper.PreviewCallback;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

/**
 * Singleton front for the legacy camera API. Public calls only post requests to a single worker
 * thread, which owns the Camera object and applies requests in the order they were posted. The
 * zoom calls act on the camera from the caller's thread under the wrapper's lock, which each
 * worker step holds too.
 */
public class CameraWrapper extends CameraWrapperBase implements Camera.AutoFocusCallback {
    private static final String TAG = "CameraWrapper";

    // Thread
    private final CameraWorkerThread workerThread;
    /**
     * Result of the torch check made after a successful open; forced to false when an open fails.
     */
    private boolean torchSupported;
    /**
     * Set by every torch request. commitParameters does nothing while it is false and clears it
     * only after setParameters succeeds. Stopping the preview also clears it.
     */
    private boolean torchDirty = false;
    /**
     * Requested torch state, written into the flash mode by commitParameters.
     */
    private boolean torchOn = false;
    /**
     * Set by startCenterFocus so the next onAutoFocus restores savedFocusMode and starts one more
     * focus pass.
     */
    private boolean focusRestorePending = false;
    // Auto focus
    private boolean autoFocusSupported = false;
    // Configuration handling
    private String savedFocusMode;
    /**
     * Once true, isTorchSupported returns torchSupported instead of recomputing it from
     * parameters.
     */
    private boolean torchSupportCached = false;
    /**
     * -1 means no orientation has been applied since the last close. setDisplayRotation calls
     * setDisplayOrientation only when the computed value differs from this one.
     */
    private static int displayOrientation = -1;
    /**
     * Filled in openCamera from the preview format; its bitsPerPixel sizes the preview callback
     * buffers.
     */
    private PixelFormat pixelFormat = null;
    // Camera state and parameters
    private Camera camera = null;
    /**
     * Last parameters read or applied. fetchParameters overwrites it on every read, and
     * closeCamera sets it to null.
     */
    private Camera.Parameters parameters;
    /**
     * Guards start and stop against running twice, and gates setupPreviewCallbacks.
     */
    private boolean previewRunning = false;
    private final PreviewCallback previewCallback = new PreviewCallback();
    private Camera.Size cameraPreviewSize;

    static {
        Pattern.compile(";[[\\w][-]]+-values=");
    }

    @Retention(RetentionPolicy.SOURCE)
    private @interface CameraOperation {}

    @Retention(RetentionPolicy.SOURCE)
    private @interface CameraState {}

    /**
     * Payload of a rotation request, carried from the caller to setDisplayRotation on the worker.
     */
    private class RotationData {
        public Activity activity;
        public int width;
        public int height;
        public int rotation;
    }

    private class SettingDiff {

    }

    /**
     * A request held in pendingMessages until the worker's handler exists.
     */
    private class CameraMessage {
        final int messageType;
        final Object payload;
        CameraMessage(int messageType, Object payload) {
            this.messageType = messageType;
            this.payload = payload;
        }
    }

    /**
     * Arguments of open, carried unchanged to openCamera on the worker.
     */
    private class OpenCameraData {
        public Activity activity;
        public SurfaceTexture surfaceTexture;
        public int width;
        public int height;
        public ViewGroup surface;
        public int rotation;
        public Handler handler;
    }

    /**
     * Runs processMessage on its own looper, one message at a time, so state needs no lock of its
     * own.
     */
    private class CameraWorkerThread extends HandlerThread {

        // Messages
        static final int MESSAGE_START_PREVIEW     = 1;
        static final int MESSAGE_STOP_PREVIEW      = 2;
        static final int MESSAGE_ROTATE            = 3;
        static final int MESSAGE_OPEN_CAMERA       = 4;
        static final int MESSAGE_CLOSE_CAMERA      = 7;
        static final int MESSAGE_CONFIGURE_BUFFERS = 8;
        static final int MESSAGE_DO_AUTOFOCUS      = 9;
        static final int MESSAGE_DO_CENTER_FOCUS   = 10;
        static final int MESSAGE_DO_TORCH          = 11;

        // Operations
        static final int OPERATION_SET_CAMERA_ROTATION    = 2;
        /**
         * processMessage switches on these operation codes. handleMessage maps each MESSAGE_* code
         * to one of them, so the two sets of numbers need not match.
         */
        static final int OPERATION_OPEN_CAMERA            = 0;
        static final int OPERATION_START_PREVIEW          = 1;
        static final int OPERATION_STOP_PREVIEW           = 7;
        static final int OPERATION_CLOSE_CAMERA           = 8;
        static final int OPERATION_CONFIGURE_CAMERA       = 3;
        static final int OPERATION_SET_TORCH              = 6;
        static final int OPERATION_AUTO_FOCUS             = 4;
        static final int OPERATION_CENTER_FOCUS           = 5;
        /**
         * Changed only by processMessage, and only on the worker thread.
         */
        private int state;

        private final CameraWrapper owner;

        /**
         * Null until onLooperPrepared creates it; until then postMessage queues requests instead
         * of sending them.
         */
        private Handler handler;
        private final ConcurrentLinkedQueue<CameraMessage> pendingMessages;
        /**
         * One permit. It makes the choice between sending and queueing atomic with respect to the
         * drain in onLooperPrepared.
         */
        private final Semaphore lock;

        CameraWorkerThread(CameraWrapper owner) {
            super("CameraWorkerThread");

            this.owner = owner;
            state = 0;

            lock = new Semaphore(1);
            pendingMessages = new ConcurrentLinkedQueue<>();
        }

        /**
         * Sends straight to the handler once it exists; otherwise it appends to pendingMessages.
         * Holding the lock means a request can't slip past the replay loop and run ahead of older
         * queued ones. If acquire is interrupted, the request is not posted.
         */
        private void postMessage(int messageType, Object payload) {
            try {
                lock.acquire();

                if (handler != null) {
                    handler.obtainMessage(messageType, payload).sendToTarget();
                    return;
                }

                pendingMessages.add(new CameraMessage(messageType, payload));

            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                lock.release();
            }
        }

        /**
         * Requests not listed for the current state are dropped. Examples: start-preview while
         * already previewing, buffers or focus while idle, and rotation before an open. Torch
         * requests are taken in every state.
         */
        private void processMessage(int operation, @Nullable Object payload) {
            boolean consumed = false;

            switch (state) {
                case 0: // CameraStateUnknown
                    if (operation == OPERATION_OPEN_CAMERA) {
                        if (payload != null) {
                            OpenCameraData d = (OpenCameraData) payload;

                            // openCamera also returns true when a camera is already open, so the
                            // state still moves to idle.
                            consumed = owner.openCamera(d.activity, d.surfaceTexture, d.width, d.height, d.surface, d.rotation, d.handler);

                            // mover a abierta si no hay error
                            if (consumed) {
                                // On failure the state stays 0, so a later open request tries
                                // again.
                                state = 1;
                            }
                        }
                    } else if (operation == OPERATION_SET_TORCH) {
                        if (payload != null) {
                            // With no camera yet, commitParameters returns early and leaves
                            // torchDirty set. For example, setTorch(true) before open is applied
                            // by startPreviewInternal once the preview starts.
                            owner.setTorchMode((Boolean) payload);
                        }
                    }
                    break;

                case 1: // CameraStateIdle
                    switch (operation) {
                        case OPERATION_START_PREVIEW:
                            owner.startPreviewInternal();
                            // The state moves to previewing after startPreviewInternal returns.
                            state = 2;
                            break;

                        case OPERATION_SET_CAMERA_ROTATION:
                            if (payload != null) {
                                RotationData d = (RotationData) payload;

                                owner.setDisplayRotation(d.activity, d.width, d.height, d.rotation);
                            }
                            break;

                        case OPERATION_SET_TORCH:
                            if (payload != null) {
                                owner.setTorchMode((Boolean) payload);
                            }
                            break;

                        // Close is acted on from the idle state; the previewing state stops the
                        // preview and comes here. With no camera open, a close request falls
                        // through to the release below.
                        case OPERATION_CLOSE_CAMERA:
                            if (payload != null) {
                                // closeCamera releases the caller's semaphore when a camera was
                                // open.
                                owner.closeCamera((Semaphore) payload);
                                consumed = true;
                                state = 0;
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                case 2: // CameraStatePreviewing
                    switch (operation) {
                        case OPERATION_STOP_PREVIEW:
                            owner.stopPreviewInternal();
                            state = 1;
                            break;

                        case OPERATION_SET_CAMERA_ROTATION:
                            if (payload != null) {
                                RotationData d = (RotationData) payload;

                                owner.setDisplayRotation(d.activity, d.width, d.height, d.rotation);
                            }
                            break;

                        case OPERATION_SET_TORCH:
                            if (payload != null) {
                                owner.setTorchMode((Boolean) payload);
                            }
                            break;

                        case OPERATION_CONFIGURE_CAMERA:
                            // Buffers are set up only here, in the previewing state; a configure
                            // request in any other state is dropped.
                            owner.setupPreviewCallbacks();
                            break;

                        case OPERATION_AUTO_FOCUS:
                            owner.startAutoFocus();
                            break;

                        case OPERATION_CENTER_FOCUS:
                            owner.startCenterFocus();
                            break;

                        case OPERATION_CLOSE_CAMERA:
                            // Stops the preview, moves to idle and re-enters so the idle branch
                            // handles the close. The return skips the cleanup below, which the
                            // nested call already ran.
                            owner.stopPreviewInternal();
                            state = 1;
                            processMessage(operation, payload);
                            return;

                        default:
                            break;
                    }
            }

            // limpiar si aplica
            if (!consumed && operation == OPERATION_CLOSE_CAMERA) {
                // A close nothing consumed, such as one arriving in state 0, still releases the
                // caller's semaphore so close() stops waiting.
                Semaphore sem = (Semaphore) payload;
                if (sem != null) sem.release();
            }
        }

        void requestCameraBuffers() {
            postMessage(MESSAGE_CONFIGURE_BUFFERS, null);
        }


        void requestOpen(OpenCameraData openCameraData) {
            postMessage(MESSAGE_OPEN_CAMERA, openCameraData);
        }

        void requestRotation(RotationData rotationData) {
            postMessage(MESSAGE_ROTATE, rotationData);
        }

        void requestClose(Semaphore lock) {
            try {
                // Drops start-preview and open requests still in the handler's queue, so neither
                // runs after this close.
                handler.removeMessages(MESSAGE_START_PREVIEW);
                handler.removeMessages(MESSAGE_OPEN_CAMERA);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            postMessage(MESSAGE_CLOSE_CAMERA, lock);
        }

        void requestTorch(boolean on) {
            // The boolean travels boxed as the message payload and is unboxed in processMessage.
            postMessage(MESSAGE_DO_TORCH, on);
        }


        void requestStartPreview() {
            postMessage(MESSAGE_START_PREVIEW, null);
        }
        void requestStopPreview() {
            postMessage(MESSAGE_STOP_PREVIEW, null);
        }

        void requestAutoFocus() {
            postMessage(MESSAGE_DO_AUTOFOCUS, null);
        }

        void requestCenterFocus() { postMessage(MESSAGE_DO_CENTER_FOCUS, null); }

        @SuppressLint("HandlerLeak")
        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();

            try {
                lock.acquire();

                // Built on this thread's looper, so every handleMessage, and thus every
                // processMessage, runs here.
                handler = new Handler(getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case MESSAGE_START_PREVIEW:
                                processMessage(OPERATION_START_PREVIEW, null);
                                break;

                            case MESSAGE_STOP_PREVIEW:
                                processMessage(OPERATION_STOP_PREVIEW, null);
                                break;

                            case MESSAGE_ROTATE:
                                processMessage(OPERATION_SET_CAMERA_ROTATION, (RotationData) msg.obj);
                                break;

                            case MESSAGE_OPEN_CAMERA:
                                processMessage(OPERATION_OPEN_CAMERA, (OpenCameraData) msg.obj);
                                break;

                            case MESSAGE_CLOSE_CAMERA:
                                processMessage(OPERATION_CLOSE_CAMERA, msg.obj);
                                break;

                            case MESSAGE_CONFIGURE_BUFFERS:
                                processMessage(OPERATION_CONFIGURE_CAMERA, null);
                                break;

                            case MESSAGE_DO_TORCH:
                                processMessage(OPERATION_SET_TORCH, msg.obj);
                                break;

                            case MESSAGE_DO_AUTOFOCUS:
                                processMessage(OPERATION_AUTO_FOCUS, null);
                                break;

                            case MESSAGE_DO_CENTER_FOCUS:
                                processMessage(OPERATION_CENTER_FOCUS, null);
                                break;

                            default:
                                super.dispatchMessage(msg);
                                break;
                        }
                    }
                };


                CameraMessage message;
                // Replays requests posted before the handler existed, in the order they were
                // posted. The lock is still held, so postMessage can't send a newer request ahead
                // of them.
                while ((message = pendingMessages.poll()) != null) {
                    handler.obtainMessage(message.messageType, message.payload).sendToTarget();
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                lock.release();
            }

        }
    }

    @WorkerThread
    private void notifyRotation(Activity activity, int width, int height) {

    }
    /**
     * Takes the orientation of camera 0 and normalises it into 0..359. A sensor orientation of 90
     * gives (90 - 0 + 360) % 360 = 90. The display orientation is set only when that value differs
     * from displayOrientation or none is set yet.
     */
    @WorkerThread
    private synchronized void setDisplayRotation(Activity activity, int width, int height, int rotation) {
        if (camera == null) {
            return;
        }

        Log.v(TAG, "CT: internalSetRotationToMatchScreen");
        int result = 0;

        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        // Camera id 0, the same id openCamera opens.
        Camera.getCameraInfo(0, camInfo);

        result = (camInfo.orientation - result + 360) % 360;

        if (displayOrientation == -1 || result != displayOrientation) {
            camera.setDisplayOrientation(result);
            displayOrientation = result;
        }

        notifyRotation(activity, width, height);
    }

    /**
     * Does nothing for an unsupported mode or when no camera is open. The support check and the
     * edit each read fresh parameters from the camera, and any failure is logged and swallowed.
     */
    @WorkerThread
    private void setFocusMode(@NonNull String focusMode) {
        try {
            if (isFocusModeSupported(focusMode) && camera != null) {
                Camera.Parameters cachedParam = fetchParameters();
                if (cachedParam != null) {
                    cachedParam.setFocusMode(focusMode);
                    camera.setParameters(cachedParam);
                    parameters = cachedParam;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "CameraWrapper.SetFocusMode", e);
        }
    }

    /**
     * Holds this object's lock. It cancels autofocus, releases the camera and clears the cached
     * state, then releases the given semaphore. With no camera open it only logs and leaves the
     * semaphore untouched.
     */
    @WorkerThread
    private synchronized void closeCamera(@NonNull Semaphore lock) {
        // if camera is already null, don't close it again.
        if (camera != null) {
            try {
                // A failing cancel does not stop the release below.
                camera.cancelAutoFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }

            camera.release();
            camera = null;
            // The next open then re-applies the display orientation unconditionally.
            displayOrientation = -1;

            parameters = null;
            lock.release();
        } else {
            Log.v(TAG, "Camera is already closed");
        }
    }

    /**
     * Records the request and applies it at once if a camera is open; otherwise it stays pending
     * via torchDirty.
     */
    @WorkerThread
    private synchronized void setTorchMode(boolean on) {
        torchOn = on;
        torchDirty = true;

        commitParameters();
    }

    @WorkerThread
    private synchronized boolean openCamera(
            Activity activity,
            SurfaceTexture surfaceTexture,
            int width, int height,
            ViewGroup surface,
            int rotation,
            Handler uiHandler) {

        // Returning true lets the state machine treat a repeated open as success.
        if (camera != null) {
            Log.e(TAG, "Attempting to open camera that is already open.");
            return true;
        }

        this.uiHandler = uiHandler;
        try {
            if (hasCameraFeature(CameraInitProvider.getAppContext())) {
                // Tries camera 0 up to three times and sleeps one second after each failed
                // attempt, including the last. If the camera stays busy, that is about three
                // seconds before the failure path below runs.
                for (int i = 0; i < 3; i++) {
                    try {
                        camera = Camera.open(0);
                    } catch (Exception ignored) {
                    }
                    if (camera != null) {
                        break;
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            // Falls into the catch below, so a device without a camera and exhausted retries are
            // handled the same way as an open that throws.
            if (camera == null) {
                throw new RuntimeException();
            }
        } catch (RuntimeException re) {
            Log.e(TAG, "Couldn't acquire camera");
            torchSupported = false;

            // Failure is reported to the UI handler with code 101, and false keeps the worker in
            // state 0.
            uiHandler.obtainMessage(101).sendToTarget();
            return false;
        }

        // This local shadows the parameters field. fetchParameters, called through
        // isFocusModeSupported, updates the field, not this object.
        Camera.Parameters parameters = this.cameraObject.applyConfigureCamera(0, camera.getParameters());

        // The support check reads the camera's current parameters, not this local copy.
        if (isFocusModeSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        pixelFormat = new PixelFormat();

        // Fills pixelFormat from the preview format; setupPreviewCallbacks later uses its
        // bitsPerPixel.
        PixelFormat.getPixelFormatInfo(parameters.getPreviewFormat(), pixelFormat);
        camera.setParameters(parameters);

        // set denoise to off; this parameter is not supported on all devices,
        // so setting it may throw an exception
        try {
            // Applied in a second setParameters so a device that rejects this key keeps the
            // parameters already applied above.
            parameters.set("denoise", "denoise-off");
            camera.setParameters(parameters);
        } catch (Throwable err) {
            Log.e(TAG, "Exception while setting denoise parameter, ignoring the exception & continuing", err);
        }

        // The display orientation is set before the preview texture is attached.
        this.setDisplayRotation(activity, width, height, rotation);

        boolean result = false;
        try {
            camera.stopPreview();
            camera.setPreviewTexture(surfaceTexture);

            result = true;

        } catch (IOException ioe) {
            // Code 102 and the I/O error are reported only when isSameTexture accepts this
            // texture; otherwise the failure is only logged.
            if (isSameTexture(surfaceTexture)) {
                uiHandler.obtainMessage(102).sendToTarget();

                if (cameraObject != null) {
                    cameraObject.onError(CameraHelper.CameraError.Error_IO_Exception);
                }

                ioe.printStackTrace();

            } else {
                Log.v(TAG, "********* texture doesn't match");
            }
        }

        if (!result) {
            // The camera is released, so the next open starts afresh.
            closeCamera(new Semaphore(0));
            // Nobody waits on the Semaphore(0) handed to closeCamera, so its release has no
            // effect.
            return false;
        }

        // Re-reads the parameters after every setParameters above, so the cached format, size and
        // support flags match what the camera accepted.
        Camera.Parameters param = fetchParameters();

        previewFormat = param.getPreviewFormat();

        cameraPreviewSize = param.getPreviewSize();
        autoFocusSupported = checkAutoFocusSupport();

        torchSupported = checkTorchSupported(param);
        torchSupportCached = true;

        this.parameters = param;
        for (CameraNotify notify : cameraListeners) {
            // A listener that throws does not stop the ones after it from being notified.
            try { notify.onCameraAvailable(); } catch (Exception ignored) {}
        }

        return true;
    }

    /**
     * True if the device reports any camera at all, whichever way it faces.
     */
    private static boolean hasCameraFeature(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Needs FLASH_MODE_TORCH among the supported flash modes and a model that TorchBlacklist
     * accepts. A null list or any exception gives false.
     */
    private boolean checkTorchSupported(Camera.Parameters param) {
        Log.v(TAG, "CT: internalIsTorchSupported");
        boolean hasTorch;
        try {
            List<String> modes = param.getSupportedFlashModes();

            if (modes == null) {
                return false;
            }

            hasTorch = modes.contains(Camera.Parameters.FLASH_MODE_TORCH);

        } catch (Exception e) {
            return false;
        }

        if (!hasTorch) {
            return false;
        }

        return TorchBlacklist.isSupported(Build.MODEL);
    }

    // Commits changes into the camera parameters.
    @WorkerThread
    private void commitParameters() {
        Log.v(TAG, "CT: commitCameraParameters");

        // Nothing pending, so the camera is not touched.
        if (!torchDirty) {
            return;
        }

        try {
            // torchDirty stays set, so a later startPreviewInternal applies the request.
            if (camera == null) {
                return;
            }

            Camera.Parameters param = fetchParameters();
            if (param == null) {
                return;
            }

            if (torchOn) {
                Log.v(TAG, "Setting flash mode to FLASH_MODE_TORCH");
                param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

            } else {
                Log.v(TAG, "Setting flash mode to FLASH_MODE_OFF");
                param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }

            // Any running autofocus is cancelled before the new flash mode is applied.
            camera.cancelAutoFocus();
            this.camera.setParameters(param);

            if (this.uiHandler != null) {
                // Code 100 goes to the UI handler after parameters change; setZoom sends the same
                // code.
                this.uiHandler.sendEmptyMessage(100);
            }

            // Reached only after setParameters succeeds. If it throws, torchDirty stays set and
            // the next startPreviewInternal retries.
            torchDirty = false;
            parameters = param;

        } catch (RuntimeException re) {
            Log.e(TAG, "Failed to set camera parameters");
            re.printStackTrace();
        }
    }

    /**
     * False when no camera is open, when parameters can't be read, or when the device lists no
     * focus modes.
     */
    @WorkerThread
    private boolean isFocusModeSupported(@NonNull String focusMode) {
        try {
            if (camera != null) {
                Camera.Parameters cachedParam = fetchParameters();
                if (cachedParam != null) {
                    List<String> types = cachedParam.getSupportedFocusModes();
                    if (types != null && types.size() > 0) {
                        return types.contains(focusMode);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "CameraWrapper.isFocusModeSupported", e);
        }
        return false;
    }

    /**
     * Runs only while a preview is running. It hands the format and size to the callback, then
     * queues up to three buffers.
     */
    @WorkerThread
    private synchronized void setupPreviewCallbacks() {
        if (this.camera == null || !previewRunning) {
            return;
        }

        this.previewCallback.setPreviewData(previewFormat, cameraPreviewSize);

        // try to set up three callback buffers
        int bufferSize = (cameraPreviewSize.width * cameraPreviewSize.height * pixelFormat.bitsPerPixel) / 8;
        // Each buffer holds one frame: width * height * bitsPerPixel / 8. A 640x480 preview at 12
        // bits per pixel gives 640 * 480 * 12 / 8 = 460800 bytes.
        int bufferCount = 0;
        for (int i = 0; i < 3; i++) {
            byte[] buffer = null;

            try {
                buffer = new byte[bufferSize];
            } catch (OutOfMemoryError e) {
                // A failed allocation triggers a collection and skips that one buffer; the loop
                // still tries the rest.
                System.gc();
            }

            if (buffer != null) {
                this.camera.addCallbackBuffer(buffer);
                bufferCount += 1;
            }
        }

        if (bufferCount == 0) {
            // no buffer could be allocated, fall back to the callback without buffers
            this.camera.setPreviewCallback(this.previewCallback);

        } else {
            // With at least one buffer queued, frames are delivered into the queued buffers.
            this.camera.setPreviewCallbackWithBuffer(this.previewCallback);
        }
    }

    @Override
    protected boolean isCamera2Wrapper() {
        return false;
    }

    // static
    public static CameraWrapper create(Context context) {
        // Creates the instance on the first call; later calls return the same one.
        if (instance == null) {
            instance = new CameraWrapper();
        }

        return get();
    }
    public static CameraWrapper get() {
        return (CameraWrapper)instance;
    }

    private CameraWrapper() {
        focusState = FocusState.Focused;
        workerThread = new CameraWorkerThread(this);

        // Requests made before the looper is ready are held in pendingMessages and replayed later.
        workerThread.start();
    }

    // opening camera
    @RequiresPermission(Manifest.permission.CAMERA)
    public void open(
            Activity activity,
            SurfaceTexture surfaceTexture,
            int width,
            int height,
            ViewGroup surface,
            int rotation,
            Handler uiHandler
    ) {
        // Returns at once. Success is signalled through each listener's onCameraAvailable, and
        // failure through message codes on uiHandler.
        OpenCameraData openCameraData = new OpenCameraData();
        openCameraData.activity = activity;
        openCameraData.surfaceTexture = surfaceTexture;
        openCameraData.width = width;
        openCameraData.height = height;
        openCameraData.surface = surface;
        openCameraData.rotation = rotation;
        openCameraData.handler = uiHandler;

        workerThread.requestOpen(openCameraData);
    }

    // configure camera
    @RequiresPermission(Manifest.permission.CAMERA)
    public void configureCameraBuffers() {
        // Acted on only in the previewing state, so call it after startPreview; queued requests
        // keep that order.
        workerThread.requestCameraBuffers();
    }

    // closing camera
    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public void close(String eventType) {
        // Starts with zero permits, so the acquire below blocks until the worker releases it.
        Semaphore lock = new Semaphore(0);

        workerThread.requestClose(lock);

        try {
            // Blocks the caller until the close has been handled on the worker. An interrupt ends
            // the wait early.
            lock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "Wait for close complete");
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public boolean isTorchOn() {
        // Reads the cached parameters, not the camera. The flash mode is compared to
        // FLASH_MODE_TORCH ignoring case, so the result is false until parameters exist.
        boolean ret = false;

        try {
            if (this.parameters != null) {
                String mode = this.parameters.getFlashMode();
                if (mode != null && !mode.isEmpty() && mode.compareToIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH) == 0) {
                    ret = true;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "CameraWrapper.IsTorchOn", e);
        }

        return ret;
    }

    @Override
    public boolean isTorchSupported() {
        // Before any open, torchSupportCached is false; the stored value is used unless parameters
        // exist to compute it from.
        boolean ret = torchSupported;

        if (!torchSupportCached && this.parameters != null) {
            ret = checkTorchSupported(this.parameters);
        }

        return ret;
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public void setTorch(boolean on) {
        // Applied once the worker handles it; in state 0 it is applied when a preview starts.
        workerThread.requestTorch(on);
    }

    // zoom config
    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public synchronized boolean isZoomSupported() {
        // Reads the camera's parameters on the caller's thread while holding this object's lock.
        // It returns false when no camera is open.
        Camera.Parameters param = fetchParameters();

        if (param == null) {
            return false;
        }

        Log.e(TAG, "Getting CAMERA ZOOM SUPPORTED " + param.isZoomSupported());
        return param.isZoomSupported();
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public synchronized int getMaxZoom() {
        // 0 when no camera is open.
        Camera.Parameters param = fetchParameters();

        if (param == null) {
            return 0;
        }

        Log.e(TAG, "Getting CAMERA MAX ZOOM LEVEL " + param.getMaxZoom());
        return param.getMaxZoom();
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public synchronized int getZoom() {
        // 0 when no camera is open.
        Camera.Parameters param = fetchParameters();

        if (param == null) {
            return 0;
        }

        Log.e(TAG, "Getting CAMERA ZOOM LEVEL " + param.getZoom());
        return param.getZoom();
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public synchronized List<Integer> getZoomRatios() {
        // null when no camera is open.
        Camera.Parameters param = fetchParameters();

        if (param == null) {
            return null;
        }

        Log.e(TAG, "Getting CAMERA ZOOM RATIOS " + param.getZoomRatios());
        return param.getZoomRatios();
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public synchronized void setZoom(int targetZoomRatio) {
        // Does nothing when no camera is open.
        Camera.Parameters param = fetchParameters();

        if (param == null) {
            return;
        }

        if (param.isSmoothZoomSupported()) {
            // With smooth zoom the camera moves gradually and the cached parameters are not
            // updated here.
            this.camera.startSmoothZoom(targetZoomRatio);
        } else {
            param.setZoom(targetZoomRatio);
            // Autofocus is cancelled before the new zoom is applied, as commitParameters does for
            // the torch.
            this.camera.cancelAutoFocus();
            this.camera.setParameters(param);

            if (this.uiHandler != null) {
                this.uiHandler.sendEmptyMessage(100);
            }

            this.parameters = param;
        }
    }

    // parameters
    @RequiresPermission(Manifest.permission.CAMERA)
    public Camera.Parameters getCachedParameters() {
        // The last parameters read or applied; null before an open and after a close.
        return parameters;
    }

    /**
     * Reads fresh parameters from the camera and stores them in the parameters field. It returns
     * null when no camera is open or getParameters throws.
     */
    @WorkerThread
    private Camera.Parameters fetchParameters() {
        try {
            if (this.camera != null) {
                parameters = this.camera.getParameters();
                return parameters;
            }

        } catch (Exception ignored) { }

        return null;
    }

    @Override
    public int getPreviewFormat() {
        // Asks the camera directly instead of returning the previewFormat cached by openCamera.
        return camera.getParameters().getPreviewFormat();
    }

    // configure preview
    @Override
    public int getOrientation() {
        // -1 until an orientation has been applied after an open.
        return displayOrientation;
    }

    /**
     * Starts the preview once, then applies any torch request that was made while the camera was
     * closed or whose commit failed.
     */
    @WorkerThread
    private synchronized void startPreviewInternal() {
        if (camera == null) {
            return;
        }
        if (!previewRunning) {
            try {
                this.camera.startPreview();
                previewRunning = true;

                if (torchDirty) {
                    commitParameters();
                }

            } catch (RuntimeException e) {
                if (uiHandler != null) {
                    // Code 103 goes to the UI handler when startPreview throws.
                    uiHandler.obtainMessage(103).sendToTarget();
                }
                e.printStackTrace();
            }
        }
    }


    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public boolean startPreview() {
        workerThread.requestStartPreview();
        return true;
    }

    /**
     * Stops a running preview, cancelling autofocus first and ignoring a failed cancel.
     */
    @WorkerThread
    private synchronized void stopPreviewInternal() {
        if (camera == null) {
            return;
        }

        if (previewRunning) {

            try {
                camera.cancelAutoFocus();
            } catch (Exception ignored) {
                Log.v(TAG, "Caught exception while stopping auto-focus. Ignoring it and moving on.");
            }

            camera.stopPreview();

            // Removes the preview callback.
            camera.setPreviewCallback(null);

            previewRunning = false;
            // Torch state is reset along with the preview, so a later start does not re-apply the
            // torch.
            torchOn = false;
            torchDirty = false;
        }
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public void stopPreview() {
        workerThread.requestStopPreview();
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    public void setRotationToMatchScreen(Activity activity, int width, int height, int rotation) {
        // Acted on only once a camera is open (state 1 or 2).
        RotationData rotationData = new RotationData();
        rotationData.activity = activity;
        rotationData.width = width;
        rotationData.height = height;
        rotationData.rotation = rotation;

        workerThread.requestRotation(rotationData);
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    public Camera.Size getPreviewSize() {
        // Reads the cached parameters, not the camera.
        return parameters.getPreviewSize();
    }

    @Override
    @Nullable
    public Point getPreviewSizeAsPoint() {
        // null when no parameters are cached.
        if (parameters == null) {
            return null;
        }

        return new Point(parameters.getPreviewSize().width, parameters.getPreviewSize().height);
    }
    @Override
    public int getSensorToDeviceRotation(int rotation) {
        // Always 0 for this wrapper.
        return 0;
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public void triggerAutoFocus() {
        // Acted on only in the previewing state.
        workerThread.requestAutoFocus();
    }
    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public void triggerCenterFocus() {
        workerThread.requestCenterFocus();
    }


    /**
     * Needs FOCUS_MODE_AUTO support, which openCamera checks. It cancels any pass in progress
     * before starting a new one that reports to onAutoFocus.
     */
    @WorkerThread
    private synchronized void startAutoFocus() {
        try {
            if (this.autoFocusSupported && this.camera != null) {
                this.camera.cancelAutoFocus();
                this.camera.autoFocus(this);
            }
        } catch (Exception e) {
            Log.e(TAG, "CameraWrapper.TriggerAutoFocus", e);
        }
    }

    /**
     * Saves the current focus mode, switches to auto and starts one pass. onAutoFocus then
     * restores the saved mode.
     */
    @WorkerThread
    private synchronized void startCenterFocus() {
        try {
            if (this.autoFocusSupported && this.camera != null) {
                this.camera.cancelAutoFocus();
                this.focusRestorePending = true;

                // remember the current mode and temporarily switch to auto focus
                this.parameters = this.camera.getParameters();
                // Read from freshly fetched parameters so the mode in effect now is the one
                // restored later.
                this.savedFocusMode = this.parameters.getFocusMode();

                setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                this.camera.autoFocus(this);
            }
        } catch (Exception e) {
            Log.e(TAG, "CameraWrapper.TriggerAutoFocus", e);
        }
    }

    @WorkerThread
    private boolean checkAutoFocusSupport() {
        return isFocusModeSupported(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    /**
     * The camera was opened on the worker thread, so the legacy API delivers this callback on that
     * thread's looper. Example: with continuous-picture saved by startCenterFocus, the first
     * callback restores continuous-picture and starts another pass. The second callback finds
     * focusRestorePending false and only cancels.
     */
    @Override
    @WorkerThread
    public synchronized void onAutoFocus(boolean success, Camera c) {
        try {
            if (this.camera != null) {
                Log.v(TAG, "onAutoFocus, result: " + success);
                this.camera.cancelAutoFocus();
                // Focus mode reset to initial config
                if (this.focusRestorePending) {
                    this.focusRestorePending = false;
                    setFocusMode(this.savedFocusMode);
                    this.camera.autoFocus(this);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "CameraWrapper.onAutoFocus", e);
        }
    }
}
