/*
 * Receives Camera1 preview frames, pushes each into the imported FrameQueue singleton tagged with
 * the preview width and height, and returns spare buffers to the camera.
 */
package com.talbemex.dms.helpers.camerahelper;

import android.hardware.Camera;
import android.util.Log;

import androidx.annotation.WorkerThread;

import com.eldazo.scanm.service.wrapper.camera.FrameQueue;

public class PreviewCallback implements Camera.PreviewCallback {

    private static final String TAG = "PreviewCallback";

    private final FrameQueue mFrameQueue;

    /**
     * Static, so each new PreviewCallback replaces the data every instance reads.
     */
    private static PreviewData mPreviewData = null;

    private class PreviewData {
        public Camera.Size mPreviewSize;
        public int mPreviewFormat;
    }

    /**
     * setPreviewData must run before the first frame, since onPreviewFrame reads mPreviewSize.
     */
    public PreviewCallback() {
        mPreviewData = new PreviewData();
        this.mFrameQueue = FrameQueue.getInstance();
    }

    @WorkerThread
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        byte[] oldFrame = mFrameQueue.pushFrame(data,
                mPreviewData.mPreviewSize.width,
                mPreviewData.mPreviewSize.height);

        // The buffer pushFrame hands back is given to the camera for reuse.
        if (oldFrame != null)
            camera.addCallbackBuffer(oldFrame);

        byte[] buf = null;
        // Drains the return queue, handing each buffer back until poll gives null.
        do {
            buf = mFrameQueue.mReturnFrames.poll();

            if (buf != null)
                camera.addCallbackBuffer(buf);
        }
        while (buf != null);
    }

    public void setPreviewData(int format, Camera.Size size) {
        mPreviewData.mPreviewSize = size;
        mPreviewData.mPreviewFormat = format;

        Log.v(TAG, "Preview size: " + size.width + "x" + size.height);
    }
}
