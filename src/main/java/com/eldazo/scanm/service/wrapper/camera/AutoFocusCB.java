/*
 * Keeps a camera refocusing: each completed autofocus, successful or not, posts message 100, which
 * calls autoFocus again 1.5 seconds later on the main looper with this object as callback, so the
 * cycle repeats. Message 101 cancels focusing and clears queued messages, which stops the cycle.
 * The handler holds the callback only weakly and ignores messages once it is gone.
 */
package com.eldazo.scanm.service.wrapper.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

final class AutoFocusCB implements Camera.AutoFocusCallback {

    private static final String logTag = AutoFocusCB.class.getSimpleName();

    private FocusHandler focusHandler;
    private Camera camera;
    /**
     * Set true at construction; scheduleFocusRetry posts a retry only while it is true.
     */
    private boolean focusPending;

    AutoFocusCB(Camera camera) {
        this.camera = camera;
        focusHandler = new FocusHandler(this);
        focusPending = true;
    }

    private void scheduleFocusRetry() {
        if (focusPending) {
            focusHandler.sendMessageDelayed(focusHandler.obtainMessage(100), 1500);
        }
    }

    @Override
    public synchronized void onAutoFocus(boolean success, Camera camera) {
        scheduleFocusRetry();
    }

    static class FocusHandler extends Handler {
        private WeakReference<AutoFocusCB> callbackRef;

        /** Bound to the main looper, so autoFocus and cancelAutoFocus run there in message order. */
        FocusHandler(AutoFocusCB autoFocusCB) {
            super(Looper.getMainLooper());
            callbackRef = new WeakReference<>(autoFocusCB);
        }

        @Override
        public void handleMessage(Message msg) {
            AutoFocusCB callback = callbackRef.get();
            if (null == callback) return;
            switch (msg.what) {
                default:
                    super.dispatchMessage(msg);
                    break;
                case 100:
                    try {
                        // Passing the same callback back re-arms the loop, since its onAutoFocus
                        // schedules the next retry.
                        callback.camera.autoFocus(callback);
                    } catch (RuntimeException runtimeException) {
                        Log.w(logTag, "Unexpected exception during focusing", runtimeException);
                    }

                    break;
                case 101:
                    try {
                        callback.camera.cancelAutoFocus();
                    } catch (RuntimeException runtimeException) {
                        Log.w(logTag, "Unexpected exception during focus cancelling", runtimeException);
                    }
                    // Removing queued 100 messages as well as 101 drops a retry that is already
                    // waiting, so focusing does not restart right after the cancel.
                    removeMessages(101);
                    removeMessages(100);

            }

        }
    }
}
