/*
 * Runs barcode and QR decoding on camera frames through a native library and turns its JSON output
 * into read results. The constructor loads the library, reads options, then calls initialize,
 * which creates the native instance and passes those options to it, so the option fields must be
 * set before initialize runs. Each processImageInternal call decides whether to decode the frame,
 * sends the configured read region to nativeReadImage, and parseResult converts the returned JSON
 * into a payload and metadata. uninitialize releases the native instance.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import android.graphics.Point;
import android.util.Log;

import com.talbemex.dms.internal.readers.BaseNativeReader;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.internal.scheduler.TimeEntry;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.image.CaptureFormat;

import java.util.List;

public class ReaderBarcode extends BaseNativeReader
{
    private static final String Decoder_Name = "Barcode";
    private static final String TAG = "ReaderBarcode";

    /**
     * The symbologies this module can decode; the constructor publishes them as
     * mSupportedSymbologies and moduleShouldLoad tests a mask against them.
     */
    private static BaseReader.ImageSymbology [] mModuleSymbologies =
            {
                    BaseReader.ImageSymbology.Image_1D_UPCA,
                    BaseReader.ImageSymbology.Image_1D_UPCE,
                    BaseReader.ImageSymbology.Image_1D_EAN13,
                    BaseReader.ImageSymbology.Image_1D_EAN8,
                    BaseReader.ImageSymbology.Image_1D_Code39,
                    BaseReader.ImageSymbology.Image_1D_Code128,
                    BaseReader.ImageSymbology.Image_1D_DataBar,
                    BaseReader.ImageSymbology.Image_1D_DataBar_Expanded,
                    BaseReader.ImageSymbology.Image_QRCode,
                    BaseReader.ImageSymbology.Image_1D_ITF_GTIN_14,
                    BaseReader.ImageSymbology.Image_1D_ITF_Variable
            };

    private boolean mRequireConsecutive;
    private int mInvertedReadInterval;
    /**
     * Read-region offset and frame size from the most recent processed frame; parseResult uses
     * them to shift and bounds-check barcode corners, so they must be set before it runs.
     */
    private int mOffsetX;
    private int mOffsetY;
    private int mFrameWidth;
    private int mFrameHeight;

    /**
     * Returns true as soon as any module symbology's bit is set in the mask; a mask of 0, or one
     * holding only other symbologies, returns false.
     */
    public static boolean moduleShouldLoad (int symbologies)
    {
        boolean result = false;
        for (BaseReader.ImageSymbology validSymbology : mModuleSymbologies)
        {
            if (validSymbology.withinMask(symbologies)) // this is how we tell if this specific terminology is enabled
            {
                result = true;
                break;
            }
        }
        return result;
    }

    public ReaderBarcode(int symbologies, ReaderOptions options, CaptureFormat format, boolean asyncSupport) throws ReaderException
    {
        super (Decoder_Name, Scheduler.ReaderType.Barcode, symbologies, options, format, Scheduler.ReaderPriority.Medium, asyncSupport);
        mSupportedSymbologies = mModuleSymbologies;
        // Loaded before initialize, since the native calls there fail with UnsatisfiedLinkError
        // until the library is loaded.
        System.loadLibrary("ImageBarcode");
        mRequireConsecutive = true;
        mInvertedReadInterval = 0;

        // Here we look for options
        if (options != null)
        {
            // Only the exact value "0" turns off the consecutive-read requirement; any other value
            // leaves it on.
            String value = options.getValue("OptionEntry1");
            if (value != null)
            {
                if (value.compareTo("0") == 0)
                    mRequireConsecutive = false;
            }
            value = options.getValue("InvertedReadInterval");
            if (value != null)
            {
                // A non-numeric value throws NumberFormatException, which is unchecked and
                // propagates out of the constructor.
                Integer integer = Integer.valueOf(value);
                if (integer!= null)
                    mInvertedReadInterval = integer;
            }
        }
        mOffsetX = 0;
        mOffsetY = 0;
        initialize(mReaderFrameTimeMs);
    }

    /**
     * Returns null for a null string, a parse failure, or no barcode, so only a decoded barcode
     * produces a ReadResult.
     */
    private ReadResult parseResult(String resultJson)
    {
        ReadResult result = null;
        if (resultJson != null)
        {
            NativeQRBarData qrBarData = new NativeQRBarData();
            boolean parsingSucceeded = qrBarData.parseJson(resultJson);
            if (parsingSucceeded)
            {
                if (qrBarData.foundBarcode()) {
                    BarcodeLocation location = qrBarData.getLocation();
                    QRBarResult entry = qrBarData.getBarcodeData();
                    if (entry != null) {
                        PayloadBarcode payloadBarcode = new PayloadBarcode(entry);
                        Payload payload = new Payload (payloadBarcode.getCpmPath());
                        mMetadata.setValue("Decode_Barcode", payload.getPayloadString()); // if a barcode

                        if (location != null && mEnableExtendedDataLogging)
                        {
                            List<Point> points = location.getPoints();

                            if (points != null)
                            {
                                // Adds the current frame's read-region offset to each corner in
                                // place, which also changes the points held by the
                                // BarcodeLocation.
                                if (mOffsetX != 0 || mOffsetY != 0) {
                                    for (Point point : points) {
                                        point.offset(mOffsetX, mOffsetY);
                                    }
                                }
                                // Keeps the points if at least one corner lies inside the frame:
                                // with a 640x480 frame, corners (650, 10) and (100, 10) pass
                                // because of the second.
                                boolean insideFrame = false;
                                for (Point point : points) {
                                    if (point.x >= 0 && point.x < mFrameWidth) {
                                        if (point.y >= 0 && point.y < mFrameHeight) {
                                            insideFrame = true;
                                            break;
                                        }
                                    }
                                }
                                if (insideFrame)
                                    mMetadata.setValue("BarcodeLocation", points);
                                else
                                    Log.i(TAG, "BC: no location pts within frame");
                            }
                        }

                        // Copies the metadata because processImageInternal clears mMetadata at the
                        // start of each frame.
                        result = new ReadResult(payload, mMetadata.copy(), true);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void initialize(long readDurationMs)
    {
        super.initialize(readDurationMs);
        // Gets a fresh native handle for the current symbology mask; the options are applied to
        // that handle right after.
        mInstance = nativeInitialize (mSymbologies);
        nativeSetOptions (mInstance, mInvertedReadInterval, mRequireConsecutive);
    }

    @Override
    protected ReadResult processImageInternal(byte[] imageData, int width, int height, int lineSize, int frameNumber, boolean forceProcessing)
    {
        ReadResult readResult = null;
        if (!mCameraInfoInitialized)
            initializedCameraInfo();
        // Cleared on every call so values from the previous frame do not carry into this one.
        mMetadata.clear(false);
        mFrameProcessed = false;

        // forceProcessing bypasses the frame gate of shouldProcessFrame.
        if (shouldProcessFrame() || forceProcessing)
        {
            TimeEntry timeEntry = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Reading, mDefaultReadDuration);
            mFrameProcessed = true;
            mMetadata.setValue("FrameNumber", frameNumber);

            mFrameWidth = width;
            mFrameHeight = height;

            // Computed before the native read and left set for parseResult, which adds them to the
            // corner points.
            mOffsetX = getReadRegionOffsetX(width);
            mOffsetY = getReadRegionOffsetY(height);
            int regionWidth = getReadRegionWidth (width);
            int regionHeight = getReadRegionHeight (height);

            String rawString = nativeReadImage (mInstance, imageData, width, height, lineSize, mOffsetX, mOffsetY, regionWidth, regionHeight, PixelFormatToCore(mCaptureFormat), frameNumber);
            long elapsedTime = mPerformanceTracker.endOperation(timeEntry);

            if (mEnableExtendedDataLogging)
                mMetadata.setValue("Elapsed_Barcode", elapsedTime);

            // Parsing is timed as a separate Buffering entry, after Elapsed_Barcode was taken from
            // the reading entry that covers only nativeReadImage.
            timeEntry = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Buffering, 0);
            readResult = parseResult(rawString);
            mPerformanceTracker.endOperation(timeEntry);
        }
        return readResult;
    }

    @Override
    public void uninitialize()
    {
        super.uninitialize();
        // The handle is zeroed after release so later native calls receive 0 rather than a freed
        // handle.
        nativeUninitialize (mInstance);
        mInstance = 0;
    }

    private native long nativeInitialize (int symbologies);
    private native void nativeUninitialize (long instance);
    private native String nativeGetVersion ();
    /**
     * Returns the JSON text that parseResult decodes; parseResult also accepts null.
     */
    private native String nativeReadImage (long instance, byte[] imageData, int width, int height, int lineSize, int offsetX, int offsetY, int regionWidth, int regionHeight, int pixelFormat, int frameNumber);
    private native void nativeSetOptions (long instance, int invertedReadInterval, boolean requireConsecutive);
}
