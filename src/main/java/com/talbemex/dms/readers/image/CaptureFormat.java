/*
 * Two-value enum that tells a reader how to interpret the frame byte arrays it receives.
 */
package com.talbemex.dms.readers.image;

/**
 * Pixel layout of the frames handed to a reader: YUV420 is the camera's NV21 preview format,
 * ARGB8888 the bytes of an ARGB_8888 bitmap.
 */
public enum CaptureFormat {
    YUV420,
    ARGB8888
}
