package stubs.natives;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the barcode engine libImageBarcode (the natives of ReaderBarcode): one object per
 * native instance, which stubs/native/ImageBarcode.c keeps as the handle. It decodes with zxing and
 * answers the JSON that NativeQRBarData parses: the symbology bit, the UTF-8 text in hex and four
 * corners (the bounding box of zxing's points, relative to the read region).
 */
public final class ImageBarcode {
    // zxing format and its ImageSymbology bit; ITF is "ITF GTIN 14" with 14 digits, else "ITF Variable"
    private static final BarcodeFormat[] FORMATS = {BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8, BarcodeFormat.CODE_39, BarcodeFormat.CODE_128, BarcodeFormat.RSS_14,
            BarcodeFormat.RSS_EXPANDED, BarcodeFormat.QR_CODE, BarcodeFormat.ITF};
    private static final int[] BITS = {16, 32, 64, 128, 256, 512, 1024, 2048, 65536, 524288 | 1048576};

    private final int mask;
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private int invertedReadInterval;
    private boolean requireConsecutive = true;
    private String lastText;

    public ImageBarcode(int mask) {
        this.mask = mask;
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int i = 0; i < FORMATS.length; i++) {
            if ((BITS[i] & mask) != 0) {
                formats.add(FORMATS[i]);
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
    }

    /** invertedReadInterval: every Nth frame also looks for light-on-dark codes (0 never). */
    public void setOptions(int invertedReadInterval, boolean requireConsecutive) {
        this.invertedReadInterval = invertedReadInterval;
        this.requireConsecutive = requireConsecutive;
    }

    /** Null when nothing is read, or (requireConsecutive) when the previous read gave other text. */
    public String read(byte[] data, int width, int height, int lineSize, int offsetX, int offsetY, int regionWidth,
                       int regionHeight, int pixelFormat, int frame) throws JSONException {
        Map<DecodeHintType, Object> frameHints = new EnumMap<>(hints);
        if (invertedReadInterval > 0 && frame % invertedReadInterval == 0) {
            frameHints.put(DecodeHintType.ALSO_INVERTED, Boolean.TRUE);
        }
        Result result = decode(source(data, width, height, lineSize, pixelFormat)
                .crop(offsetX, offsetY, regionWidth, regionHeight), frameHints);
        String text = result == null ? null : result.getText();
        boolean repeated = text != null && text.equals(lastText);
        lastText = text;
        if (text == null || (requireConsecutive && !repeated)) {
            return null;
        }
        int format = 0;
        while (FORMATS[format] != result.getBarcodeFormat()) {
            format++;
        }
        int type = FORMATS[format] != BarcodeFormat.ITF ? BITS[format] : text.length() == 14 ? 524288 : 1048576;
        if ((type & mask) == 0) {
            return null;
        }
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = 0, bottom = 0;
        for (ResultPoint p : result.getResultPoints()) {
            left = Math.min(left, p.getX());
            top = Math.min(top, p.getY());
            right = Math.max(right, p.getX());
            bottom = Math.max(bottom, p.getY());
        }
        JSONArray points = new JSONArray()
                .put(new JSONArray().put((int) left).put((int) top)).put(new JSONArray().put((int) right).put((int) top))
                .put(new JSONArray().put((int) left).put((int) bottom)).put(new JSONArray().put((int) right).put((int) bottom));
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b));
        }
        return new JSONObject()
                .put("locations", new JSONArray().put(new JSONObject().put("points", points)))
                .put("barcodes", new JSONArray().put(new JSONObject().put("code", hex).put("decoder", "zxing").put("type", type)))
                .put("perfdata", new JSONArray())
                .put("frame", frame).toString();
    }

    /** The luminance of a frame: pixel code 1 is NV21, 4 is RGBA bytes (Bitmap.copyPixelsToBuffer). */
    static LuminanceSource source(byte[] data, int width, int height, int lineSize, int pixelFormat) {
        if (pixelFormat == 1) {
            return new PlanarYUVLuminanceSource(data, lineSize, height, 0, 0, width, height, false);
        }
        int rowBytes = Math.max(lineSize, width * 4); // frames give the width in pixels, bitmaps the row bytes
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * rowBytes + x * 4;
                argb[y * width + x] = 0xff000000 | (data[i] & 0xff) << 16 | (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff);
            }
        }
        return new RGBLuminanceSource(width, height, argb);
    }

    static Result decode(LuminanceSource source, Map<DecodeHintType, Object> hints) {
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException e) {
            return null;
        }
    }
}
