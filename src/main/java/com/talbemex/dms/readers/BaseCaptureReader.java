package com.talbemex.dms.readers;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbemex.dms.imported.utils.Metrics;
import com.talbemex.dms.internal.ReaderNotify;

import java.util.ArrayList;
import java.util.List;

/**
 * Reader for reading content within audio and image bitmap data.
 * This class is abstract and therefore cannot be instantiated directly.
 * <p>
 */
@SuppressWarnings("WeakerAccess")
public abstract class BaseCaptureReader extends BaseReader {

    protected ReaderNotify mDetector = null;
    private List<StatusListenerInterface> mStatusListenerInterface = new ArrayList<>();


    public BaseCaptureReader(int symbologyMask, @Nullable ReaderOptions options) {
        super(symbologyMask, options);
        mDetector = new ReaderNotify(this);
    }


    /**
     * Release any resources used by this reader.
     */
    @Override
    @CallSuper
    public void release() {
        super.release();
    }


    /**
     * A previous call to read() completes either successfully or with an error.
     *
     * @param results the read results
     */
    public abstract void onRead(List<ReadResult> results);


    /**
     * This callback is called to indicate that an error occurred.
     *
     * @param error the error that occurred
     * @see ReaderError
     */
    public abstract void onError(ReaderError error);


    /**
     * Allow deriving classes to notify listeners.
     * @param pData -
     *  Contains the entries to be used in the notification.
     * @param pIsImage -
     *  Passed on to each listener notification.
     */
    protected void notifyListeners(DataDictionary pData, boolean pIsImage) {
        if (mStatusListenerInterface.size() != 0) {

            // One copy is made per notification and shared by every listener. It is shallow, so
            // stored values such as frames are the same objects as in pData. With no listeners,
            // nothing is copied.
            DataDictionary statusData = new DataDictionary(pData);

            for (StatusListenerInterface l : mStatusListenerInterface) {
                mDetector.notifyListener(l, statusData, pIsImage);
            }
        }
    }


    /**
     * Push the read results out to listeners or handlers.
     * @param pResults
     *  The list of results (can be null).
     */
    protected void notifyOfReadResults(List<ReadResult> pResults) {

        // Report a read metric for each result.
        if (pResults != null) {

            for (ReadResult r : pResults) {
                // A metric is reported for each result before the results are handed on. A null
                // list skips the metrics but is still passed to mDetector.
                Metrics.getInstance().reportReadMetric( r.getDecodedPayload() );
            }
        }
        mDetector.notifyOfReadResults(pResults);
    }


    protected void notifyOfError(ReaderError pError) {
        mDetector.notifyOfError(pError);
    }


    /**
     * Adds a status listener that will be invoked as the reader processes
     * images and/or audio buffers.
     *
     * @param pStatusListener for this reader
     */
    public void addStatusListener(@NonNull StatusListenerInterface pStatusListener) {
        // The list allows duplicates, so adding the same listener twice notifies it twice per
        // call.
        mStatusListenerInterface.add(pStatusListener);
    }

    /**
     * Removes a previously added status listener.
     *
     * @param pStatusListener for this reader.
     */
    public void removeStatusListener(@NonNull StatusListenerInterface pStatusListener) {
        // Only one occurrence is removed; removing a listener that was never added does nothing.
        mStatusListenerInterface.remove(pStatusListener);
    }
}
