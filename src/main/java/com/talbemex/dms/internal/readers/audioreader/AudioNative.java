/*
 * Feeds 16-bit mono audio into a native watermark detector through a pool of fixed-size buffers.
 * incomingAudioBuffer copies caller bytes into buffers from the AudioFlow producer side and queues
 * each one once it is full. A detector thread created by start() takes them from the consumer side
 * and hands them to the native handle in runDetector. The sync lock guards nativeHandle, flow and
 * currentBuffer across start, stop, readerEnable and incomingAudioBuffer, while atomic flags carry
 * reset and idle requests to the detector thread. In synchronous mode the caller blocks on
 * syncDetect until the detector has drained the queue, then collects that call's results.
 */
package com.talbemex.dms.internal.readers.audioreader;

import android.util.Log;

import com.talbemex.dms.imported.audioflow.AudioBufferBase;
import com.talbemex.dms.imported.audioflow.AudioBufferFactory;
import com.talbemex.dms.imported.audioflow.AudioFlow;
import com.talbemex.dms.imported.utils.Metrics;
import com.talbemex.dms.internal.ReaderNotify;
import com.talbemex.dms.internal.scheduler.PerformanceTracker;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.internal.scheduler.TimeEntry;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.payload.PayloadCache;
import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReadResult;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AudioNative - Native interface to the audio watermark detector
 */
public class AudioNative extends ReaderNotify
{
	/**
	 * Asynchronous constructor: detections go out through the ReaderNotify base built from the
	 * given reader.
	 */
	public AudioNative(BaseCaptureReader reader)
	{
		super(reader);

		System.loadLibrary("AudioWatermark");
	}

	private static final String TAG = "AudioNative";
	private static final int SAMPLE_RATE = 16000;
	private static final int NUM_BUFFERS = 156;
	/**
	 * Samples per buffer; NativeAudioBuffer turns this into 1 × 2048 × 2 = 4096 bytes.
	 */
	private static final int BUFFER_SIZE = 2048;

	private final Object sync = new Object();
	private long nativeHandle;
	/**
	 * Counts 16-bit samples copied in since start(), computed as chunkSize / 2.
	 */
	private long totalSamples;
	private AudioFlow flow;
	private String decoderName;
	/**
	 * Partly filled producer buffer, kept across calls so the next incomingAudioBuffer call
	 * continues filling it.
	 */
	private AudioBufferBase currentBuffer;
	private DetectorThread detectorThread;
	/**
	 * Monitor the detector thread notifies after each pass when in synchronous mode.
	 */
	private final Object syncDetect = new Object();

	private PerformanceTracker mPerformanceTracker;

	private PayloadCache mCache = new PayloadCache();

	private boolean synchronousMode = false;

	/**
	 * Replaced at the start of each incomingAudioBuffer call and filled by parseResultString only
	 * in synchronous mode.
	 */
	private ArrayList<ReadResult> resultsSync = new ArrayList<>(); // This is safe since sync will do the resource guarding as needed

	// Flags so we can reset the native Reader from incomingAudioBuffer
	private AtomicBoolean shouldReset = new AtomicBoolean(false);
	/**
	 * Read on every detector pass and passed to nativeSetIdle as 1 or 0.
	 */
	private AtomicBoolean shouldIdle = new AtomicBoolean(false);

	private native long nativeInitialize();

	private native void nativeReceiveData(long handle, ByteBuffer buffer, int size);

	private native void nativeReset(long handle);

	private native void nativeSetIdle(long handle, int aIdleFrames);

	private native void nativeDeinitialize(long handle);

	private native void nativeEnableDiagnostics(long handle);

	private void parseResultString(String resultString)
	{
		try
		{
			// Expects a JSON array of objects. Only entries with a nonzero "detect" produce a
			// result, keyed by "cpm_path". Each detection goes out as its own one-element list; in
			// synchronous mode each is added to the call's saved list.
			JSONArray json = new JSONArray(resultString);
			for (int loop = 0; loop < json.length(); loop++)
			{
				JSONObject reading = (JSONObject) json.get(loop);
				if (reading.getInt("detect") != 0)
				{
					String payload = reading.getString("cpm_path");

					Payload readerPayload = new Payload(payload);
					ArrayList<ReadResult> prs = new ArrayList<>();
					prs.add(new ReadResult(readerPayload, null, this.mCache.isNewRead(readerPayload)));

					if (synchronousMode)
						saveResults(prs);
					else
						notifyOfReadResults(prs);
				}
			}
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Invalid JSON data returned from native detector");
		}
	}

	/**
	 * Assumes 2 bytes per sample at 16 kHz: a full 4096-byte buffer gives 4096 / 32000 = 0.128 s,
	 * truncated to 128 ms.
	 */
	private long bufferLengthToMilliseconds(int numBytes)
	{
		float bufferLengthMS;
		float numSeconds = numBytes / (float)(SAMPLE_RATE * 2);
		bufferLengthMS = numSeconds * 1000f;
		return (long) bufferLengthMS;
	}

