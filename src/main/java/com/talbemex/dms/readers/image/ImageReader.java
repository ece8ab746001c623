package com.talbemex.dms.readers.image;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.utils.Metrics;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.BaseNativeReader;
import com.talbemex.dms.internal.readers.barcodereader.ReaderBarcode;
import com.talbemex.dms.internal.readers.imagereader.ReaderCpm;
import com.talbemex.dms.internal.readers.imagerecognition.ReaderImageRec;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The ImageReader class is responsible for detecting digital watermarks or barcodes in static images.
 */
public class ImageReader extends BaseReader {
    /**
     * Fields below are guarded by mActionLock in the process and release methods;
     * setImageDetectionRegion and setPerformanceStrategy do not take it.
     */
    private static final String TAG = "ImageReader";

    // Java input interface resources
    private List<BaseNativeReader> mReaders = new ArrayList<>();
    /**
     * Reused across bitmaps and only ever grown, never shrunk; mBufferSize holds its current
     * capacity in bytes.
     */
    private ByteBuffer mPixelBuffer;
    private int mBufferSize;
    /**
     * Shared by processBitmap and processImageFrame and incremented before each frame, so the
     * first frame handed to the readers is numbered 1.
     */
    private int mFrameNumber;
    private CaptureFormat mCaptureFormat = CaptureFormat.YUV420;
    private boolean mAllowBarcodeBitmapReading = false;
    private boolean mAllowSmallRegions = false;

