/*
 * Turns raw camera preview frames into small thumbnails: convertPreviewImage compresses a YUV
 * frame to JPEG, BitmapFactory decodes it, createScaledBitmap center-crops to 128 by 128,
 * rotateBitmap turns it by the camera orientation, and a one-pixel black frame is drawn on top.
 * Frames come from the caller or from the last queued preview frame, with size, format and
 * orientation read from the current camera wrapper. calculateSrcRect, calculateDstRect and
 * calculateSampleSize share one crop-or-fit choice, so the same geometry drives drawing and
 * resource decoding. Failures are logged and give null, or 1 for the sample size.
 */
package com.eldazo.scanm.service.wrapper.camera;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    /**
     * The capitalized methods from here on only forward to the lowercase methods with the same
     * arguments.
     */
    @Deprecated
    public static Rect CalculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, BitmapUtils.SCALING_LOGIC scalingLogic) {
        return calculateDstRect(srcWidth, srcHeight, dstWidth, dstHeight, scalingLogic);
    }

    @Deprecated
    public static int CalculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, BitmapUtils.SCALING_LOGIC scalingLogic) {
        return calculateSampleSize(srcWidth, srcHeight, dstWidth, dstHeight, scalingLogic);
    }

    @Deprecated
    public static Rect CalculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, BitmapUtils.SCALING_LOGIC scalingLogic) {
        return calculateSrcRect(srcWidth, srcHeight, dstWidth, dstHeight, scalingLogic);
    }

    @Deprecated
    public static byte[] ConvertPreviewImage(byte[] previewImage) {
        return convertPreviewImage(previewImage);
    }

    @Deprecated
    public static byte[] ConvertPreviewImage(byte[] previewImage, int width, int height, int format) {
        return convertPreviewImage(previewImage, width, height, format);
    }

    @Deprecated
    public static Bitmap CreateScaledBitmap(Bitmap src, int dstWidth, int dstHeight, BitmapUtils.SCALING_LOGIC scalingLogic) {
        return createScaledBitmap(src, dstWidth, dstHeight, scalingLogic);
    }

    @Deprecated
    public static Bitmap DecodeResource(Resources res, int resId, int dstWidth, int dstHeight, BitmapUtils.SCALING_LOGIC scalingLogic) {
        return decodeResource(res, resId, dstWidth, dstHeight, scalingLogic);
    }

    @Deprecated
    public static Bitmap GetScaledPreviewImage() {
        return getScaledPreviewImage();
    }

    @Deprecated
    public static Bitmap GetScaledPreviewImage(int deviceOrientation) {
        return getScaledPreviewImage(deviceOrientation);
    }

    @Deprecated
    public static Bitmap RotateBitmap(Bitmap src, float angle) {
        return rotateBitmap(src, angle);
    }

    /**
     * Synchronized on the class, so two threads never read and convert the last queued frame at
     * once; under Camera2 it returns null, which makes getScaledPreviewImage return null too.
     */
    private static synchronized Bitmap getLastPreviewBitmap() {
        Bitmap result = null;
        int size;
        if (!CameraWrapperBase.useCamera2()) {
            Options options = new Options();
            options.outHeight = CameraWrapperBase.get().getPreviewSizeAsPoint().y;
            options.outWidth = CameraWrapperBase.get().getPreviewSizeAsPoint().x;
            byte[] previewImage = FrameQueue.getInstance().getLastFrame();
            byte[] data = convertPreviewImage(previewImage);
            if (data != null && (size = data.length) > 0) {
                result = BitmapFactory.decodeByteArray(data, 0, size, options);
            }
        }

        return result;
    }

    private static int getCameraOrientation() {
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        // 90 degrees is used when no camera wrapper exists, so callers still get an angle.
        int result = 90;
        if (cameraWrapper != null) {
            result = cameraWrapper.getOrientation();
        }

        return result;
    }

    public static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, BitmapUtils.SCALING_LOGIC scalingLogic) {
        Rect result = null;

        try {
            // FIT shrinks the target to the source aspect: a 400x200 source into 128x128 has
            // aspect 2.0 > 1.0, giving Rect(0,0,128,64), and 200x400 gives Rect(0,0,64,128); CROP
            // fills the full target.
            if (scalingLogic == BitmapUtils.SCALING_LOGIC.SCALING_FIT) {
                float srcAspect = (float)srcWidth / (float)srcHeight;
                float dstAspect = (float)dstWidth / (float)dstHeight;
                if (srcAspect > dstAspect) {
                    result = new Rect(0, 0, dstWidth, (int)((float)dstWidth / srcAspect));
                } else {
                    result = new Rect(0, 0, (int)((float)dstHeight * srcAspect), dstHeight);
                }
            } else {
                result = new Rect(0, 0, dstWidth, dstHeight);
            }
        } catch (Exception e) {
            Log.e("BitmapUtils", "BitmapUtils.CalculateDstRect", e);
        }

        return result;
    }

    public static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, BitmapUtils.SCALING_LOGIC scalingLogic) {
        int result = 1;

        try {
            boolean useSrcWidth;
            // FIT divides along the side with the larger ratio so the whole image fits, CROP along
            // the smaller so the cropped side is not reduced below the target; 400x200 to 128x128
            // gives 400/128 = 3 for FIT and 200/128 = 1 for CROP.
            if (scalingLogic == BitmapUtils.SCALING_LOGIC.SCALING_FIT) {
                useSrcWidth = (float)srcWidth / (float)srcHeight > (float)dstWidth / (float)dstHeight;
            } else {
                useSrcWidth = !((float)srcWidth / (float)srcHeight > (float)dstWidth / (float)dstHeight);
            }

            if (useSrcWidth) {
                // Integer division rounds down; a zero target dimension throws
                // ArithmeticException, which the catch turns into the initial 1.
                result = srcWidth / dstWidth;
            } else {
                result = srcHeight / dstHeight;
            }
        } catch (Exception e) {
            Log.e("BitmapUtils", "BitmapUtils.CalculateSampleSize", e);
        }

        return result;
    }

    public static Rect calculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, BitmapUtils.SCALING_LOGIC scalingLogic) {
        Rect result = null;

        try {
            // CROP takes the centered part of the source with the target's aspect: 400x200 for
            // 128x128 gives width 200 and offset (400-200)/2 = 100, so Rect(100,0,300,200), and
            // 200x400 gives Rect(0,100,200,300); FIT uses the whole source.
            if (scalingLogic == BitmapUtils.SCALING_LOGIC.SCALING_CROP) {
                float srcAspect = (float)srcWidth / (float)srcHeight;
                float dstAspect = (float)dstWidth / (float)dstHeight;
                int x;
                if (srcAspect > dstAspect) {
                    x = (int)((float)srcHeight * dstAspect);
                    int x1 = (srcWidth - x) / 2;
                    result = new Rect(x1, 0, x1 + x, srcHeight);
                } else {
                    int y = (int)((float)srcWidth / dstAspect);
                    x = (srcHeight - y) / 2;
                    result = new Rect(0, x, srcWidth, x + y);
                }
            } else {
                result = new Rect(0, 0, srcWidth, srcHeight);
            }
        } catch (Exception e) {
            Log.e("BitmapUtils", "BitmapUtils.CalculateSrcRect", e);
        }

        return result;
    }

    public static byte[] convertPreviewImage(byte[] previewImage) {
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        // Takes width, height and format from the camera wrapper's preview settings; with no
        // wrapper it returns null without reading the frame.
        return cameraWrapper != null ? convertPreviewImage(previewImage, cameraWrapper.getPreviewSizeAsPoint().x, cameraWrapper.getPreviewSizeAsPoint().y, cameraWrapper.getPreviewFormat()) : null;
    }

    public static byte[] convertPreviewImage(byte[] previewImage, int width, int height, int format) {
        byte[] result = null;

        try {
            // Only NV21, YUY2 and NV16 are passed to YuvImage; any other format, or a null or
            // empty frame, returns null, and the whole frame is encoded at JPEG quality 100.
            if (previewImage != null && previewImage.length > 0 && (format == ImageFormat.NV21 || format == ImageFormat.YUY2 || format == ImageFormat.NV16)) {
                YuvImage yuvimage = new YuvImage(previewImage, format, width, height, null);
                Rect rect = new Rect(0, 0, width, height);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                yuvimage.compressToJpeg(rect, 100, baos);
                if (baos != null && baos.size() > 0) {
                    result = baos.toByteArray();
                }
            }
        } catch (Exception e) {
            Log.e("BitmapUtils", "BitmapUtils.ConvertPreviewImage", e);
        }

        return result;
    }

    public static Bitmap convertRawImageToScaledBitmap(byte[] image, int width, int height, int format) {
        return convertRawImageToScaledBitmap(image, width, height, format, getCameraOrientation());
    }

    public static Bitmap convertRawImageToScaledBitmap(byte[] image, int width, int height, int format, int orientation) {
        Bitmap tmpBitmap = null;
        Options options = new Options();
        options.outHeight = height;
        options.outWidth = width;
        // Goes from raw frame to JPEG to Bitmap, then to getScaledImage, which recycles the
        // decoded bitmap; null if conversion or decoding yields nothing.
        byte[] jpgImage = convertPreviewImage(image, width, height, format);
        int size;
        if (jpgImage != null && (size = jpgImage.length) > 0) {
            tmpBitmap = BitmapFactory.decodeByteArray(jpgImage, 0, size, options);
        }

        return tmpBitmap != null ? getScaledImage(tmpBitmap, orientation) : null;
    }

    public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, BitmapUtils.SCALING_LOGIC scalingLogic) {
        Bitmap result = null;

        try {
            if (src != null) {
                Rect srcRect = calculateSrcRect(src.getWidth(), src.getHeight(), dstWidth, dstHeight, scalingLogic);
                Rect dstRect = calculateDstRect(src.getWidth(), src.getHeight(), dstWidth, dstHeight, scalingLogic);
                if (srcRect != null && dstRect != null) {
                    // The new bitmap takes dstRect's size, so CROP yields exactly dstWidth by
                    // dstHeight while FIT may be smaller on one side; drawBitmap then scales
                    // srcRect into dstRect with filtering.
                    result = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Config.ARGB_8888);
                    if (result != null) {
                        Canvas canvas = new Canvas(result);
                        Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setFilterBitmap(true);
                        paint.setDither(true);
                        canvas.drawBitmap(src, srcRect, dstRect, paint);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("BitmapUtils", "BitmapUtils.CreateScaledBitmap", e);
        }

        return result;
    }

    public static Bitmap decodeResource(Resources res, int resId, int dstWidth, int dstHeight, BitmapUtils.SCALING_LOGIC scalingLogic) {
        Bitmap result = null;

        try {
            Options options = new Options();
            // The first decode only fills outWidth and outHeight, which feed calculateSampleSize;
            // the second loads pixels subsampled by that factor, which the decoder rounds down to
            // a power of two, so 3 becomes 2, and inScaled false keeps density scaling out of it.
            options.inJustDecodeBounds = true;
            options.inDither = true;
            options.inScaled = false;
            options.inPreferredConfig = Config.ARGB_8888;
            BitmapFactory.decodeResource(res, resId, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic);
            result = BitmapFactory.decodeResource(res, resId, options);
        } catch (Exception e) {
            Log.e("BitmapUtils", "BitmapUtils.decodeResource", e);
        }

        return result;
    }

    public static Bitmap getScaledImage(@NonNull Bitmap src) {
        return getScaledImage(src, getCameraOrientation());
    }

    public static Bitmap getScaledImage(@NonNull Bitmap src, int orientation) {
        Bitmap result = null;
        try {
            // Center-crops to 128x128 and then rotates; a square stays 128x128 under any multiple
            // of 90 degrees.
            result = createScaledBitmap(src, 128, 128, BitmapUtils.SCALING_LOGIC.SCALING_CROP);
            if (result != null) {
                result = rotateBitmap(result, orientation);

                // Subtracting 1 puts the right and bottom edges of the outline on the last pixel
                // column and row instead of just outside the bitmap.
                int width =result.getWidth() - 1;
                int height = result.getHeight() - 1;
                Canvas c = new Canvas(result);
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                p.setColor(Color.BLACK);
                p.setStyle(Paint.Style.STROKE);
                c.drawRect(0, 0, width, height, p);
            }
            // src is recycled even when scaling produced nothing, so the caller must not use it
            // afterwards; an exception before this line skips the recycle.
            src.recycle();
        } catch (Exception e) {
            Log.e("BitmapUtils", "BitmapUtils.GetScaledPreviewImage", e);
        }
        return result;
    }

    public static Bitmap getScaledPreviewImage() {
        return getScaledPreviewImage(getCameraOrientation());
    }

    public static Bitmap getScaledPreviewImage(int orientation) {
        Bitmap result = null;

        try {
            // Same thumbnail steps as getScaledImage, but the source is the last preview frame,
            // decoded here and recycled after use.
            Bitmap bm = getLastPreviewBitmap();
            if (bm != null) {
                result = createScaledBitmap(bm, 128, 128, BitmapUtils.SCALING_LOGIC.SCALING_CROP);
                if (result != null) {
                    result = rotateBitmap(result, orientation);
                    int width =result.getWidth() - 1;
                    int height = result.getHeight() - 1;
                    Canvas c = new Canvas(result);
                    Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                    p.setColor(Color.BLACK);
                    p.setStyle(Paint.Style.STROKE);
                    c.drawRect(0, 0, width, height, p);
                }

                bm.recycle();
            }
        } catch (Exception e) {
            Log.e("BitmapUtils", "BitmapUtils.GetScaledPreviewImage", e);
        }

        return result;
    }

    public static Bitmap rotateBitmap(Bitmap src, float angle) {
        Bitmap result = null;

        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            // The rotation matrix with filtering builds the turned copy, swapping width and height
            // at 90 or 270 degrees; a null src throws and yields null.
            result = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        } catch (Exception e) {
            Log.e("BitmapUtils", "BitmapUtils.RotateBitmap", e);
        }

        return result;
    }

    /**
     * CROP fills the whole target by cutting a centered part of the source; FIT keeps the whole
     * source and narrows the target to its aspect.
     */
    public static enum SCALING_LOGIC {
        SCALING_CROP,
        SCALING_FIT;

        private SCALING_LOGIC() {
        }
    }
}
