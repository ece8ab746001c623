package com.talbemex.dms.readers;

import androidx.annotation.Nullable;

import com.talbemex.dms.payload.Payload;

public class ReadResult {
    private Payload mDecodedPayload;
    private DataDictionary mMetadata;
    private boolean mIsNewRead;

    /**
     * Constructor for ReadResults
     *
     * @param payload  Decoded payload
     * @param metadata Metadata associated with the read
     * @param isNewRead Flag indicating if the read is new
     */
    public ReadResult(Payload payload, DataDictionary metadata, boolean isNewRead) {
        this.mDecodedPayload = payload;
        this.mMetadata = metadata;
        this.mIsNewRead = isNewRead;
    }

    /**
     * Unlike getImageFrame, this reads mMetadata without a null check, so metadata must be
     * present. A missing FrameNumber gives 0.
     */
    int getFrameNumber() {
        Integer frame = (Integer) mMetadata.getValue("FrameNumber");
        return frame == null ? 0 : frame;
    }

    /**
     * Get ReadResults ImageFrame
     *
     * @return ImageFrame
     */
    @Nullable
    public ImageFrame getImageFrame() {
            if(mMetadata != null) {
                Integer frame = (Integer) mMetadata.getValue("FrameNumber");
                if (frame != null) {
                    // Frames are keyed by frame number. For example, FrameNumber 7 looks up
                    // "Image_Frame#_7". A value of another type under that key fails the cast.
                    return (ImageFrame) mMetadata.getValue("Image_Frame#_" + Integer.toString(frame));
                }
            }
        return null;
    }

    /**
     * Constructor for ReadResult (Copy from)
     *
     * @param readResult ReadResult to copy
     * @param isNewRead flag indicating whether the read is new
     */
    public ReadResult(ReadResult readResult, boolean isNewRead) {
        // Copies references, not contents. The new result shares its payload and metadata with the
        // source, so a frame stored through one is visible through the other.
        mDecodedPayload = readResult.getDecodedPayload();
        mMetadata = readResult.getMetadata();
        mIsNewRead = isNewRead;
    }

    /**
     * Get ReadResults decoded payload
     *
     * @return Decoded payload
     * @see Payload
     */
    public Payload getDecodedPayload() {
        return mDecodedPayload;
    }

    /**
     * Gets metadata supplied to the reader during the decode
     *
     * @return DataDictionary object that contains extra information supplied to the reader
     * @see DataDictionary
     */
    public DataDictionary getMetadata() {
        return mMetadata;
    }

    /**
     * Gets symbology from the payload
     *
     * @return Symbology of the payload
     * @see BaseReader.Symbology
     * @see #getDecodedPayload()
     * @see Payload#getSymbology()
     */
    public BaseReader.Symbology getSymbology() {
        // Throws NullPointerException if the result was built with a null payload.
        return mDecodedPayload.getSymbology();
    }

    /**
     * Checks to see if the frame was stored.
     *
     * @return {@code true} if the frame was stored; otherwise, {@code false}
     * @see #getMetadata()
     */
    public boolean isFrameStored() {
        // True only when a frame is stored under the key for the current FrameNumber.
        return getImageFrame() != null;
    }

    /**
     * Checks to see if the read is new or duplicate.
     *
     * @return {@code true} if the read is a new read; otherwise, {@code false}
     */
    public boolean isNewRead() {
        return mIsNewRead;
    }

    /**
     * Changes the new read status of read event.
     *
     * @param isNewRead flag indicating if the read is new
     */
    public void setIsNewRead(boolean isNewRead) {
        mIsNewRead = isNewRead;
    }

    /**
     * Store image frame.
     *
     * @param imageFrame Image frame to store
     * @see #getMetadata()
     */
    public void storeImageFrame(byte[] imageFrame) {
        mMetadata.storeFrame(imageFrame);
    }
}
