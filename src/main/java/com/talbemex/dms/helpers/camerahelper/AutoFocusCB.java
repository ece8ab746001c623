/*
 * Drives a repeating camera autofocus loop on the main thread. Construction calls start, which
 * marks the loop active and posts a delayed focus message. FocusHandler answers it by calling
 * Camera.autoFocus with this object as the callback, and onAutoFocus then schedules the next
 * request. stop clears the active flag, drops pending focus requests and posts an end message,
 * which cancels autofocus.
 */
package com.talbemex.dms.helpers.camerahelper;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

final class AutoFocusCB implements Camera.AutoFocusCallback {

    private static final String TAG = AutoFocusCB.class.getSimpleName();
    private static final int MSG_DO_FOCUS = 100;
    private static final int MSG_END_FOCUS = 101;
    /**
     * Delay from a finished focus to the next request: a focus that completes at t=0 leads to the
     * next autoFocus call at about t=1.5 s.
     */
    private static final long AUTOFOCUS_WAIT_MS = 1500L;

    private final Camera mCamera;
    /**
     * Read and written under the object lock by start, stop and onAutoFocus; once it is false,
     * startAFOperation posts nothing, so the loop ends after the focus in progress.
     */
    private boolean mIsActive;
    private final FocusHandler mHandler;

    private AutoFocusCB(Camera camera) {
        mHandler = new FocusHandler(this);
        this.mCamera = camera;
        this.start();
    }

    private synchronized void start() {
        if (!this.mIsActive) {
            this.mIsActive = true;
            this.startAFOperation();
        }

    }

    // Schedules the next autofocus request after a fixed delay while active
    private void startAFOperation() {
        if (this.mIsActive) {
            Message msg = this.mHandler.obtainMessage(MSG_DO_FOCUS);
            this.mHandler.sendMessageDelayed(msg, AUTOFOCUS_WAIT_MS);
        }
    }

    private synchronized void stop() {
        if (this.mIsActive) {
            this.mIsActive = false;
            // Pending focus requests are removed before the end message is queued, so a delayed
            // request cannot start focusing again after the cancel.
            this.mHandler.removeMessages(MSG_DO_FOCUS);
            this.mHandler.obtainMessage(MSG_END_FOCUS).sendToTarget();
        }
    }

    @Override
    public synchronized void onAutoFocus(boolean success, Camera camera) {
        // Reschedules whether or not focus succeeded, so a failed focus does not end the loop.
        this.startAFOperation();
    }

    static class FocusHandler extends Handler {
        private final WeakReference<AutoFocusCB> mCallbackRef;

        FocusHandler(AutoFocusCB afInstance) {
            // Bound to the main looper, so every camera call made here runs on the main thread.
            super(Looper.getMainLooper());
            // A weak reference; if the callback object has been collected, any messages still
            // queued do nothing.
            this.mCallbackRef = new WeakReference<>(afInstance);
        }

        @Override
        public void handleMessage(Message message) {
            AutoFocusCB afInstance = mCallbackRef.get();
            if (afInstance != null) {
                switch (message.what) {
                    case MSG_DO_FOCUS:
                        try {
                            afInstance.mCamera.autoFocus(afInstance);
                        } catch (RuntimeException re) {
                            Log.w(TAG, "Unexpected exception during focusing", re);
                        }
                        break;
                    case MSG_END_FOCUS:
                        try {
                            afInstance.mCamera.cancelAutoFocus();
                        } catch (RuntimeException re) {
                            Log.w(TAG, "Unexpected exception during focus cancelling", re);
                        }
                        // Clears messages that were queued while the cancel ran.
                        this.removeMessages(MSG_END_FOCUS);
                        this.removeMessages(MSG_DO_FOCUS);
                        break;
                    default:
                        super.dispatchMessage(message);
                }
            }
        }
    }
}
