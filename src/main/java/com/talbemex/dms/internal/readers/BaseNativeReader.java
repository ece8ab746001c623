package com.talbemex.dms.internal.readers;

import android.graphics.RectF;
import android.os.Trace;
import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import com.eldazo.scanm.service.wrapper.camera.CameraWrapperBase;
import com.talbemex.dms.internal.scheduler.PerformanceTracker;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.internal.utility.FrameRateCalc;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.payload.PayloadCache;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.image.CaptureFormat;

import java.security.InvalidParameterException;
import java.util.concurrent.Semaphore;

/**
 * This class provides a common ancestor of native reader classes. It provides some common helper
 * methods.
 */
public abstract class BaseNativeReader
{
	/**
	 * One frame handed from processImage to the reader thread; the byte array is held by
	 * reference.
	 */
	private class ReadOperationData
	{
		byte[] mImageData;
		public int mWidth;
		public int mHeight;
		int mRowBytes;
		int mFrameIndex;
		boolean mIsBitmap;

		ReadOperationData(byte[] imageData, int width, int height, int rowBytes, int frameIndex,
						  boolean isBitmap)
		{
			this.mImageData = imageData;
			this.mWidth = width;
			this.mHeight = height;
			this.mRowBytes = rowBytes;
			this.mFrameIndex = frameIndex;
			this.mIsBitmap = isBitmap;
		}
	}

	private class NativeReaderRunnable implements Runnable
	{
		private boolean mShutdown;
		private ReadOperationData mData;
		private Semaphore mFrameInUse;
		private ReadResult mResult;

		/**
		 * Holds at most one pending frame. A frame that arrives while one is pending is dropped
		 * rather than queued. Its frame-in-use permit is released at once because this reader
		 * keeps no reference to it.
		 */
		void queueImage(@NonNull byte[] imageData, int width, int height, int rowBytes,
						int frameIndex, boolean isBitmap)
		{
			// Internal reader queue mechanism is currently depth 1.
			if (mData == null)
			{
				mData = new ReadOperationData(imageData, width, height, rowBytes, frameIndex,
											  isBitmap);
				mFrameAvailable.release();
			}
			else
			{
				mPerformanceTracker.signalFrameDropped(mDefaultReadDuration, true);
				mFrameInUse.release();
			}
		}

		@Override
		public void run()
		{
			while (!mShutdown)
			{
				try
				{
					// Blocks until queueImage releases a permit, one per stored frame. An
					// interrupt skips processing and falls back to the shutdown check.
					mFrameAvailable.acquire();
					beginTrace(mReaderName + " async read");
					mResult = processImageInternal(mData.mImageData, mData.mWidth, mData.mHeight,
												   mData.mRowBytes, mData.mFrameIndex,
												   mData.mIsBitmap);
					endTrace();
					// mData is cleared before the frame-in-use permit is returned, so a frame
					// queued as soon as the pool frame is freed finds the slot empty. mResult
					// keeps only the latest finished frame's result.
					mData = null;
					mFrameInUse.release();
				}
				catch (InterruptedException e)
				{
					// Interrupted while waiting; the loop re-checks the shutdown flag
				}
			}
		}

