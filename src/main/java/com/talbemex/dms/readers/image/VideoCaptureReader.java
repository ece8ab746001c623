package com.talbemex.dms.readers.image;

import android.graphics.RectF;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbemex.dms.R;
import com.talbemex.dms.internal.FrameStorage;
import com.talbemex.dms.internal.NotificationCompleteListener;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.BaseNativeReader;
import com.talbemex.dms.internal.readers.barcodereader.ReaderBarcode;
import com.talbemex.dms.internal.readers.imagereader.ReaderCpm;
import com.talbemex.dms.internal.readers.imagerecognition.ReaderImageRec;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * The VideoCaptureReader class is responsible for detecting watermarks
 * and barcodes through the api, during video capture.
 */
public abstract class VideoCaptureReader extends BaseCaptureReader {
    private static final String TAG = "VideoCaptureReader";

    // Image recognition resources
    private List<BaseNativeReader> mReaders = new ArrayList<>();
    private FrameStorage mFrameStorage;
    private int mFrameNumber;
    /**
     * Starts with zero permits; each reader releases one when it is done with a frame, and
     * processImageFrame waits for one permit per reader.
     */
    private Semaphore mFrameInUse;
    private CaptureFormat mFrameFormat;

    private boolean mEnableExtendedDataLogging = false;
    private boolean mAllowSmallRegions = false;

    //region Constructors and initialization

    /**
     * Reader constructor.
     *
     * Creates a capture reader of the type specified by the user.
     *
     * @param symbologyMask Bitmask of symbologies to activate. The values are defined in {@link ImageSymbology}
     * @param readerOptions Reader options to enable specific behavior of the reader.
     *
     * @throws ReaderException This exception is thrown if any of the inputs to the reader are
     * invalid (Invalid Symbology, Invalid Reader Option, etc).
     */
    public VideoCaptureReader(int symbologyMask, @Nullable ReaderOptions readerOptions, @NonNull CaptureFormat frameFormat) throws ReaderException {
        super(symbologyMask, readerOptions);

        if (!validateSymbologies(symbologyMask, ReaderType.ImageReader)) {
            throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
        }
        else if (validateSymbologies(symbologyMask, ReaderType.AudioReader)) {
            throw new ReaderException(R.string.error_dms_reader_invalid_symbology);
        }
        else if (!ImageSymbology.Image_Talbemex.withinMask(symbologyMask) && !isOptionSet(readerOptions, "OptionEntry4", "1")) {
            throw new ReaderException(R.string.error_dms_reader_image_talbemex_required);
        }

        mFrameNumber = 0;
        mFrameFormat = frameFormat;

        if (ReaderCpm.moduleShouldLoad(symbologyMask)) {
            try {
                // The final argument is true here, whereas ImageReader passes false.
                mReaders.add(new ReaderCpm(symbologyMask, readerOptions, frameFormat, true));
            } catch (UnsatisfiedLinkError | SecurityException linkError) {
                Log.e(TAG, "Unable to load watermark lib", linkError);
                throw new ReaderException(R.string.error_dms_reader_missing_module_watermark);
            } catch (ReaderException e) {
                Log.e(TAG, "Invalid reader parameter specified", e);
                throw new ReaderException(e.getMessage());
            }
        }

        if (ReaderBarcode.moduleShouldLoad(symbologyMask)) {
            try {
                mReaders.add(new ReaderBarcode(symbologyMask, readerOptions, frameFormat, true));
            } catch (UnsatisfiedLinkError | SecurityException linkError) {
                Log.e(TAG, "Unable to load barcode lib", linkError);
                for (BaseNativeReader reader : mReaders) {
                    reader.uninitialize();
                }
                throw new ReaderException(R.string.error_dms_reader_missing_module_barcode);
            } catch (ReaderException e) {
                Log.e(TAG, "Invalid reader parameter specified", e);
                throw new ReaderException(e.getMessage());
            }
        }

        if (ReaderImageRec.moduleShouldLoad(symbologyMask)) {
            Log.e(TAG, SdkInitProvider.getAppContext().getString(R.string.logcat_error_image_rec));
        }

        // Listeners receive the metadata object itself, which is cleared right after notification,
        // so values must be copied to be kept.
        NotificationCompleteListener listener = new NotificationCompleteListener() {
            @Override
            public void onStatusNotifyComplete(DataDictionary metadata) {
                //Clear the metadata once it has notified the user of its content
                metadata.clear(true);
            }
        };

        mDetector.setNotificationCompleteListener(listener);

        //Get access to the frame storage system
        mFrameStorage = FrameStorage.getInstance();

        //Hook up the option strings
        if (readerOptions != null) {
            // Only the exact string "1" enables an option; a missing option leaves the default
            // false.
            String extendedDataLoggingString = readerOptions.getValue("OptionEntry7");
            if (extendedDataLoggingString != null) {
                mEnableExtendedDataLogging = extendedDataLoggingString.equals("1");
            }

            String allowSmallRegionString = readerOptions.getValue("OptionEntry5");
            if (allowSmallRegionString != null) {
                mAllowSmallRegions = allowSmallRegionString.equals("1");
            }
        }

        //Released by the readers once they are done with the current frame
        mFrameInUse = new Semaphore(0);

        //Register all readers with the frame semaphore
        for (BaseNativeReader reader : mReaders) {
            reader.setFrameInUseSemphore(mFrameInUse);
        }
    }

