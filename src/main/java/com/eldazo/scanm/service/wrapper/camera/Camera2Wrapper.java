/*
 * Runs an Android Camera2 device for frame capture. startPreview creates a YUV_420_888 ImageReader
 * and connects a MediaScannerConnection; its connect callback calls openSelectedCamera, which
 * queries and caches camera data, takes a sensitivity threshold from the adaptive helper and opens
 * the chosen camera on a background HandlerThread. Once the capture session is configured,
 * listeners are notified and a repeating preview request targets both the preview surface and the
 * reader surface. Each completed capture updates the sensor sensitivity and the focus state and
 * applies at most one queued option. Frames reach the ImageReceiver only while it has capacity and
 * the latest sensitivity is under the cached limit; stopPreview closes everything and resets the
 * static cache.
 */
package com.eldazo.scanm.service.wrapper.camera;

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
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import com.eldazo.scanm.service.wrapper.camera.blacklist.Camera2Blacklist;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Kept as a single instance in the inherited instance field through create and get. The private
 * constructor blocks any other construction.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Wrapper extends CameraWrapperBase {

    /**
     * Fully qualified class name, used as the log tag and as the name of the camera HandlerThread.
     */
    private static final String logTag = Camera2Wrapper.class.getName();

    // Percentage by which the highest sensor sensitivity is lowered to get the limit above which
    // frames are dropped. Zero turns the check off.
    static private int sensitivityPercent = 70;

    /**
     * Created by startPreview; its connect callback is what opens the camera. stopPreview
     * disconnects it and clears it.
     */
    private  MediaScannerConnection scannerConnection;

    /**
     * Input surface of the current imageReader. It is a capture session output and a preview
     * request target, and prepare also uses it as the surface the chosen camera must be able to
     * output to.
     */
    private static Surface readerSurface;

    /**
     * Read only when startPreview creates the ImageReader, so a change takes effect at the next
     * start.
     */
    private int maxImageBuffers = 4;
    /**
     * Non-null while a preview has been started; startPreview uses this to stop a running preview
     * first.
     */
    private ImageReader imageReader;
    /**
     * Reused by getFrameBuffer and replaced only when a larger frame is requested.
     */
    private ByteBuffer frameBuffer = null;

    /**
     * Passed with every repeating request built here, so each preview frame's result arrives in
     * onCaptureCompleted on the handler thread.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        // Partial results are ignored; only complete results update state.
        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session,
                                        @NonNull CaptureRequest request,
                                        @NonNull CaptureResult partialResult) {
        }

        // Runs for every preview frame and drives both the sensitivity limit and the pending
        // option queue.
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                       @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result) {
            // Stores the ISO of this frame. The image listener later compares this latest value
            // against the limit, not a value carried by the image itself.
            sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
            // Raises the cached limit only when this ISO exceeds it by more than 200.
            cacheInfo.updateSensitivityUpper(sensitivity);
            handleAfResult(result);
        }

        // Maps the result's autofocus state onto focusState and then applies one pending option. A
        // null result or a missing AF state returns early, so no queued option is applied for that
        // frame.
        private void handleAfResult(CaptureResult result) {
            if (result == null) {
                return;
            }
            Integer newAfState = result.get(CaptureResult.CONTROL_AF_STATE);
            if (newAfState == null) {
                return;
            }

            // Active and passive scans both count as Focusing; locked or passive focus counts as
            // Focused; both unfocused forms count as Unfocused. Any other value leaves focusState
            // as it was.
            switch (newAfState) {
                case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                    focusState = FocusState.Inactive;
                    break;
                case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                    focusState = FocusState.Focusing;
                    break;
                case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                    focusState = FocusState.Focused;
                    break;
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                    focusState = FocusState.Unfocused;
                    break;

                default:
                    break;
            }
            // The raw value is kept even when it matched no case.
            afState = newAfState;

            // Apply one queued option per capture result
            if (!pendingOps.isEmpty()) {
                // One op per result means the two ops of triggerCenterFocus, AUTO then
                // CONTINUOUS_PICTURE, reach the camera on two successive frames, in queue order.
                CameraOp cameraOp = pendingOps.remove();
                // The value stays on the shared builder, so later repeating requests from
                // applyCropRegion keep it too, until startPreviewRequest makes a new builder.
                requestBuilder.set(cameraOp.key, cameraOp.value);
                try {
                    // The op has already been removed, so if this call throws it is only logged
                    // and never retried.
                    captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, handler);
                } catch (CameraAccessException | IllegalStateException | NullPointerException e) {
                    Log.v(logTag, "Caught exception while setting camera option", e);
                }
            }
        }

    };
    /**
     * Last raw CONTROL_AF_STATE value seen.
     */
    private int afState;
    /**
     * Created lazily by openCamera. Camera callbacks, session setup and capture results all run on
     * its looper; close quits it and clears it together with handler.
     */
    private HandlerThread handlerThread = null;
    Handler handler = null;

    /**
     * Set in onOpened and cleared in onClosed or close. A non-null value makes openCamera report
     * Error_Camera_Already_Open.
     */
    CameraDevice cameraDevice = null;
    /**
     * Set once the session is configured; isPreviewing needs both this and cameraDevice.
     */
    CameraCaptureSession captureSession = null;

    /**
     * Latest SENSOR_SENSITIVITY from a completed capture, 0 until the first one, read by the image
     * listener.
     */
    private Integer sensitivity = 0;

    /**
     * Records the requested torch state when setTorch queues the op, before the camera has applied
     * it.
     */
    private boolean torchOn = false;
    /**
     * Reset to false by each startPreview; setNoiseReduction rebuilds the preview request when it
     * changes.
     */
    private boolean noiseReduction;

    /**
     * Counts images handed out but not yet released. The listener checks hasCapacity but calls
     * neither acquire nor release itself. The counter is a plain int.
     */
    public abstract static class ImageReceiver {
        private int maxBuffers;
        private int inProgress;

        ImageReceiver(int maxBuffers) {
            this.maxBuffers = maxBuffers;
            this.inProgress = 0;
        }

        void acquire() {
            inProgress++;
        }

        /**
         * One buffer is held back. With maxBuffers 4 this is true for inProgress 0 to 2 and false
         * from 3 on.
         */
        boolean hasCapacity() {
            return inProgress < maxBuffers - 1;
        }

        void release() {
            inProgress--;
        }

        /**
         * Receives an open Image; the listener does not close images it passes here, so closing
         * them is up to the implementation.
         */
        abstract void receiveImage(Image image);
    }

    /**
     * Set through setImageReceiver. While null, the listener never acquires images from the
     * reader.
     */
    private ImageReceiver imageReceiver;

    /**
     * Filled by setTorch and triggerCenterFocus and drained one op per completed capture on the
     * handler thread. The concurrent queue lets callers on other threads add while the capture
     * callback removes.
     */
    private ConcurrentLinkedQueue<CameraOp> pendingOps = new ConcurrentLinkedQueue<>();
    /**
     * Built by startPreviewRequest and reused by the capture callback and applyCropRegion; null
     * until the first session is configured.
     */
    private CaptureRequest.Builder requestBuilder;
    /**
     * Display surface from setSurface. It is one of the session outputs, so it must be set before
     * the camera opens.
     */
    private Surface previewSurface;

    /**
     * Static, so queried camera data outlives a preview. stopPreview resets it so that the next
     * start queries again.
     */
    private static CacheCameraInfo cacheInfo = new CacheCameraInfo();

    /**
     * Caches per-camera characteristics, hardware-level flags, sensitivity limits and zoom ratios.
     * quickCameraQuery fills the per-camera arrays only while cameraIds is null, so the data is
     * queried once until reset. loadCharacteristics then fills the remaining arrays and chooses
     * the camera.
     */
    private static class CacheCameraInfo {

        /**
         * Maps the four Surface rotation constants to degrees.
         */
        private final SparseIntArray rotationDegrees;
        /**
         * Numeric ids parsed from getCameraIdList, in list order. Null means not yet queried.
         */
        private int[] cameraIds = null;
        /**
         * Id of the chosen camera. loadCameraInfo sets it to the first back-facing camera that
         * passes the level check and can output to previewTarget.
         */
        private int selectedIndex = NO_CAMERA_CHOSEN;
        final static private int NO_CAMERA_CHOSEN = -1;
        private boolean[] flashAvailable = null;
        private boolean[] edgeModeAvailable = null;
        private Rect[] activeArraySizes = null;
        /**
         * Fetched lazily by quickCameraQuery and cleared by reset.
         */
        private CameraManager cameraManager = null;
        /**
         * One flag per camera, true when its level passes isHardwareLevelSupported.
         */
        private boolean[] levelSupported;
        private CameraCharacteristics[] characteristics = null;
        private int sensorOrientation = 0;
        /**
         * Raw ISO range per camera; its upper bound seeds sensitivityUpper.
         */
        private Range<Integer>[] sensitivityRanges = null;
        /**
         * Per-camera ISO at or above which frames are dropped. It starts as the upper bound
         * lowered by sensitivityPercent and can rise through updateSensitivityUpper.
         */
        private Integer[] sensitivityUpper = null;
        private int cameraOrientation = 0;

        /** Surface the selected camera must support as output */
        private Surface previewTarget;
        /**
         * Output sizes per camera for previewFormat as reported by the stream map.
         * applyAdaptiveSettings reads entry 0.
         */
        private List<Size>[] outputSizes;

        /** Zoom related variables, see {@link Camera2Wrapper#setZoom} */
        private boolean zoomSupported = false;
        /**
         * Holds the hardware maximum zoom factor until zoomRatios is built, then is overwritten
         * with the highest valid zoom index.
         */
        private float maxDigitalZoom = 0.0f;
        /**
         * Index into zoomRatios last accepted by setZoom.
         */
        private int zoom = 0;
        /**
         * Zoom ratios in percent; 100 means no zoom.
         */
        private ArrayList<Integer> zoomRatios = null;


        private CacheCameraInfo() {
            rotationDegrees = new SparseIntArray();
            rotationDegrees.append(Surface.ROTATION_0, 0);
            rotationDegrees.append(Surface.ROTATION_90, 90);
            rotationDegrees.append(Surface.ROTATION_180, 180);
            rotationDegrees.append(Surface.ROTATION_270, 270);
        }

        /**
         * Returns dflt when no characteristics are cached or the key is absent. The index is used
         * directly as the array position.
         */
        private float getCharacteristicFloat(int index, CameraCharacteristics.Key<Float> key, float dflt) {
            if (characteristics != null) {
                Float value = characteristics[index].get(key);
                if (value != null) {
                    return value;
                }
            }
            return dflt;
        }

        /**
         * 0 when the orientation is unknown.
         */
        private int getSensorOrientation(int index) {
            return getCharacteristicInt(index, CameraCharacteristics.SENSOR_ORIENTATION, 0);
        }

        /**
         * Same lookup as getCharacteristicFloat, for integer keys.
         */
        private int getCharacteristicInt(int index, CameraCharacteristics.Key<Integer> key, int dflt) {
            if (characteristics != null) {
                Integer value = characteristics[index].get(key);
                if (value != null) {
                    return value;
                }
            }
            return dflt;
        }

        /**
         * Null when nothing is cached or the key is absent.
         */
        @Nullable
        private Rect getCharacteristicRect(int index, CameraCharacteristics.Key<Rect> key) {
            if (characteristics != null) {
                Rect value = characteristics[index].get(key);
                if (value != null) {
                    return value;
                }
            }
            return null;
        }

        /**
         * Recomputes the level flag for the camera with this id and writes it to every position
         * whose id matches.
         */
        private void updateHardwareLevel(int index, CameraCharacteristics characteristic) {
            int level = getCharacteristicInt(index, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
            boolean supported = isHardwareLevelSupported(level);
            int i = 0;
            for (int id : cameraIds) {
                if (id == index) {
                    levelSupported[i] = supported;
                }
                i++;
            }
        }

        /**
         * For a camera whose level passes isHardwareLevelSupported, caches flash, edge-mode-off
         * support, active array size and output sizes, and may select it. A camera that fails the
         * check only gets a log line, and its entries keep their defaults.
         */
        private void loadCameraInfo(int index, StreamConfigurationMap map) {
            int level = getCharacteristicInt(index, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);

            if (isHardwareLevelSupported(level)) {
                Log.e(logTag, "Camera2 Id: " + index + ", Level: " +
                        Integer.toString(level) + " is an unsupported camera");

                flashAvailable[index] = getCharacteristicBool(index,
                        CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
                edgeModeAvailable[index] = hasCapability(index, CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES,
                        CameraCharacteristics.EDGE_MODE_OFF);
                activeArraySizes[index] = getCharacteristicRect(index, CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                outputSizes[index] = Arrays.asList(map.getOutputSizes(previewFormat));

                int facing = getCharacteristicInt(index, CameraCharacteristics.LENS_FACING, 0);
                // Only the first qualifying camera is chosen, because selectedIndex must still be
                // unset. A front camera, or one that cannot output to previewTarget, is never
                // selected.
                if (selectedIndex == NO_CAMERA_CHOSEN && facing == CameraCharacteristics.LENS_FACING_BACK &&
                        map.isOutputSupportedFor(previewTarget)) {
                    selectedIndex = index;
                }
            } else {
                    Log.i(logTag, "Camera2 Id: " + index + ", Level: " +
                            Integer.toString(level) + " is acceptable camera");
            }
        }

        /**
         * Same lookup as getCharacteristicFloat, for boolean keys.
         */
        private boolean getCharacteristicBool(int index, CameraCharacteristics.Key<Boolean> key, boolean dflt) {
            if (characteristics != null) {
                Boolean value = characteristics[index].get(key);
                if (value != null) {
                    return value;
                }
            }
            return dflt;
        }

        /**
         * Stores the target surface and runs the quick query. If any camera passes the level
         * check, it loads characteristics and selects a camera. A load failure is reported to the
         * singleton, but the return value still reflects the query alone.
         */
        private boolean prepare(@NonNull Surface previewSurface) {
            previewTarget = previewSurface;

            boolean result = quickCameraQuery();
            if (true == result) {
                CameraHelper.CameraError error = loadCharacteristics();
                if (CameraHelper.CameraError.None != error) {
                    get().reportError(null, error);
                }
            }
            return result;
        }

        /**
         * Accepts FULL, and on Android N and later any value at or above LEVEL_3. LIMITED and
         * LEGACY fail, and callers default a missing level to LEGACY, so a missing level fails
         * too.
         */
        private boolean isHardwareLevelSupported(int level) {
            return level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL ||
                    ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) &&
                            (level >= CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3));
        }

        /**
         * Scans the int[] stored under key for value. Any exception while reading is swallowed and
         * counts as absent.
         */
        private boolean hasCapability(int index, CameraCharacteristics.Key<int[]> key, int value) {
            if (characteristics != null) {
                try {
                    int[] modes = characteristics[index].get(key);
                    if (modes != null) {
                        for (Integer thisMode : modes) {
                            if (thisMode != null && thisMode == value) {
                                return true;
                            }
                        }
                    }
                }catch (Exception e){
                }
            }
            return false;
        }

        /**
         * Clears the cache so that the next quickCameraQuery queries the camera service again.
         * edgeModeAvailable, activeArraySizes, outputSizes and previewTarget are left as they are
         * and are overwritten on the next load.
         */
        private void reset() {
            cameraIds = null;
            selectedIndex = NO_CAMERA_CHOSEN;
            flashAvailable = null;
            cameraManager = null;
            levelSupported = null;
            characteristics = null;
            sensorOrientation = 0;
            sensitivityRanges = null;
            sensitivityUpper = null;

            zoomSupported = false;
            maxDigitalZoom = 0.0f;
            zoom = 0;
            zoomRatios = null;
        }

        /**
         * Allocates the flash and edge arrays. For each camera id it then reads the stream
         * configuration map, loads the camera info and refreshes the level flag. Any exception
         * stops the loop, so later cameras are not loaded, and returns
         * Error_Camera_Access_Exception.
         */
        private CameraHelper.CameraError loadCharacteristics() {
            try {
                flashAvailable = new boolean[cameraIds.length];
                edgeModeAvailable = new boolean[cameraIds.length];
                for (int index : cameraIds) {
                    StreamConfigurationMap streamMap = characteristics[index].get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    loadCameraInfo(index, streamMap);
                    updateHardwareLevel(index, characteristics[index]);
                }
            }catch(Exception except){
                return CameraHelper.CameraError.Error_Camera_Access_Exception;
            }

            return  CameraHelper.CameraError.None;
        }

        /**
         * The id string passed to openCamera, or null when no camera qualified.
         */
        String getSelectedId() {
            return selectedIndex != NO_CAMERA_CHOSEN ? Integer.toString(selectedIndex) : null;
        }

        /**
         * Bounds-checked; null when nothing is selected or loaded.
         */
        Rect getSensorArea() {
            if (selectedIndex != NO_CAMERA_CHOSEN && activeArraySizes != null) {
                if (selectedIndex >= 0 && selectedIndex < activeArraySizes.length) {
                    return activeArraySizes[selectedIndex];
                }
            }
            return null;
        }

        boolean isEdgeModeSupported() {
            if (selectedIndex != NO_CAMERA_CHOSEN && edgeModeAvailable != null) {
                if (selectedIndex >= 0 && selectedIndex < edgeModeAvailable.length) {
                    return edgeModeAvailable[selectedIndex];
                }
            }
            return false;
        }

        /**
         * Converts the display rotation to degrees and applies it by the first camera's lens
         * direction. A back camera with the display at 90 gives (360 - 90) % 360 = 270; a front
         * camera gives (360 + 90) % 360 = 90. Reads characteristics[0], so the cache must be
         * loaded.
         */
        public int getAdjustedRotation() {
            WindowManager wm = (WindowManager) CameraInitProvider.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            int rotation = rotationDegrees.get(display.getRotation());
            int lensFacing = characteristics[0].get(CameraCharacteristics.LENS_FACING);
            if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                rotation = 360 + rotation;
            } else {
                rotation = 360 - rotation;
            }
            return rotation % 360;
        }

        /**
         * Recomputes both orientation fields from camera 0 on every call; characteristics must be
         * loaded.
         */
        public int getCameraOrientation() {
            sensorOrientation = getSensorOrientation(0);
            cameraOrientation = sensorToDeviceRotation(sensorOrientation);

            return cameraOrientation;
        }

        /**
         * Upper ISO bound of the selected camera, or 0 when it is not known.
         */
        public Integer getSensitivityMax() {
            if (sensitivityRanges != null && selectedIndex != NO_CAMERA_CHOSEN) {
                if (sensitivityRanges.length > selectedIndex) {
                    return sensitivityRanges[selectedIndex].getUpper();
                }
            }
            return 0;
        }

        /**
         * Current drop limit of the selected camera, including any raise from
         * updateSensitivityUpper, or 0.
         */
        public int getTrueUpperLimit() {
            if (sensitivityUpper != null && selectedIndex != NO_CAMERA_CHOSEN) {
                if (sensitivityUpper.length > selectedIndex && sensitivityUpper[selectedIndex] != null) {
                    return sensitivityUpper[selectedIndex];
                }
            }
            return 0;
        }

        /**
         * This is a method that does a quick lookup of camera configuration to determine which level
         * of support is provided on the resident device. These values are cached on first run and
         * subsequent runs access the cached values.
         *
         * @return <em>true</em> if lib-camera can be utilized on this device. <em>false</em> if it
         * is not supported
         */
        public boolean quickCameraQuery() {
            // The manager is looked up once and cached until reset.
            if (cameraManager == null) {
                cameraManager = (CameraManager) CameraInitProvider.getAppContext()
                        .getSystemService(Context.CAMERA_SERVICE);
            }

            boolean result = false;
            if (cameraManager != null) {
                String[] idList;
                try {
                    // Per-camera data is queried only while cameraIds is null. After that the
                    // cached level flags are reused and only the orientation is recomputed.
                    if (cameraIds == null) {
                        idList = cameraManager.getCameraIdList();
                        // With no cameras it returns false without allocating, so cameraIds stays
                        // null and the next call queries again.
                        if (idList == null || idList.length == 0) {
                            return result;
                        }

                        levelSupported = new boolean[idList.length];
                        characteristics = new CameraCharacteristics[idList.length];
                        cameraIds = new int[idList.length];
                        sensitivityRanges = new Range[idList.length];
                        sensitivityUpper = new Integer[idList.length];
                        activeArraySizes = new Rect[idList.length];
                        outputSizes = new List[idList.length];
                        for (int i = 0; i < idList.length; i++) {
                            String id = idList[i];

                            // Camera ids are parsed as integers; a non-numeric id throws
                            // NumberFormatException, which reaches the caller.
                            int cameraId = Integer.parseInt(id);
                            cameraIds[i] = cameraId;
                            characteristics[i] = cameraManager.getCameraCharacteristics(Integer.toString(cameraId));
                            boolean isSupported = isHardwareLevelSupported(getCharacteristicInt(cameraId,
                                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY));
                            levelSupported[i] = isSupported;
                            // With the default 70 percent and an upper bound of 3200, the limit is
                            // 3200 - 0.7 * 3200 = 960, so frames at ISO 960 or more are dropped.
                            // With sensitivityPercent 0 the raw upper bound is kept.
                            sensitivityRanges[i] = characteristics[i].get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                            if (sensitivityRanges[i] != null) {
                                if (sensitivityPercent > 0) {
                                    Float upper = sensitivityRanges[i].getUpper().floatValue();
                                    sensitivityUpper[i] = (int) (upper - (sensitivityPercent / 100f) * upper);
                                } else {
                                    sensitivityUpper[i] = sensitivityRanges[i].getUpper();
                                }
                            }

                            // Zoom data is read from the first camera only
                            if (i == 0) {
                                // maximum level of zoom supported
                                maxDigitalZoom = getCharacteristicFloat(cameraId, CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 0.0f);
                                zoomSupported = maxDigitalZoom > 0.0f;
                                if (zoomSupported) {

                                    // For a maximum of 4.0, log2 is just over 2, so zoomStepCount
                                    // = 40 and the step factor is 4^(1/40), about 1.0353. The tiny
                                    // margin keeps a quotient that should be whole from being
                                    // truncated one step short.
                                    double tempMaxDigitalZoom = maxDigitalZoom + 1e-11;
                                    zoomRatios = new ArrayList<>();
                                    // Index 0 is always 100 percent, no zoom.
                                    zoomRatios.add(100);

                                    // 20 steps per doubling of the zoom ratio
                                    int zoomStepCount = (int) (20 * Math.log(tempMaxDigitalZoom) / Math.log(2));
                                    double ratio = 1;

                                    double zoomStepFactor = Math.pow(maxDigitalZoom, 1.0 / zoomStepCount);

                                    // The loop multiplies zoomStepCount - 1 times, 39 in the
                                    // example, adding ratios 103, 107 and so on, each truncated to
                                    // a whole percent.
                                    for (int step = 0; step < zoomStepCount - 1; step++) {
                                        ratio *= zoomStepFactor;
                                        zoomRatios.add((int) (100 * ratio));
                                    }
                                    // The last computed ratio is appended once more, so the list
                                    // holds zoomStepCount + 1 entries. That is 41 in the example,
                                    // indices 0 to 40.
                                    zoomRatios.add((int) (100 * ratio));

                                    // From here on, maxDigitalZoom holds the highest index, 40 in
                                    // the example, which getMaxZoom reports as the limit for
                                    // setZoom.
                                    maxDigitalZoom = zoomRatios.size() - 1;
                                } else {
                                    zoomRatios = null;
                                }
                            }
                        }
                    }

                    // True if any camera passed the level check; the loop stops at the first true.
                    if (levelSupported != null) {
                        for (boolean level : levelSupported) {
                            result = level;
                            if (true == result) {
                                break;
                            }
                        }
                    }

                    // Runs on every call, whether the data was cached or not.
                    getCameraOrientation();
                } catch (CameraAccessException cae) {
                }
            } else {
                get().reportError(null, CameraHelper.CameraError.Error_Camera_Not_Available);
            }

            return result;
        }

        /**
         * The argument is looked up in rotationDegrees, and SparseIntArray.get returns 0 for any
         * key that is not a Surface rotation constant. With sensor 90 and a back camera,
         * ROTATION_90 gives (90 + 90 + 360) % 360 = 180; a front camera gives (90 - 90 + 360) %
         * 360 = 0.
         */
        public int sensorToDeviceRotation(int screenOrientationDegrees) {
            int sensor = characteristics[0].get(CameraCharacteristics.SENSOR_ORIENTATION);

            // Get device orientation in degrees
            int deviceOrientationDegrees = rotationDegrees.get(screenOrientationDegrees);

            // Reverse device orientation for front-facing cameras
            int lensFacing = characteristics[0].get(CameraCharacteristics.LENS_FACING);
            if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                deviceOrientationDegrees = -deviceOrientationDegrees;
            }

            // Rotation that makes the image upright relative to the device orientation
            return (sensor + deviceOrientationDegrees + 360) % 360;
        }

        /**
         * Returns true when the check is off, when limits are cached but no camera is chosen, or
         * when the ISO is below the selected camera's limit. With the check on and no limits
         * cached it returns false, so every frame is dropped. With a limit of 960, ISO 800 passes
         * and ISO 960 is dropped.
         */
        public boolean shouldProcess(int imageSensitivity) {
            boolean result = true;

            if (sensitivityPercent > 0) {
                if (sensitivityUpper != null) {
                    if (selectedIndex == NO_CAMERA_CHOSEN) {
                        Log.i(logTag, "shouldProcess called while camera not chosen.");
                        return result;
                    }
                    if (imageSensitivity < sensitivityUpper[selectedIndex]) {
                        return result;
                    }
                }
                result = false;
            }

            return result;
        }

        /**
         * Raises the limit to an observed ISO only when that ISO exceeds it by more than 200. A
         * limit of 960 becomes 1161 at ISO 1161 and stays 960 at ISO 1160. The limit never falls
         * until the cache is reset and queried again.
         */
        public void updateSensitivityUpper(int sensitivity) {
            if (sensitivityUpper != null) {
                if (selectedIndex != NO_CAMERA_CHOSEN) {
                    if (sensitivityUpper.length > selectedIndex &&
                            (sensitivityUpper[selectedIndex] + 200) < sensitivity) {
                        sensitivityUpper[selectedIndex] = sensitivity;
                    }
                }
            }
        }
    }

    private Camera2Wrapper() {}

    /**
     * Requires the device model and SDK to pass Camera2Blacklist and at least one camera to pass
     * the hardware-level check.
     */
    public static boolean canUseCamera2(String cameraId) {
        return Camera2Blacklist.isSupported(Build.MODEL, Build.VERSION.SDK_INT) && quickQuery(cameraId);
    }

    /**
     * Builds text such as preview-size=1280x720;preview-size-values=1920x1080,1280x720, with the
     * trailing comma cut off. For an empty list the cut removes the '=' after preview-size-values.
     * Returns null for a null list, and needs previewSize set.
     */
    private String formatPreviewSizes(List<Size> supportedPreviewSizes) {
        String formattedPreviewSizes = null;
        if (supportedPreviewSizes != null) {
            StringBuilder builder = new StringBuilder();
            builder.append(String.format(Locale.US, "preview-size=%dx%d;", previewSize.x, previewSize.y));
            builder.append("preview-size-values=");
            for (Size size : supportedPreviewSizes) {
                builder.append(String.format(Locale.US, "%dx%d,",
                        size.getWidth(), size.getHeight()));
            }
            formattedPreviewSizes = builder.toString();
            formattedPreviewSizes = formattedPreviewSizes.substring(0, formattedPreviewSizes.length() - 1);
        }
        return formattedPreviewSizes;
    }

    /**
     * Sets the crop on the shared builder and reissues the repeating request. It does nothing
     * before a device is open, and once one is open it needs captureSession and requestBuilder to
     * exist.
     */
    private void applyCropRegion(Rect cropRegion) throws CameraAccessException {
        if (cameraDevice != null) {
            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, handler);
        }
    }

    /**
     * Builds a fresh TEMPLATE_PREVIEW request aimed at both surfaces, so options applied to the
     * old builder, such as torch or crop, do not carry over. On failure it reports the error and
     * closes the camera. Does nothing when either argument is null.
     */
    private void startPreviewRequest(final CameraDevice camera, final CameraCaptureSession session) {
        if (camera != null && session != null) {
            try {
                requestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                requestBuilder.addTarget(previewSurface);
                requestBuilder.addTarget(readerSurface);
                requestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE,
                        (noiseReduction)
                                ? CameraMetadata.NOISE_REDUCTION_MODE_HIGH_QUALITY
                                : CameraMetadata.NOISE_REDUCTION_MODE_OFF);
                if (cacheInfo.isEdgeModeSupported()) {
                    requestBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF);
                }
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);//AE自动曝光
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);//AF自动对焦
                session.setRepeatingRequest(requestBuilder.build(), captureCallback, getHandler());
            } catch (CameraAccessException | IllegalStateException e) {
                reportError(e, CameraHelper.CameraError.Error_Camera_Access_Exception);
                close(null);
            }

        }
    }

    /**
     * Sends camera 0's sizes to the helper and takes sensitivityPercent from its reply;
     * outputSizes must be filled by prepare first. The limits were already computed in prepare
     * with the previous percentage, so a new value changes them only at the next query. Until then
     * it only decides, through its sign, whether shouldProcess checks at all.
     */
    private void applyAdaptiveSettings(CameraHelperAdaptive caHelper) {
        String settings = caHelper.onConfigureCamera2(0, formatPreviewSizes(cacheInfo.outputSizes[0]));//获取sensitivityPercent阈值
        sensitivityPercent = parseSettings(settings);
    }

    /**
     * Runs the cached query for all cameras.
     */
    static boolean quickQuery(String cameraId) {
        return cacheInfo.quickCameraQuery();
    }

    /**
     * Splits on ';' and then '=', and returns the integer of the first sensitivityThreshold entry
     * that parses. "a=1;sensitivityThreshold=50" gives 50. A value that fails to parse is logged
     * and the search goes on. With no match or null settings, the current percentage is returned
     * unchanged.
     */
    private int parseSettings(String settings) {
        if (settings != null) {
            String[] allSettings = settings.split(";");
            if (allSettings != null) {
                for (int i = 0; i < allSettings.length; i++) {
                    String[] setting = allSettings[i].split("=");
                    if (setting[0] != null && setting[1] != null &&
                            setting[0].contentEquals("sensitivityThreshold")) {
                        Log.d(logTag, "camera2settings: " + setting[0] + ":" + setting[1]);

                        try {
                            return Integer.parseInt(setting[1]);
                        } catch (Exception e) {
                            Log.e(logTag, "Failed to parse camera2 settings");
                        }
                    }
                }
            }
        }
        return sensitivityPercent;
    }

    /**
     * Returns the same instance on every call, creating it on the first.
     */
    public static Camera2Wrapper create(Context context) {
        if (instance == null) {
            instance = new Camera2Wrapper();
        }
        return (Camera2Wrapper) instance;
    }

    /**
     * Runs from the media scanner connect callback. It refreshes the cache and applies the
     * adaptive settings, then opens the selected camera with both surfaces as outputs. When no
     * camera qualified, it reports Error_Camera_Not_Have_Full_Support instead. The cast relies on
     * startPreview having checked the helper type.
     */
    private void openSelectedCamera() {

        if (cacheInfo == null) {
            return;
        }
        // readerSurface is the surface the chosen camera must support, so startPreview must have
        // created the reader.
        cacheInfo.prepare(readerSurface);
        final CameraHelperAdaptive caHelper = ((CameraHelperAdaptive) get().getCameraObject());
        applyAdaptiveSettings(caHelper);
        String id = cacheInfo.getSelectedId();
        if (id != null) {
            List<Surface> outputs = Arrays.asList(previewSurface, readerSurface);
            openCamera(id, outputs);
        } else {
            reportError(null, CameraHelper.CameraError.Error_Camera_Not_Have_Full_Support);
        }
    }

    private CameraDevice getCameraDevice() {
        return cameraDevice;
    }

    public static Camera2Wrapper get() {
        return (Camera2Wrapper) instance;
    }

    public static Point getPreviewSize() {
        return previewSize;
    }

    private Handler getHandler() {
        return handler;
    }

    private CameraCaptureSession getCaptureSession() {
        return captureSession;
    }

    /**
     * Runs on the handler thread once the session exists. Listener exceptions are swallowed, so
     * one failing listener stops neither the others nor the preview start.
     */
    final void onSessionConfigured() {
        for (CameraNotify listener : cameraListeners) {
            try {
                listener.onCameraAvailable();
            } catch (Exception e) {
            }
        }
        startPreviewRequest(getCameraDevice(), getCaptureSession());
    }

    /**
     * Sized for a YUV 4:2:0 frame: 1280x720 needs 1280 * 720 * 3 / 2 = 1382400 bytes. The buffer
     * is replaced only when too small, so it may be larger than asked for, and every caller gets
     * the same buffer.
     */
    @NonNull
    ByteBuffer getFrameBuffer(int width, int height) {
        int length = width * height * 3 / 2;
        if (frameBuffer == null || frameBuffer.capacity() < length) {
            frameBuffer = ByteBuffer.allocateDirect(length);
        }

        return frameBuffer;
    }

    void setImageReceiver(ImageReceiver imageReceiver) {
        this.imageReceiver = imageReceiver;
    }

    /**
     * Logs the throwable when there is one and forwards the code to cameraObject when one is set.
     */
    protected void reportError(Throwable throwable, CameraHelper.CameraError cameraError) {
        if (throwable != null) {
            Log.e(logTag, "Camera Error", throwable);
        }
        if (cameraObject != null) {
            cameraObject.onError(cameraError);
        }
    }

    @Override
    protected boolean isCamera2Wrapper() {
        return true;
    }

    /**
     * Called from the device's onClosed callback after both fields are cleared.
     */
    protected void onClosed() {
    }

    /**
     * Closes the session and the device, clears pending ops and stops the handler thread. All
     * steps share one catch, so an exception in one skips the steps after it.
     */
    @Override
    public void close(final String reason) {
        Log.d(logTag, "Closing the camera");

        if (handler != null) {
            // The posted runnable only removes itself, and it runs after the work already queued
            // on the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        handler.removeCallbacks(this);
                    } catch (Exception ignored) {
                    }
                }
            });
        }

        try {
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (pendingOps != null) {
                pendingOps.clear();
            }

            // Queued messages may still run, but handler is cleared at once, so later device
            // callbacks find it null and post nothing.
            handlerThread.quitSafely();
            handler = null;
            handlerThread = null;
        }catch(Exception e){}
    }

    @Override
    public int getAdjustedRotation() {
        return cacheInfo.getAdjustedRotation();
    }

    public String getCameraId() {
        return cacheInfo != null ? cacheInfo.getSelectedId() : null;
    }

    public Rect getCameraSensorArea() {
        return cacheInfo != null ? cacheInfo.getSensorArea() : null;
    }

    public int getMaxImageBuffers() {
        return maxImageBuffers;
    }

    /**
     * A maximum index for setZoom, not a zoom factor; 0 when nothing has been queried.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public int getMaxZoom() {
        return cacheInfo != null ? (int) cacheInfo.maxDigitalZoom : 0;
    }

    public boolean getNoiseReduction() {
        return noiseReduction;
    }

    @Override
    public int getOrientation() {
        return cacheInfo.getCameraOrientation();
    }

    @Override
    public int getSensorToDeviceRotation(int degrees) {
        return cacheInfo.sensorToDeviceRotation(degrees);
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public int getZoom() {
        return cacheInfo != null ? cacheInfo.zoom : 0;
    }

    /**
     * Returns the cached list itself, so callers share the list that setZoom reads.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public List<Integer> getZoomRatios() {
        return cacheInfo != null && cacheInfo.zoomRatios != null?cacheInfo.zoomRatios: null;
    }

    /**
     * True only after the session has been configured and before the device closes.
     */
    public boolean isPreviewing() {
        return getCameraDevice() != null && getCaptureSession() != null;
    }

    @Override
    public boolean isTorchOn() {
        return torchOn;
    }

    /**
     * Reports flash support from position 0 of the array.
     */
    @Override
    public boolean isTorchSupported() {
        return cacheInfo != null && cacheInfo.flashAvailable != null &&
                cacheInfo.flashAvailable[0];
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public boolean isZoomSupported() {
        return cacheInfo != null ? cacheInfo.zoomSupported : false;
    }

    /**
     * Starts the handler thread if needed, then does all the opening on it. onOpened stores the
     * device, sizes surfaceTexture and creates the session; onConfigured stores the session and
     * starts the preview. Configure failures, disconnects and device errors are reported and the
     * device closed, which leads to onClosed clearing both fields.
     */
    public void openCamera(final String cameraId, final List<Surface> outputs) {
        if (handlerThread == null) {
            handlerThread = new HandlerThread(logTag);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // An open device is reported and not opened a second time.
                if (cameraDevice != null) {
                    reportError(null, CameraHelper.CameraError.Error_Camera_Already_Open);
                    return;
                }
                Context context =  CameraInitProvider.getAppContext();
                CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                if (cm == null) {
                    reportError(null, CameraHelper.CameraError.Error_Camera_Not_Available);
                    return;
                }

                CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(@NonNull CameraCaptureSession session) {
                        captureSession = session;
                        onSessionConfigured();
                    }

                    @Override
                    public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                        // Reporting and closing are posted instead of done inline, and are skipped
                        // once close has cleared handler.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    reportError(null, CameraHelper.CameraError.Error_Camera_Capture_Session_Configuration_Failed);

                                    if (cameraDevice != null) {
                                        cameraDevice.close();
                                    }
                                }
                            });
                        }
                    }
                };

                try {
                    cm.openCamera(cameraId, new CameraDevice.StateCallback() {
                        @Override
                        public void onOpened(@NonNull CameraDevice camera) {
                            cameraDevice = camera;
                            // Sized before the session is created, so the texture's buffers match
                            // previewSize when the session is configured.
                            if (surfaceTexture != null) {
                                surfaceTexture.setDefaultBufferSize(previewSize.x, previewSize.y);
                            }

                            try {
                                camera.createCaptureSession(outputs, sessionStateCallback, handler);
                            } catch (final CameraAccessException | IllegalStateException | NullPointerException e) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            reportError(e, CameraHelper.CameraError.Error_Camera_Access_Exception);

                                            if (cameraDevice != null) {
                                                cameraDevice.close();
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onClosed(@NonNull CameraDevice camera) {
                            // Clearing both makes isPreviewing false and lets openCamera run
                            // again.
                            cameraDevice = null;
                            captureSession = null;
                            Camera2Wrapper.this.onClosed();
                        }

                        @Override
                        public void onDisconnected(@NonNull CameraDevice camera) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        reportError(null, CameraHelper.CameraError.Error_Camera_Disconnected);

                                        if (cameraDevice != null) {
                                            cameraDevice.close();
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(@NonNull CameraDevice camera, int error) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        reportError(null, CameraHelper.CameraError.Error_IO_Exception);

                                        if (cameraDevice != null) {
                                            cameraDevice.close();
                                        }
                                    }
                                });
                            }
                        }
                    }, handler);

                } catch (CameraAccessException | SecurityException e) {
                    // A SecurityException from openCamera means the CAMERA permission is missing.
                    reportError(e, CameraHelper.CameraError.Error_Camera_Access_Exception);
                }
            }
        });

    }

    /**
     * Takes effect when startPreview next creates the reader.
     */
    public void setMaxImageBuffers(int maxImageBuffers) {
        this.maxImageBuffers = maxImageBuffers;
    }

    /**
     * Rebuilds the request only when the flag changes; before a session exists the rebuild does
     * nothing. The next startPreview sets the flag back to false.
     */
    public void setNoiseReduction(boolean noiseReduction) {
        if (noiseReduction != this.noiseReduction) {
            this.noiseReduction = noiseReduction;
            startPreviewRequest(getCameraDevice(), getCaptureSession());
        }
    }

    @Override
    public void setPreviewSize(Point size) {
        super.setPreviewSize(size);
    }

    /**
     * Must be set before the camera opens, since it is a session output and a preview target.
     */
    public void setSurface(Surface surface) {
        previewSurface = surface;
    }

    /**
     * Queues the flash mode for the next completed capture, and close drops it if no capture
     * completes first. The flag is set at once, so isTorchOn reports the request before the camera
     * has applied it.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public void setTorch(boolean enable) {
        pendingOps.add(new CameraOp(CaptureRequest.FLASH_MODE,
            enable ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF));
        torchOn = enable;
    }

    /**
     * Logs and returns when no camera is chosen or zoom is unsupported, and throws
     * RuntimeException for an index outside zoomRatios. The crop is centered: a 4000x3000 array at
     * ratio 2.0 gives half sizes 1000 and 750, so Rect(1000, 750, 3000, 2250). zoom is stored
     * before the crop is applied, so it changes even if applyCropRegion fails.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public void setZoom(int value) {
        if (cacheInfo.selectedIndex == CacheCameraInfo.NO_CAMERA_CHOSEN ) {
            Log.e(logTag, "camera no loading");
            return;
        } else {
            if (cacheInfo.zoomRatios == null) {
                Log.e(logTag, "zoom not supported");
                return;
            }

            if (value < 0 || value >= cacheInfo.zoomRatios.size()) {
                Log.e(logTag, "invalid zoom value" + value);
                throw new RuntimeException();
            }
            // Percent to factor, so 200 becomes 2.0.
            double newZoomRatio = cacheInfo.zoomRatios.get(value)/100.0f;
            Rect sensorRect = null;
            if (cacheInfo.characteristics != null) {
                sensorRect = cacheInfo.characteristics[cacheInfo.selectedIndex]
                        .get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                // Crop a centered region scaled down by the zoom ratio
                int cropW = (int) (sensorRect.width() / (newZoomRatio * 2));
                int cropH = (int) (sensorRect.height() / (newZoomRatio * 2));
                Rect cropRect = new Rect(sensorRect.width()/2-cropW,
                    sensorRect.height()/2 - cropH,
                    sensorRect.width()/2 + cropW,
                    sensorRect.height()/2+cropH);
                cacheInfo.zoom = value;
                try {
                    applyCropRegion(cropRect);
                } catch (Exception e) {
                        Log.e(logTag, "failed to set zoom");
                        Log.e(logTag, "message: " + e.getMessage());
                        Log.e(logTag, e.toString());
                        e.printStackTrace();
                }
            }
        }
    }

    /**
     * Proceeds only when the helper is a CameraHelperAdaptive and returns false otherwise. It
     * takes camera 0's size from the helper, creates the reader, installs the frame listener and
     * starts the asynchronous open. True means setup has started, not that the camera is open.
     */
    @Override
    public boolean startPreview() {
        CameraHelper cameraHelper = get().getCameraObject();
        if (cameraHelper != null && cameraHelper instanceof CameraHelperAdaptive) {
            // A start without a stop in between first ends the running preview, releasing its
            // camera, image reader and media scanner connection.
            if (imageReader != null) {
                stopPreview();
            }
            CameraHelperAdaptive adptHelper = (CameraHelperAdaptive) cameraHelper;
            Point outputSize = adptHelper.getPreviewSize(0);
            // previewSize is also read by formatPreviewSizes and by onOpened to size the texture.
            previewSize = outputSize;
            // The static preview format is set to YUV_420_888 here. loadCameraInfo later passes it to
            // getOutputSizes, so the cached output sizes are those for YUV_420_888.
            previewFormat = ImageFormat.YUV_420_888;
            imageReader = ImageReader.newInstance(outputSize.x, outputSize.y, previewFormat, maxImageBuffers);
            readerSurface = imageReader.getSurface();
            noiseReduction = false;
            // When handler is null, as it is before openCamera first runs and after close,
            // ImageReader calls the listener on the calling thread's looper.
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader imageReader) {
                    if (imageReceiver != null) {
                        // Frames are skipped without being acquired while the receiver is near
                        // capacity; a later acquireLatestImage drops the older ones.
                        if (imageReceiver.hasCapacity()) {
                            Image image;
                            try {
                                image = imageReader.acquireLatestImage();

                                if (image != null) {
                                    // Images with no size are closed and dropped.
                                    if (image.getHeight() <= 0 || image.getWidth() <= 0) {
                                        image.close();
                                    } else if (imageReceiver != null) {
                                        // Uses the sensitivity of the most recent completed
                                        // capture, which need not be this image's frame.
                                        if (cacheInfo != null && cacheInfo.shouldProcess(sensitivity)) {
                                            imageReceiver.receiveImage(image);
                                        } else {
                                            Log.v(logTag, "CAM: Frame being dropped due to iso");
                                            image.close();
                                        }
                                    }
                                }
                            } catch (IllegalStateException ignored) {
                            }

                        } else {
                            Log.v(logTag, "IMG: ****** More than 2 image buffers in progress - skipping frame");
                        }
                    }
                }
            }, getHandler());

            // The camera is opened once the MediaScannerConnection has connected.
            scannerConnection = new MediaScannerConnection(CameraInitProvider.getAppContext(), new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onMediaScannerConnected() {
                    openSelectedCamera();
                }

                @Override
                public void onScanCompleted(String s, Uri uri) {
                    // not used
                }
            });

            // Returns at once; the camera opens later, in onMediaScannerConnected.
            scannerConnection.connect();
            return true;
        }
        return false;
    }

    /**
     * Closes the camera and the reader, resets the static cache so the next start queries the
     * cameras again, and disconnects the scanner.
     */
    @Override
    public void stopPreview() {
        close(null);

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        if (cacheInfo != null) {
            cacheInfo.reset();
        }
        if (scannerConnection != null) {
            scannerConnection.disconnect();
            scannerConnection = null;
        }
        // reset leaves cameraOrientation as it is, so it is zeroed here.
        cacheInfo.cameraOrientation = 0;
    }

    @Override
    public void triggerAutoFocus() {
        triggerCenterFocus();
    }

    /**
     * Queues AUTO and then CONTINUOUS_PICTURE; the capture callback applies them on two successive
     * completed frames.
     */
    @Override
    public void triggerCenterFocus() {
        Log.v(logTag, "AF: Triggering center focus");
        pendingOps.add(new CameraOp(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO));
        pendingOps.add(new CameraOp(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE));
    }

    /**
     * An integer capture request option waiting in pendingOps.
     */
    private class CameraOp {
        CaptureRequest.Key<Integer> key;
        int value;
        CameraOp(CaptureRequest.Key<Integer> key, int value) {
            this.key = key;
            this.value = value;
        }
    }

}
