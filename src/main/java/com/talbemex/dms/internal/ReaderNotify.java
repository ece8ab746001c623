package com.talbemex.dms.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.StatusListenerInterface;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Moves read results, errors and listener callbacks from any calling thread onto the main thread
 * through a Handler. Calls on the reader and listeners happen there, in the order they were
 * posted.
 */
public class ReaderNotify {

    private static final int MSG_NOTIFY_READ = 1;
    private static final int MSG_NOTIFY_ERROR = 2;
    private static final int MSG_NOTIFY_LISTENER = 3;

    private BaseCaptureReader mBaseReader;
    private NotificationCompleteListener mCompleteListener;

    private ReaderNotifyHandler mNotifyHandler;

    /**
     * Only stored and read back here; message dispatch does not consult it.
     */
    private boolean readerEnabled;  // will be true unless it was disabled programatically

    /**
     * Static and holding only a weak reference, so queued messages do not keep the ReaderNotify
     * alive.
     */
    private static class ReaderNotifyHandler extends Handler {
        private static final String TAG = "ReaderNotifyHandler";

        private final WeakReference<ReaderNotify> mState;

        ReaderNotifyHandler(ReaderNotify imp) {
            super(Looper.getMainLooper());  // always process messages on the application main thread

            mState = new WeakReference<ReaderNotify>(imp);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            ReaderNotify imp = mState.get();
            StatusListenerInterface listener;
            ListenerData  data = null;

            if (null == imp) {
                // This would happen if notifications arrive after
                // weak reference to ReaderNotify is disposed.
                return;
            }

            // Messages handled while no base reader is set are dropped, including listener
            // notifications. The default constructor leaves it unset until setBaseReader is
            // called.
            if (null == imp.mBaseReader) {
                // This would happen if notifications to null reference
                return;
            }

            switch (inputMessage.what) {
                case MSG_NOTIFY_READ:
                    List<ReadResult> resultList = null;

                    try {
                        resultList = (List<ReadResult>) inputMessage.obj;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    imp.mBaseReader.onRead(resultList);
                    break;

                case MSG_NOTIFY_ERROR:
                    BaseReader.ReaderError readerError = (BaseReader.ReaderError) inputMessage.obj;

                    imp.mBaseReader.onError(readerError);
                    break;

                case MSG_NOTIFY_LISTENER:
                    try {
                        data = (ListenerData) inputMessage.obj;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    listener = data.mListener;
                    if (null != listener) {
                        if (data.mIsImage)
                            listener.onImageOperationComplete(data.mMetadata);
                        else
                            listener.onAudioOperationComplete(data.mMetadata);
                    }

                    // The completion listener runs after the status listener, and also when the
                    // status listener is null.
                    if (null != imp.mCompleteListener) {
                        imp.mCompleteListener.onStatusNotifyComplete(data.mMetadata);
                    }
                    break;

                default:
                    Log.d(TAG, "unknown msg received");
                    super.dispatchMessage(inputMessage);
                    break;
            }
        }
    }

    /*
     * default constructor
     *
     */
    public ReaderNotify() {
        // No base reader yet; every message is dropped until setBaseReader supplies one.
        readerEnabled = true;

        mNotifyHandler = new ReaderNotifyHandler(this);
    }

    /**
     * Constructor where a reader is provided.
     *
     * @param base the BaseReader implementation.
     */
    public ReaderNotify(BaseCaptureReader base) {
        mBaseReader = base;
        readerEnabled = true;

        mNotifyHandler = new ReaderNotifyHandler(this);
    }

    protected boolean isReaderEnabled() {
        return this.readerEnabled;
    }

    /**
     * invoked programmatically to enable/disable this reader
     *
     * @param enable true to enable the reader.
     */
    protected void readerEnable(boolean enable) {
        readerEnabled = enable;
    }

    /*
     * Used to program the base reader reference after the ReaderNotify has already been created.
     */
    public void setBaseReader(BaseCaptureReader base) {
        mBaseReader = base;
    }

    /**
     * Set a request complete listener.
     */
    public void setNotificationCompleteListener(NotificationCompleteListener listener) {
        mCompleteListener = listener;
    }

    /**
     * Send messages to indicate a read result(s) have been generated.
     *
     * @param result a list of results.
     */
    public void notifyOfReadResults(List<ReadResult> result) {
        // Returns at once; onRead runs later on the main thread, so the caller must not change the
        // list after posting it.
        Message msg = mNotifyHandler.obtainMessage(MSG_NOTIFY_READ, result);
        msg.sendToTarget();
    }

    /**
     * Send messages to indicate a reader Error has been generated.
     *
     * @param error The error that occurred.
     */
    public void notifyOfError(BaseReader.ReaderError error) {

        // Delivered through the same queue as read results, so order relative to them is kept.
        Message msg = mNotifyHandler.obtainMessage(MSG_NOTIFY_ERROR, error);
        msg.sendToTarget();
    }

    /**
     * Notify the result to the specific listener.
     *
     * Note: Listeners must be notified on the main thread.
     *
     * @param listener The listener to notify.
     * @param metadata Metadata for the read result or failure.
     */
    public void notifyListener(StatusListenerInterface listener, DataDictionary metadata, boolean isImage) {
        // Bundled because a Message carries only one object.
        ListenerData data = new ListenerData(listener, metadata, isImage);
        Message msg = mNotifyHandler.obtainMessage(MSG_NOTIFY_LISTENER, data);
        msg.sendToTarget();
    }

    /**
     * Class that defines data required for the notification of the specific listener.
     *
     */
    private class ListenerData {
        public DataDictionary mMetadata;
        StatusListenerInterface mListener;
        boolean mIsImage;

        ListenerData(StatusListenerInterface listener, DataDictionary metadata, boolean isImage) {
            mListener = listener;
            mMetadata = metadata;
            mIsImage = isImage;
        }
    }
}
