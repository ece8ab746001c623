package com.talbemex.dms.readers;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to reuse allocated buffers for read() calls.
 */
public class ImageFrameStorage {

    /**
     * This is the default cap on active and available frames counted together.
     */
    private static final int Max_Frame_Buffers = 8;

    // The number of frames allowed to be allocated.
    private int mMaxFrames = Max_Frame_Buffers;

    // Active and available buffers.
    private final List<ImageFrame> mAvailableBuffers = new ArrayList<>();
    private final Map<String, ImageFrame> mActiveBuffers = new HashMap<>();


    /**
     * Constant constructor.
     */
    public ImageFrameStorage() {
        mMaxFrames = Max_Frame_Buffers;
    }


    /**
     * Constructor defines the maximum number of frame buffers to use.
     * @param maxFrames
     *  Maximum number of frame buffers that may be allocated.
     */
    public ImageFrameStorage(int maxFrames) {
        // A cap of zero or less means no new buffer is ever allocated; only frames already held
        // can be reused.
        mMaxFrames = maxFrames;
    }


    /**
     * Returns the number of actively allocated buffers.
     * @return
     *  Active buffers (but not necessarily in use).
     */
    @SuppressWarnings("WeakerAccess")
    public int getActiveBufferCount() {
        return mActiveBuffers.size();
    }


    /**
     * Return the number of available image frames.
     */
    public int getAvailableBufferCount() {
        return mAvailableBuffers.size();
    }


    /**
     * Returns an image frame that was previously allocated using the label.
     * @param identifier
     *  Key used to associate the frame.
     * @return
     *  The previously stored frame.
     */
    @Nullable
    public ImageFrame getFrame(String identifier) {
        // Only active frames are found here. A frame moved to the available list by removeFrame
        // returns null.
        return mActiveBuffers.get(identifier);
    }


    /**
     * Returns back the number of frames allocated.
     */
    public int getTotalBufferCount() {
        return (mActiveBuffers.size() + mAvailableBuffers.size());
    }


    /**
     * Remove a frame from the storage list.
     * @param frameId
     *  NonNull id string.
     * @return
     *  Reference mapped to the identifier provided.
     */
    @Nullable
    public ImageFrame removeFrame(String frameId) {

        ImageFrame result = mActiveBuffers.remove(frameId);

        // Add this to the buffers that can be reused.
        if (result != null) {

            // The frame is kept for reuse, so a caller still holding the returned reference may
            // see its contents overwritten by a later storeFrame.
            mAvailableBuffers.add(result);
        }

        return result;
    }


    /**
     * Reset the storage system by clearing any buffers and lists.  Use
     * this on a reader stop call.
     */
    public void resetStorage() {

        // All references are dropped, and the allocation count restarts at zero. Frames already
        // handed out keep their data.
        mAvailableBuffers.clear();
        mActiveBuffers.clear();
    }


    /**
     * Store the frame for later reference.
     * @param frameId
     *  Native type to allow map lookups in storage.
     * @param frameBuffer
     *  Pixel buffer that will be copied into shared buffer.
     * @return
     *  True if stored and can be addressed with the identifier provided.
     */
    public boolean storeFrame(String frameId, ImageFrame frameBuffer) {

        boolean result = false;

        // An id that is already active reuses its buffer without a size check, so frameBuffer must
        // fit in it or copy throws.
        ImageFrame buffer = mActiveBuffers.get(frameId);

        // If a buffer isn't already allocated, check if we allow
        // to take another buffer.
        if (buffer == null) {

            // Check if a buffer can be used from the available set.
            // Buffers that are too small are dropped.
            while (mAvailableBuffers.size() > 0) {

                // Buffers are taken from the front of the list. Each one too small for frameBuffer
                // is discarded for good, which also lowers the total counted against mMaxFrames.
                buffer = mAvailableBuffers.remove(0);

                // Check if the buffer is large enough.
                if (buffer.isLargeEnough(frameBuffer)) {

                    break;
                }

                buffer = null;
            }

            // If no buffers are available, try and allocate one.
            if (buffer == null) {

                // Example: with the default cap of 8 and 8 frames active, no buffer is allocated
                // and false is returned.
                if (getTotalBufferCount() < mMaxFrames) {

                    // Create a new ImageFrame buffer and attempt to allocate memory.
                    buffer = frameBuffer.createCopy();
                }

            } else {

                // Update the buffer found with the frame contents.
                buffer.copy(frameBuffer);
            }

        } else {
            // Copy the data to the previously allocated buffer.
            buffer.copy(frameBuffer);
        }

        if (buffer != null) {

            // Map the index to the buffer used so it can be reused later.
            mActiveBuffers.put(frameId, buffer);

            // True only when the frame is now mapped under frameId; a createCopy that returned
            // null also gives false.
            result = true;
        }

        return result;
    }

}
