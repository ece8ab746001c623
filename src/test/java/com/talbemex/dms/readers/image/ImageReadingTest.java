/*
 * Feeds VideoCaptureReader and ImageReader NV21 frames and ARGB bitmaps holding codes drawn with
 * ZXing and Okapi. It checks the reads, their symbologies, the new-read flag and per-frame status
 * metadata. videoReader adds every onRead result to the reads list and fails the test on any
 * onError. statusValues records one metadata value per processed frame. process hands a frame to
 * the reader and then idles the main looper, so callbacks queued there run before the next step.
 */
package com.talbemex.dms.readers.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.talbemex.dms.R;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.BaseReader.ImageSymbology;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.StatusListenerInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.org.okapibarcode.backend.DataBar14;
import uk.org.okapibarcode.graphics.Rectangle;

/**
 * The image readers on frames and bitmaps, through the native stand-ins (stubs/native).
 */
@RunWith(RobolectricTestRunner.class)
public class ImageReadingTest {
    /**
     * Every frame is 640 x 480. nv21 centres codes in this size and process passes these
     * dimensions to the reader.
     */
    private static final int W = 640, H = 480;
    private static final String DOT = "GC41.KE.WOM1.v5.0001DDCB";

    /**
     * JUnit creates a new instance for each test method, so each test starts with an empty list.
     */
    private final List<ReadResult> reads = new ArrayList<>();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    private VideoCaptureReader videoReader(int mask, ReaderOptions options) throws ReaderException {
        VideoCaptureReader reader = new VideoCaptureReader(mask, options, CaptureFormat.YUV420) {
            @Override
            public void onRead(List<ReadResult> results) {
                reads.addAll(results);
            }

            @Override
            public void onError(ReaderError error) {
                fail(error.name());
            }
        };
        // Every reader starts with PerformanceStrategy.File; only the dropped-frame test switches
        // it afterwards.
        reader.setPerformanceStrategy(BaseReader.PerformanceStrategy.File);
        return reader;
    }

    /** The value under key of each frame's metadata, as the status listener hears it. */
    private static List<Object> statusValues(VideoCaptureReader reader, String key) {
        List<Object> values = new ArrayList<>();
        // The listener fails the test on any audio operation, since only image frames are
        // processed here.
        reader.addStatusListener(new StatusListenerInterface() {
            @Override
            public void onImageOperationComplete(DataDictionary metadata) {
                values.add(metadata.getValue(key));
            }

            @Override
            public void onAudioOperationComplete(DataDictionary metadata) {
                fail();
            }
        });
        return values;
    }

