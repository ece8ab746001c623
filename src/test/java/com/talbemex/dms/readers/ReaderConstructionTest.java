/*
 * Checks the ReaderException messages that the AudioReader and ImageReader constructors throw for
 * bad symbology masks and audio settings. Each case builds its reader inside assertRejected. That
 * helper fails if construction succeeds, and otherwise compares the exception message with the
 * application's string resource.
 */
package com.talbemex.dms.readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.talbemex.dms.R;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.readers.audio.AudioReader;
import com.talbemex.dms.readers.image.CaptureFormat;
import com.talbemex.dms.readers.image.ImageReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The checks a reader makes before it loads its native module.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderConstructionTest {
    /**
     * AUDIO is the whole audio mask and QR is a single image bit, so AUDIO + QR mixes both kinds.
     */
    private static final int AUDIO = BaseReader.All_Audio_Readers;
    private static final int QR = BaseReader.ImageSymbology.Image_QRCode.getBitmaskValue();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    /**
     * A separate interface is needed because Runnable cannot throw the checked ReaderException.
     */
    private interface Construction {
        void run() throws ReaderException;
    }

    private static void assertRejected(int message, Construction construction) {
        try {
            construction.run();
            // fail throws an AssertionError, which is not a ReaderException, so it escapes the
            // catch and fails the test.
            fail();
        } catch (ReaderException e) {
            assertEquals(RuntimeEnvironment.getApplication().getString(message), e.getMessage());
        }
    }

    @Test
    public void invalidMasksAndAudioSettingsAreRejected() {
        // A mask with no symbology of the reader's own kind gives no_valid_symbology, and a mask
        // that mixes kinds gives invalid_symbology; the image reader below gets the same two
        // checks.
        assertRejected(R.string.error_dms_reader_no_valid_symbology, () -> new AudioReader(QR, null, 16000, 1));
        assertRejected(R.string.error_dms_reader_invalid_symbology, () -> new AudioReader(AUDIO + QR, null, 16000, 1));
        // 16000 Hz mono is what the other tests construct with. 44100 Hz, or two channels, gives
        // unsupported_audio_config.
        assertRejected(R.string.error_dms_reader_audio_unsupported_audio_config, () -> new AudioReader(AUDIO, null, 44100, 1));
        assertRejected(R.string.error_dms_reader_audio_unsupported_audio_config, () -> new AudioReader(AUDIO, null, 16000, 2));
        assertRejected(R.string.error_dms_reader_no_valid_symbology, () -> new ImageReader(AUDIO, null, CaptureFormat.YUV420));
        assertRejected(R.string.error_dms_reader_invalid_symbology, () -> new ImageReader(AUDIO + QR, null, CaptureFormat.YUV420));
        // With QR alone and no options, the image reader is rejected with image_talbemex_required.
        assertRejected(R.string.error_dms_reader_image_talbemex_required, () -> new ImageReader(QR, null, CaptureFormat.YUV420));
    }
}
