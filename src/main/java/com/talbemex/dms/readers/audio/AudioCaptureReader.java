package com.talbemex.dms.readers.audio;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbemex.dms.R;
import com.talbemex.dms.internal.readers.audioreader.AudioNative;
import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;

import java.nio.ByteBuffer;

public abstract class AudioCaptureReader extends BaseCaptureReader {
    private static final String TAG = "AudioCaptureReader";
    private int mChannels;
    private int mSampleRate;
    private AudioNative mAudioDetector;

    /**
     * Constructor for the audio capture reader
     *
     * @param symbologies Symbologies to read. Use {@link BaseReader.Symbology#All} for automatic detection
     * @param options     Reader options. If nill default options will be used. See {@link ReaderOptions}
     * @param sampleRate  Audio sample rate
     * @param channels    Number of audio channels
     */
    public AudioCaptureReader(int symbologies, @Nullable ReaderOptions options, int sampleRate, int channels) throws ReaderException {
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

        // A missing native library raises UnsatisfiedLinkError. It is turned into a checked
        // ReaderException, so callers see a ReaderException instead of an Error.
        try {
            // This detector is given the reader itself, and processAudioSamples here returns
            // nothing.
            mAudioDetector = new AudioNative(this);
            mAudioDetector.start();
        } catch (UnsatisfiedLinkError | SecurityException e) {
            Log.e(TAG, "Unable to load audio watermark module", e);
            throw new ReaderException(R.string.error_dms_reader_missing_module_audio);
        }
    }

    /**
     * Clears current internal cache and other internal states.
     */
    @Override
    public void clearCache() {
        super.clearCache();
        if (mAudioDetector != null) {
            mAudioDetector.clearCache();
        }
    }

    /**
     * Process incoming audio samples that match the sample rate and number of channels specified during initialization
     *
     * @param data       Chunks of PCM samples
     * @param lengthInShorts Number of shorts in the audio data array
     */
    public void processAudioSamples(@NonNull byte[] data, int lengthInShorts) {
        // Shares mActionLock with release, so the detector cannot be stopped and nulled in the
        // middle of a buffer. After release the call does nothing.
        mActionLock.lock();
        try {
            if (mAudioDetector != null) {
                // Length is converted to bytes for 16-bit samples, so 512 shorts become 1024
                // bytes.
                mAudioDetector.incomingAudioBuffer(data, lengthInShorts * 2);
            }
        } finally {
            mActionLock.unlock();
        }

    }

    /**
     * Release reader memory. Once released, the reader cannot be used.
     */
    @Override
    public void release() {
        mActionLock.lock();
        try {
            if (mAudioDetector != null) {
                mAudioDetector.stop();
            }
            mAudioDetector = null;
            super.release();
        } finally {
            mActionLock.unlock();
        }
    }

    public void processAudioSamples(@NonNull ByteBuffer audio) {
        mActionLock.lock();
        try {
            if (mAudioDetector != null) {
                // Reads from index 0 of the backing array and uses the current position as the
                // byte count. The buffer must be array-backed and must not be flipped first, or
                // the count is 0.
                mAudioDetector.incomingAudioBuffer(audio.array(), audio.position());
            }
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * Sets the performance strategy of the reader.
     *
     * @param strategy Strategy to use for performance tradeoffs.  See  {@link BaseReader.PerformanceStrategy}
     */
    @Override
    public void setPerformanceStrategy(PerformanceStrategy strategy) {
        // Only the base reader receives the strategy here. The detector is not updated.
        super.setPerformanceStrategy(strategy);
    }

    public int getNumChannels() {
        return mChannels;
    }

    public int getSampleRate() {
        return mSampleRate;
    }
}
