/*
 * Runs the preview through camera2 when CameraWrapperBase.useCamera2() is true, and falls back to
 * the camera1 path of Camera1SurfaceView otherwise. When a surface appears, it is wrapped in a
 * Surface and handed to Camera2Wrapper. Each Image the wrapper delivers is converted to YVU bytes
 * on a background HandlerThread and passed to the CameraHelperAdaptive held by the wrapper.
 * Destroying the surface stops the preview and releases the Surface. While the surface lives,
 * INVISIBLE stops and VISIBLE restarts a camera2 run begun from onSurfaceTextureAvailable, and
 * startCamera and stopCamera route the base class's scheduled calls to camera2 or camera1.
 */
package com.eldazo.scanm.service.wrapper.camera;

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

import com.talbemex.dms.helpers.camerahelper.Planar;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2SurfaceView extends Camera1SurfaceView {

    private static String logTag = Camera2SurfaceView.class.getName();
    private Camera2Wrapper camera2Wrapper;
    private HandlerThread handlerThread;
    private Handler backgroundHandler;
    private Surface previewSurface = null;
    /**
     * True only after onSurfaceTextureAvailable has started camera2; it gates the visibility
     * restarts.
     */
    private boolean camera2Running = false;
    /**
     * Set from surface destroy until the next surface appears; during that time visibility changes
     * must not start the camera.
     */
    private boolean surfaceDestroyed = false;

    /**
     * Constructor for Layout XML
     * @param context the application context
     * @param attrs Attribute set
     */
    public Camera2SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The base constructor has already run the camera1 setup; this adds the camera2 setup.
        initCamera2Surface();
    }

    /**
     * Constructor
     * @param context the application context
     */
    public Camera2SurfaceView(Context context)  {
        super(context);
        initCamera2Surface();
    }

    /**
     * Returns a byte array in YUV format from a camera 2 image
     * @param image the image
     * @return a byte array
     */
    private byte[] convertImageToYuv(Image image) {
        int h = image.getHeight();
        int w = image.getWidth();
        // The output buffer comes from Camera2Wrapper sized for this frame; clear and then flip
        // leave its position at 0 before packing.
        ByteBuffer pixelBuffer = Camera2Wrapper.get().getFrameBuffer(w, h);
        ((Buffer) pixelBuffer).clear();
        Image.Plane[] planes = image.getPlanes();
        int bufferPlanePixStep = planes[1].getPixelStride();
        int bufferPlaneRowStride = planes[1].getRowStride();
        int uvInterleavedWidth = w;
        // A U-plane row stride below the width means half-width chroma rows: w 1280 with row
        // stride 640 gives 640, while an interleaved row stride of 1280 keeps 1280.
        if (bufferPlaneRowStride < uvInterleavedWidth) {
            uvInterleavedWidth /= 2;
        }

        int vBufferSize = planes[1].getBuffer().capacity();
        // Chroma rows are the plane capacity divided by its row stride, for example 230400 / 640 =
        // 360.
        int uvInterleavedHeight = vBufferSize / planes[1].getRowStride();
        Planar.packYvuInterleaved(
                ((Buffer) pixelBuffer).flip(),
                planes[0].getBuffer(),
                planes[1].getBuffer(),
                planes[2].getBuffer(),
                w,
                h,
                uvInterleavedWidth,
                uvInterleavedHeight,
                bufferPlanePixStep,
                bufferPlaneRowStride);
        // array() returns the buffer's backing array itself, so the buffer must be array-backed.
        return pixelBuffer.array();
    }

    /**
     * Sets up the surface for the camera 2 API
     */
    private void initCamera2Surface() {
        // Nothing is set up in the layout editor, under camera1, or before a wrapper exists;
        // initializeSurface tries again later.
        if (isInEditMode() || !CameraWrapperBase.useCamera2() || !hasCameraWrapper()) return;
        // Registers this view to receive its own surface callbacks.
        setSurfaceTextureListener(this);
        surfaceInitialized = true;
    }

    /**
     * Starts the camera 2 preview and passes its frames to the camera helper
     * @return true if successful
     */
    private boolean startCamera2() {
        camera2Wrapper = Camera2Wrapper.get();
        if (camera2Wrapper != null) {
            camera2Wrapper.setCameraListener(cameraNotify);
            // The background thread is created once and reused until stopCamera2 quits it.
            if (handlerThread == null) {
                handlerThread = new HandlerThread(logTag);
                handlerThread.start();
                backgroundHandler = new Handler(handlerThread.getLooper());
            }

            camera2Wrapper.setSurface(previewSurface);
            // The cast requires the wrapper's camera object to be a CameraHelperAdaptive.
            CameraHelperAdaptive helper = (CameraHelperAdaptive) Camera2Wrapper.get().getCameraObject();

            camera2Wrapper.setImageReceiver(new Camera2Wrapper.ImageReceiver(camera2Wrapper.getMaxImageBuffers()) {
                @Override
                public void receiveImage(final Image image) {
                    if (image != null) {
                        // acquire is taken before posting, and release after the image is closed,
                        // so the count follows images held by pending work; the receiver is built
                        // with getMaxImageBuffers.
                        acquire();
                        final int imageWidth = image.getWidth();
                        final int imageHeight = image.getHeight();
                        backgroundHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    byte[] yuv = convertImageToYuv(image);
                                    // The image is closed as soon as its bytes are copied out and
                                    // before the helper runs, so the camera can reuse it while the
                                    // frame is processed.
                                    image.close();
                                    release();
                                    helper.onPreviewFrame(yuv, imageWidth, imageHeight);
                                } catch (IllegalStateException e) {
                                   // The frame can no longer be read; drop it
                                }
                            }
                        });
                    }
                }
            });

            cameraRunning = camera2Wrapper.startPreview();
            return cameraRunning;
        }
        return false;
    }

    private void stopCamera2() {
        if (camera2Wrapper != null) {
            camera2Wrapper.stopPreview();
            camera2Wrapper.removeCameraListener(cameraNotify);
        }
        if (handlerThread != null) {
            // quitSafely lets frame conversions that are already posted finish before the looper
            // ends. Clearing the fields makes the next start create a fresh thread.
            handlerThread.quitSafely();
            handlerThread = null;
            backgroundHandler = null;
        }
        cameraRunning = false;
    }

    @Override
    public void initializeSurface() {
        super.initializeSurface();
        if (!surfaceInitialized) {
            initCamera2Surface();
        }
    }

    @Override
    public boolean isCameraRunning() {
        return cameraRunning;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureAvailable(surface, width, height);
        camera2Running = false;
        // A new Surface wraps each texture; the previous one was released in
        // onSurfaceTextureDestroyed.
        previewSurface = new Surface(surface);
        if (!cameraRunning && CameraWrapperBase.useCamera2()) {
            if (startCamera2()) {
                Log.i(logTag, "Using Camera2 API");
                camera2Running = true;
            }
        }
        surfaceDestroyed = false;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The base call handles the camera1 stop and the screen receiver. Under camera2 only the
        // preview stops here, while the listener and the handler thread stay until stopCamera2.
        boolean result = super.onSurfaceTextureDestroyed(surface);
        if (CameraWrapperBase.useCamera2()) {
            if (camera2Wrapper != null) {
                camera2Wrapper.stopPreview();
            }
            result = true;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        cameraRunning = false;
        surfaceDestroyed = true;
        return result;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureSizeChanged(surface, width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        super.onSurfaceTextureUpdated(surface);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (camera2Running && !surfaceDestroyed) {
            // Only INVISIBLE and VISIBLE act; GONE leaves the camera as it is.
            if (View.INVISIBLE == visibility) {
                if(cameraRunning) {
                    stopCamera2();
                }
            }
            else if (View.VISIBLE == visibility) {
                if (!cameraRunning) {
                    startCamera2();
                }
            }
        }
    }

    @Override
    public synchronized boolean startCamera() {
        if (CameraWrapperBase.useCamera2()) {
            // If camera2 fails to start, the camera1 path is tried instead.
            if (!startCamera2()) {
                return super.startCamera();
            }
            return false;
        }
        return super.startCamera();
    }

    @Override
    public synchronized void stopCamera() {
        if (CameraWrapperBase.useCamera2()) {
            stopCamera2();
        }
        else {
            super.stopCamera();
        }
    }
}
