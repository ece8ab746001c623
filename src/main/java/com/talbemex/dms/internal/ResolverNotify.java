/*
 * Moves resolver outcomes from any calling thread to the application main thread. onError and
 * onPayloadResolved wrap their arguments in a Message for a handler bound to the main looper. On
 * delivery, the handler passes the result first to the Resolver held at that moment, then to each
 * listener that ProvideListenerInterface returns at that time. The handler holds its owner only
 * weakly, so messages that arrive after the owner is collected are dropped.
 */
package com.talbemex.dms.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.Resolver;

import java.lang.ref.WeakReference;
import java.util.List;

public class ResolverNotify {

    /**
     * Message.what codes that tell the handler which kind of object sits in Message.obj.
     */
    private static final int MSG_NOTIFY_RESOLVE = 1;
    private static final int MSG_NOTIFY_ERROR = 2;

    private Resolver mResolver;

    /**
     * This is queried again on every delivery, so the listeners notified are those registered when
     * the message is handled, not when it was posted.
     */
    private ProvideListenerInterface mListenerQuery;
    private ResolveNotifyHandler mNotifyHandler;

    public ResolverNotify(Resolver resolver, ProvideListenerInterface listenerQuery) {
        mResolver = resolver;
        mListenerQuery = listenerQuery;
        mNotifyHandler = new ResolveNotifyHandler(this);
    }

    /**
     * Resolve notification send the resolve result message.
     *
     * @param payload - The input payload
     * @param errorCode - The error result
     */
    public void onError(Payload payload, Resolver.ResolveError errorCode) {
        // A Message carries a single obj, so the payload and the error code are bundled into one
        // ErrorData.
        ErrorData data = new ErrorData(payload, errorCode);
        Message msg = mNotifyHandler.obtainMessage(MSG_NOTIFY_ERROR, data);
        msg.sendToTarget();
    }

    /**
     * Callback for a successful resolution of payload notification
     *
     * @param content - Resolved content
     */
    public void onPayloadResolved(ResolvedContent content) {
        Message msg = mNotifyHandler.obtainMessage(MSG_NOTIFY_RESOLVE, content);
        msg.sendToTarget();
    }

    /**
     * The resolver is read when each message is handled, so a message posted before a swap reaches
     * the new resolver.
     */
    public void setResolver (Resolver newResolver) {
        mResolver = newResolver;
    }

    public interface ProvideListenerInterface {
        List<Resolver.ResolveListener> getListeners();
    }

    private static class ResolveNotifyHandler extends Handler {
        private static final String TAG = "ResolveNotifyHandler";

        /**
         * A weak reference keeps messages waiting in the main looper queue from holding the
         * ResolverNotify in memory.
         */
        private final WeakReference<ResolverNotify> mState;

        ResolveNotifyHandler(ResolverNotify imp) {
            // Binding to the main looper makes every callback run on the main thread, whichever
            // thread posted the message.
            super(Looper.getMainLooper());

            mState = new WeakReference<ResolverNotify>(imp);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            ResolverNotify imp = mState.get();

            if (null == imp) {
                // This would happen if notifications arrive after
                // weak reference to ResolverNotify is disposed.
                return;
            }

            switch (inputMessage.what) {
                case MSG_NOTIFY_RESOLVE:
                    List<Resolver.ResolveListener> listenerList;
                    ResolvedContent content = null;

                    try {
                        content = (ResolvedContent) inputMessage.obj;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The resolver is notified before any listener, so listeners see the result
                    // only after the resolver has handled it.
                    imp.mResolver.onPayloadResolved(content); // result delivered to resolver instance

                    if (null != imp.mListenerQuery) {
                        listenerList = imp.mListenerQuery.getListeners();
                        if (null != listenerList) {
                            for(Resolver.ResolveListener listener: listenerList) {
                                // Each listener call is wrapped on its own, so an exception from
                                // one listener does not stop the later ones from being notified.
                                try {
                                    listener.onPayloadResolved(content);
                                } catch (Exception e) {
                                    // swallow exceptions
                                }
                            }
                        }
                    }
                    break;

                case MSG_NOTIFY_ERROR:
                    ErrorData errorData = null;

                    try {
                        errorData = (ErrorData) inputMessage.obj;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The error goes through the same path as a result: first the resolver, then
                    // every queried listener.
                    imp.mResolver.onError(errorData.mPayload, errorData.mErrorCode); // result delivered to resolver instance

                    if (null != imp.mListenerQuery) {
                        listenerList = imp.mListenerQuery.getListeners();
                        if (null != listenerList) {
                            for(Resolver.ResolveListener listener: listenerList) {
                                try {
                                    listener.onError(errorData.mPayload, errorData.mErrorCode);
                                } catch (Exception e) {
                                    // swallow exceptions
                                }
                            }
                        }
                    }
                    break;

                default:
                    Log.d(TAG, "unknown msg received");
                    super.dispatchMessage(inputMessage);
                    break;
            }
        }
    }

    /**
     * Class that defines data required for the notification about resolve error.
     *
     */
    private class ErrorData {
        Payload mPayload;
        Resolver.ResolveError mErrorCode;

        ErrorData(Payload message, Resolver.ResolveError error) {
            this.mPayload = message;
            this.mErrorCode = error;
        }
    }
}