		void shutdownThread()
		{
			// The flag is set before the interrupt so the loop exits instead of waiting again once
			// the interrupt wakes it. The join waits at most 1000 ms, so the thread may still be
			// inside processImageInternal when this returns.
			mShutdown = true;
			mReaderThread.interrupt();
			try
			{
				mReaderThread.join(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		ReadResult getReadResult()
		{
			return mResult;
		}

		void setFrameInUseBarrier(Semaphore frameBarrier)
		{
			mFrameInUse = frameBarrier;
		}
	}

	/** How long to let a reader idle - currently we assume 60 fps in reader loop. */
	protected static final long mReaderFrameTimeMs = 16;

	/** This is the native pointer to the reader instance */
	protected long mInstance;

	/** The type of reader. */
	private Scheduler.ReaderType mReaderType;

	/** The name of reader. */
	private String mReaderName;

	/** Holds a reference to the cache for deduping reads. */
	private PayloadCache mCache;

	/** Keeps track of the last error. */
	protected BaseReader.ReaderError mLastError;

	/** The capture format we're configured to request from the camera wrapper. */
	protected CaptureFormat mCaptureFormat = CaptureFormat.YUV420;

	/** Meta data. */
	protected DataDictionary mMetadata = new DataDictionary();

	/** Flag to show if frame was processed. */
	protected boolean mFrameProcessed;

	/** This is the rectangle of the image that should be searched for results. */
	private RectF mReadRegion;

	/** What symbologies this reader will read. */
	protected int mSymbologies;

	/** Indicates if this is an Asynchronous reader */
	protected boolean mAsyncReader;

	/** The priority assigned to this reader. */
	private Scheduler.ReaderPriority mPriority;

	/** This is the performance tracker associated with this reader. */
	protected PerformanceTracker mPerformanceTracker;

	/** This is an array of supported barcode symbologies. */
	protected BaseReader.ImageSymbology[] mSupportedSymbologies;

	/** The thread executing the reader. */
	private Thread mReaderThread;

	/** The runnable executed by mReaderThread. */
	private NativeReaderRunnable mRunnable;

	/** Used to signal to reader thread that a frame is available. */
	private Semaphore mFrameAvailable;

	/** Enables collection of multiple timers */
	protected boolean mEnableExtendedDataLogging;

	/** Applies to Timer Reading, Utilizes the discardFramesWhileFocusing config option */
	private boolean mPerformance_DiscardWhileFocusing = true;

	// Current frame rate calculator / timers
	protected FrameRateCalc mFrameRate;

	/** If the camera information hasn't been initialized this is false */
	protected boolean mCameraInfoInitialized;

	/** Devices rotated from natural orientation have different "natural" camera orientation
	 * This stores the expected natural orientation for comparison to the actual */
	private int mCameraRotation;

	/** This is the default reader duration, meaning the time to process one frame. */
	protected long mDefaultReadDuration;

	/**
	 * Constructor for a new reader.
	 *
	 * @param name             The name of the reader.
	 * @param type             The ReaderType of the reader.
	 * @param symbologies      The symbology selector.
	 * @param options          The options values.
	 * @param captureFormat    The CaptureFormat that Reader defers to Camera
	 * @param priority         The default priority for this reader.
	 * @param bAsyncSupport    True if this reader will be executed on separate thread.
	 */
	public BaseNativeReader(String name, Scheduler.ReaderType type, int symbologies, ReaderOptions options,
							CaptureFormat captureFormat, Scheduler.ReaderPriority priority, boolean bAsyncSupport)
	{
		mCameraRotation = 0;
		mReaderName = name;
		mReaderType = type;
		mSymbologies = symbologies;
		mCache = new PayloadCache();
		mCaptureFormat = captureFormat;
		mPriority = priority;
		mAsyncReader = bAsyncSupport;
		mReaderThread = null;
		mRunnable = null;
		mEnableExtendedDataLogging = false;
		mCameraInfoInitialized = false;

		mLastError = BaseReader.ReaderError.None;
		mReadRegion = new RectF(0.0f, 0.0f, 1.0f, 1.0f);

		if (options != null)
		{
			String addValue;
			// An option enables its feature only when its value is exactly "1"; any other value
			// disables it. An absent key keeps the default: logging off, discard-while-focusing
			// on.
			addValue = options.getValue("OptionEntry7");
			if (addValue != null)
			{
				mEnableExtendedDataLogging = addValue.equals("1");
			}

			addValue = options.getValue("OptionEntry9");
			if (addValue != null)
			{
				mPerformance_DiscardWhileFocusing = addValue.equals("1");
			}
		}
	}

	static private final String TAG = "BaseNativeReader";

	/**
	 * Converts a CaptureFormat to an integer type usable in the native API.
	 *
	 * @param captureFormat A capture image format
	 *
	 * @return An integer representing the decoded output format.
	 * @throws InvalidParameterException
	 */
	protected int PixelFormatToCore(CaptureFormat captureFormat)
			throws InvalidParameterException
	{
		// Only YUV420 and ARGB8888 have native codes; any other format is logged and throws.
		int pixelFormat;
		if (captureFormat == CaptureFormat.YUV420)
		{
			pixelFormat = 1;
		}
		else if (captureFormat == CaptureFormat.ARGB8888)
		{
			pixelFormat = 4;
		}
		else
		{
			Log.e(TAG, "Invalid parameter (imageType) passed to readMark");
			throw new InvalidParameterException("Invalid parameter (imageType) passed to readMark");
		}
		return pixelFormat;
	}

	public BaseReader.ReaderError getLastError()
	{
		// A null error is reported as None.
		return (mLastError != null ? mLastError : BaseReader.ReaderError.None);
	}

	/**
	 * Calculates the height of the read region in pixels. Note that we have different expectations
	 * in portrait mode vs. landscape mode.
	 *
	 * @param in Size of the edge in pixels.
	 *
	 * @return The number of pixels for the height of the read region.
	 */
	protected int getReadRegionHeight(int in)
	{
		// At 90 and 270 degrees the frame's axes are swapped relative to the read region, so width
		// and height trade places. Take region (left 0.1, top 0.2, right 0.5, bottom 0.9),
		// rotation 90 and in = 1000: height is 0.4 × 1000 = 400 px. Rotation stays 0 until
		// initializedCameraInfo runs.
		float result = mReadRegion.height();
		if (mCameraRotation == 90 || mCameraRotation == 270)
		{
			result = mReadRegion.width();
		}
		return Math.round(result * in);
	}

	/**
	 * Calculates the x offset of the read region in pixels. Note that we have different
	 * expectations in portrait mode vs. landscape mode.
	 *
	 * @param in Size of the edge in pixels.
	 *
	 * @return The number of pixels for the x offset of the read region.
	 */
	protected int getReadRegionOffsetX(int in)
	{
		// Same example region at 90 degrees: the x offset comes from top, 0.2 × 1000 = 200 px.
		float result = mReadRegion.left;
		if (mCameraRotation == 90 || mCameraRotation == 270)
		{
			result = mReadRegion.top;
		}
		return Math.round(result * in);
	}

	/**
	 * Calculates the y offset of the read region in pixels. Note that we have different expectations
	 * in portrait mode vs. landscape mode.
	 *
	 * @param in Size of the edge in pixels.
	 *
	 * @return The number of pixels for the y offset of the read region.
	 */
	protected int getReadRegionOffsetY(int in)
	{
		// The rotated y offset is measured from the region's right edge: (1.0 - 0.5) × 1000 = 500
		// px for the example region.
		float result = mReadRegion.top;
		if (mCameraRotation == 90 || mCameraRotation == 270)
		{
			result = 1.0f - mReadRegion.right;
		}
		return Math.round(result * in);
	}

	/**
	 * Calculates the width of the read region in pixels. Note that we have different expectations in
	 * portrait mode vs. landscape mode.
	 *
	 * @param in Size of the edge in pixels.
	 *
	 * @return The number of pixels for the width of the read region.
	 */
	protected int getReadRegionWidth(int in)
	{
		// The rotated width uses the region's height: 0.7 × 1000 = 700 px for the example region.
		float result = mReadRegion.width();
		if (mCameraRotation == 90 || mCameraRotation == 270)
		{
			result = mReadRegion.height();
		}
		return Math.round(result * in);
	}

	/**
	 * Returns the read result object associated with the read operation.
	 *
	 * @return readresult object
	 */
	@SuppressWarnings("WeakerAccess")
	public ReadResult getReadResult()
	{
		// Null for synchronous readers and before initialize. For async readers this is the most
		// recently finished frame, which may not be the frame last passed to processImage.
		ReadResult result = null;

		if (mRunnable != null)
		{
			result = mRunnable.getReadResult();
		}

		return result;
	}

	/**
	 * Initialize the reader.
	 *
	 * @param ReadDurationMS Initial reader duration used in Performance Accounting
	 */
	@CallSuper
	public void initialize(long ReadDurationMS)
	{
		// Must run before processImage, shouldProcessFrame or setPerformanceStrategy, which use
		// mPerformanceTracker without a null check.
		mDefaultReadDuration = ReadDurationMS;

		mPerformanceTracker = Scheduler.getInstance().registerReader(mReaderName, mReaderType, BaseReader.PerformanceStrategy.Streaming_Managed, mPriority);

		if (mAsyncReader)
		{
			// Starts with no permits, so the reader thread blocks until the first frame is queued.
			mFrameAvailable = new Semaphore(0);
			mRunnable = new NativeReaderRunnable();
			mReaderThread = new Thread(mRunnable);
			mReaderThread.start();
		}

		mFrameRate = new FrameRateCalc(mReaderName);
	}

	/**
	 * Initialize the Camera's rotation
	 */
	protected void initializedCameraInfo()
	{
		// Without a camera wrapper the rotation stays 0, yet the flag below is still set, so the
		// orientation is not fetched again.
		CameraWrapperBase CameraWrapper = CameraWrapperBase.get();
		if (CameraWrapper != null)
			mCameraRotation = CameraWrapper.getOrientation();

		// We only try once, the camera won't change
		mCameraInfoInitialized = true;
	}

	/**
	 * Sends a frame to the underlying reader. Asynchronous readers queue the frame for the reader
	 * thread and return null; otherwise the frame is processed on the calling thread.
	 *
	 * @param imageData   The gray scale image data.
	 * @param imageWidth  The width of the image in pixels.
	 * @param imageHeight The height of the image in pixels.
	 * @param rowBytes    The number of bytes per row of data.
	 * @param id          The id of the frame (used only when reading resource marks).
	 * @param isBitmap    Indicates if this is a bitmap (true) or a raw array (false).
	 *
	 * @return ReadResult of the operation
	 */
	@SuppressWarnings("WeakerAccess")
	public ReadResult processImage(@NonNull byte[] imageData, int imageWidth, int imageHeight,
								   int rowBytes, int id, boolean isBitmap)
	{
		// Async readers return null here, and the result is fetched later through getReadResult.
		// An async reader that is not initialized, or has been uninitialized, processes the frame
		// on the caller's thread instead.
		if (mAsyncReader && (mRunnable != null))
		{
			mRunnable.queueImage(imageData, imageWidth, imageHeight, rowBytes, id, isBitmap);
			return null;
		}
		else
		{
			ReadResult result = null;

			beginTrace(mReaderName + " sync read");
			result = processImageInternal(imageData, imageWidth, imageHeight,
										  rowBytes, id, isBitmap);
			endTrace();

			return result;
		}
	}

	/**
	 * Set Semphore pipe shared with Camerawrapper, this semaphore will be acquired when
	 * the reader is holding a reference to the Frame and the frame can't be released back
	 * to the pool.
	 *
	 * @param sem Semphore to acquire
	 */
	public void setFrameInUseSemphore(Semaphore sem)
	{
		// Only takes effect after initialize on an async reader; before that the semaphore is
		// ignored. Async readers need it set before the first frame, since the reader thread
		// releases it after every frame.
		if (mRunnable != null)
		{
			mRunnable.setFrameInUseBarrier(sem);
		}
	}

	/**
	 * Returns True if we want to process additional frames, this logic is based on current performance strategy, current state of the Scheduler
	 * and configurationoption to optionally discard frames during focusing
	 * Since the frames are Discarded early in the pipeline, we account for it using dropFrame.
	 */
	@SuppressWarnings("SameReturnValue")
	protected boolean shouldProcessFrame()
	{
		// Apply the performance strategy to validate this read should be attempted.
		boolean shouldProcessFrame = mPerformanceTracker.shouldExecuteRead();

		// dropFrame gets false only when the frame is discarded because the camera is focusing;
		// drops decided by the strategy pass true.
		boolean notFocusing = true;
		if (shouldProcessFrame)
		{
			if (mPerformance_DiscardWhileFocusing)
			{
				CameraWrapperBase wrapper = CameraWrapperBase.get();
				// Without a camera wrapper the focus check is skipped and the strategy's decision
				// stands.
				if (wrapper != null)
				{
					notFocusing = !wrapper.isFocusing();
					shouldProcessFrame = notFocusing;
				}
			}
		}

		if (!shouldProcessFrame)
		{
			mPerformanceTracker.dropFrame(mDefaultReadDuration, notFocusing);
		}

		return shouldProcessFrame;
	}

	/**
	 * Uninitialize the reader. If the reader was previously uninitialized this does nothing. All overrides should call the base method.
	 */
	@CallSuper
	public void uninitialize()
	{
		// The tracker is unregistered before the thread stops. Afterwards mRunnable is null, so a
		// later processImage runs synchronously.
		Scheduler.getInstance().unregisterReader(mPerformanceTracker);

		if (mRunnable != null)
		{
			mRunnable.shutdownThread();
			mRunnable = null;
			mReaderThread = null;
		}
	}

	/**
	 * Standard Call to Begin Debug Profiler Section
	 *
	 * @param name section name
	 */
	protected void beginTrace(String name)
	{
		// Android Trace sections are per thread, so each beginTrace must be matched by endTrace on
		// the same thread.
		Trace.beginSection(name);
	}

	/**
	 * Clears the cache, forcing the next read to not be a duplicate.
	 */
	public void clearCache()
	{
		mCache.clearCache();
	}

	/**
	 * Clears the last error.
	 */
	@SuppressWarnings("WeakerAccess")
	public void clearLastError()
	{
		mLastError = BaseReader.ReaderError.None;
	}

	/**
	 * Standard Call to End Debug Profiler Section
	 */
	protected void endTrace()
	{
		Trace.endSection();
	}

	/**
	 * Returns the image type preferred by the reader.
	 *
	 * @return The CaptureFormat.
	 */
	public CaptureFormat getCaptureFormat()
	{
		return (mCaptureFormat);
	}

	/**
	 * Returns the meta data for a reader.
	 *
	 * @return The DataDictionary containing the metadata for the reader.
	 */
	public DataDictionary getMetadata()
	{
		return (mMetadata);
	}
	/**
	 * Accessor for mReaderName
	 */
	public String getReaderName()
	{
		return mReaderName;
	}
	/**
	 * Accessor for mReaderType
	 */
	public Scheduler.ReaderType getReaderType()
	{
		return mReaderType;
	}

	/**
	 * Returns the symbologies for this reader
	 *
	 * @return The symbology selector for this reader.
	 */
	public int getSymbologies()
	{
		return (mSymbologies);
	}

	public boolean isFrameProcessed()
	{
		return mFrameProcessed;
	}

	/**
	 * Checks if a read result is a new read or not.
	 *
	 * @param payload A Payload for a new read result.
	 *
	 * @return True if the read is new since the last call to read()
	 */
	public boolean isNewRead(@NonNull Payload payload)
	{
		return (mCache.isNewRead(payload));
	}

	/**
	 * This method should be implemented by derived classes to process the underlying readers.
	 *
	 * @param imageData   The image data.
	 * @param imageWidth  The image width in pixels.
	 * @param imageHeight The image height in pixels.
	 * @param rowBytes    The row bytes.
	 * @param id          The frame index.
	 * @param bitmap      The bitmap.
	 */
	abstract protected ReadResult processImageInternal(byte[] imageData, int imageWidth,
														   int imageHeight, int rowBytes, int id,
														   boolean bitmap);

	/**
	 * Sets the image type preferred by the reader.
	 *
	 * @param captureFormat The CaptureFormat.
	 */
	public void setCaptureFormat(CaptureFormat captureFormat)
	{
		mCaptureFormat = captureFormat;
	}

	public void setPerformanceStrategy(BaseReader.PerformanceStrategy Strategy)
	{
		mPerformanceTracker.setPerformanceStrategy(Strategy);
	}

	/**
	 * Sets the read region to search for results. {0.0, 0.0, 1.0, 1.0} is the whole image.
	 */
	public void setReadRegion(RectF region)
	{
		// The RectF is stored by reference, so later changes to the caller's object affect the
		// next read. Values are fractions of the frame, not pixels.
		mReadRegion = region;
	}

}
