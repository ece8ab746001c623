/*
 * Decodes QR codes from camera preview frames with ZXing. Every call builds a fresh reader that is
 * limited to the QR format.
 */
package com.eldazo.scanm.common.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class QrUtils {

    /**
     * Looks for a QR code in a preview frame. Only the Y plane (the first width*height bytes) is
     * read, so NV21 and I420 frames both work. Returns null when there is none.
     */
    public static Result decodeImage(byte[] data, int width, int height) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Limiting the formats keeps the reader from trying other barcode types on each frame.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        // The crop covers the whole frame and reverseHorizontal is false, so the image is read
        // exactly as delivered.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            // decodeWithState keeps the hints set above, while decode would reset them before
            // decoding.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return null;
        }
    }
}
