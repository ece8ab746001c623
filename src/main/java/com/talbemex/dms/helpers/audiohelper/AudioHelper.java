/*
 * Drives one AudioRecord through start, stop and release: start opens it once and reuses it after
 * stop, and a worker thread reads into one reused buffer, calling onAudioBuffer until mRunning
 * drops. stop joins the worker; release also frees the recorder.
 */
package com.talbemex.dms.helpers.audiohelper;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Records the microphone as 16 kHz mono 16-bit PCM on a thread of its own and hands each chunk to
 * {@link #onAudioBuffer}: an array-backed buffer holding the samples at [0, position()), not
 * flipped. Needs the RECORD_AUDIO permission.
 */
public abstract class AudioHelper {
    private static final String TAG = "AudioHelper";
    private static final int Sample_Rate = 16000;
    private static final int Channels = 1;
    /** 4096 bytes = 128 ms of audio, the size the audio reader works in. */
    private static final int Buffer_Size = 4096;

    private AudioRecord mRecord;
    private Thread mThread;
    private volatile boolean mRunning = false;

    /**
     * Called on the recording thread with the same buffer each time; copy its contents before
     * returning, since the next read overwrites them.
     */
    public abstract void onAudioBuffer(ByteBuffer buffer);

    public int getSampleRate() {
        return Sample_Rate;
    }

    public int getNumChannels() {
        return Channels;
    }

    public synchronized void start() {
        if (mRunning) {
            return;
        }
        if (mRecord == null) {
            // The platform minimum is used when it exceeds 4096, while a negative error code from
            // getMinBufferSize loses to 4096.
            int size = Math.max(Buffer_Size, AudioRecord.getMinBufferSize(Sample_Rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            // Every failure path returns with mRunning false and mRecord null, so a later start
            // tries again.
            try {
                mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, Sample_Rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            } catch (IllegalArgumentException | SecurityException e) {
                Log.e(TAG, "Unable to open the microphone", e);
                return;
            }
            if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "Unable to open the microphone");
                mRecord.release();
                mRecord = null;
                return;
            }
        }
        mRecord.startRecording();
        mRunning = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, TAG);
        mThread.start();
    }

    private void record() {
        ByteBuffer buffer = ByteBuffer.allocate(Buffer_Size);
        while (mRunning) {
            buffer.clear();
            // Blocks until data arrives; read returns a byte count, so 4096 bytes are 2048
            // samples, and a negative value is an error code.
            int read = mRecord.read(buffer.array(), 0, Buffer_Size);
            if (read < 0) {
                Log.e(TAG, "Recording failed: " + read);
                break;
            }
            buffer.position(read);
            onAudioBuffer(buffer);
        }
    }

    public synchronized void stop() {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        try {
            // Waits for the worker to leave its loop after at most one more read and callback, so
            // stop must not be called from onAudioBuffer, whose thread would wait on itself.
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mThread = null;
        mRecord.stop();
    }

    public synchronized void release() {
        stop();
        if (mRecord != null) {
            mRecord.release();
            mRecord = null;
        }
    }
}
