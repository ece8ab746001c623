package com.talbemex.dms.readers;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.camerasettings.CameraOptimizer;
import com.talbemex.dms.imported.camerasettings.KBDownload;
import com.talbemex.dms.imported.camerasettings.KBScheduler;
import com.talbemex.dms.imported.camerasettings.Rules;
import com.talbemex.dms.imported.utils.ManagerOptions;
import com.talbemex.dms.imported.utils.Metrics;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.resolver.Resolver;

/**
 * This singleton class is the core of the reader package. It provides a mechanism for an application
 * to adjust reader settings globally through the ReaderOptions. Most important is the ability to adjust
 * the camera settings to improve reading performance.
 */
public class Manager {
    private static Manager mInstance = null;

    /**
     * Get the description of specific {@link Resolver.ResolveError} error code
     *
     * @param error resolver error code
     * @return human readable description of specified error code
     */
    public static String getDescriptionForErrorCode(Resolver.ResolveError error) {
        String message = null;
        Context context = SdkInitProvider.getAppContext();
        // Codes without a case here fall through to default and return null. The application
        // context must already be set by SdkInitProvider.
        switch (error) {
            case None: message = context.getString(R.string.error_success); break;
            case Error_Not_Started: message = context.getString(R.string.error_dms_resolver_not_started); break;
            case Error_Default_Credentials: message = context.getString(R.string.error_dms_resolver_default_credentials); break;
            case Error_Invalid_Credentials: message = context.getString(R.string.error_dms_resolver_bad_credentials); break;
            case Error_Network: message = context.getString(R.string.error_dms_resolver_network); break;
            case Error_Invalid_Response: message = context.getString(R.string.error_dms_resolver_invalid_response); break;
            case Error_Service_Not_Available: message = context.getString(R.string.error_dms_resolver_service_not_available); break;
            default: break;
        }
        return message;
    }

    /**
     * The singleton class method used to access the class
     *
     * @return a singleton manager class with settings defined in ReaderOptions.
     */
    public static Manager getInstance() {
        // Created lazily on first access. Later calls return the same static instance, so options
        // set through it stay in effect.
        if(mInstance == null) {
            mInstance = new Manager();
        }
        return mInstance;
    }

    // Private constructor
    private Manager() {
        // Building the manager also creates the Metrics singleton with the application context.
        Metrics.getInstance(SdkInitProvider.getAppContext());
    }

    // Private fields
    private ManagerOptions mOptions = new ManagerOptions();
    private KBScheduler mKBScheduler = null;
    private boolean mMetricsReported = false;

    private CameraOptimizer mOptimizer = new CameraOptimizer();

    // Package level interface
    void setManagerOptions(ReaderOptions managerOptions) {
        // Parse first, because the metrics and scheduler flags below are read from the newly
        // parsed options.
        mOptions.parseOptions(managerOptions);
        // Check-in stays enabled unless the options disable it.
        Metrics.getInstance(SdkInitProvider.getAppContext()).enableMetricReporting(!mOptions.isDisableCheckIn());
        Scheduler.getInstance().setLogSchedulerData(mOptions.isLogSchedulerDataEnabled());
    }

    // Private methods

    private void startKBdownload() {
        // A remote knowledge base is only scheduled when the options do not ask for the local one.
        // The scheduler is created and started once, then reused on every later call.
        if(!mOptions.isCameraKbLocal()) {
            if(mKBScheduler == null) {
                mKBScheduler = new KBScheduler();
                mKBScheduler.start();
            }

            KBDownload download = KBDownload.getInstance();
            // When the last download failed and none is pending, the existing scheduler is reset
            // rather than replaced.
            if(!download.isLastDownloadSuccesful() && !download.isPendingDownload()) {
                if(mKBScheduler != null) {
                    mKBScheduler.reset();
                }
            }
        }
        // This runs in both modes, so the optimizer always loads the option JSON before any
        // recommendation is computed.
        mOptimizer.loadKb(mOptions.getCameraKbJson());
    }

    void checkInWithMotherShip() {
        // Reports at most once per Manager. The flag is only set after Metrics was obtained, so a
        // null result leaves it clear and the next call tries again.
        if(!mMetricsReported) {
            Metrics metrics = Metrics.getInstance(SdkInitProvider.getAppContext());
            if(metrics != null) {
                metrics.reportOneTimeAppMetrics();
                mMetricsReported = true;
            }
        }
    }

    @SuppressWarnings("SameReturnValue")
    public String getSdkVersion() {
        return "2.8";
    }

