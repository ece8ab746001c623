/*
 * Copies camera planes into one NV21 byte layout using absolute gets and puts only, so source
 * positions are untouched; copying stops early at the first index any buffer cannot hold.
 */
package com.talbemex.dms.helpers.camerahelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Packs the planes of a YUV_420_888 camera image into one NV21 buffer: the Y plane, then the V and
 * U samples interleaved.
 */
public final class Planar {
    private Planar() {
    }

    /**
     * Writes NV21 into dst from index 0, whatever its position and limit. Planar (pixel stride 1)
     * and semi-planar (pixel stride 2) chroma are both read sample by sample at the same index in
     * u and v, so the row width the caller measured (uvRowBytes) is not needed. The Y plane is
     * taken as unpadded.
     */
    public static void packYvuInterleaved(Buffer dst, ByteBuffer y, ByteBuffer u, ByteBuffer v,
                                          int width, int height, int uvRowBytes, int uvRows,
                                          int uvPixelStride, int uvRowStride) {
        ByteBuffer out = (ByteBuffer) dst;
        // An absolute put refuses indexes at or past the limit, so the limit is opened to the
        // whole capacity.
        out.limit(out.capacity());
        int ySize = Math.min(width * height, y.capacity());
        for (int i = 0; i < ySize; i++) {
            out.put(i, y.get(i));
        }
        // Chroma always starts after width*height bytes; for 640x480 the output needs 460800
        // bytes.
        int pos = width * height;
        int rows = Math.min(uvRows, height / 2);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < width / 2; col++) {
                // Example: pixel stride 2, row stride 640, row 1 and col 3 give index 646.
                int i = row * uvRowStride + col * uvPixelStride;
                if (i >= v.capacity() || i >= u.capacity() || pos + 1 >= out.capacity()) {
                    return;
                }
                out.put(pos++, v.get(i));
                out.put(pos++, u.get(i));
            }
        }
    }
}
