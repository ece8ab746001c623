package com.talbemex.dms.internal;

import androidx.annotation.Nullable;

import com.talbemex.dms.readers.image.CaptureFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pool of reusable frame byte arrays keyed by a caller-chosen index. Each buffer is either active
 * (mapped to an index) or available; together they never exceed Max_Frame_Buffers.
 */
public class FrameStorage {

    private int mFrameWidth;
    private int mFrameHeight;
    private int mBufferSize;

    private CaptureFormat mFormat;

    private static FrameStorage mInstance;
    private List<byte[]> mAvailableBuffers;
    private Map<Integer, byte[]> mActiveBuffers;

    private static final int Max_Frame_Buffers = 8;

    private FrameStorage() {
        mAvailableBuffers = new ArrayList<>();
        mActiveBuffers = new HashMap<>();

        mFrameWidth = 0;
        mFrameHeight = 0;
        mBufferSize = 0;
    }

    public static FrameStorage getInstance() {
        if(mInstance == null)
            mInstance = new FrameStorage();
        return mInstance;
    }

    /**
     * Moves the buffer back to the available list for reuse. An index with no active buffer is
     * ignored.
     */
    public void releaseFrame(int index) {
        byte[] buffer = mActiveBuffers.remove(Integer.valueOf(index));
        if(buffer != null) {
            mAvailableBuffers.add(buffer);
        }
    }

    /**
     * Drops every buffer, active ones included, so arrays still held by callers are no longer
     * tracked.
     */
    public void resetStorage() {
        mAvailableBuffers.clear();
        mActiveBuffers.clear();
    }

    public void setFrameDimensions(int width, int height, int bufferSize, CaptureFormat format) {
        // Only a larger size discards the pool, because older buffers would be too small. A
        // smaller size keeps them, since larger arrays still fit smaller frames.
        if (bufferSize > mBufferSize) {
            // new buffer size
            resetStorage();
        }
        mFrameWidth = width;
        mFrameHeight = height;
        mFormat = format;
        mBufferSize = bufferSize;
    }

    /*
     * Store a new frame from the camera. If a byte array under the specified index in the mActiveBuffer,
     * it is reused and the data is overwritten. If a byte array is not yet created for that index,
     * one of the inactive buffers from the list is used. If there are no inactive buffers, a new
     * one is created (up to Max_Frame_Buffers in total) and added to the active buffers set.
     * Returns null if no buffer could be obtained.
     *
     * By reusing stored buffers that are not needed anymore, the application avoids creating new buffers.
     *
     * @param  index Specifies the index for the storing the frame. If there is byte array already stored under the same index,
     *               it will be replaced with the newly arrived data.
     * @param frame - the actual camera frame
     */
    public byte[] storeFrame(int index, byte[] frame) {
        byte[] frameBuffer;

        frameBuffer = mActiveBuffers.get(index);

        if(frameBuffer == null) {
            if(mAvailableBuffers.size() > 0) {
                // Reuses the oldest released buffer first.
                frameBuffer = mAvailableBuffers.remove(0);
            } else {
                // The cap counts active and available buffers together. With 8 active and none
                // released, nothing is allocated and null is returned.
                if (getTotalBufferCount() < Max_Frame_Buffers) {
                    frameBuffer = new byte[mBufferSize];
                }
            }
        }

        if (frameBuffer != null) {
            // Only frame.length bytes are written; any bytes past that keep what an earlier frame
            // left.
            System.arraycopy(frame, 0, frameBuffer, 0, frame.length);
            // For a pooled or new buffer this makes it active under index; for an existing one it
            // is a no-op.
            mActiveBuffers.put(index, frameBuffer);
        }
        return frameBuffer;
    }

    public int getActiveBufferCount() {
        return mActiveBuffers.size();
    }

    public int getAvailableBufferCount() {
        return mAvailableBuffers.size();
    }

    @Nullable
    public byte[] getFrame(int index) {
        return mActiveBuffers.get(index);
    }

    public CaptureFormat getFrameFormat() {
        return mFormat;
    }

    public int getFrameHeight() {
        return mFrameHeight;
    }

    public int getFrameWidth() {
        return mFrameWidth;
    }

    public int getTotalBufferCount() {
        return mActiveBuffers.size() + mAvailableBuffers.size();
    }
}
