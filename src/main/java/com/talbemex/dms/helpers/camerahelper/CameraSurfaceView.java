/*
 * Shows the camera preview on a TextureView and hands its SurfaceTexture to the current
 * CameraWrapperBase whenever the texture appears or goes away. On arrival the texture is first
 * cleared to black through a short-lived EGL context, then passed to the superclass, and last to
 * one extra listener. The constructors that take attributes store the view in the
 * CameraInstanceData singleton so other code can reach it, and make the view its own texture
 * listener so the callbacks below run.
 */
package com.talbemex.dms.helpers.camerahelper;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import androidx.annotation.RequiresPermission;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * CameraSurfaceView wraps the {@link TextureView}, {@link TextureView.SurfaceTextureListener}, and {@link CameraInstanceData} classes together to provide
 * persistence of the surface that can be used for processing an image.
 */
public class CameraSurfaceView extends Camera2SurfaceView {
    private static final String TAG = "CameraSurfaceView";

    /**
     * One slot for a forwarded listener; null means events stop at the superclass.
     */
    private TextureView.SurfaceTextureListener mListener;

    /**
     * Unlike the other constructors, this one does not register the view with CameraInstanceData;
     * it listens to itself only once setup finds a camera object.
     */
    public CameraSurfaceView(Context context) {
        super(context);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // With no wrapper yet, mForceUseOfCamera1Api keeps its inherited value; otherwise Camera1
        // is forced whenever the current wrapper is not the Camera2 one.
        CameraWrapperBase wrapperBase = CameraWrapperBase.get();
        if (wrapperBase != null) {
            mForceUseOfCamera1Api = !wrapperBase.isCamera2WrapperObject();
        }

        CameraInstanceData instanceData = CameraInstanceData.getInstance();
        if (instanceData != null) {
            // setSurface also passes any listener already held by CameraInstanceData into
            // addSurfaceTextureListener, so a listener set before this view existed still receives
            // events.
            instanceData.setSurface(this);
            setSurfaceTextureListener(this);
        }
    }

    public CameraSurfaceView(Context context, AttributeSet attrs, boolean forceUseOfCamera1Api) {
        super(context, attrs);

        // The caller's choice is used as given, without asking the wrapper.
        this.mForceUseOfCamera1Api = forceUseOfCamera1Api;

        CameraInstanceData instanceData = CameraInstanceData.getInstance();
        if (instanceData != null) {
            instanceData.setSurface(this);
            setSurfaceTextureListener(this);
        }
    }

    /**
     * Replaces rather than adds, so a second call drops the earlier listener.
     */
    public void addSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        this.mListener = listener;
    }

    // Clears the surface to black using a temporary EGL context.
    private void clearSurface(SurfaceTexture st) {
        if (st == null)
            return;

        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        egl.eglInitialize(display, null);

        // EGL reads key/value pairs up to the first EGL_NONE key, so the config asked for is 8-bit
        // RGBA renderable by OpenGL ES 2.
        int[] configAttributes =
                {
                        EGL10.EGL_RED_SIZE, 8,
                        EGL10.EGL_GREEN_SIZE, 8,
                        EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_ALPHA_SIZE, 8,
                        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL10.EGL_NONE, 0,      /* placeholder for recordable [@-3] */
                        EGL10.EGL_NONE
                };

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        egl.eglChooseConfig(display, configAttributes, configs, 1, numConfigs);
        // Takes the first match; at most one config is requested.
        EGLConfig config = configs[0];

        // Client version 2 matches the ES 2 renderable bit requested in the config.
        int[] attrib_list = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);

        EGLSurface eglSurface = egl.eglCreateWindowSurface(display, config, st, new int[]{
                EGL10.EGL_NONE
        });
        // Clearing to (0,0,0,1) gives opaque black, and the swap pushes that frame into the
        // SurfaceTexture.
        egl.eglMakeCurrent(display, eglSurface, eglSurface, context);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        egl.eglSwapBuffers(display, eglSurface);
        // Teardown runs in reverse: the window surface goes first, the context is unbound before
        // it is destroyed, and the display is terminated last, so the texture is left free for its
        // next producer.
        egl.eglDestroySurface(display, eglSurface);
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroyContext(display, context);
        egl.eglTerminate(display);
    }

    /**
     * If the TextureView is currently available, posts a call to the onSurfaceTextureAvailable method on the camera
     * handler.
     *
     * @return {@code true} if the TextureView is available.
     */
    @RequiresPermission(android.Manifest.permission.CAMERA)
    public boolean notifySurfaceTextureAvailable() {
        // The callback runs on the camera handler thread, not the caller's, so it happens after
        // this method returns.
        if (isAvailable()) {
            Camera1SurfaceView.mCameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSurfaceTextureAvailable(getSurfaceTexture(), getWidth(), getHeight());
                }
            });
        }
        // Availability is read again after posting; true means a call was queued unless the view
        // became unavailable in between.
        return isAvailable();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "SURF: onSurfaceTextureAvailable");

        // The wrapper gets the texture first, then it is cleared to black, then the superclass and
        // the listener see it.
        CameraWrapperBase ccb = CameraWrapperBase.get();
        if(ccb != null)
            ccb.setSurfaceTexture(surface);

        clearSurface(surface);
        super.onSurfaceTextureAvailable(surface, width, height);
        if (mListener != null) {
            mListener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i(TAG, "SURF: onSurfaceTextureDestroyed");

        CameraWrapperBase ccb = CameraWrapperBase.get();
        if(ccb != null)
            ccb.setSurfaceTexture(null);

        // Either side returning true makes the result true, and per the TextureView contract the
        // view then releases the SurfaceTexture itself.
        boolean result = super.onSurfaceTextureDestroyed(surface);
        if (mListener != null) {
            result |= mListener.onSurfaceTextureDestroyed(surface);
        }

        return result;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "SURF: onSurfaceTextureSizeChanged");

        // Superclass first, then the forwarded listener, the same order as the other callbacks.
        super.onSurfaceTextureSizeChanged(surface, width, height);
        if (mListener != null) {
            mListener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Runs for each new frame, which is why it is the one callback that does not log.
        super.onSurfaceTextureUpdated(surface);
        if (mListener != null) {
            mListener.onSurfaceTextureUpdated(surface);
        }
    }
}
