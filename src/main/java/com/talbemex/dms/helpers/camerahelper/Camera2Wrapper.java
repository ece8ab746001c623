/*
 * Runs one camera through the Camera2 API to feed YUV frames to a scanning client. startPreview
 * creates an ImageReader and connects a MediaScannerConnection; its connect callback runs
 * connectToCamera, which fills the static CacheCameraInfo, asks the client for a sensitivity
 * threshold, and opens the chosen back camera on a dedicated HandlerThread. When the session is
 * configured, listeners are notified and a repeating preview request targets both the surface
 * given to setSurface and the reader's surface. Each capture result updates focus state and the
 * ISO ceiling and applies one queued CameraOp, and frames reach the ImageReceiver only while it
 * has buffer room and the last ISO is under that ceiling. stopPreview tears down the session,
 * device, thread, reader, cache and scanner connection.
 */
package com.talbemex.dms.helpers.camerahelper;

import com.eldazo.scanm.service.wrapper.camera.CameraNotify;
import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import com.eldazo.scanm.service.wrapper.camera.blacklist.Camera2Blacklist;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/*
  Wrapper for the android.hardware.camera2 package.
  Introduced in the Camera2 API in Android 21

  This class is for internal use only. Client developers should access its functionality through the
  CameraHelper class.
*/
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Wrapper extends CameraWrapperBase {
    /**
     * Default for mMaxImageBuffers, which startPreview passes to ImageReader.newInstance as the
     * reader's maxImages.
     */
    private static final int NUM_IMAGE_BUFFERS = 4;
    /**
     * Sentinel held by CacheCameraInfo.mChosenCam until examineCameraInformation picks an
     * acceptable back camera.
     */
    private static final int No_Camera_Chosen = -1;
    private static final String TAG = Camera2Wrapper.class.getName();
    private static final boolean mLogFocusMessages = false;
    /**
     * Preview surface from setSurface; openCamera lists it among the session surfaces and
     * configurePreviewRequest adds it as a request target.
     */
    private Surface mSurface;
    /**
     * Builder behind the current repeating request: configurePreviewRequest replaces it, and the
     * capture callback edits it in place when it applies a queued CameraOp.
     */
    private CaptureRequest.Builder mBuilder;
    private ImageReader mImageReader;
    private MediaScannerConnection mMediaConn;
    private boolean mNoiseReduction;
    private boolean mTorchEnabled = false;
    /**
     * Raw CONTROL_AF_STATE from the latest result that carried one; it stays -1 until the first
     * such result.
     */
    private int mLastFocusState = -1;
    private int mMaxImageBuffers = NUM_IMAGE_BUFFERS;
    /**
     * Direct buffer reused by getConversionBuffer; it is replaced only when a larger frame needs
     * more room, so it never shrinks.
     */
    private ByteBuffer mImageBufferPackedBB = null;
    /**
     * SENSOR_SENSITIVITY from the most recent completed capture, read by the image listener to
     * decide whether to drop a frame.
     */
    private Integer mSensitivity = 0;
    /**
     * A concurrent queue, because setTorch and triggerCenterFocus add from the caller's thread
     * while the capture callback removes entries on the camera handler thread.
     */
    private ConcurrentLinkedQueue<CameraOp> mCameraOps = new ConcurrentLinkedQueue<>();
    /**
     * Surface of mImageReader, replaced on every startPreview; it is the second session surface
     * and the surface passed to fullCameraQuery.
     */
    private static Surface mImageSurface;
    private ImageReceiver mImageReceiver;

    /**
     * Frame consumer with an in-flight counter. The wrapper only reads the counter through
     * canAcquireImage, and it changes only through addInProgress and releaseInProgress, which the
     * wrapper never calls itself.
     */
    public abstract static class ImageReceiver {
        private int mActiveCount;
        private int mMaxBuffers;

        ImageReceiver(int max) {
            mMaxBuffers = max;
            mActiveCount = 0;
        }
        /**
         * With a max of 4 this is true while 0, 1 or 2 images are in progress, so one reader
         * buffer is always left free.
         */
        boolean canAcquireImage() {return mActiveCount < (mMaxBuffers -1);}
        void addInProgress() {mActiveCount++;}
        void releaseInProgress() {mActiveCount--;}
        /**
         * Images passed here are not closed by the wrapper, unlike frames the listener drops,
         * which it closes itself.
         */
        abstract void receiveImage(Image image);
    }

    /**
     * One integer-valued request change, such as FLASH_MODE or CONTROL_AF_MODE, waiting to be
     * applied to the repeating request.
     */
    private class CameraOp {
        CaptureRequest.Key<Integer> mCameraKey;
        int mCameraValue;
        CameraOp(CaptureRequest.Key<Integer> key, int value) {
            mCameraKey = key;
            mCameraValue = value;
        }
    }

    /**
     * Percentage cut from each camera's top ISO to get its ceiling, replaced by the client's
     * sensitivityThreshold value. The ceilings are computed only when quickCameraQuery first reads
     * the camera list, so a new value changes them after the next flush, while shouldProcess reads
     * the percentage directly.
     */
    private static int mSensitivityThresholdPercent = 70;

    /**
     * Registered with every repeating request. It runs on the camera handler thread, where it
     * records ISO, tracks focus and drains mCameraOps.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        // Turns the AF state into FocusState, then applies at most one queued op per result. For
        // example, triggerCenterFocus queues AUTO then CONTINUOUS_PICTURE: one result applies AUTO
        // and a later one switches back.
        private void process(CaptureResult result) {
            if (null != result){
                Integer i = result.get(CaptureResult.CONTROL_AF_STATE);
                // Results without an AF state also skip the op queue, so queued changes wait for a
                // result that carries one.
                if (i == null) return;              // Not one of ours

                switch (i){
                    case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                        mFocusState = FocusState.Focusing;
                        break;
                    case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                        mFocusState = FocusState.Focused;
                        break;
                    case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                        mFocusState = FocusState.Inactive;
                        break;
                    case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                        mFocusState = FocusState.Unfocused;
                        break;
                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                        mFocusState = FocusState.Focused;
                        break;
                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                        mFocusState = FocusState.Focusing;
                        break;
                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                        mFocusState = FocusState.Unfocused;
                        break;
                }

                mLastFocusState = i;

                // Applying one op per result keeps each change in its own repeating request, in
                // the order it was queued.
                if (!mCameraOps.isEmpty()) {
                    CameraOp camOp = mCameraOps.remove();
                    // The change stays in mBuilder for later requests until
                    // configurePreviewRequest builds a new builder.
                    mBuilder.set(camOp.mCameraKey, camOp.mCameraValue);
                    try {
                        // The op has already been removed, so on failure it is logged and lost
                        // rather than retried.
                        mCaptureSession.setRepeatingRequest(mBuilder.build(), mCaptureCallback, mCamHandler);
                    } catch (CameraAccessException | IllegalStateException | NullPointerException e) {
                        Log.v(TAG, "Caught exception while setting camera option", e);
                    }
                }
            }
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            // The ISO is stored first so the ceiling can be raised before the focus state and
            // queued op are handled.
            mSensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
            mCameraInfo.updateSensitivityUpper(mSensitivity);
            process(result);
        }
    };

    private HandlerThread mCamThread = null;
    private Handler mCamHandler = null;
    private CameraDevice mCamera = null;
    private CameraCaptureSession mCaptureSession = null;

    private Camera2Wrapper() {}

    /*
    Check if this device is likely to have a camera that supports the Camera2 API at an acceptable hardware level
   */

    public static boolean canUseCamera2(String cameraId) {
        // The hardware-level check runs quickCameraQuery, which covers every listed camera, so the
        // answer does not depend on cameraId.
        return Camera2Blacklist.isSupported(Build.MODEL, Build.VERSION.SDK_INT) && isCamera2Acceptable(cameraId);
    }

    /**
     * Does nothing when there is no open device or session. For instance, setNoiseReduction before
     * the camera opens only stores the flag, and the flag is applied when onCameraReady calls
     * here.
     */
    private void configurePreviewRequest(CameraDevice device, CameraCaptureSession session) {
        if (device != null && session != null) {
            try {
                // A fresh builder replaces the old one, so focus settings applied earlier from
                // mCameraOps are lost on every reconfigure, for example from setNoiseReduction;
                // the torch is set again from mTorchEnabled. Both target surfaces must be among
                // those the session was created with.
                mBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                mBuilder.addTarget(mSurface);
                mBuilder.addTarget(mImageSurface);
                if (mNoiseReduction) {
                    mBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);
                } else {
                    mBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_OFF);
                }
                // EDGE_MODE is set only when the chosen camera lists EDGE_MODE_OFF, so the request
                // never asks for a mode it does not report.
                if (mCameraInfo.isEdgeModeSupported()) {
                    mBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF);
                }
                mBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                mBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                mBuilder.set(CaptureRequest.FLASH_MODE, mTorchEnabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
                // The callback is bound to the camera handler, so process and onCaptureCompleted
                // run on that thread.
                session.setRepeatingRequest(mBuilder.build(), mCaptureCallback, getCameraThreadHandler());
            } catch (CameraAccessException|IllegalStateException e) {
                onError(e, CameraHelper.CameraError.Error_Camera_Access_Exception);
                // A failed rebuild ends the whole camera session instead of leaving an old request
                // running.
                close(null);
            }
        }
    }

    /**
     * Runs from the media scanner connect callback. The cache must be filled first because the
     * threshold query reads mResolutionsSupported and openCamera needs the chosen id.
     */
    private void connectToCamera() {
        if (mCameraInfo != null) {
            // The image reader's surface, not the preview surface, is what
            // examineCameraInformation tests with isOutputSupportedFor when choosing a camera.
            mCameraInfo.fullCameraQuery(mImageSurface);
            // startPreview only proceeds when the camera object is a CameraHelperAdaptive, which
            // is what makes this cast hold.
            getSensitivityThreshold((CameraHelperAdaptive) Camera2Wrapper.get().getCameraObject());   // Find out what our iso cut off is (if any)
            String cameraId = mCameraInfo.getCameraId();                                    // Open the camera
            // The id is null when no back-facing camera at an acceptable level supports the reader
            // surface.
            if (cameraId != null) {
                openCamera(cameraId, Arrays.asList(mSurface, mImageSurface));
            } else
                onError(null, CameraHelper.CameraError.Error_Camera_Not_Have_Full_Support);
        }
    }

    /**
     * Returns the single shared instance kept in mThis, creating it on the first call.
     */
    public static Camera2Wrapper create(Context context) {
        if (mThis == null) {
            mThis = new Camera2Wrapper();
        }

        return (Camera2Wrapper)mThis;
    }

    /**
     * Builds a parameter string for the client. With a preview of 1280x720 and sizes [1920x1080,
     * 640x480] it gives "preview-size=1280x720;preview-size-values=1920x1080,640x480". A null list
     * returns null.
     */
    private String flattenCameraPreviewSizes(List<Size> list) {
        String s = null;

        if (list != null) {
            StringBuilder flatList = new StringBuilder();

            // mPreviewSize must already be set, which startPreview does before the scanner
            // connects.
            flatList.append(String.format(Locale.US, "preview-size=%dx%d;", mPreviewSize.x, mPreviewSize.y));
            flatList.append("preview-size-values=");
            for (Size size : list) {
                flatList.append(String.format(Locale.US, "%dx%d,", size.getWidth(), size.getHeight()));
            }
            s = flatList.toString();
            // With an empty list the last character is the '=' after preview-size-values, so that
            // '=' is removed instead of a comma.
            s = s.substring(0, s.length() - 1);  // Strip terminal ,
        }

        return s;
    }

    /*
        Get the client's sensitivity threshold
     */
    private void getSensitivityThreshold(CameraHelperAdaptive cameraObject) {
            // Sends camera index 0's resolution list, not the chosen camera's, and reads the
            // threshold from the client's reply.
            String s = cameraObject.onConfigureCamera2(0, flattenCameraPreviewSizes(mCameraInfo.mResolutionsSupported[0]));
            mSensitivityThresholdPercent = parseKbSensitivityThreshold(s);
    }

    /**
     * Runs from onConfigured on the camera thread, after mCaptureSession is set. Listener
     * exceptions are swallowed so one failing listener cannot stop the rest or block the preview
     * request.
     */
    private void onCameraReady() {
        for (CameraNotify notify : mCameraListeners) {
            try {
                notify.onCameraAvailable();
            } catch (Exception e) { }
        }

        configurePreviewRequest(getCameraDevice(), getCaptureSession());
    }

    /**
     * Scans ';'-separated key=value pairs for the first sensitivityThreshold that parses.
     * "a=1;sensitivityThreshold=55" gives 55, and "sensitivityThreshold=x;sensitivityThreshold=40"
     * logs once and gives 40. A null string or no match keeps the current percentage.
     */
    private int parseKbSensitivityThreshold(String params) {
        int parsedValue = mSensitivityThresholdPercent;

        if (params != null) {
            String[] keyValuePairs = params.split(";");
            if (keyValuePairs != null) {
                for (int n = 0; n < keyValuePairs.length; n++) {
                    String[] keyValue = keyValuePairs[n].split("=");
                    if ((keyValue.length > 1) && (keyValue[0] != null) && (keyValue[1] != null) && keyValue[0].contentEquals("sensitivityThreshold")) {
                        Log.d(TAG, "camera2settings: " + keyValue[0] + ":" + keyValue[1]);
                        try {
                            parsedValue = Integer.parseInt(keyValue[1]);
                            break;
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to parse camera2 settings");
                        }
                    }
                }
            }
        }

        return parsedValue;
    }

    /*
        Wrap up camera use, stop preview
     */
    @Override
    public void close(String cameraId) {
        // Tears down the session, then the device, then the thread. Queued ops are cleared so a
        // later session does not replay stale torch or focus changes.
        Log.d(TAG, "Closing the camera");
        if (mCamHandler != null) {
            // The posted runnable only removes itself from the handler's queue.
            mCamHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mCamHandler.removeCallbacks(this);
                    } catch (Exception e) {
                    }
                }
            });
        }

        // Flush all we've done this session
        try {
            // The session is closed before the device that owns it.
            if (null != mCaptureSession) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (null != mCamera) {
                mCamera.close();
                mCamera = null;
            }

            if (null != mCameraOps) {
                mCameraOps.clear();
            }

            // quitSafely lets messages already queued run before the looper stops. On a second
            // call mCamThread is null, and the exception is swallowed by the catch below.
            mCamThread.quitSafely();
            mCamHandler = null;                                  // Ensures waiting stuff errors safely
            mCamThread = null;
        } catch (Exception e) {
            // Start to consume these if other cases arise
        }
    }

    public String getCameraId() {
        if (mCameraInfo != null) {
            return mCameraInfo.getCameraId();
        }
        return null;
    }

    public Rect getCameraSensorArea() {
        // Query the camera object for the sensor area
        if (mCameraInfo != null) {
            return mCameraInfo.getCameraSensorArea();
        }
        return null;
    }

    @NonNull
    ByteBuffer getConversionBuffer(int capacityX, int capacityY) {
        // This is the size of a YUV 4:2:0 frame at 1.5 bytes per pixel; for 1280x720 it is 1382400
        // bytes.
        int bufferSizeNeeded = capacityX * capacityY * 3/2;

        if ((mImageBufferPackedBB == null) || (mImageBufferPackedBB.capacity() < bufferSizeNeeded)) // Check we have a place to put this
            mImageBufferPackedBB = ByteBuffer.allocateDirect(bufferSizeNeeded);

        return mImageBufferPackedBB;
    }

    /**
     * Static cache shared across instances; it persists until stopPreview calls flush.
     */
    private static CacheCameraInfo mCameraInfo = new CacheCameraInfo();

    /**
     * Caches per-camera data read once from CameraManager. Arrays filled in quickCameraQuery are
     * indexed by list position, while examineCameraInformation and the getCharacteristic helpers
     * index by numeric camera id. The two agree when the ids are 0 to n-1 in list order.
     */
    private static class CacheCameraInfo {
        private int[] mCameraIds = null;
        /**
         * Numeric id of the first acceptable back camera that supports the reader surface;
         * getCameraId and the per-camera getters read through it.
         */
        private int mChosenCam = No_Camera_Chosen;
        private boolean [] mTorchSupportedFlag = null;
        private CameraManager mCamMgr = null;
        private boolean [] mCameraIdsFullSupportFlag;
        private CameraCharacteristics [] mCameraCharacteristics = null;
        private int mSensorOrientation = 0;
        private Range<Integer>[] mSensorSensitivityRange = null;
        /**
         * Per-camera ISO ceiling: set from the threshold percentage, then raised by
         * updateSensitivityUpper as brighter-needing frames arrive.
         */
        private Integer [] mSensitivityUpper = null;
        private int mCurrentCameraOrientation = 0;
        private Surface mSurface;
        private List<Size> [] mResolutionsSupported;
        private boolean [] mEdgeModeSupportedFlag;
        private Rect[] mSensorArea = null;
        /**
         * Maps the Surface.ROTATION_* constants to degrees; any key not listed reads back as 0.
         */
        private final SparseIntArray ORIENTATIONS = new SparseIntArray();

        private CacheCameraInfo() {
            ORIENTATIONS.append(Surface.ROTATION_0, 0);
            ORIENTATIONS.append(Surface.ROTATION_90, 90);
            ORIENTATIONS.append(Surface.ROTATION_180, 180);
            ORIENTATIONS.append(Surface.ROTATION_270, 270);
        }

        /**
         * Records torch, edge-mode, active-array and output-size data for cameras at an acceptable
         * level. Other cameras are only logged, and their entries keep default values.
         */
        private void examineCameraInformation(int cameraId, StreamConfigurationMap map) {
            int supportedLevel = getCharacteristic(cameraId, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) ;
            if (isLevelAcceptable(supportedLevel)) {
                Log.i(TAG, "Camera2 Id: " + cameraId + ", Level: " + Integer.toString(supportedLevel) + " is acceptable camera");

                mTorchSupportedFlag[cameraId] = getCharacteristic(cameraId, CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
                mEdgeModeSupportedFlag[cameraId] = getCharacteristicFlagValueSupported(cameraId, CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES, CameraMetadata.EDGE_MODE_OFF);
                mSensorArea[cameraId] = getCharacteristic(cameraId, CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                // mPreviewFormat is YUV_420_888, set in startPreview before the scanner connects,
                // so these are the sizes the reader can use.
                mResolutionsSupported[cameraId] = Arrays.asList(map.getOutputSizes(mPreviewFormat));

                // We looking for a camera that supports the surface and has us face the tank ( == backwards on most phones)
                int recommendedFacing = getCharacteristic(cameraId, CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
                // The first qualifying back camera wins; later ones never replace it until flush
                // resets mChosenCam.
                if ((this.mChosenCam == No_Camera_Chosen)
                        && (CameraCharacteristics.LENS_FACING_BACK == recommendedFacing)
                        && (map.isOutputSupportedFor(mSurface))) {
                    this.mChosenCam = cameraId;
                }
            } else {
                Log.e(TAG, "Camera2 Id: " + cameraId + ", Level: " + Integer.toString(supportedLevel) + " is an unsupported camera");
            }
        }

        /**
         * Clearing mCameraIds makes the next quickCameraQuery reread the camera list. Arrays not
         * reset here are reallocated by that query or by getMoreCapabilities.
         */
        private void flush() {
            mCameraIds = null;
            mChosenCam = No_Camera_Chosen;
            mTorchSupportedFlag = null;
            mCamMgr = null;
            mCameraIdsFullSupportFlag = null;
            mCameraCharacteristics = null;
            mSensorOrientation = 0;
            mSensorSensitivityRange = null;
            mSensitivityUpper = null;
            mCurrentCameraOrientation = 0;
        }

        /**
         * The detailed scan runs only when some camera passes the level check. Its error is
         * reported, but the quick result is still returned.
         */
        private boolean fullCameraQuery(@NonNull Surface surface) {
            mSurface = surface;
            boolean result = quickCameraQuery();
            if (result) {                       // Do we support full access to this camera?
                CameraHelper.CameraError  error = getMoreCapabilities();
                if (CameraHelper.CameraError.None != error)
                    Camera2Wrapper.get().onError(null, error);
            }

            return result;
        }

        /**
         * Falls back to defaultValue when nothing is cached, the key is absent, or the index
         * throws. For example, a camera with no INFO_SUPPORTED_HARDWARE_LEVEL reads as LEGACY and
         * is rejected.
         */
        private int getCharacteristic(int id, CameraCharacteristics.Key<Integer> key, int defaultValue) {
            int value = defaultValue;

            try {
                if (mCameraCharacteristics != null) {
                    Integer i = mCameraCharacteristics[id].get(key);
                    if (i != null) {
                        value = i.intValue();
                    }
                }
            } catch (Exception e) {
            }

            return value;
        }

        /**
         * Same fallback rules as the integer variant; FLASH_INFO_AVAILABLE reads as false when
         * missing.
         */
        private boolean getCharacteristic(int id, CameraCharacteristics.Key<Boolean> key, boolean defaultValue) {
            boolean value = defaultValue;

            try {
                if (mCameraCharacteristics != null) {
                    Boolean b = mCameraCharacteristics[id].get(key);
                    if (b != null) {
                        value = b.booleanValue();
                    }
                }
            } catch (Exception e) {
            }

            return value;
        }

        @Nullable
        private Rect getCharacteristic(int id, CameraCharacteristics.Key<Rect> key) {
            Rect value = null;

            try {
                if (mCameraCharacteristics != null) {
                    Rect r = mCameraCharacteristics[id].get(key);
                    if (r != null) {
                        value = r;
                    }
                }
            } catch (Exception e) {
            }

            return value;
        }

        /**
         * True only when the key's int array contains checkCase; a missing array or any exception
         * gives false.
         */
        private boolean getCharacteristicFlagValueSupported(int id, CameraCharacteristics.Key<int []> key, int checkCase) {
            boolean flag = false;

            if (mCameraCharacteristics != null) {
                try {
                    int[] modes = mCameraCharacteristics[id].get(key);
                    if (modes != null) {
                        for (int mode : modes) {
                            if (mode == checkCase) {
                                flag = true;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            return flag;
        }

        /*
        Query relating to more subtle feature support
         */
        private CameraHelper.CameraError getMoreCapabilities() {
            CameraHelper.CameraError error = CameraHelper.CameraError.None;

            try {
                mTorchSupportedFlag = new boolean[mCameraIds.length];
                mEdgeModeSupportedFlag = new boolean[mCameraIds.length];
                for (int id : mCameraIds) {
                    StreamConfigurationMap map = mCameraCharacteristics[id].get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    examineCameraInformation(id, map);
                    setSupport(id, mCameraCharacteristics[id]);
                }
            } catch (Exception e) {
                error = CameraHelper.CameraError.Error_Camera_Access_Exception;
            }

            return error;
        }

        /**
         * Finds the list position whose id matches cameraId by scanning mCameraIds, then stores
         * that camera's level acceptance there.
         */
        private void setSupport(int cameraId, CameraCharacteristics camChar) {
            int i = 0;
            int supportedLevel = getCharacteristic(cameraId, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) ;
            boolean val = isLevelAcceptable(supportedLevel);

            for (int id : mCameraIds) {
                if (id == cameraId) {
                    mCameraIdsFullSupportFlag[i] = val;
                }
                i++;
            }
        }

        /*
        Return the rotation in degrees of the current display relative to the first camera
         */
        public int getAdjustedRotation() {
            WindowManager wm = (WindowManager) CameraInitProvider.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            // With a back camera and ROTATION_90 the result is (360 - 90) % 360 = 270; with a
            // front camera it is (360 + 90) % 360 = 90.
            int screenRotationFromDefault = wm.getDefaultDisplay().getRotation();
            // Uses the facing of camera index 0, not of the chosen camera; with no characteristics
            // cached, as after flush, the back-camera rule applies.
            Integer i = mCameraCharacteristics != null ? mCameraCharacteristics[0].get(CameraCharacteristics.LENS_FACING) : null;
            if (i != null && i.intValue() == CameraMetadata.LENS_FACING_FRONT) {
                screenRotationFromDefault = (360 + ORIENTATIONS.get(screenRotationFromDefault))  % 360;
            } else {
                screenRotationFromDefault = (360 - ORIENTATIONS.get(screenRotationFromDefault)) % 360;
            }
            return screenRotationFromDefault;
        }

        /**
         * Returns the chosen numeric id as a string, or null when no camera qualified.
         */
        String getCameraId() {
            String camId = null;

            if (mChosenCam != No_Camera_Chosen) {
                camId = Integer.toString(mChosenCam);
            }

            return camId;
        }

        public int getCameraOrientation() {
            // Always reads camera index 0's sensor orientation, whichever camera was chosen.
            mSensorOrientation = getSensorOrientation(0);
            mCurrentCameraOrientation = sensorToDeviceRotation(mSensorOrientation);

            return mCurrentCameraOrientation;
        }

        /*
        Get hold of the sensor area of the camera sensor surface in order to properly translate the touch coordinates to the scan area
        This is the active array size.
         */
        Rect getCameraSensorArea() {
            // The bounds check returns null instead of throwing when the cache has been
            // reallocated or never filled.
            Rect rect = null;

            if ((mChosenCam != No_Camera_Chosen) && (mSensorArea != null) && ((mChosenCam >= 0) && mChosenCam < mSensorArea.length)) {
                rect = (mSensorArea[mChosenCam]);
            }

            return rect;
        }

        public Integer getSensitivityMax() {
            // Returns the chosen camera's reported top ISO, or 0 when the range is unknown or no
            // camera is chosen.
            Integer i = 0;

            if (mSensorSensitivityRange != null ) {
                if ((mChosenCam != No_Camera_Chosen) && (mSensorSensitivityRange.length > mChosenCam)) {
                    i = mSensorSensitivityRange[mChosenCam].getUpper();
                }
            }

            return i;
        }

        public int getTrueUpperLimit() {
            // Returns the current ceiling, which may have been raised above its computed value, or
            // 0 when unknown.
            int i = 0;

            if (mSensitivityUpper != null) {
                if ((mChosenCam != No_Camera_Chosen) && (mSensitivityUpper.length > mChosenCam) && (mSensitivityUpper[mChosenCam] != null)) {
                    i = mSensitivityUpper[mChosenCam].intValue();
                }
            }

            return i;
        }

        boolean isEdgeModeSupported() {
            boolean flag = false;

            // False unless a camera is chosen and its flag was filled by getMoreCapabilities.
            if ((mChosenCam != No_Camera_Chosen) && (mEdgeModeSupportedFlag != null) && ((mChosenCam >=0) && (mChosenCam < mEdgeModeSupportedFlag.length))) {
                flag = mEdgeModeSupportedFlag[mChosenCam];
            }

            return flag;
        }

        /*
        Query base set of capabilities
         */
        public boolean quickCameraQuery() {
            // The camera list and per-camera arrays are read only while mCameraIds is null, so
            // repeated calls reuse the cache until flush.
            if (mCamMgr == null) {
                mCamMgr = (CameraManager) CameraInitProvider.getAppContext().getSystemService(Context.CAMERA_SERVICE);
            }

            if (mCamMgr != null) {
                try {
                    if (mCameraIds == null) {
                        String[] cameraIds = mCamMgr.getCameraIdList();

                        // An empty id list leaves every array null, so the support check below
                        // returns false.
                        if ((cameraIds != null) && (cameraIds.length != 0)) {
                            mCameraIdsFullSupportFlag = new boolean[cameraIds.length];
                            mCameraCharacteristics = new CameraCharacteristics[cameraIds.length];
                            mCameraIds = new int[cameraIds.length];
                            mSensorSensitivityRange = new Range[cameraIds.length];
                            mSensitivityUpper = new Integer[cameraIds.length];
                            mSensorArea = new Rect[cameraIds.length];
                            mResolutionsSupported = new List[cameraIds.length];

                            for (int j = 0; j < cameraIds.length; j++) {
                                int cameraId = Integer.parseInt(cameraIds[j]);
                                mCameraIds[j] = cameraId;
                                mCameraCharacteristics[j] = mCamMgr.getCameraCharacteristics(Integer.toString(cameraId));
                                int level = getCharacteristic(cameraId, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) ;
                                mCameraIdsFullSupportFlag[j] = isLevelAcceptable(level);
                                mSensorSensitivityRange[j] = mCameraCharacteristics[j].get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                                if (mSensorSensitivityRange[j] != null) {
                                    if (mSensitivityThresholdPercent > 0) {
                                        float top = mSensorSensitivityRange[j].getUpper().floatValue();
                                        // Ceiling = top minus the threshold percentage of top; a
                                        // top of 3200 at 70% gives 3200 - 2240 = 960.
                                        mSensitivityUpper[j] = (int) (top - ((mSensitivityThresholdPercent / 100.0f) * (top)));
                                    } else {
                                        // A threshold of 0 or below leaves the full top ISO as the
                                        // ceiling.
                                        mSensitivityUpper[j] = mSensorSensitivityRange[j].getUpper();
                                    }
                                }
                            }
                        }
                    }

                    // We're aiming for a minimum level
                    boolean isSupported = false;
                    if (mCameraIdsFullSupportFlag != null) {
                        // Stops at the first acceptable camera; the flag holds the last value
                        // read, so it is true only when a match was found.
                        for (int j = 0; j < mCameraIdsFullSupportFlag.length; j++) {
                            isSupported = mCameraIdsFullSupportFlag[j];
                            if (true == isSupported) {
                                break;
                            }
                        }
                    }

                    // The cached orientation is refreshed on every query, even when the camera
                    // list came from the cache.
                    getCameraOrientation();
                    return isSupported;
                } catch (CameraAccessException e) {
                }
            } else {
                // Without a camera service the error is reported and false is returned.
                Camera2Wrapper.get().onError(null, CameraHelper.CameraError.Error_Camera_Not_Available);
            }
            return false;
        }

        private int getSensorOrientation(int id) {
            return getCharacteristic(id, CameraCharacteristics.SENSOR_ORIENTATION, 0);
        }

        private boolean isLevelAcceptable(int level) {
            // By the public constant values, LIMITED (0) and LEGACY (2) are rejected and FULL (1)
            // is always accepted. From N on, any level numbered 3 or higher, such as LEVEL_3, is
            // accepted too.
            boolean isAcceptable = (CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL == level); // We're interested in either an older level 1 device
            if ((!isAcceptable)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {             // Or in the second fastest level plus (level 3 was introduced in N)
                isAcceptable = level >= CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3;  // N.B. Check historical use of (>=  lint says (==
            }

            return isAcceptable;
        }

        /*
        For (at least) all android supported devices in here's the mapping:

         Sensor rotation value               Device rotation          Rotation direction required to undo the  camera's sensor rotation
              rotation                             clockwise               counter-clockwise
            -      0                                    0                          0                              No rotation
            -     90                                   90                        -90                              Camera rotated clockwise - rotate counter-clockwise
            -    180                                   180                       180                              Camera rotated upside down - rotate upside down
            -    270                                  270                        90                               Camera rotated counter-clockwise - rotate clockwise
         */
        public int sensorToDeviceRotation(int sensorOrientation) {
            // Adds camera 0's sensor orientation to a device rotation, negated for a front camera.
            // With sensor 90, ROTATION_90 (1) maps to 90 and gives 180; for a front camera it
            // gives 0. Called from getCameraOrientation with degrees such as 90, the lookup finds
            // no key, so the result is just the sensor orientation.
            int orientation = 0;

            if (mCameraCharacteristics != null && mCameraCharacteristics[0] != null) {
                Integer value = mCameraCharacteristics[0].get(CameraCharacteristics.SENSOR_ORIENTATION);
                orientation = value != null ? value.intValue() : 0;

                sensorOrientation = ORIENTATIONS.get(sensorOrientation);                      // Map to 0, 90, 180 270

                Integer sensorOrientationFacing = mCameraCharacteristics[0].get(CameraCharacteristics.LENS_FACING);
                if (sensorOrientationFacing != null && sensorOrientationFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                    sensorOrientation = -sensorOrientation;
                }
            }

            return (orientation + sensorOrientation + 360) % 360;
        }

        /**
         * A threshold of 0 or below lets every frame through, and a missing ceiling array blocks
         * every frame. Otherwise, with a ceiling of 960, ISO 800 passes and ISO 960 is dropped.
         */
        public boolean shouldProcess(int iso) {
            boolean result = false;

            if (mSensitivityThresholdPercent > 0) {
                if (mSensitivityUpper != null) {
                    if (mChosenCam == No_Camera_Chosen) {
                        Log.i(TAG, "shouldProcess called while camera not chosen.");
                        result = true;
                    } else if (iso < mSensitivityUpper[mChosenCam]) {
                        result = true;
                    }
                }
            } else
                result = true;

            return result;
        }

        /**
         * The ceiling moves up only when ISO exceeds it by more than 200. From 960, ISO 1100
         * leaves it unchanged, while ISO 1200 sets it to 1200, after which ISO 1200 itself still
         * fails shouldProcess.
         */
        public void updateSensitivityUpper(int iso) {
            if (mSensitivityUpper != null) {
                if (mChosenCam != No_Camera_Chosen) {
                    if ((mSensitivityUpper.length > mChosenCam) && ((mSensitivityUpper[mChosenCam] + 200) < iso)) {
                        mSensitivityUpper[mChosenCam] = iso;
                    }
                }
            }
        }
    }

    /**
     * Returns whatever create stored in mThis, cast to this type.
     */
    public static Camera2Wrapper get(){
        return (Camera2Wrapper) mThis;
    }

    private CameraDevice getCameraDevice() {
        return mCamera;
    }

    private Handler getCameraThreadHandler() {
        return mCamHandler;
    }

    private CameraCaptureSession getCaptureSession() {
        return mCaptureSession;
    }

    @Override
    public int getAdjustedRotation() {
        // Delegates to the cache, which uses camera index 0's facing.
        return mCameraInfo.getAdjustedRotation();
    }

    /**
     * Reports the value for the next reader; the live reader keeps the count it was created with.
     */
    public int getMaxImageBuffers() { return mMaxImageBuffers;}

    public boolean getNoiseReduction() {
        return mNoiseReduction;
    }

    @Override
    public int getOrientation(){
        return mCameraInfo.getCameraOrientation();
    }
    public static Point getPreviewSize() {
        return mPreviewSize;
    }

    @Override
    public int getSensorToDeviceRotation(int sensorOrientation) {
        return mCameraInfo.sensorToDeviceRotation(sensorOrientation);
    }

    /**
     * The answer reflects whether any listed camera is acceptable; camId is not consulted.
     */
    static boolean isCamera2Acceptable(String camId) {
        return mCameraInfo.quickCameraQuery();
    }

    @Override
    protected boolean isCamera2WrapperObject() {
        return true;
    }

    public boolean isPreviewing() {
        // True only between session configuration and close, since both fields are set in the
        // callbacks and cleared on close.
        return (getCameraDevice() != null) && (getCaptureSession() != null);
    }

    @Override
    public boolean isTorchOn() {
        return mTorchEnabled;
    }

    @Override
    public boolean isTorchSupported() {
        boolean supported = false;
        if ((mCameraInfo != null) && (mCameraInfo.mTorchSupportedFlag != null)) {
            // Reads the flag at index 0, the value of the old Camera API's CAMERA_FACING_BACK
            // constant, rather than the chosen camera's entry.
            supported = mCameraInfo.mTorchSupportedFlag[android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK];
        }
        return supported;
    }

    @Override
    protected void onCameraClosed()
    {
    }

    @Override
    protected void onError(final Throwable e, final CameraHelper.CameraError error){
        // The throwable is only logged, and the helper receives only the error code.
        if (e != null) {
            Log.e(TAG, "Camera Error", e);
        }
        if (mCameraHelperObject != null) {
            mCameraHelperObject.onError(error);
        }
    }

    public void openCamera(final String camId, final List<Surface> surfaces){
        // The handler thread is created once and reused until close clears it, so every open step
        // and camera callback runs on that thread.
        if (mCamThread == null) {        // Don't create the cam thread if it's been created already
            mCamThread = new HandlerThread(TAG);        // Setup to open in a different thread
            mCamThread.start();
            mCamHandler = new Handler(mCamThread.getLooper());
        }

        mCamHandler.post(new Runnable() {
            @Override
            public void run() {
                // A second open while a device is held reports an error and leaves the current
                // camera untouched.
                if (mCamera != null) {
                    onError(null, CameraHelper.CameraError.Error_Camera_Already_Open);
                    return;
                }

                CameraManager manager = (CameraManager) CameraInitProvider.getAppContext().getSystemService(Context.CAMERA_SERVICE);
                if (manager == null) {
                    onError(null, CameraHelper.CameraError.Error_Camera_Not_Available);
                    return;
                }

                // Device and session failures are posted back to the camera thread, reported, and
                // followed by closing the device, which leads to onClosed clearing the fields.
                final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback(){
                    @Override
                    public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            if (mCamHandler != null) {
                                mCamHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                    onError(null, CameraHelper.CameraError.Error_Camera_Capture_Session_Configuration_Failed);
                                    if (mCamera != null)
                                        mCamera.close();
                                }
                            });
                        }
                    }

                    @Override
                    public void onConfigured(@NonNull CameraCaptureSession session) {
                        // The session must be stored before onCameraReady, because
                        // configurePreviewRequest reads it through getCaptureSession.
                        mCaptureSession = session;
                        onCameraReady();
                    }
                };

                final CameraDevice.StateCallback callback = new CameraDevice.StateCallback(){
                    @Override
                    public void onClosed(@NonNull CameraDevice camera) {
                        // Clearing both fields makes isPreviewing false and lets a later
                        // openCamera pass the already-open check.
                        mCamera = null;
                        mCaptureSession = null;
                        onCameraClosed();
                    }

                    @Override
                    public void onDisconnected(@NonNull CameraDevice camera) {
                        if (mCamHandler != null) {
                            mCamHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Camera2Wrapper.this.onError(null, CameraHelper.CameraError.Error_Camera_Disconnected);
                                    if (mCamera != null)
                                        mCamera.close();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(@NonNull CameraDevice camera, int error) {
                        if (mCamHandler != null) {
                            mCamHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Camera2Wrapper.this.onError(null, CameraHelper.CameraError.Error_IO_Exception);
                                    if (mCamera != null)
                                        mCamera.close();
                                }
                            });
                        }
                    }

                    @Override
                    public void onOpened(@NonNull CameraDevice camera) {
                        // mCamera is set before the session is requested so the failure paths
                        // below can close it.
                        mCamera = camera;
                        if (null != mSurfaceTexture) {
                            // The texture's buffer size is matched to the preview size before the
                            // session is created with it.
                            mSurfaceTexture.setDefaultBufferSize(mPreviewSize.x, mPreviewSize.y);
                        }
                        try {
                            // The session is built from the same surfaces the request builder will
                            // target; a target outside this list would make the request fail.
                            camera.createCaptureSession(surfaces, sessionCallback, mCamHandler);
                        } catch (CameraAccessException | IllegalStateException | NullPointerException | UnsupportedOperationException e) {
                            if (mCamHandler != null) {
                                mCamHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Camera2Wrapper.this.onError(e, CameraHelper.CameraError.Error_Camera_Access_Exception);
                                        if (mCamera != null)
                                            mCamera.close();
                                    }
                                });
                            }
                        }
                    }
                };

                // Now we're configured, kick off the camera
                try {
                    // The device callbacks run on the camera handler. A missing CAMERA permission
                    // surfaces here as SecurityException and is reported as an access error.
                    manager.openCamera(camId, callback, mCamHandler);
                } catch (CameraAccessException | SecurityException e) {
                    onError(e, CameraHelper.CameraError.Error_Camera_Access_Exception);
                }
            }
        });
    }

    public void setNoiseReduction(boolean enable) {
        // Only a real change rebuilds the request; with no open session the flag is just stored.
        if (enable != mNoiseReduction) {
            mNoiseReduction = enable;
            configurePreviewRequest(getCameraDevice(), getCaptureSession());
        }
    }

    /**
     * Takes effect at the next startPreview, which is where the reader is created.
     */
    public void setMaxImageBuffers(int value) { mMaxImageBuffers = value;}

    @Override
    public void setPreviewSize(Point previewSize){
        super.setPreviewSize(previewSize);
    }

    @Override
    @RequiresPermission(Manifest.permission.CAMERA)
    public void setTorch(boolean enable){
        // The op is applied on a later capture result, and mTorchEnabled keeps the torch state
        // when configurePreviewRequest builds a new request. Queued before a session exists, the
        // op waits, unless close clears the queue first.
        mCameraOps.add(new CameraOp(CaptureRequest.FLASH_MODE, enable ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF));
        mTorchEnabled = enable;
    }

    void setImageReceiver(ImageReceiver receiver) { mImageReceiver = receiver;}

    public void setSurface(Surface surface) {
        // Must be set before the camera opens, since openCamera and configurePreviewRequest both
        // use this surface.
        mSurface = surface;
    }

    @Override
    public void triggerAutoFocus() { triggerCenterFocus();}

    @Override
    public void triggerCenterFocus() {      // This does a continuous refocus - _not_ a tap/single refocus

        Log.v(TAG, "AF: Triggering center focus");
        // Queues a switch to AUTO followed by a return to CONTINUOUS_PICTURE; process applies them
        // on two separate capture results.
        mCameraOps.add(new CameraOp(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO));
        mCameraOps.add(new CameraOp(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE));
    }

    /**
     * @return true if preview started successfully, false on error
     */
    @Override
    public boolean startPreview() {
        // Returns false and does nothing unless the helper is a CameraHelperAdaptive. Otherwise it
        // returns true as soon as the scanner connection is requested, before the camera opens.
        CameraHelper cameraHelper = Camera2Wrapper.get().getCameraObject();

        if ((cameraHelper != null) && (cameraHelper instanceof CameraHelperAdaptive)) {
            // A start without a stop in between first ends the running preview, releasing its
            // camera, image reader and media scanner connection.
            if (mImageReader != null) {
                stopPreview();
            }
            // The client chooses the preview size, which sets the reader's dimensions and the size
            // later applied to mSurfaceTexture.
            mPreviewSize = ((CameraHelperAdaptive)cameraHelper).onConfigureResolution(0);
            mPreviewFormat = ImageFormat.YUV_420_888;                               // Squirrel this away so we know what this object's true capabilities are

            mImageReader = ImageReader.newInstance(mPreviewSize.x, mPreviewSize.y, mPreviewFormat, mMaxImageBuffers);
            mImageSurface = mImageReader.getSurface();
            // Noise reduction is reset to off on each start, so the first preview request uses
            // NOISE_REDUCTION_MODE_OFF.
            mNoiseReduction = false;
            mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    if (mImageReceiver != null) {
                        // When the receiver has no spare capacity the frame is left in the reader,
                        // and a later acquireLatestImage discards it.
                        if (mImageReceiver.canAcquireImage()) {
                            try {
                                Image image = reader.acquireLatestImage();                          // Clears out previous image if any. If none then this is null
                                if (image != null) {
                                    if ((image.getHeight() > 0) && image.getWidth() > 0) {  // Don't process border conditions
                                        if (mImageReceiver != null) {
                                            // The ISO checked is from the latest capture result,
                                            // not necessarily the frame being delivered.
                                            if ((mCameraInfo != null) && mCameraInfo.shouldProcess(mSensitivity)) {
                                                mImageReceiver.receiveImage(image);
                                            } else {
                                                Log.v(TAG, "CAM: Frame being dropped due to iso");
                                                image.close();
                                            }
                                        }
                                    } else {
                                        image.close();
                                    }
                                }
                            } catch (IllegalStateException e) {
                            }
                        } else {
                            Log.v(TAG, "IMG: ****** More than 2 image buffers in progress - skipping frame");
                        }
                    }
                }
            }, getCameraThreadHandler());

            // Opening the camera is chained to the scanner connecting, so connectToCamera runs
            // asynchronously from onMediaScannerConnected.
            mMediaConn = new MediaScannerConnection(CameraInitProvider.getAppContext(), new MediaScannerConnection.MediaScannerConnectionClient() {
                                @Override
                                public void onMediaScannerConnected() {
                                    connectToCamera();
                                }

                                @Override
                                public void onScanCompleted(String path, Uri uri) {

                                }
                            });

            mMediaConn.connect();
            return true;
        }

        return false;
    }

    @Override
    public void stopPreview() {
        // The camera is closed before the reader so the session stops sending frames to the
        // reader's surface before that surface is released.
        close(null);

        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }

        if (mCameraInfo != null) {
            mCameraInfo.flush();            // Flush the cached camera resources
        }

        if (mMediaConn != null) {
            mMediaConn.disconnect();
            mMediaConn = null;
        }
    }
}
