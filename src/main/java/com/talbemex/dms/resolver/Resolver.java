package com.talbemex.dms.resolver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbemex.dms.imported.resolver.ResolverService;
import com.talbemex.dms.internal.ResolverNotify;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is the public interface to resolve a payload and report an action associated with the
 * resolved data. Extend this object in your activity. Subclasses must implement onPayloadResolved
 * and onError.
 */
public abstract class Resolver {
    /**
     * Placeholder credentials. isDefaultCredentials compares against them so a credentials
     * rejection can be reported as Error_Default_Credentials.
     */
    private static final String DEFAULT_PASSWORD = "your-user-password";
    private static final String DEFAULT_USERNAME = "your-user-string";
    private static final int MSG_RESOLVER_READY = 1;

    /**
     * List of resolver error.
     *
     * @see #onError(Payload, ResolveError)
     */
    public enum ResolveError {
        None,                       ///< There was no error
        Error_Not_Started,          ///< The start function was not called
        Error_Default_Credentials,  ///< The default credentials are in use.
        Error_Invalid_Credentials,  ///< Credentials were rejected by the service.
        Error_Network,              ///< Network request failed
        Error_Invalid_Response,     ///< The response was invalid.
        Error_Service_Not_Available ///< Cannot connect to the resolver service.
    }

    public interface ResolveListener {
        void onPayloadResolved(ResolvedContent resolvedContent);

        void onError(Payload payload, ResolveError error);
    }

    private static final String TAG = "Resolver";

    private ResolverService mResolver;
    private CopyOnWriteArrayList<ResolveListener> mListeners = new CopyOnWriteArrayList<ResolveListener>();
    private boolean mStartedOnce =false; // Started at some point but can be down now - used to prevent noise
    private boolean mResolverReady;
    private boolean mResolverStarted;
    private String mPassword;
    /**
     * Calls made after start but before the service connects wait here. They are replayed in order
     * when MSG_RESOLVER_READY arrives.
     */
    private ConcurrentLinkedQueue<ResolverAction> mPendingQueue = new ConcurrentLinkedQueue<ResolverAction>();
    private String mResolverURL;

    /**
     * One queued call: mResolve chooses between resolve(mPayload) and reportAction(mToken).
     */
    private class ResolverAction {
        boolean mResolve;
        Payload mPayload;
        String mToken;

        ResolverAction(Payload payload) {
            mPayload = payload;
            mResolve = true;
        }

        ResolverAction(String token) {
            mToken = token;
            mResolve = false;
        }
    }

    /**
     * Bound to the main looper and holds the Resolver weakly, so a pending message does not keep a
     * discarded Resolver alive. If the Resolver is gone, the message is dropped.
     */
    private static class StartupHandler extends Handler {

        private final WeakReference<Resolver> mState;

        StartupHandler(Resolver resolver) {
            super(Looper.getMainLooper());
            mState = new WeakReference<Resolver>(resolver);
        }

        @Override
        public void handleMessage(Message msg) {
            if (null == msg) {
                return;
            }

            Resolver resolver = mState.get();
            if (null == resolver) {
                return;
            }

            switch (msg.what) {
                case MSG_RESOLVER_READY:
                    // mResolverReady is already true at this point, so replayed calls go straight
                    // to the service instead of being queued again.
                    while (resolver.mPendingQueue.size() != 0) {
                        ResolverAction action = resolver.mPendingQueue.remove();
                        if (action.mResolve) {
                            resolver.resolve(action.mPayload);
                        } else {
                            resolver.reportAction(action.mToken);
                        }

                    }
                    break;

                default:
                    super.dispatchMessage(msg);
                    break;
            }

        }
    }

    // used as 1st shot notification of state
    private StartupHandler mHandler;

    // Connection between activity and resolver
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                Log.d(TAG, "RES: onServiceConnected");
                // Android delivers this on the main thread. The service is initialised with the
                // constructor's credentials before the listener is set and the ready flag is
                // raised.
                mResolver = ((ResolverService.ResolverBinder) binder).getService();

                //  Start resolver with the same credentials
                mResolver.init(mUsername, mPassword, mUseLabs, mResolverURL);

                // Setup listener
                Log.d(TAG, "RES: Listener set");
                mResolver.setOnResolvedListener(mResolveListener);
                // Must be set before posting MSG_RESOLVER_READY, so the replay goes to the service
                // and does not re-queue.
                mResolverReady = true;

