package stubs.natives;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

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

    public static String read(byte[] data, int width, int height, int stride, int pixelFormat, int frame) throws JSONException {
        long start = System.nanoTime();
        Result result = ImageBarcode.decode(ImageBarcode.source(data, width, height, stride, pixelFormat), HINTS);
        if (result == null) {
            return new JSONObject().put("eCoreReadResult", 0).toString();
        }
        float x = 0, y = 0;
        ResultPoint[] points = result.getResultPoints();
        for (ResultPoint p : points) {
            x += p.getX() / points.length;
            y += p.getY() / points.length;
        }
        return new JSONObject().put("eCoreReadResult", 1).put("strPayloadPath", result.getText())
                .put("eCategory", "Watermark").put("nFrameIndex", frame)
                .put("meta_fineScale", 0.0).put("meta_rotationDegrees", 0.0).put("meta_payloadId", 0)
                .put("meta_relativeSignalStrength", 0).put("meta_messageCorrelation", 0)
                .put("meta_centerX", (int) x).put("meta_centerY", (int) y).put("meta_coarseScale", 0)
                .put("meta_fineLocationX", 0).put("meta_fineLocationY", 0)
                .put("meta_timeToReadMicroseconds", (int) ((System.nanoTime() - start) / 1000)).toString();
    }
}
