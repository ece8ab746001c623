/*
 * Wraps a native image-watermark detector as a reader for the Image_Talbemex and Image_SmartLabel
 * symbologies. The constructor derives a read mode from the symbology mask, lets reader options
 * override it and set distance reading, loads the native library, then calls initialize, which
 * creates the native instance from those settings. For each frame accepted by shouldProcessFrame
 * or forced by ignoreScheduler, processImageInternal times a native read, and parseResult turns
 * the returned JSON into a ReadResult and metadata entries. The native handle in mInstance is used
 * by every native call and is released and zeroed by uninitialize.
 */
package com.talbemex.dms.internal.readers.imagereader;

import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.internal.readers.BaseNativeReader;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.internal.scheduler.TimeEntry;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.BaseReader.ImageSymbology;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.image.CaptureFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native reader covering the Image_Talbemex and Image_SmartLabel symbologies. The constructor
 * turns the mask and options into a read mode, loads the native library and creates the native
 * instance.
 */
public class ReaderCpm extends BaseNativeReader
{
    static final private String TAG = "ReaderCpm";
    static final private String Decoder_Name = "ImageTalbemex";
    static final private String SmartLabel_Name = "SmartLabel";

    // Read mode handed to the native detector by ordinal.
    private enum WatermarkReadType {
        /**
         * Declaration order matters: WmAndIcon is sent as 0, WmAndIconAlways as 1, WmOnly as 2 and
         * IconOnly as 3, so reordering or inserting constants changes what the detector receives.
         */
        WmAndIcon,
        WmAndIconAlways,
        WmOnly,
        IconOnly
    }

    /**
     * Symbologies this module handles; both moduleShouldLoad and mSupportedSymbologies use this
     * array.
     */
    private static BaseReader.ImageSymbology[] mModuleSymbologies = { BaseReader.ImageSymbology.Image_Talbemex, BaseReader.ImageSymbology.Image_SmartLabel};

    /**
     * Returns true as soon as any module symbology is in the mask, e.g. a mask holding only the
     * Image_SmartLabel bit loads the module, while a mask with neither returns false.
     */
    public static boolean moduleShouldLoad(int symbology_mask)
    {
        boolean rtn = false;
        for (ImageSymbology symbol : mModuleSymbologies)
        {
            if (symbol.withinMask(symbology_mask))
            {
                rtn = true;
                break;
            }
        }
        return rtn;
    }

    /**
     * Chosen in the constructor and passed by ordinal to nativeInitialize; parseResult also uses
     * it to decide whether a success is kept.
     */
    private WatermarkReadType mReadType;
    /**
     * True only when Image_Talbemex is in the mask; the OptionEntry8 override does not change it.
     */
    private boolean mReadWM;
    private boolean mDistanceReading = false;

    /**
     * Elapsed milliseconds of the latest native read, set in processImageInternal before
     * parseResult reads it for LogoExecutionTime.
     */
    private long mExecutionTime;