                // inform activity
                mHandler.obtainMessage(MSG_RESOLVER_READY).sendToTarget();
            } catch (Exception e) {
                // After a failure mResolverReady stays false, so queued calls stay queued and
                // later calls keep joining them.
                Log.e(TAG, "Resolver.ServiceConnection.onServiceConnected", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "RES: onServiceDisconnected");
            // With mResolverStarted false and mStartedOnce still true, later resolve and
            // reportAction calls are dropped without an error until start binds again.
            mResolverStarted = false;
            mResolverReady = false;
            mResolver = null;
        }
    };

    // Listener from the resolver back to here
    private ResolverService.OnResolvedListener mResolveListener = new ResolverService.OnResolvedListener() {

        @Override
        public void onError(Payload payload, ResolveError errorNum) {
            ResolveError payloadError=errorNum;

            // A credentials rejection while the placeholders are still in use is reported as
            // Error_Default_Credentials.
            if (errorNum==ResolveError.Error_Invalid_Credentials && isDefaultCredentials()) {
                payloadError=ResolveError.Error_Default_Credentials;
            }

            dispatchOnError(payload, payloadError);
        }

        @Override
        public void onResolvedUnknown(ResolvedContent resolvedContent) {
        }

        @Override
        public void onResolvedWithPayoff(ResolvedContent resolvedContent) {
            dispatchOnPayloadResolved(resolvedContent);
        }
    };

    private String mUsername;
    private boolean mUseLabs;
    private Context mContext;
    private ResolverNotify mNotify;

    /**
     * Creates a resolver with more advanced options. Use the URL parameter
     * when contacting specialized Resolve service.
     *
     * @param username User claim string.
     * @param password User password.
     * @param useLabs  True when the service should be labs server.
     * @param url      When provided, the exact URL for the resolve service.
     */
    public Resolver(@NonNull String username, @NonNull String password, boolean useLabs, @Nullable String url) {
        mContext = SdkInitProvider.getAppContext();
        mHandler = new StartupHandler(this);

        // Startup the resolver
        mUsername = username;
        mPassword = password;
        mUseLabs = useLabs;
        mResolverURL = url;
        // A non-empty URL overrides the labs flag.
        if (url != null && !url.isEmpty()) {
            mUseLabs = false; // ignore labs flag
        }

        mResolverReady = false;
        mResolverStarted = false;
        ResolverNotify.ProvideListenerInterface provider = new ResolverNotify.ProvideListenerInterface() {
            @Override
            public List<ResolveListener> getListeners() {
                return mListeners;
            }
        };
        // The provider hands back mListeners itself, so listeners added later are still notified.
        mNotify = new ResolverNotify(this, provider);
    }

    /**
     * Binds to the resolver service.
     *
     * @return True if the bind was successful, false if not.
     */
    private boolean bindService() {
        Log.d(TAG, "RES: resolver bound");
        // BIND_AUTO_CREATE creates the service if needed. A false return is reported by start as
        // Error_Service_Not_Available.
        return mContext.bindService(new Intent(mContext, ResolverService.class), mConnection,
                Context.BIND_AUTO_CREATE);
    }

    private void unbindService() {
        Log.d(TAG, "RES: resolver unbound");
        mContext.unbindService(mConnection);
        mResolver = null;
    }

    /**
     * On the main thread, the subclass callback runs first and then each listener. A listener's
     * exception is swallowed so the remaining listeners still run. From any other thread, the call
     * is handed to ResolverNotify.
     */
    protected void dispatchOnError(Payload payload, ResolveError errorNum) {
        if (isOnMainThread() == true) {
            onError(payload, errorNum);

            if (mListeners != null) {
                for (ResolveListener listener : mListeners) {
                    try {
                        listener.onError(payload, errorNum);
                    } catch (Exception e) {
                        // Users listener exception.
                    }
                }
            }
        } else {
            Log.d(TAG, "RES: Moving to main thread for onError");
            mNotify.onError(payload, errorNum);
        }
    }

    protected void dispatchOnPayloadResolved(ResolvedContent resolvedContent) {
        if (isOnMainThread() == true) {
            onPayloadResolved(resolvedContent);

            if (mListeners != null) {
                for (ResolveListener listener : mListeners) {
                    try {
                        listener.onPayloadResolved(resolvedContent);
                    } catch (Exception e) {
                        // Users listener exception.
                    }
                }
            }
        } else {
            // This log line dereferences the payload, so resolvedContent must carry a non-null
            // payload.
            Log.d(TAG, "RES: Moving to main thread for onPayloadResolved, payload: " + resolvedContent
                           .getPayload().getRepresentation(Payload.BasicRepresentation.Description));
            mNotify.onPayloadResolved(resolvedContent);
        }
    }

    /**
     * Checks if the default credentials being used. If they are, error messages
     * must be send.
     *
     * @return True if both user name and password are the default values.
     */
    protected boolean isDefaultCredentials() {
        // Both values must match exactly. If either one differs, the credentials count as custom.
        return mUsername.compareTo(DEFAULT_USERNAME) == 0 && mPassword.compareTo(DEFAULT_PASSWORD) == 0;
    }

    /**
     * Releases the resolver by removing the listener and unbinding from the resolver service.
     */
    public void release() {
        // Does nothing unless start succeeded, so repeated calls are harmless. Unlike stop, this
        // also unbinds the service.
        if (mResolverStarted) {
            mResolverStarted = false;
            mResolverReady = false;
            if (null != mResolver) {
                Log.d(TAG, "RES: Listener removed");
                mResolver.removeOnResolvedListener(mResolveListener);
            }

            unbindService();
        }
    }

    public abstract void onError(Payload payload, ResolveError errorNum);

    /**
     * Handles reporting of an action to the server. When called multiple actions
     * could become serialized.
     *
     * @param token The action token received from the content server.
     */
    public void reportAction(@NonNull String token) {
        // Before any successful start the caller gets Error_Not_Started. After a release, the call
        // is dropped with only a log entry.
        if (mResolverStarted) {
            if (mResolverReady) {
                mResolver.reportAction(token);
            } else {
                mPendingQueue.add(new ResolverAction(token));
            }

        } else {
            Log.v(TAG, "RES: reportAction - not started");
            if (!mStartedOnce) {
                dispatchOnError(null, ResolveError.Error_Not_Started);
            }
        }
    }

    /**
     * Resolves a payload via the resolve engine. Results are called in reponse
     * to OnPayloadResolved to this activiy.
     *
     * @param payload The payload to resolve (converted to correct string by other calls)
     * @see #onPayloadResolved(ResolvedContent)
     */
    public void resolve(@NonNull Payload payload) {
        // Same rules as reportAction: queued until the service connects, Error_Not_Started before
        // any successful start, and silently dropped after a release.
        if (mResolverStarted) {
            if (mResolverReady) {
                mResolver.resolve(payload);
            } else {
                mPendingQueue.add(new ResolverAction(payload));
            }
        } else if (!mStartedOnce) {
            dispatchOnError(payload, ResolveError.Error_Not_Started);
        }
    }

    /**
     * Starts the resolver by binding to the resolver service.
     */
    public void start() {
        try {
            // A repeated start while bound only re-attaches the listener that stop removed.
            if (!mResolverStarted) {
                mResolverStarted = bindService();
            } else {
                Log.d(TAG, "RES: Listener set");
                mResolver.setOnResolvedListener(mResolveListener); // stop just
                // removed the
                // listener
            }

            // mStartedOnce is set only after a successful bind.
            if (!mResolverStarted) {
                dispatchOnError(null, ResolveError.Error_Service_Not_Available);
            } else {
                mStartedOnce = true;
            }

        } catch (Exception e) {

            Log.e(TAG, "Resolver.start", e);
        }
    }

    /**
     * Stop the resolver from working.
     */
    public void stop() {
        // Only detaches the listener. The service stays bound and mResolverStarted stays true; use
        // release to unbind.
        try {
            // remove listeners
            if (null != mResolver) {
                Log.d(TAG, "RES: Listener removed");
                mResolver.removeOnResolvedListener(mResolveListener);
            }

        } catch (Exception e) {
            Log.e(TAG, "Resolver.stop", e);
        }
    }

    public abstract void onPayloadResolved(ResolvedContent resolvedContent);

    /**
     * Threads without a looper get null from myLooper, so they count as not the main thread.
     */
    private boolean isOnMainThread() {
        Looper myLooper = Looper.myLooper();
        Looper mainLooper = Looper.getMainLooper();
        return myLooper == mainLooper;
    }

    public void addListener(ResolveListener listener) {
        mListeners.add(listener);
    }

    public boolean isResolverStarted() {
        return mResolverStarted;
    }

    public void removeListener(ResolveListener listener) {
        mListeners.remove(listener);
    }
}