	/**
	 * One detector pass: block in dequeueBuffer (timed as Waiting), apply any pending reset, feed
	 * the buffer to native code (timed as Reading), then return the buffer to the pool.
	 */
	private void runDetector(AudioFlow.Consumer input) throws InterruptedException
	{
		try
		{
			TimeEntry readTimer;
			TimeEntry blockedTimer = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Waiting, 0);
			AudioBufferBase buffer = input.dequeueBuffer();
			ByteBuffer byteBuffer = (ByteBuffer) buffer.getArray();

			((Buffer) byteBuffer).rewind();

			// compareAndSet clears the flag, so each request causes one reset, on this thread,
			// before the next audio reaches native code.
			if (shouldReset.compareAndSet(true, false))
			{
				nativeReset(this.nativeHandle);
			}
			mPerformanceTracker.endOperation(blockedTimer);

			// Force close timer.
			readTimer = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Reading, bufferLengthToMilliseconds(byteBuffer.remaining()));

			nativeSetIdle(this.nativeHandle, this.shouldIdle.get() ? 1 : 0);
			nativeReceiveData(this.nativeHandle, byteBuffer, byteBuffer.remaining());

			// Force close timer
			mPerformanceTracker.endOperation(readTimer);

			// Returning the buffer lets the producer reuse it, and it is what the synchronous wait
			// counts.
			input.returnBuffer(buffer);
		}
		finally
		{
			// In finally so a waiting synchronous caller is woken even when dequeue is interrupted
			// or the native call throws.
			if (synchronousMode)
			{
				synchronized (syncDetect)
				{
					syncDetect.notify();
				}
			}
		}
	}

	/**
	 * Provide audio data to the native detector for processing
	 *
	 * @param buffer - buffer containing audio data
	 * @param bufferLength - how many bytes of audio data in buffer
	 */
	public void incomingAudioBuffer(byte[] buffer, int bufferLength)
	{
		TimeEntry bufferTimer = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Buffering, 0);
		synchronized (sync)
		{
			if (0 != nativeHandle)
			{
				int buffPos = 0;
				AudioFlow.Producer output = flow.getProducerInterface();
				// Synchronous mode: getResults reflects only this call.
				clearResults();
				// Example: 3000 bytes into an empty 4096-byte buffer leave it as currentBuffer; a
				// later 2000 bytes put 1096 in to fill and queue it, then 904 into a new buffer.
				while (bufferLength > 0)
				{
					if (currentBuffer == null)
					{
						currentBuffer = output.getBuffer();
						if (null != currentBuffer)
						{
							((Buffer) currentBuffer.getArray()).clear();
						}
					}

					// No free buffer available: flush the queue and reset the detector.
					while (null == currentBuffer)
					{
						// With no free buffer, queued audio is dropped, so the detector is told to
						// reset because the stream now has a gap.
						shouldReset.set(true);
						flow.flush();
						currentBuffer = output.getBuffer();
						if (null != currentBuffer)
						{
							((Buffer) currentBuffer.getArray()).clear();
						}
					}

					ByteBuffer bb = (ByteBuffer) currentBuffer.getArray();
					int chunkSize = bb.capacity() - bb.position();

					if (chunkSize > bufferLength)
						chunkSize = bufferLength;

					bb.put(buffer, buffPos, chunkSize);

					if (bb.position() == bb.capacity())
					{
						// take the buffer and reset for next chunk
						output.putBuffer(currentBuffer);
						currentBuffer = null;
					}

					buffPos += chunkSize;
					bufferLength -= chunkSize;
					// An odd chunk size drops the half sample from the count.
					totalSamples += (chunkSize / 2);
				}

				if (this.synchronousMode)
				{
					synchronized (this.syncDetect)
					{
						try
						{
							// Waits until the detector has handed back every queued buffer; it
							// notifies after each pass. sync stays held during the wait, so stop
							// and readerEnable block until the detector notifies.
							while (flow.getNumReadyBuffers() + (currentBuffer == null ? 0 : 1) < flow.getNumBuffers())
							{
								syncDetect.wait();
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			else
			{
				Log.e(TAG, "native code is not initialized!");
			}
		}
		mPerformanceTracker.endOperation(bufferTimer);
	}

	@SuppressWarnings("WeakerAccess")
	public void clearCache()
	{
		this.mCache.clearCache();
	}

	public void configure(String decoder, int numThreads)
	{
		decoderName = decoder;
	}

	public /* All audioreaders are async */ boolean dispatchRead()
	{
		return true;
	}

	private void clearResults() { this.resultsSync = new ArrayList<>(); }

	private void saveResults(ArrayList<ReadResult> results) { this.resultsSync.addAll(results); }

	/**
	 * Returns null rather than an empty list when this call found nothing.
	 */
	private ArrayList<ReadResult> getResults()
	{
		return this.resultsSync.isEmpty() ? null : this.resultsSync;
	}

	/**
	 * Synchronous constructor: results are collected per call instead of being sent to a reader.
	 */
	public AudioNative(boolean synchronousMode)
	{
		super();
		this.synchronousMode = synchronousMode;
		System.loadLibrary("AudioWatermark");
	}

	/**
	 * Returns only this call's detections, after the detector has drained the queue, or null if
	 * there were none.
	 */
	public List<ReadResult> incomingAudioBufferSync(byte[] buffer, int bufferLength)
	{
		incomingAudioBuffer(buffer, bufferLength);
		return getResults();
	}

	/**
	 * Reports each payload to Metrics before the base class delivers the results.
	 */
	@Override
	public void notifyOfReadResults(List<ReadResult> results)
	{
		// Notify Metrics Subsystem
		for (ReadResult result : results)
		{
			Metrics.getInstance().reportReadMetric(result.getDecodedPayload());
		}

		super.notifyOfReadResults(results);
	}

	@Override
	protected void readerEnable(boolean enabled)
	{
		// This ensures we are not in the middle of a read loop when
		// we change the enable state.
		synchronized (sync)
		{

			// Call base method.
			super.readerEnable(enabled);

			// Enable/Disable the detector.
			if (!enabled)
			{
				// Disabling asks for a detector reset and flushes queued audio, so audio from
				// before the disable is not decoded after re-enabling.
				shouldReset.set(true);
				if (this.flow != null)
					this.flow.flush();
			}
		}
	}

	public void setPerformanceStrategy(BaseReader.PerformanceStrategy Strategy)
	{
		mPerformanceTracker.setPerformanceStrategy(Strategy);
	}

	/**
	 * Does nothing if already started. The flow is created once and reused after a restart; if
	 * native init returns 0, no thread starts and incoming audio is only logged as an error.
	 */
	public void start()
	{
		synchronized (sync)
		{
			if (nativeHandle != 0L)
			{
				return;
			}

			mPerformanceTracker = Scheduler.getInstance().registerReader("AudioNative", Scheduler.ReaderType.Audio, BaseReader.PerformanceStrategy.Streaming_Managed, Scheduler.ReaderPriority.Realtime);

			totalSamples = 0;

			nativeHandle = nativeInitialize();
			if (nativeHandle != 0L)
			{
				if (flow == null)
				{
					flow = new AudioFlow(NUM_BUFFERS, new BufferFactory());
				}

				detectorThread = new DetectorThread();
				detectorThread.setPriority(Thread.MAX_PRIORITY);
				detectorThread.start();
			}
			else
			{
				Log.e(TAG, "Native code initialization failed");
			}
		}
	}

	public void stop()
	{
		synchronized (sync)
		{
			if (nativeHandle == 0)
			{
				return;
			}

			// The thread is stopped before nativeDeinitialize, so no pass can run against the
			// freed handle.
			detectorThread.terminate();

			// The partial buffer goes back through the producer so that flush leaves the pool
			// empty of queued data.
			if (null != currentBuffer)
			{
				AudioFlow.Producer output = flow.getProducerInterface();
				output.putBuffer(currentBuffer);
			}

			currentBuffer = null;
			flow.flush();
			nativeDeinitialize(nativeHandle);
			nativeHandle = 0;

			Scheduler.getInstance().unregisterReader(mPerformanceTracker);
		}
	}

	private class BufferFactory implements AudioBufferFactory
	{
		@Override
		public AudioBufferBase newInstance()
		{
			return new NativeAudioBuffer(1, BUFFER_SIZE);
		}
	}

	private class NativeAudioBuffer extends AudioBufferBase
	{
		ByteBuffer nativeBuffer;

		public NativeAudioBuffer(int channels,
								 int capacity)
		{
			super(channels, capacity);

			// Two bytes per sample. The buffer is direct so the ByteBuffer passed to
			// nativeReceiveData has native memory behind it.
			nativeBuffer = ByteBuffer.allocateDirect(channels * capacity * 2);
		}

		@Override
		public Object getArray()
		{
			return nativeBuffer;
		}
	}

	private class DetectorThread extends Thread
	{
		public DetectorThread()
		{
			super(new DetectorThreadRunnable());
		}

		/**
		 * The interrupt wakes the thread out of dequeueBuffer; join is retried until it succeeds,
		 * so stop never returns while the thread still runs.
		 */
		public void terminate()
		{
			interrupt();
			while (true)
			{
				try
				{
					join();
					break;
				}
				catch (InterruptedException e)
				{
					// Keep waiting until the thread has finished
				}
			}
		}
	}

	private class DetectorThreadRunnable implements Runnable
	{
		@Override
		public void run()
		{
			AudioFlow.Consumer input = flow.getConsumerInterface();
			// Any exception from a pass, including the InterruptedException raised by terminate,
			// ends the loop.
			while (!Thread.interrupted())
			{
				try
				{
					runDetector(input);
				}
				catch (Exception e)
				{
					break;
				}
			}
		}
	}
}