    /**
     * Throws ReaderException when the mask holds neither symbology or when OptionEntry8 has an
     * unrecognised value.
     */
    public ReaderCpm(int symbology_mask, ReaderOptions readerOptions, CaptureFormat format, boolean asyncSupport) throws ReaderException
    {
        super(Decoder_Name, Scheduler.ReaderType.Talbemex, symbology_mask, readerOptions, format, Scheduler.ReaderPriority.Medium, asyncSupport);

        mSupportedSymbologies = mModuleSymbologies;
        mReadWM = ImageSymbology.Image_Talbemex.withinMask(symbology_mask);
        boolean readSmartLabels = ImageSymbology.Image_SmartLabel.withinMask(symbology_mask);

        // Watermark with SmartLabel maps to WmAndIcon and watermark alone to WmOnly. SmartLabel
        // alone maps to IconOnly.
        if (mReadWM)
        {
            if (readSmartLabels)
            {
                mReadType = WatermarkReadType.WmAndIcon;
            }
            else
            {
                mReadType = WatermarkReadType.WmOnly;
            }
        }
        else
        {
            if (readSmartLabels)
            {
                mReadType = WatermarkReadType.IconOnly;
            }
            else
            {
                throw new ReaderException("Unknown combination of read parameters");
            }
        }

        // OptionEntry8 replaces the mask-derived mode, and only this option can select
        // WmAndIconAlways; the mask check above runs first, so a mask without either symbology
        // throws even when this option is set.
        if (readerOptions != null && readerOptions.getValue("OptionEntry8") != null)
        {
            String readType = readerOptions.getValue("OptionEntry8");

            switch (readType)
            {
                case "OptionValue1":
                    mReadType = WatermarkReadType.WmAndIcon;
                    break;
                case "OptionValue3":
                    mReadType = WatermarkReadType.WmOnly;
                    break;
                case "OptionValue2":
                    mReadType = WatermarkReadType.WmAndIconAlways;
                    break;
                case "OptionValue4":
                    mReadType = WatermarkReadType.IconOnly;
                    break;
                default:
                {
                    throw new ReaderException(R.string.error_dms_reader_invalid_parameter);
                }
            }
        }

        if (readerOptions != null && readerOptions.getValue("ExtendedReadRange") != null)
        {
            String value = readerOptions.getValue("ExtendedReadRange");
            // Any value containing the character 1 turns distance reading on, so "1" and "10" both
            // enable it, while "0" leaves it off.
            mDistanceReading = value.contains("1") ;
        }

        // The library must be loaded and both mReadType and mDistanceReading settled before
        // initialize, because the override passes them to nativeInitialize.
        System.loadLibrary("ImageWatermark");

        initialize(mReaderFrameTimeMs);
    }

    /**
     * Returns null when input is null, the JSON cannot be parsed or lacks a field read here,
     * eCoreReadResult is 0, or the success is discarded; otherwise returns a ReadResult built from
     * the reported payload path and the collected metadata.
     */
    private ReadResult parseResult(String input)
    {
        ReadResult readResult = null;

        // Set before the null check, so the execution time is recorded even when the read produced
        // no output.
        if (mEnableExtendedDataLogging)
        {
            mMetadata.setValue("LogoExecutionTime", Long.toString(mExecutionTime));
        }

        if (input != null )
        {
            try
            {
                final JSONObject readResultObj = new JSONObject(input);
                // Any nonzero eCoreReadResult counts as a detection.
                boolean success = (readResultObj.getInt("eCoreReadResult") != 0);

                // Without Image_Talbemex in the mask, a success is dropped unless the read mode
                // reads only watermarks carrying the icon.
                if (success && !mReadWM && mReadType != WatermarkReadType.IconOnly)
                {
                    success = false;
                    Log.d(TAG, "CPM: Found watermark without icon, discarding");
                }

                if (success)
                {
                    // Both Decode_ keys below receive the same payload string.
                    String strPayloadPath = readResultObj.getString("strPayloadPath");
                    Payload payload = new Payload(strPayloadPath);

                    mMetadata.setValue("Reader", readResultObj.getString("eCategory"));
                    mMetadata.setValue("Decode_" + ReaderCpm.Decoder_Name, payload.getPayloadString());
                    mMetadata.setValue("Decode_" + ReaderCpm.SmartLabel_Name, payload.getPayloadString());

                    mMetadata.setValue("ImageTalbemexFrameNumber", readResultObj.getInt("nFrameIndex"));
                    // Same JSON field as ImageTalbemex_FineScale below.
                    mMetadata.setValue("ImageTalbemex_Scale", readResultObj.getDouble("meta_fineScale"));
                    mMetadata.setValue("ImageTalbemex_Rotation", readResultObj.getDouble("meta_rotationDegrees"));

                    if (mEnableExtendedDataLogging)
                    {
                        mMetadata.setValue("ImageTalbemex_PayloadId", readResultObj.getInt("meta_payloadId"));
                        mMetadata.setValue("ImageTalbemex_SignalStrength", readResultObj.getInt("meta_relativeSignalStrength"));
                        mMetadata.setValue("ImageTalbemex_MessageCorrelation", readResultObj.getInt("meta_messageCorrelation"));
                        mMetadata.setValue("ImageTalbemex_CenterX", readResultObj.getInt("meta_centerX"));
                        mMetadata.setValue("ImageTalbemex_CenterY", readResultObj.getInt("meta_centerY"));
                        mMetadata.setValue("ImageTalbemex_FineScale", readResultObj.getDouble("meta_fineScale"));
                        mMetadata.setValue("ImageTalbemex_CoarseScale", readResultObj.getInt("meta_coarseScale"));
                        mMetadata.setValue("ImageTalbemex_FineLocationX", readResultObj.getInt("meta_fineLocationX"));
                        mMetadata.setValue("ImageTalbemex_FineLocationY", readResultObj.getInt("meta_fineLocationY"));
                        mMetadata.setValue("ImageTalbemex_TimeToReadMicroseconds", readResultObj.getInt("meta_timeToReadMicroseconds"));
                    }

                    // A JSONException from any getter above skips this line, leaving readResult
                    // null while entries already written stay in mMetadata.
                    readResult = new ReadResult(payload, mMetadata.copy(), true);
                }
            }
            catch (JSONException ex)
            {
                Log.e(TAG, ex.getMessage());
                Log.e(TAG, "Invalid JSON data returned from the image native detector");
            }
        }

        return readResult;
    }