    private void process(VideoCaptureReader reader, byte[] frame) {
        reader.processImageFrame(frame, W, H);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void watermarkInPreviewFramesIsReadOnceAsNew() throws Exception {
        VideoCaptureReader reader = videoReader(ImageSymbology.Image_Talbemex.getBitmaskValue(), null);
        List<Object> framesProcessed = statusValues(reader, DataDictionary.SymbologiesProcessed);
        byte[] dot = nv21(code(DOT, BarcodeFormat.DATA_MATRIX, 120, 120));
        // BitMatrix(1) holds one unset module, so nv21 gives an all-white frame with no code.
        process(reader, nv21(new BitMatrix(1))); // a plain frame
        process(reader, dot);
        process(reader, dot);
        reader.release();

        // Each of the three frames reports SymbologiesProcessed as 1. The blank frame gives no
        // read, and each marked frame gives one: the first is new and has its frame stored, the
        // second is not new.
        assertEquals(Arrays.asList(1, 1, 1), framesProcessed);
        assertEquals(2, reads.size());
        assertEquals(DOT, reads.get(0).getDecodedPayload().getPayloadString());
        assertEquals("Image Talbemex", reads.get(0).getSymbology().getName());
        assertTrue(reads.get(0).isNewRead());
        assertTrue(reads.get(0).isFrameStored());
        assertFalse(reads.get(1).isNewRead());
    }

    @Test
    public void smartLabelOnlyReaderReportsItsReads() throws Exception {
        ReaderOptions options = new ReaderOptions();
        options.setValue("OptionEntry4", "1");
        VideoCaptureReader reader = videoReader(ImageSymbology.Image_SmartLabel.getBitmaskValue(), options);
        // A single frame is enough for the SmartLabel-only reader to report its read.
        process(reader, nv21(code(DOT, BarcodeFormat.DATA_MATRIX, 120, 120)));
        reader.release();

        assertEquals(1, reads.size());
        assertEquals(DOT, reads.get(0).getDecodedPayload().getPayloadString());
    }

    @Test
    public void framesTheSchedulerSkipsAreFlaggedDroppedAlsoAfterARead() throws Exception {
        VideoCaptureReader reader = videoReader(ImageSymbology.Image_Talbemex.getBitmaskValue()
                + ImageSymbology.Image_QRCode.getBitmaskValue(), null);
        // Switching to Streaming_Managed after construction replaces the File strategy set in
        // videoReader.
        reader.setPerformanceStrategy(BaseReader.PerformanceStrategy.Streaming_Managed);
        List<Object> dropped = statusValues(reader, DataDictionary.FrameDropped);
        // Nine blank frames each add one FrameDropped value. The check below looks from the first
        // false (a frame that was not dropped) to the end for a later true.
        for (int i = 0; i < 9; i++) {
            process(reader, nv21(new BitMatrix(1)));
        }
        reader.release();

        // The scheduler skips frames between reads: a skipped frame after a read is dropped too.
        assertTrue(dropped.subList(dropped.indexOf(false), 9).contains(true));
    }

    @Test
    public void barcodesInPreviewFramesAreReadWithTheirSymbologies() throws Exception {
        ReaderOptions options = new ReaderOptions();
        options.setValue("OptionEntry4", "1");
        VideoCaptureReader reader = videoReader(ImageSymbology.Image_QRCode.getBitmaskValue()
                + ImageSymbology.Image_1D_EAN13.getBitmaskValue() + ImageSymbology.Image_1D_DataBar.getBitmaskValue(), options);
        DataBar14 dataBar = new DataBar14();
        // Thirteen digits are given. The fourteenth digit in the expected payload, 3, is the GS1
        // check digit: the weighted sum of the thirteen digits is 47, and 50 − 47 = 3.
        dataBar.setContent("0950110153000");
        // The matrix is twice the symbol's size, and each rectangle's position and size are
        // doubled, so every module covers 2 x 2 pixels.
        BitMatrix bars = new BitMatrix(dataBar.getWidth() * 2, dataBar.getHeight() * 2);
        for (Rectangle r : dataBar.getRectangles()) {
            bars.setRegion((int) r.x * 2, (int) r.y * 2, (int) r.width * 2, (int) r.height * 2);
        }
        // A barcode is reported once two frames in a row show it.
        for (byte[] frame : Arrays.asList(nv21(code("https://example.com", BarcodeFormat.QR_CODE, 200, 200)),
                nv21(code("5901234123457", BarcodeFormat.EAN_13, 300, 120)), nv21(bars))) {
            process(reader, frame);
            process(reader, frame);
        }
        reader.release();

        // One read per code, in frame order, each path starting with "BC." followed by the
        // protocol and "BAR1.v1.".
        assertEquals(3, reads.size());
        assertEquals("QR Code", reads.get(0).getSymbology().getName());
        assertEquals("BC.QRCODE.BAR1.v1.https://example.com", reads.get(0).getDecodedPayload().getPayloadString());
        assertEquals("EAN 13", reads.get(1).getSymbology().getName());
        assertEquals("BC.EAN13.BAR1.v1.5901234123457", reads.get(1).getDecodedPayload().getPayloadString());
        assertEquals("DataBar", reads.get(2).getSymbology().getName());
        assertEquals("BC.DATABAR.BAR1.v1.09501101530003", reads.get(2).getDecodedPayload().getPayloadString());
    }

    @Test
    public void bitmapsAreReadAndOneDimensionalCodesNeedTheirOption() throws Exception {
        int mask = ImageSymbology.Image_Talbemex.getBitmaskValue() + ImageSymbology.Image_QRCode.getBitmaskValue()
                + ImageSymbology.Image_1D_EAN13.getBitmaskValue();
        byte[] frame = nv21(code("https://example.com", BarcodeFormat.QR_CODE, 200, 200));
        // The bitmap is built from the luma plane of the QR frame, so it shows the same centred
        // code.
        int[] argb = new int[W * H];
        for (int i = 0; i < argb.length; i++) {
            // The byte is masked with 0xff to give 0..255, multiplied by 0x010101 to copy it into
            // red, green and blue, and given full alpha. For example, luma 0x80 becomes
            // 0xff808080.
            argb[i] = 0xff000000 | (frame[i] & 0xff) * 0x010101;
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, W, H, Bitmap.Config.ARGB_8888);

        // This mask includes EAN 13 and no options are given, and processBitmap throws
        // unsupported_read_type.
        ImageReader withoutOption = new ImageReader(mask, null, CaptureFormat.ARGB8888);
        try {
            withoutOption.processBitmap(bitmap);
            fail();
        } catch (ReaderException e) {
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_dms_reader_image_unsupported_read_type), e.getMessage());
        }
        withoutOption.release();

        ReaderOptions options = new ReaderOptions();
        // With OptionEntry3 set to "1", the same mask is accepted by processBitmap.
        options.setValue("OptionEntry3", "1");
        options.setValue("OptionEntry1", "0"); // report a barcode on its first read
        ImageReader reader = new ImageReader(mask, options, CaptureFormat.ARGB8888);
        // A blank bitmap gives null, not an empty list.
        assertNull(reader.processBitmap(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)));
        List<ReadResult> results = reader.processBitmap(bitmap);
        reader.release();

        // Only the QR code is drawn, so there is a single result even though three symbologies are
        // enabled.
        assertEquals(1, results.size());
        assertEquals("QR Code", results.get(0).getSymbology().getName());
        assertEquals("BC.QRCODE.BAR1.v1.https://example.com", results.get(0).getDecodedPayload().getPayloadString());
    }

    private static BitMatrix code(String text, BarcodeFormat format, int width, int height) throws WriterException {
        return new MultiFormatWriter().encode(text, format, width, height);
    }

    /** An NV21 frame: the code black on white in the middle, neutral chroma. */
    private static byte[] nv21(BitMatrix code) {
        // An NV21 frame holds W*H luma bytes followed by W*H/2 interleaved chroma bytes. Here that
        // is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[W * H * 3 / 2];
        // Luma 0xff makes the background white.
        Arrays.fill(frame, 0, W * H, (byte) 0xff);
        Arrays.fill(frame, W * H, frame.length, (byte) 0x80);
        // The code is centred: a 200 x 200 matrix gives left (640 − 200) / 2 = 220 and top (480 −
        // 200) / 2 = 140.
        int left = (W - code.getWidth()) / 2, top = (H - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // A set module becomes luma 0 at row top + y and column left + x; the chroma
                    // is left untouched.
                    frame[(top + y) * W + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
