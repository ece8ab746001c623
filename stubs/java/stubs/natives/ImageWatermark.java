package stubs.natives;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the proprietary image watermark engine libImageWatermark (the natives of
 * ReaderCpm), called by stubs/native/ImageWatermark.c. A visible Data Matrix code, read with zxing
 * anywhere in the frame, stands in for the invisible watermark: its text is the payload path
 * (e.g. GC41.KE.WOM1.v5.0001DDCB). Read modes and distance reading make no difference here; of the
 * metadata only the centre (from the code's corners) and the read time mean something, the rest is 0.
 */
public final class ImageWatermark {
    private static final Map<DecodeHintType, Object> HINTS =
            Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.DATA_MATRIX));
    private static final int GRID = 16;

    public static String read(byte[] data, int width, int height, int stride, int pixelFormat, int frame) throws JSONException {
        long start = System.nanoTime();
        int[] origin = new int[2];
        Result result = find(ImageBarcode.source(data, width, height, stride, pixelFormat), origin);
        if (result == null) {
            return new JSONObject().put("eCoreReadResult", 0).toString();
        }
        float x = 0, y = 0;
        ResultPoint[] points = result.getResultPoints();
        for (ResultPoint p : points) {
            x += (p.getX() + origin[0]) / points.length;
            y += (p.getY() + origin[1]) / points.length;
        }
        return new JSONObject().put("eCoreReadResult", 1).put("strPayloadPath", result.getText())
                .put("eCategory", "Watermark").put("nFrameIndex", frame)
                .put("meta_fineScale", 0.0).put("meta_rotationDegrees", 0.0).put("meta_payloadId", 0)
                .put("meta_relativeSignalStrength", 0).put("meta_messageCorrelation", 0)
                .put("meta_centerX", (int) x).put("meta_centerY", (int) y).put("meta_coarseScale", 0)
                .put("meta_fineLocationX", 0).put("meta_fineLocationY", 0)
                .put("meta_timeToReadMicroseconds", (int) ((System.nanoTime() - start) / 1000)).toString();
    }

    /**
     * zxing's Data Matrix detector looks outward from the middle of the image it is given. So the
     * whole frame is read first, then, for each dark point of a grid, the largest part of the frame
     * centred on it, until one holds a code. origin gets the top left corner of the part read.
     */
    private static Result find(LuminanceSource frame, int[] origin) {
        Result result = ImageBarcode.decode(frame, HINTS);
        if (result != null) {
            return result;
        }
        BitMatrix black;
        try {
            black = new HybridBinarizer(frame).getBlackMatrix();
        } catch (NotFoundException e) {
            return null;
        }
        for (int y = GRID / 2; y < frame.getHeight(); y += GRID) {
            for (int x = GRID / 2; x < frame.getWidth(); x += GRID) {
                if (black.get(x, y)) {
                    int w = Math.min(x, frame.getWidth() - x), h = Math.min(y, frame.getHeight() - y);
                    origin[0] = x - w;
                    origin[1] = y - h;
                    result = ImageBarcode.decode(frame.crop(origin[0], origin[1], 2 * w, 2 * h), HINTS);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }
}
