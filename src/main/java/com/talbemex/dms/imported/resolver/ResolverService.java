/*
 * Bound service that sends payload lookups and action reports to a resolver URL over HTTP, off the
 * caller's thread. Call init first to set the URL and the basic authorization header; resolve and
 * reportAction only queue work on a single worker thread. On that thread, request builds the
 * query, maps the HTTP status to a ResolvedContainer, and reads the body only for a successful
 * payload lookup. deliver then turns the container into exactly one listener callback. The URL,
 * authorization and listener are shared between the caller's thread and the worker, and are read
 * fresh for each request.
 */
package com.talbemex.dms.imported.resolver;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.talbemex.dms.internal.StringUtils;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.ResolvedContentException;
import com.talbemex.dms.resolver.Resolver;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-process bound service that resolves payloads against the resolver URL it is given:
 * {@code GET <url>?payload=<payload path>} answers the resolved content JSON (404 for a payload the
 * resolver does not know), {@code GET <url>?token=<action token>} reports an action. Requests carry
 * the credentials as HTTP basic authorization and run one at a time off the main thread; the
 * listener is called on that thread.
 */
public class ResolverService extends Service {
    private static final String TAG = "ResolverService";
    /**
     * Applied separately to connecting and to reading, so one request can wait about twice this
     * long before an IOException ends it.
     */
    private static final int Timeout_Ms = 10000;

    public interface OnResolvedListener {
        void onError(Payload payload, Resolver.ResolveError error);

        void onResolvedUnknown(ResolvedContent resolvedContent);

        void onResolvedWithPayoff(ResolvedContent resolvedContent);
    }

    /**
     * Local binder only: getService hands out the service object itself, so binding works within
     * the same process.
     */
    public class ResolverBinder extends Binder {
        public ResolverService getService() {
            return ResolverService.this;
        }
    }

    private final IBinder mBinder = new ResolverBinder();
    /**
     * One worker thread, so requests run strictly in the order they were queued, and the listener
     * is always called on this thread, never on the main thread.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because these fields are written by the caller's thread (init, set and remove
     * listener) and read on the worker thread.
     */
    private volatile OnResolvedListener mListener;
    private volatile String mUrl;
    private volatile String mAuthorization;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Interrupts the running request and drops queued ones; dropped requests never reach the
        // listener.
        mExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * No default or labs address is known, so without a URL every request fails as a network error.
     */
    public void init(String username, String password, boolean useLabs, String url) {
        mUrl = url;
        mAuthorization = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public void setOnResolvedListener(OnResolvedListener listener) {
        mListener = listener;
    }

    /**
     * Clears the listener only if it is the one passed in, so a stale caller cannot remove a
     * listener registered after it.
     */
    public void removeOnResolvedListener(OnResolvedListener listener) {
        if (mListener == listener) {
            mListener = null;
        }
    }

    /**
     * The payload must be non-null: getPayloadString is called on the worker thread, and a null
     * payload throws there without any listener call.
     */
    public void resolve(final Payload payload) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                deliver(request("payload", payload.getPayloadString(), payload));
            }
        });
    }

    /**
     * Sends no payload, so a 404 counts as Error_Network and a 2xx response is read no further.
     * Only a failed report reaches the listener, through onError with a null payload.
     */
    public void reportAction(final String token) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ResolvedContainer result = request("token", token, null);
                if (!result.isSuccessful()) {
                    deliver(result);
                }
            }
        });
    }

    /**
     * Sends one request; a successful container holds the response and, for a payload, its
     * content (null when the resolver does not know the payload).
     */
    private ResolvedContainer request(String key, String value, Payload payload) {
        // Taken before any work, so the reported time covers failures too, including a missing
        // URL.
        long start = SystemClock.elapsedRealtime();
        try {
            if (mUrl == null) {
                throw new IOException("No resolver URL");
            }
            // Uses "&" when the base URL already has a query: a base ending in "r?x=1" becomes
            // "r?x=1&payload=<encoded>". URLEncoder turns spaces into "+" and escapes "&" and "="
            // in the value.
            String url = mUrl + (mUrl.contains("?") ? "&" : "?") + key + "=" + URLEncoder.encode(value, "UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(Timeout_Ms);
                connection.setReadTimeout(Timeout_Ms);
                connection.setRequestProperty("Authorization", mAuthorization);
                // This call performs the request, so connect failures and timeouts throw here as
                // IOException.
                int code = connection.getResponseCode();
                // Measured before the body is read, so the time excludes downloading the JSON.
                int time = (int) (SystemClock.elapsedRealtime() - start);
                // 401 and 403 are checked first and always mean bad credentials, for payloads and
                // tokens alike.
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                    return new ResolvedContainer(payload, null, Resolver.ResolveError.Error_Invalid_Credentials, time);
                } else if (code == HttpURLConnection.HTTP_NOT_FOUND && payload != null) {
                    return new ResolvedContainer(payload, null, Resolver.ResolveError.None, time);
                } else if (code / 100 != 2) {
                    return new ResolvedContainer(payload, null, Resolver.ResolveError.Error_Network, time);
                } else if (payload == null) {
                    return new ResolvedContainer(null, null, Resolver.ResolveError.None, time);
                }
                String json;
                // The stream closes before the finally block disconnects.
                try (InputStream in = connection.getInputStream()) {
                    json = StringUtils.readText(in);
                }
                // A body that cannot become resolved content ends in the ResolvedContentException
                // branch below.
                return new ResolvedContainer(payload, new ResolvedContent(payload, json), json, time);
            } finally {
                // Runs on every return and throw path above, so no connection stays open.
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.e(TAG, "Resolver request failed", e);
            return new ResolvedContainer(payload, null, Resolver.ResolveError.Error_Network, (int) (SystemClock.elapsedRealtime() - start));
        } catch (ResolvedContentException e) {
            Log.e(TAG, "Invalid resolver response", e);
            return new ResolvedContainer(payload, (int) (SystemClock.elapsedRealtime() - start));
        }
    }

    /**
     * The listener is read once into a local, so a concurrent removeOnResolvedListener cannot null
     * it between the check and the call.
     */
    private void deliver(ResolvedContainer result) {
        OnResolvedListener listener = mListener;
        if (listener == null) {
            return;
        }
        // Three outcomes: a failure goes to onError, success with content goes to
        // onResolvedWithPayoff, and success without content (a 404 payload) goes to
        // onResolvedUnknown.
        if (!result.isSuccessful()) {
            listener.onError(result.getPayload(), result.getError());
        } else if (result.getContentData() != null) {
            listener.onResolvedWithPayoff(result.getContentData());
        } else {
            listener.onResolvedUnknown(null);
        }
    }
}
