package com.talbemex.dms.readers.audio;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.utils.Metrics;
import com.talbemex.dms.internal.readers.audioreader.AudioNative;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;

import java.nio.ByteBuffer;
import java.util.List;

public class AudioReader extends BaseReader {
    private static final String TAG = "AudioReader";
    private int mChannels;
    private int mSampleRate;
    private AudioNative mDetector;

    /**
     * Constructor for audio reader
     *
     * @param symbologies Symbologies to read. Use {@link Symbology#All} for automatic detection
     * @param options     Reader options. if nill default options will be used. See {@link ReaderOptions}
     * @param sampleRate  Audio sample rate
     * @param channels    Number of audio channels
     */
    public AudioReader(int symbologies, @Nullable ReaderOptions options, int sampleRate, int channels) throws ReaderException {
        super(symbologies, options);

        // Only allow a valid audio symbology
        if (!validateSymbologies(symbologies, ReaderType.AudioReader)) {
            throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
        }

        // An audio reader should not accept image based symbologies
        if (validateSymbologies(symbologies, ReaderType.ImageReader)) {
            throw new ReaderException(R.string.error_dms_reader_invalid_symbology);
        }

        // Only 16000Hz mono audio is supported
        if (sampleRate != 16000 || channels != 1) {
            throw new ReaderException(R.string.error_dms_reader_audio_unsupported_audio_config);
        }

        this.mSampleRate = sampleRate;
        this.mChannels = channels;

        try {
            // Built with a flag instead of a reader reference. Results come back from
            // incomingAudioBufferSync to the caller.
            mDetector = new AudioNative(true);
            mDetector.start();
        } catch (UnsatisfiedLinkError | SecurityException e) {
            Log.e(TAG, "Unable to load audio watermark module", e);
            throw new ReaderException(R.string.error_dms_reader_missing_module_audio);
        }
    }

    @Override
    public void clearCache() {
        super.clearCache();
        if (mDetector != null) {
            mDetector.clearCache();
        }
    }

    /**
     * Process incoming audio samples that match the sample rate and number of channels specified during initialization
     *
     * @param data       Chunks of PCM samples
     * @param lengthInShorts Number of shorts in the audio data array
     * @return List of read results from processing this chunk of audio.
     */
    @Nullable
    public List<ReadResult> processAudioSamples(@NonNull byte[] data, int lengthInShorts) {
        mActionLock.lock();
        try {
            // Returns null, not an empty list, once the reader has been released.
            if (mDetector == null) {
                return null;
            }

            // Byte length is twice the short count. For example, 320 shorts (20 ms at 16 kHz) give
            // 640 bytes.
            return mDetector.incomingAudioBufferSync(data, lengthInShorts * 2);
        } finally {
            mActionLock.unlock();
        }
    }

    @Override
    public void release() {
        // Holding mActionLock keeps release from running while a buffer is being processed. Later
        // calls see null and return null.
        mActionLock.lock();
        try {
            if (mDetector != null) {
                mDetector.stop();
            }
            mDetector = null;
            super.release();
        } finally {
            mActionLock.unlock();
        }
    }

    @Override
    public void setPerformanceStrategy(PerformanceStrategy strategy) {
        super.setPerformanceStrategy(strategy);
        // Must be called before release, because release sets mDetector to null.
        mDetector.setPerformanceStrategy(strategy);
    }

    @Nullable
    public List<ReadResult> processAudioSamples(@NonNull ByteBuffer audio) {
        mActionLock.lock();
        try {
            if (mDetector == null) {
                return null;
            }

            // Data runs from index 0 to the current position, so pass the buffer before flipping
            // it. A buffer without an accessible array throws.
            List<ReadResult> results = mDetector.incomingAudioBufferSync(audio.array(), audio.position());
            if(results != null) {
                // Every payload read through this overload is reported to Metrics before the
                // results are returned.
                for (ReadResult result : results) {
                    Metrics.getInstance().reportReadMetric(result.getDecodedPayload());
                }
            }

            return results;
        } finally {
            mActionLock.unlock();
        }
    }

    public int getNumChannels() {
        return mChannels;
    }

    public int getSampleRate() {
        return mSampleRate;
    }
}
