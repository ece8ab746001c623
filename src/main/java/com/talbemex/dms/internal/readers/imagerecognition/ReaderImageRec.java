/*
 * Registers a reader for the Image_Recognition symbology that is built like the other native
 * readers but yields no read results, because processImageInternal returns null for every frame.
 */
package com.talbemex.dms.internal.readers.imagerecognition;

import com.talbemex.dms.internal.readers.BaseNativeReader;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.BaseReader.ImageSymbology;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.image.CaptureFormat;

public class ReaderImageRec extends BaseNativeReader {
    static final private String TAG = "ReaderImageRec";
    static final String Decoder_Name = "ImageRecognition";

    private static BaseReader.ImageSymbology[] mModuleSymbologies = {ImageSymbology.Image_Recognition};

    /**
     * True when Image_Recognition is in the mask, since it is the only entry in
     * mModuleSymbologies.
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

    public ReaderImageRec(int symbology_mask, ReaderOptions readerOptions, CaptureFormat format, boolean asyncSupport)
    {
        // Passes NonScheduled priority; where PerformanceTracker receives this priority,
        // shouldExecuteRead accepts every frame without skipping.
        super(Decoder_Name, Scheduler.ReaderType.ImageRec, symbology_mask, readerOptions, format, Scheduler.ReaderPriority.NonScheduled, asyncSupport);
    }

    @Override
    protected ReadResult processImageInternal(byte[] bytes, int width, int height, int stride, int frameNumber, boolean ignoreScheduler) {

        // This reader produces no results.
        return null;
    }
}
