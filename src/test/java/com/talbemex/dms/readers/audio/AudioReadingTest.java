/*
 * Drives AudioReader and AudioCaptureReader with 16 kHz mono 16-bit PCM buffers that carry a
 * payload after AudioWatermark.MARKER. The synchronous reader must return every mark found in one
 * call, and null for unmarked audio. The capture reader must report its read through onRead, which
 * the test lets run by idling the main looper. Every buffer comes from pcm.
 */
package com.talbemex.dms.readers.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReadResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.natives.AudioWatermark;

/**
 * The audio readers on 16 kHz mono PCM, through the native stand-in (stubs/native).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioReadingTest {
    /**
     * The type AUD1 is the one PayloadTest shows yielding the audio symbology.
     */
    private static final String DOT = "GC41.AD.AUD1.v5.00012ABC";
    /**
     * SAMPLES counts samples in one detector buffer; the byte arrays are twice as long because
     * each sample takes two bytes.
     */
    private static final int SAMPLES = 2048;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    /** One detector buffer of 16-bit little-endian PCM, with the mark at its start when given. */
    private static byte[] pcm(String mark) {
        byte[] pcm = new byte[SAMPLES * 2];
        for (int i = 0; i < mark.length(); i++) {
            // Character i goes into the low byte of sample i, at index 2*i, and the high byte
            // stays zero; for example the third character lands in pcm[4]. An empty mark leaves
            // the whole buffer zero.
            pcm[2 * i] = (byte) mark.charAt(i);
        }
        return pcm;
    }

    @Test
    public void markedPcmIsReadSynchronously() throws Exception {
        AudioReader reader = new AudioReader(BaseReader.All_Audio_Readers, null, 16000, 1);
        List<ReadResult> results = reader.processAudioSamples(pcm(AudioWatermark.MARKER + DOT), SAMPLES);
        // An unmarked buffer gives null, not an empty list.
        List<ReadResult> plain = reader.processAudioSamples(pcm(""), SAMPLES);
        reader.release();

        assertEquals(1, results.size());
        assertEquals(DOT, results.get(0).getDecodedPayload().getPayloadString());
        assertEquals("Audio Talbemex", results.get(0).getSymbology().getName());
        assertNull(plain);
    }

    @Test
    public void everyMarkInOneSynchronousCallIsReturned() throws Exception {
        String other = "GC41.AD.AUD1.v5.00012ABD";
        // copyOf pads the first marked buffer with zeros to SAMPLES * 4 bytes. arraycopy then
        // writes the second marked buffer from byte SAMPLES * 2 (4096) onward, giving two buffers
        // back to back, and SAMPLES * 2 is passed as the sample count.
        byte[] both = Arrays.copyOf(pcm(AudioWatermark.MARKER + DOT), SAMPLES * 4);
        System.arraycopy(pcm(AudioWatermark.MARKER + other), 0, both, SAMPLES * 2, SAMPLES * 2);
        AudioReader reader = new AudioReader(BaseReader.All_Audio_Readers, null, 16000, 1);
        List<ReadResult> results = reader.processAudioSamples(both, SAMPLES * 2);
        reader.release();

        // The results follow buffer order: the first buffer's mark comes first.
        assertEquals(2, results.size());
        assertEquals(DOT, results.get(0).getDecodedPayload().getPayloadString());
        assertEquals(other, results.get(1).getDecodedPayload().getPayloadString());
    }

    @Test
    public void markedPcmIsReportedToTheCaptureReader() throws Exception {
        List<ReadResult> reads = new ArrayList<>();
        AudioCaptureReader reader = new AudioCaptureReader(BaseReader.All_Audio_Readers, null, 16000, 1) {
            @Override
            public void onRead(List<ReadResult> results) {
                reads.addAll(results);
            }

            @Override
            public void onError(ReaderError error) {
            }
        };
        // The unmarked buffer goes first, so the one read has to come from the second buffer.
        reader.processAudioSamples(pcm(""), SAMPLES);
        reader.processAudioSamples(pcm(AudioWatermark.MARKER + DOT), SAMPLES);
        // The loop sleeps 10 ms and idles the main looper until a read arrives or 5 s pass.
        // Without the idle, the onRead callback is never run.
        for (long end = System.currentTimeMillis() + 5000; reads.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        reader.release();

        assertEquals(1, reads.size());
        assertEquals(DOT, reads.get(0).getDecodedPayload().getPayloadString());
        // The first sighting of the mark is flagged as a new read.
        assertTrue(reads.get(0).isNewRead());
    }
}
