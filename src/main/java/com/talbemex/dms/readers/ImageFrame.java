package com.talbemex.dms.readers;

import android.graphics.ImageFormat;
import android.graphics.Point;

import androidx.annotation.Nullable;

import com.talbemex.dms.readers.image.CaptureFormat;

/**
 * Used to support the DataDictionary holding the video frame.
 * NOTE: The Application does not create this object directly.
 * Instead, this object is created whenever an image frame is stored,
 * put into the metadata, and passed out to the application.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class ImageFrame {

    private static final String TAG = ImageFrame.class.getSimpleName();


    // Backing storage for the image's backing buffer.
    private byte[] mBuffer;

    // Image properties.
    private int mWidth;
    private int mHeight;
    private CaptureFormat mFormat;


    /**
     * Constructor creates the ImageFrame object.
     *
     * @param buffer backing buffer allocated
     * @param width pixel of buffer
     * @param height pixel rows of buffer
     * @param format describe how to interpret data
     */
    public ImageFrame(byte[] buffer, int width, int height, CaptureFormat format) {

        // The buffer is kept by reference, not copied, so later writes by the caller show through
        // this frame.
        mBuffer = buffer;
        mWidth = width;
        mHeight = height;
        mFormat = format;
    }


    /**
     * Copies the contents of an existing ImageFrame buffer to the local
     * buffer.
     *
     * @param source existing ImageFrame to copy
     */
    public void copy(ImageFrame source) {

        // A null source leaves this frame unchanged. When the source buffer is shorter, bytes past
        // its length keep their old contents.
        if (source != null) {

            // NOTE: This assumes that the local buffer is at least as large as the source buffer.
            System.arraycopy(source.mBuffer, 0, mBuffer, 0, source.mBuffer.length);

            mWidth = source.mWidth;
            mHeight = source.mHeight;
            mFormat = source.mFormat;
        }
    }


    /**
     * Creates an additional copy of the ImageFrame allocating a new
     * buffer and transferring the data.
     * @return ImageFrame with the image encoded.
     */
    @Nullable
    public ImageFrame createCopy() {

        ImageFrame result = null;

        try {
            // Exactly mBuffer.length bytes are copied, so the new frame doesn't share storage with
            // this one. A null mBuffer throws NullPointerException, which is caught, and null is
            // returned.
            byte[] buffer = new byte[mBuffer.length];
            System.arraycopy(mBuffer, 0, buffer, 0, mBuffer.length);

            result = new ImageFrame(buffer, mWidth, mHeight, mFormat);

        } catch (Exception e) {

            // Trap any potential allocation errors.
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Returns the byte[] holding the image contents.
     */
    public byte[] getImageBuffer() {
        // Returns the live array, so changes to it alter this frame.
        return mBuffer;
    }


    /**
     * Return the image's width and height in pixels as a Point object.
     */
    public Point getImageDimensions() {
        return new Point(mWidth, mHeight);
    }


    /**
     * Return the Android ImageFormat type
     */
    public int getImageFormat() {
        int format = 0;

        // A null mFormat throws NullPointerException at this switch. Formats other than the two
        // below give 0.
        switch (mFormat) {
            case YUV420:
                // ImageFormat.NV21
                format = ImageFormat.NV21;
                break;

            case ARGB8888:
                // ImageFormat.JPEG
                format = ImageFormat.JPEG;
                break;

            default:
                break;
        }

        return format;
    }


    /**
     * Return the height value for this image frame.
     */
    public int getImageHeight() {
        return mHeight;
    }


    /**
     * Return the width value for this image frame.
     */
    public int getImageWidth() {
        return mWidth;
    }


    /**
     * Used to determine if the buffer length can reuse the specified frame
     *
     * @param frame ImageFrame to test
     * @return true if the new frame's buffer is less than or equal to original.
     */
    boolean isLargeEnough(ImageFrame frame) {
        boolean result = false;

        if (frame != null) {
            // True when frame's data fits in this frame's buffer, so this frame can receive it
            // through copy(). A null frame gives false.
            result = (frame.mBuffer.length <= mBuffer.length);
        }

        return result;
    }

}
