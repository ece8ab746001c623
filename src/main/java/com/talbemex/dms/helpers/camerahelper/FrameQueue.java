package com.talbemex.dms.helpers.camerahelper;

import android.graphics.Point;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This is a single-slot handoff: the camera thread puts the newest frame in the waiting slot and
 * the reader takes it. The semaphore counts pushes rather than frames, so popFrame can return null
 * when a push replaced a frame the reader never took.
 */
class FrameQueue {
    private static FrameQueue gQueue = null;

    private static final String TAG = "FrameQueue";

    // Instances of this  class are called from both the camera thread & the reader thread.
    // To minimize contention delay ==> use concurrent queues & lock only when needed :-)
    private final ReentrantLock mFrameLock;
    private final Semaphore mFrameAvailable;
    public final ConcurrentLinkedQueue<byte[]> mReturnFrames;
    private byte[] mReadingFrame;
    private byte[] mWaitingFrame;
    private boolean mShutdown;
    private final Point mSize;

    private FrameQueue() {
        mReturnFrames = new ConcurrentLinkedQueue<>();
        mFrameLock = new ReentrantLock();
        mFrameAvailable = new Semaphore(0);
        mShutdown = false;
        mWaitingFrame = null;
        mSize = new Point();
    }

    /**
     * The instance is created lazily without synchronization.
     */
    static public FrameQueue getInstance() {
        if (gQueue == null) {
            gQueue = new FrameQueue();
        }

        return gQueue;
    }

    public void cleanupPendingFrames() {
        mWaitingFrame = null;
        mReadingFrame = null;
        mReturnFrames.clear();
    }

    // Returns a copy of the most recent frame, or null if there is none or the reader is shutting down.
    public byte[] getLastFrame() {
        byte[] copiedFrame = null;

        mFrameLock.lock();

        try {
            // The buffer is chosen and copied under the lock, so a push or pop cannot swap the
            // slots meanwhile. The source preference is the waiting frame, then the reading frame
            // (which is cleared), then the oldest returned buffer.
            byte[] frame = mWaitingFrame;

            if (frame == null) {
                frame = mReadingFrame;   //  mReadingFrame maybe in use by the reader thread, might not be
                mReadingFrame = null;
            }

            if (frame == null) {
                frame = mReturnFrames.peek();
            }

            if (frame == null) {
                return null;
            }

            // if shutting down reader then don't try to make copy
            if (mShutdown) {
                return null;
            }

            // If memory runs out, the method returns null.
            copiedFrame = frame.clone();
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "FQ: Out of memory error while storing frame");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mFrameLock.unlock();
        }

        return copiedFrame;
    }

    // reader thread; returns null on error
    public byte[] popFrame() {

        // wait for new frame & lock
        try {
            // This blocks until pushFrame or stopReader releases a permit.
            mFrameAvailable.acquire();
        } catch (InterruptedException e) {
            Log.v(TAG, "FQ: frame aquire interrupted");
            return null;
        }

        if (mShutdown) {
            return null;
        }

        mFrameLock.lock();

        try {
            // Emptying the waiting slot ensures the next push does not hand this buffer back to
            // the camera as unread.
            mReadingFrame = mWaitingFrame;
            mWaitingFrame = null; // other thread shouldn't refer to this until reader/writer semaphore is released
            return mReadingFrame;
        } finally {
            mFrameLock.unlock();
        }
    }

    // camera thread; returns the frame that was waiting before this push
    public byte[] pushFrame(byte[] frame, int x, int y) {

        byte[] oldFrame = null;

        mFrameLock.lock();

        try {
            setParameters(x, y);
            // The displaced frame was never read, so the caller can give it back to the camera for
            // reuse.
            oldFrame = mWaitingFrame;
            mWaitingFrame = frame;
            mReadingFrame = null;
            mFrameAvailable.release();
        } finally {
            mFrameLock.unlock();
        }

        return oldFrame;
    }

    public void reset() {
        // Leftover semaphore permits are not drained, so a later popFrame may return immediately.
        mShutdown = false;
        mWaitingFrame = null;
        mReadingFrame = null;
        mReturnFrames.clear();
    }

    // stop reader thread
    public void stopReader() {
        mShutdown = true;
        // The release wakes a blocked reader so it sees the shutdown flag and returns null.
        mFrameAvailable.release();
    }

    public void setParameters(int x, int y) {
        if (mSize.x != x || mSize.y != y) {
            Log.v(TAG, "***** image parameters changed!!!!! ******");
        }
        mSize.x = x;
        mSize.y = y;
    }

    public Point getParameters() {
        // This returns the live Point, so later pushes change what the caller holds.
        return mSize;
    }

    public boolean isShuttingDown() {
        return mShutdown;
    }

    public boolean isFrameWaiting() {
        return mWaitingFrame != null;
    }

    /**
     * Queues the given reusable frame in a UI thread agnostic queue. This queue should have
     * the oldest ready-to-reuse buffers at the front.
     *
     * @param frame thread agnostic image buffer (i.e., byte[])
     */
    public void queueFrameForReturn(byte[] frame) {
        // The queue is unbounded, and buffers stay until the camera thread drains them.
        mReturnFrames.add(frame);
    }
}
