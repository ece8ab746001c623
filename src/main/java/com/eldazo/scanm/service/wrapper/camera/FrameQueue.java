/*
 * Hands camera frames from a producer to a reader, keeping only the newest unread one. pushFrame
 * stores a frame as pending and releases a semaphore permit. popFrame blocks on that semaphore,
 * then under the lock moves the pending frame into poppedFrame. getLastFrame copies whichever
 * frame is still held, and mReturnFrames holds buffers queued for reuse. stopReader sets the
 * shutdown flag and wakes a blocked reader; from then on popFrame and getLastFrame return null
 * until reset clears the flag.
 */
package com.eldazo.scanm.service.wrapper.camera;

import android.graphics.Point;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

public class FrameQueue {
    private static FrameQueue instance;

    private byte[] poppedFrame;
    public final ConcurrentLinkedQueue<byte[]> mReturnFrames = new ConcurrentLinkedQueue<>();
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Counts pushes, not frames. After two pushes with no pop there are two permits but only one
     * pending frame, so the first pop returns the newer frame and the second returns null without
     * waiting.
     */
    private final Semaphore frameSignal = new Semaphore(0);

    private boolean shuttingDown = false;

    private byte[] pendingFrame = null;
    private final Point frameSize = new Point();

    private FrameQueue() {
    }

    public static FrameQueue getInstance() {
        if (instance == null) {
            instance = new  FrameQueue();
        }
        return instance;
    }

    public void cleanupPendingFrames() {
        pendingFrame = null;
        poppedFrame = null;
        mReturnFrames.clear();
    }

    public byte[] getLastFrame()
    {
        byte[] last = null;
        lock.lock();
        try {
            // The frame is chosen and copied under the lock, so a push or pop cannot hand it back
            // for reuse meanwhile. Fallback order: pending frame, then last popped frame (used
            // once), then the head of the return queue.
            byte [] data = pendingFrame;

            if (data == null)
            {
                // try to get the last frame
                data = poppedFrame;
                poppedFrame = null;
            }

            if (data == null)
            {
                // last resort
                data = mReturnFrames.peek();
            }

            if (data == null) {
                return null;
            }

            // Checked only after a frame is found, so during shutdown null is returned even when
            // data exists.
            if (shuttingDown)
            {
                return null;
            }

            // The caller gets its own copy, independent of the buffer that may be recycled. On
            // OutOfMemoryError or any other exception, last stays null.
            last = data.clone();
        }
        catch (OutOfMemoryError error) {
            Log.e("FrameQueue", "FQ: Out of memory error while storing frame");
        }catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            lock.unlock();
        }

        return last;
    }

    public Point getParameters() {
        // Returns the live Point rather than a snapshot, so callers see later setParameters
        // updates.
        return frameSize;
    }

    public boolean isFrameWaiting() {
        return (pendingFrame != null);
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    public byte[] popFrame() {
            try {
                frameSignal.acquire();
            } catch (InterruptedException e) {
                Log.v("FrameQueue", "FQ: frame aquire interrupted");
                return null;
            }

        if (shuttingDown)
        {
            return null;
        }

        // Here a new frame arrive
        lock.lock();
        try {
            // Kept so getLastFrame can still copy this frame, once, after the reader has taken it.
            poppedFrame = pendingFrame;
            pendingFrame = null;
            return poppedFrame;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Stores a new frame as the pending one and signals the reader.
     * Returns the frame that was pending before, if any.
     */
    public byte[] pushFrame(byte[] data, int width, int height) {
        lock.lock();
        try {
            setParameters(width, height);
            // The earlier frame, never popped, is handed back to the caller so it can be recycled.
            byte[] pf = pendingFrame;
            pendingFrame = data;
           poppedFrame = null;
            frameSignal.release();
            return pf;
        }
        finally {
            lock.unlock();
        }
    }

    public void queueFrameForReturn(byte[] b) {
        mReturnFrames.add(b);
    }

    public void reset() {
        shuttingDown = false;
        pendingFrame = null;
        poppedFrame = null;
        mReturnFrames.clear();
    }

    public void setParameters(int width, int height) {
        // Logs only on a change but always writes. frameSize starts at 0x0, so a first push of
        // 640x480 logs once, and later pushes of the same size do not.
        if (frameSize.x != width || frameSize.y != height) {
            Log.v("FrameQueue", "***** image parameters changed!!!!! ******");
        }
        frameSize.x = width;
        frameSize.y = height;
    }

    public void stopReader() {
        shuttingDown = true;
        frameSignal.release();
    }
}
