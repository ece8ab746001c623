/*
 * Converts a YUV camera frame held in a byte array into an ARGB_8888 Bitmap using the RenderScript
 * YUV-to-RGB intrinsic, and optionally rotates it. The constructor creates the RenderScript
 * context and the intrinsic once. yuvFrameToBitmap keeps its input and output allocations across
 * calls and rebuilds them only when the frame size or YUV format changes, which it tracks in
 * lastSize and lastFormat. Any failure, including running out of memory, is logged and gives a
 * null result.
 */
package com.eldazo.scanm.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicYuvToRGB;
import androidx.renderscript.Type;

public class YuvHelper {
    private RenderScript renderScript;
    private Allocation inputAllocation;
    private Allocation outputAllocation;
    private ScriptIntrinsicYuvToRGB yuvToRgbScript;
    /**
     * Starts at (0,0) and lastFormat at 0, so the first frame with a nonzero width, height or
     * format builds the allocations.
     */
    private Point lastSize;
    private int lastFormat;

    public YuvHelper(final Context context) {
        this.renderScript = RenderScript.create(context);
        this.yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(this.renderScript,Element.U8_4(this.renderScript));
        this.lastSize = new Point();
        this.lastFormat = 0;
    }

    public Bitmap yuvFrameToBitmap(byte[] imageData,
                                   Point dataSize,
                                   int yuvFormat,
                                   int rotationDegrees) {
        Log.v("YuvHelper", "YUV: enter");
        Bitmap response = null;
        try {
            // If nothing has been allocated yet and the frame is (0,0) with format 0,
            // inputAllocation is still null; the resulting exception is caught below and null is
            // returned.
            if (dataSize.x != this.lastSize.x || dataSize.y != this.lastSize.y || this.lastFormat != yuvFormat) {
                // allocate IO memory. 1 (Byte) per component.
                Log.v("YuvHelper", "YUV: first time in, allocating RS buffers");

                // Input buffer
                Type.Builder yuvType = new Type.Builder(this.renderScript, Element.createPixel(this.renderScript, Element.DataType.UNSIGNED_8, Element.DataKind.PIXEL_YUV));
                yuvType.setX(dataSize.x);
                yuvType.setY(dataSize.y);
                yuvType.setYuvFormat(yuvFormat);
                // The YUV format set on the type decides the plane layout the intrinsic expects,
                // so imageData must hold a full frame in that layout for this size.
                this.inputAllocation = Allocation.createTyped(this.renderScript, yuvType.create(), Allocation.USAGE_SCRIPT);

                // Output buffer
                Type.Builder rgbType = new Type.Builder(this.renderScript,Element.RGBA_8888(this.renderScript)).setX(dataSize.x).setY(dataSize.y);
                this.outputAllocation = Allocation.createTyped(this.renderScript, rgbType.create(), Allocation.USAGE_SCRIPT);
                // A copy, so a caller that reuses and changes its Point still gets new buffers.
                this.lastSize = new Point(dataSize);
                this.lastFormat = yuvFormat;
            }

            // Copy YUV data to buffer
            inputAllocation.copyFrom(imageData);

            // Convert the buffer to ARGB bitmap
            this.yuvToRgbScript.setInput(inputAllocation);
            // Runs the conversion once for every cell of the output allocation, filling it with
            // RGBA pixels.
            this.yuvToRgbScript.forEach(outputAllocation);

            // Create the ARGB bitmap to receive the result
            Log.v("YuvHelper", "YUV: creating target bitmap");
            // lastSize equals dataSize at this point, so the bitmap matches the output allocation
            // cell for cell, which copyTo needs.
            Bitmap bmpout = Bitmap.createBitmap(this.lastSize.x, this.lastSize.y, Bitmap.Config.ARGB_8888);
            outputAllocation.copyTo(bmpout);
            response = bmpout;
            Log.v("YuvHelper", "YUV: creating rotated bitmap");
            if (rotationDegrees != 0) {
                // We have to rotate the result.
                Matrix rotationMatrix = new Matrix();
                rotationMatrix.setRotate(rotationDegrees);
                // The matrix rotates the whole bitmap, so a 90-degree rotation of a 640x480 frame
                // gives a 480x640 bitmap; true turns on filtering for angles that are not
                // multiples of 90.
                response = Bitmap.createBitmap(bmpout,
                        0,
                        0,
                        dataSize.x,
                        dataSize.y,
                        rotationMatrix,
                        true);
            }
        } catch (OutOfMemoryError oom) {
            // A large frame can exhaust memory during allocation or bitmap creation; the caller
            // gets null rather than an error.
            Log.e("YuvHelper", "YUV: caught OOM in yuvFrameToBitmap");
            response = null;
        } catch (Exception ex) {
            Log.e("YuvHelper", "YUV: " + ex.getMessage());
            response = null;
        }
        Log.v("YuvHelper", "YUV: complete");
        return response;
    }

}
