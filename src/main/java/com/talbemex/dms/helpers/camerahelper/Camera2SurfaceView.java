/*
 * Runs the preview through Camera2Wrapper when CameraWrapperBase.useCamera2() is true and leaves
 * the work to Camera1SurfaceView otherwise. When the surface appears it is wrapped in a Surface,
 * and startPreview installs an image receiver. Each Image goes to a background HandlerThread, is
 * packed into one YVU buffer, closed, and passed to the CameraHelperAdaptive's onPreviewFrame.
 * startCamera and stopCamera override the base ones, so the base class's queued requests,
 * including those from screen broadcasts, reach the Camera2 path. Visibility changes pause and
 * resume the preview only after a Camera2 start succeeded and while the surface exists.
 */
package com.talbemex.dms.helpers.camerahelper;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Used to support the Camera2 API for Android. Note that this requires Android version 21 or later.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2SurfaceView extends Camera1SurfaceView {
    private static String TAG = Camera2SurfaceView.class.getName();

    private Surface mSurface = null;
    private Camera2Wrapper mPreviewer;
    private HandlerThread mFrameThread;
    private Handler mFrameHandler;
    /**
     * True only when the last onSurfaceTextureAvailable started a Camera2 preview;
     * onVisibilityChanged acts only then.
     */
    private boolean mCamera2Success = false;
    /**
     * Set when the surface is destroyed and cleared when it is available again;
     * onVisibilityChanged does nothing while it is true.
     */
    private boolean mIsSurfaceDestroyed = false;

    public Camera2SurfaceView(Context context) {
        // The base constructor's setup returns early under Camera2, so this class's own setup does
        // the Camera2 registration.
        super(context);
        setup();
    }

    public Camera2SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    /**
     * Packs the three planes into the conversion buffer from Camera2Wrapper and returns its
     * backing array. Chroma width is width/2 when plane 1's row stride is below width, else width;
     * chroma rows are that plane's capacity over its row stride. For 640x480 with row stride 320
     * and capacity 76800, that gives 320 and 240.
     */
    private byte[] packYVU(final Image image) {
        int height = image.getHeight();
        int width = image.getWidth();

        ByteBuffer temp = Camera2Wrapper.get().getConversionBuffer(width, height);
        ((Buffer) temp).clear();
        Planar.packYvuInterleaved(((Buffer) temp).flip(),
                image.getPlanes()[0].getBuffer(),
                image.getPlanes()[1].getBuffer(),
                image.getPlanes()[2].getBuffer(),
                width,
                height,
                image.getPlanes()[1].getRowStride() < width ? width / 2 : width,
                image.getPlanes()[1].getBuffer().capacity() / image.getPlanes()[1].getRowStride(),
                image.getPlanes()[1].getPixelStride(),
                image.getPlanes()[1].getRowStride());

        return temp.array();
    }

    private void setup() {
        if (!isInEditMode()) {
            if (CameraWrapperBase.useCamera2()) {
                if (haveCameraObject()) {
                    setSurfaceTextureListener(this);
                    mInitialized = true;
                }
            }
        }
    }

    private boolean startPreview() {
        // The listener is set on each start and removed in stopPreview.
        mPreviewer = Camera2Wrapper.get();
        if (mPreviewer == null) {
            return false;
        }

        mPreviewer.setCameraListener(mNotify);

        // The frame thread is created once and reused until stopPreview quits it.
        if (mFrameThread == null) {
            mFrameThread = new HandlerThread(TAG);
            mFrameThread.start();
            mFrameHandler = new Handler(mFrameThread.getLooper());
        }

        mPreviewer.setSurface(mSurface);

        // The camera object must be a CameraHelperAdaptive, or this cast throws
        // ClassCastException.
        final CameraHelperAdaptive helper = (CameraHelperAdaptive) Camera2Wrapper.get().getCameraObject();
        Camera2Wrapper.ImageReceiver imageReceiver = new Camera2Wrapper.ImageReceiver(mPreviewer.getMaxImageBuffers()) {

            @Override
            public void receiveImage(final Image image) {
                if (image != null) {
                    // Counts the image as held until releaseInProgress runs after it is closed on
                    // the frame thread.
                    addInProgress();

                    // Size is read before posting because the image is closed before
                    // onPreviewFrame runs, and a closed Image throws on access.
                    final int w = image.getWidth();
                    final int h = image.getHeight();

                    mFrameHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final byte[] tempBuffer = packYVU(image);
                                image.close();
                                releaseInProgress();

                                // onPreviewFrame runs on the frame thread, not the UI thread.
                                helper.onPreviewFrame(tempBuffer, w, h);
                            }
                            catch (IllegalStateException e) {
                                /* Ignore */
                            }
                        }
                    });
                }
            }
        };
        mPreviewer.setImageReceiver(imageReceiver);

        mCameraRunning = mPreviewer.startPreview();
        return mCameraRunning;
    }

    private void stopPreview() {
        if (mPreviewer != null) {
            mPreviewer.stopPreview();

            mPreviewer.removeCameraListener(mNotify);
        }

        if (mFrameThread != null) {
            // quitSafely lets frame tasks that are already due finish before the looper ends; the
            // next startPreview makes a new thread.
            mFrameThread.quitSafely();
            mFrameThread = null;
            mFrameHandler = null;
        }

        mCameraRunning = false;
    }

    @Override
    public void initializeSurface() {
        // The base call runs Camera1 setup, which returns at once under Camera2, so this class's
        // setup follows when still uninitialized.
        super.initializeSurface();
        if (!mInitialized) {
            setup();
        }
    }

    /**
     * @see TextureView.SurfaceTextureListener
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The base call registers the screen receiver and, under Camera1 only, queues the Camera1
        // start.
        super.onSurfaceTextureAvailable(surfaceTexture, width, height);
        mCamera2Success = false;
        mSurface = new Surface(surfaceTexture);

        // Under Camera1 the Surface is still made, but no preview starts here.
        if (!mCameraRunning && CameraWrapperBase.useCamera2()) {
            if (startPreview()) {
                Log.i(TAG, "Using Camera2 API");
                mCamera2Success = true;
            }
        }
        mIsSurfaceDestroyed = false;
    }

    /**
     * @see TextureView.SurfaceTextureListener
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        boolean result = super.onSurfaceTextureDestroyed(surface);
        // Only the wrapper's preview is stopped here; the frame thread and the listener remain
        // until stopPreview runs.
        if (CameraWrapperBase.useCamera2()) {
            if (mPreviewer != null) {
                mPreviewer.stopPreview();
            }
            result = true;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        mCameraRunning = false;
        mIsSurfaceDestroyed = true;
        return result;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // GONE is not handled, so only VISIBLE and INVISIBLE change the preview.
        if (mCamera2Success && !mIsSurfaceDestroyed) {
            switch (visibility) {
                case View.VISIBLE:
                    if (!mCameraRunning) {
                        startPreview();
                    }
                    break;

                case View.INVISIBLE:
                    if (mCameraRunning) {
                        stopPreview();
                    }
                    break;
            }
        }
    }

    @Override
    public synchronized boolean startCamera() {
        if (CameraWrapperBase.useCamera2()) {
            // If the Camera2 preview fails, the flag is set and the base Camera1 start is tried.
            if (!startPreview()) {
                mForceUseOfCamera1Api = true;
                return super.startCamera();
            }
            return true;
        }
        else {
            return super.startCamera();
        }
    }

    @Override
    public synchronized void stopCamera() {
        if (CameraWrapperBase.useCamera2()) {
            stopPreview();
        }
        else {
            super.stopCamera();
        }
    }

    /**
     * @return true if camera is open and capturing frames into the callback
     */
    @Override
    public boolean isCameraRunning() {
        return mCameraRunning;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureSizeChanged(surface, width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        super.onSurfaceTextureUpdated(surface);
    }
}
