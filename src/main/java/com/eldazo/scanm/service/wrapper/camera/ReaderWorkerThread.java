/*
 * A single consumer loop between the camera preview and the reader. FrameQueue is a shared
 * singleton, and each buffer is handed back to it after processing.
 */
package com.eldazo.scanm.service.wrapper.camera;

import android.graphics.Point;

/**
 * Takes each preview frame from the FrameQueue, hands it to the camera helper's onPreviewFrame and
 * gives the buffer back to the queue, until stopReader is called.
 */
public class ReaderWorkerThread extends Thread {
    /**
     * volatile, so the loop sees a stopReader call made from another thread.
     */
    private volatile boolean stopped = false;

    public ReaderWorkerThread() {
        super("ReaderWorkerThread");
    }

    @Override
    public void run() {
        FrameQueue queue = FrameQueue.getInstance();
        while (!stopped && !queue.isShuttingDown()) {
            // Null when the reader is stopped, or when a newer push replaced a frame never taken.
            byte[] frame = queue.popFrame();
            if (frame == null) {
                continue;
            }
            Point size = queue.getParameters();
            CameraWrapperBase.get().getCameraObject().onPreviewFrame(frame, size.x, size.y);
            // The buffer is handed back only after onPreviewFrame has returned.
            queue.queueFrameForReturn(frame);
        }
    }

    public void stopReader() {
        stopped = true;
        // Stopping the queue too lets a popFrame that is waiting return, so the loop can check the
        // flag and end.
        FrameQueue.getInstance().stopReader();
    }
}