    /**
     * Returns the version of the camera settings knowledge base currently in use
     *
     * @return The version of the camera settings knowledge base currently in use as a String
     */
    public String getCameraSettingsKBVersion() {
        // Loads on demand, so these getters work before any recommendation method has run
        // startKBdownload.
        if (!mOptimizer.isCameraKbLoaded()) {
            mOptimizer.loadKb(mOptions.getCameraKbJson());
        }
        return mOptimizer.getCameraKB().getKbVersion();
    }

    /**
     * Returns the name of the current rule from the camera settings knowledge base that is being used
     *
     * @return The name of the current camera settings rule
     */
    public String getCameraSettingsKBCurrentRuleName() {
        if (!mOptimizer.isCameraKbLoaded()) {
            mOptimizer.loadKb(mOptions.getCameraKbJson());
        }
        Rules rule = mOptimizer.getCameraKB().getRuleUsed();
        return rule != null ? rule.getRuleName() : null;
    }

    /**
     * get recommended camera settings based on HW. See {@link CameraOptimizer#getRecommendedResolution()}
     * NOTE: cameraType hint is only used for backwards compatibility for legacy clients.
     * @param cameraType Current camera hint. Either Camera.CameraInfo.CAMERA_FACING_BACK or
     *                   Camera.CameraInfo.CAMERA_FACING_FRONT This is only a hint for older SDK
     *                   clients.
     * @return Optimal resolution for camera based on camera KB information.
     */
    public Point getRecommendedResolution(int cameraType) {
        // cameraType is not passed on. The optimizer chooses from the loaded knowledge base alone.
        startKBdownload();
        return mOptimizer.getRecommendedResolution();
    }

    /**
     * get recommended rule modified camera settings based on HW. See {@link CameraOptimizer#getBestCameraParameters}
     * @param cameraType Current camera hint. Either Camera.CameraInfo.CAMERA_FACING_BACK or
     *                   Camera.CameraInfo.CAMERA_FACING_FRONT
     * NOTE: cameraType hint is only used for backwards compatibility for legacy clients.
     * @param parameters current camera settings
     * @return Camera settings modified by the camera KB rules
     */
    public Camera.Parameters getRecommendedCameraParameters(int cameraType, Camera.Parameters parameters) {
        startKBdownload();
        return mOptimizer.getBestCameraParameters(parameters);
    }

    /**
     * get recommended rule modified camera2 settings based on HW. See {@link CameraOptimizer#getBestCamera2Parameters}.
     * @param cameraType Current camera hint. Either Camera.CameraInfo.CAMERA_FACING_BACK or
     *                   Camera.CameraInfo.CAMERA_FACING_FRONT
     * NOTE: cameraType hint is only used for backwards compatibility for legacy clients.
     * @param parameters current camera2 settings
     * @return Camera2 settings modified by the camera KB rules
     * */
    public String getRecommendedCamera2Parameters(int cameraType, String parameters) {
        startKBdownload();
        return mOptimizer.getBestCamera2Parameters(parameters);
    }

    /**
     * Same contract as the resolver overload: reader codes without a case return null.
     */
    public static String getDescriptionForErrorCode(BaseReader.ReaderError error) {
        String message = null;
        Context context = SdkInitProvider.getAppContext();
        switch (error) {
            case None: message = context.getString(R.string.error_success); break;
            case Error_No_Valid_Symbology: message = context.getString(R.string.error_dms_reader_no_valid_symbology); break;
            case Error_Invalid_Symbology: message = context.getString(R.string.error_dms_reader_invalid_symbology); break;
            case Error_Unsupported_Audio_Format: message = context.getString(R.string.error_dms_reader_audio_unsupported_audio_config); break;
            case Error_Unsupported_Bitmap_Format: message = context.getString(R.string.error_dms_reader_image_unsupported_bitmap_format); break;
            case Error_Wrong_Format_Specified: message = context.getString(R.string.error_dms_reader_image_wrong_bitmap_format); break;
            case Error_Unsupported_Read_Type: message = context.getString(R.string.error_dms_reader_image_unsupported_read_type); break;
            case Error_Allocation_Failed: message = context.getString(R.string.error_dms_reader_image_alloc_failed); break;
            case Error_Missing_Module: message = context.getString(R.string.error_dms_reader_missing_module); break;
            case Error_Invalid_Image_Region: message = context.getString(R.string.error_dms_reader_invalid_image_region); break;
            case Error_Not_Initialized: message = context.getString(R.string.error_dms_reader_not_initialized); break;
            case Error_Internal: message = context.getString(R.string.error_dms_reader_internal); break;
            default:
                break;
        }
        return message;
    }
}
