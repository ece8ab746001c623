package com.eldazo.scanm.service.wrapper.camera;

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
 * An override of the Camera SurfaceView for internal use.
 */
public class CameraSurfaceView extends
        Camera2SurfaceView
{
    /**
     * Holds at most one listener: each addSurfaceTextureListener call replaces the previous one.
     */
    private TextureView.SurfaceTextureListener surfaceTextureListener;

    /**
     * Constructs a CameraSurfaceView object.
     *
     * @param context   The application Context.
     */
    public CameraSurfaceView(Context context)
    {
        // This constructor neither registers with CameraInstanceData nor sets itself as the
        // TextureView listener, so the overrides below get no callbacks.
        super(context);
    }

    /**
     * Constructs a CameraSurfaceView object and registers it
     * with the CameraInstanceData singleton.
     *
     * @param context       The Context object that contains the
     *                      new CameraSurfaceView.
     * @param attrs         The AttributeSet for the new SurfaceView.
     */
    public CameraSurfaceView(Context context,
                             AttributeSet attrs)
    {
        super(context, attrs);

        CameraWrapperBase cameraBase = CameraWrapperBase.get();
        if (cameraBase != null)
        {
            // The return value is not used.
            cameraBase.isCamera2Wrapper();
        }

        CameraInstanceData instanceData = CameraInstanceData.getInstance();
        if (instanceData != null)
        {
            instanceData.setSurfaceView(this);
            // The view is its own TextureView listener. The listener stored through
            // addSurfaceTextureListener is called from the overrides below.
            setSurfaceTextureListener(this);
        }
    }

    /**
     * Constructs a CameraSurfaceView object and registers it
     * with the CameraInstanceData singleton.
     *
     * @param context       The Context object for the Camera API.
     * @param attrs         The AttributeSet for the new SurfaceView.
     * @param ignore        Ignored argument, used to create the signature.
     */
    public CameraSurfaceView(Context context,
                             AttributeSet attrs,
                             boolean ignore)
    {
        // Same as the two-argument constructor, but without the CameraWrapperBase call.
        super(context, attrs);

        CameraInstanceData instanceData = CameraInstanceData.getInstance();
        if (instanceData != null)
        {
            instanceData.setSurfaceView(this);
            setSurfaceTextureListener(this);
        }
    }

    /**
     * Draws a black image onto the provided SurfaceTexture.
     *
     * @param surfaceTexture   The SurfaceTexture to clear.
     */
    private void clearSurfaceTexture(SurfaceTexture surfaceTexture)
    {
        if (surfaceTexture == null)
            return;

        // Initialize EGL.
        EGL10 egl = (EGL10) EGLContext.getEGL();
        // Builds a temporary EGL display, context and surface on each call, and tears them all
        // down before returning.
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, null);
        // Asks for an RGBA 8888 config that supports OpenGL ES 2.
        int[] configAttributes =
                {
                        EGL10.EGL_RED_SIZE, 8,
                        EGL10.EGL_GREEN_SIZE, 8,
                        EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_ALPHA_SIZE, 8,
                        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL10.EGL_NONE, 0,
                        EGL10.EGL_NONE
                };

        // Receives the number of matching configs. Only the first config found is used.
        int[] numConfigs = {0};
        EGLConfig[] configs = new EGLConfig[1];
        egl.eglChooseConfig(display, configAttributes, configs, 1, numConfigs);
        EGLConfig eglConfig = configs[0];

        // Client version 2 matches the ES2 renderable bit requested above.
        EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT,
                new int[]
                        {
                                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                                EGL10.EGL_NONE
                        });

        // The EGL window surface connects as the texture's producer. Destroying it below releases
        // that connection so another producer can attach.
        EGLSurface eglSurface = egl.eglCreateWindowSurface(display, eglConfig, surfaceTexture,
                new int[]
                        {
                                EGL10.EGL_NONE
                        });

        egl.eglMakeCurrent(display, eglSurface, eglSurface, context);

        // Now the actual painting.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The swap pushes the black frame to the texture, so the view shows black instead of stale
        // content.
        egl.eglSwapBuffers(display, eglSurface);
        egl.eglDestroySurface(display, eglSurface);

        // Finished, so release resources.
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroyContext(display, context);
        egl.eglTerminate(display);
    }

    /**
     * Stores a listener that receives the surface texture callbacks
     * after this view has handled them.
     *
     * @param surfaceTextureListener   The TextureView.SurfaceTextureListener instance.
     */
    public void addSurfaceTextureListener(TextureView.SurfaceTextureListener surfaceTextureListener)
    {
        this.surfaceTextureListener = surfaceTextureListener;
    }

    /**
     * Explicitly notifies the surface texture that it is available, for situations where
     * the system doesn't invoke the callback.
     *
     * @return  True if the surface texture is available.
     */
    @RequiresPermission("android.permission.CAMERA")
    public boolean notifySurfaceTextureAvailable()
    {
        // Posts to the main handler so the callback runs on the UI thread, like the system
        // callback. The call happens later, so a true result does not mean it has run.
        if (isAvailable())
        {
            Camera1SurfaceView.mainHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The texture and size are read when the runnable runs, not when it is posted.
                    onSurfaceTextureAvailable(getSurfaceTexture(),
                            getWidth(), getHeight());
                }
            });
        }

        return isAvailable();
    }

    /**
     * Calls the CameraBase setSurfaceTexture method, clears the texture,
     * then calls the same method on the superclass, then any registered
     * SurfaceTextureListener callback.
     *
     * @param surfaceTexture   The available SurfaceTexture.
     * @param width            The width.
     * @param height           The height.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture,
                                          int width,
                                          int height)
    {
        Log.i("CameraSurfaceView", "SURF: onSurfaceTextureAvailable");
        // The camera receives the texture before the clear and before super and the listener are
        // called.
        CameraWrapperBase cameraBase = CameraWrapperBase.get();
        if (cameraBase != null)
            cameraBase.setSurfaceTexture(surfaceTexture);

        clearSurfaceTexture(surfaceTexture);

        super.onSurfaceTextureAvailable(surfaceTexture, width, height);

        // The listener is invoked last.
        if (surfaceTextureListener != null)
            surfaceTextureListener.onSurfaceTextureAvailable(surfaceTexture,
                    width, height);
    }

    /**
     * Calls the CameraBase setSurfaceTexture method with a null,
     * then the same method further up in the inheritance hierarchy,
     * and the corresponding callback for any registered
     * SurfaceTextureListener.
     *
     * @param surfaceTexture   The SurfaceTexture that is destroyed.
     * @return                 True if the superclass or the listener
     *                         returned true.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
    {
        Log.i("CameraSurfaceView", "SURF: onSurfaceTextureDestroyed");

        // The camera is detached first, before super may release the texture.
        CameraWrapperBase cameraBase = CameraWrapperBase.get();
        if (cameraBase != null)
            cameraBase.setSurfaceTexture(null);

        boolean result = super.onSurfaceTextureDestroyed(surfaceTexture);

        if (surfaceTextureListener != null)
            return result | surfaceTextureListener.onSurfaceTextureDestroyed(surfaceTexture);

        return result;
    }

    /**
     * Calls the same method further up in the inheritance hierarchy,
     * and an (optional) listener on that SurfaceTexture.
     *
     * @param surfaceTexture   The resized SurfaceTexture.
     * @param width            The new width.
     * @param height           The new height.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture,
                                            int width,
                                            int height)
    {
        Log.i("CameraSurfaceView", "SURF: onSurfaceTextureSizeChanged");

        // The camera wrapper is not told about the new size here.
        super.onSurfaceTextureSizeChanged(surfaceTexture, width, height);

        if (surfaceTextureListener != null)
            surfaceTextureListener.onSurfaceTextureSizeChanged(surfaceTexture,
                    width, height);
    }

    /**
     * Calls the same method further up in the inheritance hierarchy,
     * and an associated TextureView.SurfaceTextureListener.
     *
     * @param surfaceTexture   The updated SurfaceTexture.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
    {
        // This fires on every new frame, so it does no logging and should stay light.
        super.onSurfaceTextureUpdated(surfaceTexture);

        if (surfaceTextureListener != null)
            surfaceTextureListener.onSurfaceTextureUpdated(surfaceTexture);
    }
}