    @Override
    public void initialize(long readDurationMs)
    {
        // The base setup runs first; the native handle is then created with the capture format
        // converted by PixelFormatToCore.
        super.initialize(readDurationMs);

        mInstance = nativeInitialize(mSymbologies, PixelFormatToCore(mCaptureFormat), mReadType.ordinal(), this.mDistanceReading);
    }

    @Override
    protected ReadResult processImageInternal(byte[] bytes, int width, int height, int stride, int frameNumber, boolean ignoreScheduler)
    {
        ReadResult rtn = null;

        // Metadata is cleared and the processed flag lowered on every call, including frames that
        // are then skipped.
        mMetadata.clear(false);
        mFrameProcessed = false;

        // ignoreScheduler forces a read even when shouldProcessFrame declines the frame.
        if (shouldProcessFrame() || ignoreScheduler)
        {
            final TimeEntry timeEntry = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Reading, mDefaultReadDuration);
            mFrameProcessed = true;
            mMetadata.setValue("FrameNumber", frameNumber);

            // The detector's JSON string for this frame is handed unchanged to parseResult.
            String readResults = nativeReadImage(mInstance, bytes, width, height, stride, PixelFormatToCore(mCaptureFormat), frameNumber);

            // endOperation records the reading entry and returns its elapsed milliseconds; it must
            // run before parseResult, which reads mExecutionTime.
            mExecutionTime = mPerformanceTracker.endOperation(timeEntry);

            if (mEnableExtendedDataLogging)
            {
                mMetadata.setValue("Elapsed_" + ReaderCpm.Decoder_Name, mExecutionTime);
            }

            // JSON parsing and metadata building are timed separately as a Buffering entry with an
            // expected duration of 0.
            TimeEntry bufferOperation = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Buffering, 0);

            rtn = parseResult(readResults);

            mPerformanceTracker.endOperation(bufferOperation);
        }

        return rtn;
    }

    @Override
    public void uninitialize()
    {
        super.uninitialize();

        nativeUninitialize(mInstance);

        // Zeroing after release leaves no stale handle for later native calls.
        mInstance = 0;
    }

    private native long nativeInitialize(int symbologyMask, int bitsPerPixel, int readType, boolean distanceReading);

    private native void nativeUninitialize(long instance);

    private native String nativeGetVersion();

    private native String nativeReadImage(long instance, byte[] data, int width, int height, int stride, int bitsPerPixel, int serialNumber);

}