    /**
     * Reader constructor.
     *
     * @param symbologies Bitmask of symbologies to activate. The values are defined in {@link ImageSymbology}
     * @param readerOptions Reader options to enable specific behavior of the reader.
     *
     * @throws ReaderException This exception is thrown if any of the inputs to the reader are
     * invalid (Invalid Symbology, Invalid Reader Option, etc).
     */
    public ImageReader(int symbologies, @Nullable ReaderOptions readerOptions, @NonNull CaptureFormat frameFormat) throws ReaderException {
        // Validation runs after the superclass constructor, so the base state exists even when a
        // check below throws.
        super(symbologies, readerOptions);

        this.mCaptureFormat = frameFormat;

        // Checks run in this order: at least one image symbology, no audio symbology, then
        // Image_Talbemex unless OptionEntry4 is "1".
        if (!validateSymbologies(symbologies, ReaderType.ImageReader)) {
            throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
        }
        else if (validateSymbologies(symbologies, ReaderType.AudioReader)) {
            throw new ReaderException(R.string.error_dms_reader_invalid_symbology);
        }
        else if (!ImageSymbology.Image_Talbemex.withinMask(symbologies) && !isOptionSet(readerOptions, "OptionEntry4", "1")) {
            throw new ReaderException(R.string.error_dms_reader_image_talbemex_required);
        }

        mAllowBarcodeBitmapReading = isOptionSet(readerOptions, "OptionEntry3", "1");
        mAllowSmallRegions = isOptionSet(readerOptions, "OptionEntry5", "1");
        mFrameNumber = 0;

        // mReaders keeps ReaderCpm ahead of ReaderBarcode, and returned result lists follow that
        // order.
        if (ReaderCpm.moduleShouldLoad(symbologies)) {
            try {
                mReaders.add(new ReaderCpm(symbologies, readerOptions, mCaptureFormat, false));
            } catch (UnsatisfiedLinkError | SecurityException linkError) {
                Log.e(TAG, "Unable to load watermark lib", linkError);
                throw new ReaderException(R.string.error_dms_reader_missing_module_watermark);
            } catch (ReaderException e) {
                Log.e(TAG, "Invalid reader parameter specified", e);
                throw new ReaderException(e.getMessage());
            }
        }

        if (ReaderBarcode.moduleShouldLoad(symbologies)) {
            try {
                mReaders.add(new ReaderBarcode(symbologies, readerOptions, mCaptureFormat, false));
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

        if (ReaderImageRec.moduleShouldLoad(symbologies)) {
            // Image recognition symbologies only log an error here; no reader is added for them,
            // so they never produce results.
            Log.e(TAG, SdkInitProvider.getAppContext().getString(R.string.logcat_error_image_rec));
        }
    }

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
     * Process a bitmap for watermarks and/or barcodes
     *
     * Processes a single frame, and returns all read results for that frame when complete.
     *
     * @param bitmap Bitmap frame to process
     * @return List of all results for the frame, or null if nothing was read
     */
    public @Nullable List<ReadResult> processBitmap(@NonNull Bitmap bitmap) throws ReaderException {
        List<ReadResult> readResults = null;

        mActionLock.lock();
        try {
            // Incremented before validation, so a rejected bitmap still uses up a frame number.
            mFrameNumber++;

            //Validate bitmap configuration
            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                throw new ReaderException(R.string.error_dms_reader_image_unsupported_bitmap_format);
            }
            else if (mCaptureFormat != CaptureFormat.ARGB8888) {
                throw new ReaderException(R.string.error_dms_reader_image_wrong_bitmap_format);
            }
            //Barcode symbologies need the explicit bitmap option
            else if (((mSymbologyMask & All_Barcode_1D_Readers) != 0) && !mAllowBarcodeBitmapReading) {
                throw new ReaderException(R.string.error_dms_reader_image_unsupported_read_type);
            }

            // Cleared only after the checks pass, so a rejected bitmap leaves the previous frame's
            // metadata in place.
            mMetadata.clear(true);

            //Resize the buffers if it doesn't fit
            int bufferSize = bitmap.getByteCount();
            if (mPixelBuffer == null || mBufferSize < bufferSize) {
                mPixelBuffer = null;
                mBufferSize = bufferSize;
                mPixelBuffer = ByteBuffer.allocate(bufferSize);
            }

            //Validate that the buffer was allocated correctly
            if (mPixelBuffer == null) {
                throw new ReaderException(R.string.error_dms_reader_image_alloc_failed);
            }

            //Fill in the buffer
            try {
                // copyPixelsToBuffer writes from the current position and advances it, so the
                // buffer must be rewound on every reuse.
                mPixelBuffer.rewind();
                bitmap.copyPixelsToBuffer(mPixelBuffer);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new ReaderException(R.string.error_dms_reader_internal);
            }

            //Pass frame off to the native processors
            for (BaseNativeReader reader : mReaders) {
                // Row stride is getRowBytes(), unlike processImageFrame, which passes width.
                ReadResult result = reader.processImage(mPixelBuffer.array(), bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes(), mFrameNumber, true);

                if (result != null) {
                    // Stays null when no reader returns a result, which is how callers tell that
                    // nothing was read.
                    if (readResults == null) {
                        readResults = new ArrayList<>();
                    }

                    result.setIsNewRead(reader.isNewRead(result.getDecodedPayload()));
                    readResults.add(result);
                }

                //Merge in the metadata read back from the reader
                mMetadata.merge(reader.getMetadata());
            }
        }
        finally {
            mActionLock.unlock();
        }

        return readResults;
    }

    /**
     * Process an image frame for watermarks and/or barcodes
     *
     * @param frame Image frame data, in the CaptureFormat selected during construction.
     * @param width Width of image frame
     * @param height Height of image frame
     * @return List of all results for the frame, or null if nothing was read
     */
    public @Nullable List<ReadResult> processImageFrame(@NonNull byte[] frame, int width, int height) {
        List<ReadResult> readResults = null;

        mActionLock.lock();
        try {
            mFrameNumber++;
            mMetadata.clear(true);

            for (BaseNativeReader reader : mReaders) {
                // The capture format is pushed to every reader on each frame before processing.
                reader.setCaptureFormat(mCaptureFormat);
                // Row stride equals width, so frames are taken as tightly packed rows.
                ReadResult result = reader.processImage(frame, width, height, width, mFrameNumber, false);

                if (result != null) {
                    if (readResults == null) {
                        readResults = new ArrayList<>();
                    }

                    boolean isNewRead = reader.isNewRead(result.getDecodedPayload());
                    // A new ReadResult carries the flag; the reader's own result is left
                    // unchanged.
                    ReadResult reportableResult = new ReadResult(result, isNewRead);

                    //Keep track of this read for metrics and report it out
                    Metrics.getInstance().reportReadMetric(result.getDecodedPayload());
                    readResults.add(reportableResult);
                }

                //Merge in the metadata read back from the reader
                mMetadata.merge(reader.getMetadata());
            }
        }
        finally {
            mActionLock.unlock();
        }

        return readResults;
    }

    /**
     * Release all allocated resources associated with this reader.
     *
     * This method must be called before an ImageReader object goes out of scope, to properly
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
            mPixelBuffer = null;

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
     *
     * @return Any error code when setting the image detection region.
     */
    public ReaderError setImageDetectionRegion(RectF detectionRegion) {
        // The second argument is true unless OptionEntry5 was "1".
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
     *
     * @param strategy Performance strategy to use for this reader.
     */
    public void setPerformanceStrategy(PerformanceStrategy strategy) {
        super.setPerformanceStrategy(strategy);

        for (BaseNativeReader reader : mReaders) {
            reader.setPerformanceStrategy(strategy);
        }
    }

    /**
     * Returns the live object, which is cleared at the start of the next process call.
     */
    public DataDictionary getMetadata() {
        return mMetadata;
    }
}