    //endregion

    //region Public methods

    /**
     * Clears the internal cache of watermarks and barcodes, and all cached state in the native
     * readers.
     */
    public void clearCache() {
        super.clearCache();
        for (BaseNativeReader reader : mReaders) {
            reader.clearCache();
        }
    }

    /**
     * Process an image frame for watermarks and/or barcodes
     *
     * @param frame Image frame data, in the CaptureFormat selected during construction.
     * @param width Width of image frame
     * @param height Height of image frame
     */
    public void processImageFrame(@NonNull byte[] frame, int width, int height) {
        mActionLock.lock();
        try {
            //Process into all readers first, and only report out at the end
            List<ReadResult> resultList = null;
            mMetadata.clear(true);

            //Update the frame storage with the current frame dimensions
            mFrameStorage.setFrameDimensions(width, height, frame.length, mFrameFormat);

            mFrameNumber++;

            //Pass access to the frame on to each reader
            for (BaseNativeReader reader : mReaders) {
                // The return value is ignored; results are collected through getReadResult once
                // every reader has released its permit.
                reader.processImage(frame, width, height, width, mFrameNumber, false);
            }

            //Wait until every reader is done with the frame
            try {
                // With two readers this waits for two permits; with no readers it returns at once.
                // If interrupted, it still waits for the readers before reading out the results.
                mFrameInUse.acquire(mReaders.size());
            } catch (InterruptedException interruptedException) {
                Log.e(TAG, "NRR: Await interrupted", interruptedException);
                mFrameInUse.acquireUninterruptibly(mReaders.size());
            }

            //Read out the results from the readers
            int processedSymbologies = 0;
            // processedSymbologies ORs the masks of readers that handled this frame; 0 means no
            // reader did, and FrameDropped becomes true.
            for (BaseNativeReader reader : mReaders) {
                ReadResult result = reader.getReadResult();

                //Can't rely on the result being null to decide if the frame was processed
                if (reader.isFrameProcessed()) {
                    processedSymbologies |= reader.getSymbologies();
                }

                if (result != null) {
                    //Store off the read state and frame on the read result object
                    if (resultList == null) {
                        resultList = new ArrayList<>();
                    }

                    result.setIsNewRead(reader.isNewRead(result.getDecodedPayload()));

                    //Store the frame on the result if the reader didn't
                    if (!result.isFrameStored()) {
                        // Stores the caller's frame array on the result.
                        result.storeImageFrame(frame);
                    }

                    //Tag the metadata from the latest read as well
                    reader.getMetadata().merge(result.getMetadata());

                    resultList.add(result);
                }
                else if (reader.getLastError() != ReaderError.None) {
                    notifyOfError(reader.getLastError());

                    //Make sure to clear it after, so it doesn't get re-read out later
                    reader.clearLastError();
                }

                //Merge in the metadata read back from the reader
                mMetadata.merge(reader.getMetadata());
            }

            if (resultList != null) {
                // Read results are delivered before the metadata listeners are notified.
                notifyOfReadResults(resultList);
            }

            //Add the latest stats on the frame scanned
            mMetadata.setValue("SymbologiesProcessed", processedSymbologies);
            mMetadata.setValue("FrameDropped", processedSymbologies == 0);

            if (mEnableExtendedDataLogging) {
                Map<String, String> schedulerData = Scheduler.getInstance().getPerfData();
                if (schedulerData != null) {
                    for (String key : schedulerData.keySet()) {
                        // Each scheduler key is added with a "Scheduler_" prefix.
                        mMetadata.setValue("Scheduler_" + key, schedulerData.get(key));
                    }
                }
            }

            notifyListeners(mMetadata, true);
        }
        finally {
            mActionLock.unlock();
        }
    }

    /**
     * Release all allocated resources associated with this reader.
     * <p>
     * This method must be called before a VideoCaptureReader object goes out of scope, to properly
     * release any SDK resources associated with the object.  Once called, all methods in this
     * interface become invalid for this reader object.
     */
    public void release() {
        mActionLock.lock();
        try {
            for (BaseNativeReader reader : mReaders) {
                reader.uninitialize();
            }

            mReaders.clear();

            //Clear out the frame storage system
            mFrameStorage.resetStorage();

            super.release();
        }
        finally {
            mActionLock.unlock();
        }
    }

    /**
     * Sets the region of the image that is scanned for watermarks and barcodes.
     *
     * @param detectionRegion The relative region of the image to monitor.
     * @return Any error code when setting the image detection region.
     */
    public ReaderError setImageDetectionRegion(RectF detectionRegion) {
        if (!isValidRegion(detectionRegion, !mAllowSmallRegions)) {
            return ReaderError.Error_Invalid_Image_Region;
        }

        for (BaseNativeReader reader : mReaders) {
            reader.setReadRegion(detectionRegion);
        }

        return ReaderError.None;
    }

    /**
     * Adjusts the performance strategy for all readers in use. This adjusts the tradeoffs made for speed vs accuracy for the given use case.
     * @param strategy Performance strategy to use for this reader.
     */
    public void setPerformanceStrategy(PerformanceStrategy strategy) {
        super.setPerformanceStrategy(strategy);

        for (BaseNativeReader reader : mReaders) {
            reader.setPerformanceStrategy(strategy);
        }
    }

    //endregion
}
