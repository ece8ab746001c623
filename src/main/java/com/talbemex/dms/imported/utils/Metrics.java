/*
 * Process-wide singleton that writes check-in and read events to the log while reporting is
 * enabled. Every caller shares one enabled flag.
 */
package com.talbemex.dms.imported.utils;

import android.content.Context;
import android.util.Log;

import com.talbemex.dms.payload.Payload;

/**
 * Check-in and read metrics. The metrics server is not part of this app, so reports go to the log
 * while reporting is enabled.
 */
public class Metrics {
    private static final String TAG = "Metrics";
    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls still share
     * one object.
     */
    private static Metrics mInstance;
    /**
     * Reporting is on until enableMetricReporting(false) is called.
     */
    private boolean mEnabled = true;

    public static synchronized Metrics getInstance() {
        if (mInstance == null) {
            mInstance = new Metrics();
        }
        return mInstance;
    }

    /**
     * Gives back the same shared instance as the no-argument form.
     */
    public static Metrics getInstance(Context context) {
        return getInstance();
    }

    public void enableMetricReporting(boolean enable) {
        mEnabled = enable;
    }

    public void reportOneTimeAppMetrics() {
        if (mEnabled) {
            Log.i(TAG, "check-in");
        }
    }

    public void reportReadMetric(Payload payload) {
        // A null payload is skipped instead of throwing.
        if (mEnabled && payload != null) {
            Log.i(TAG, "read " + payload.getPayloadString());
        }
    }
}
