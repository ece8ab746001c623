package com.eldazo.scanm.service.wrapper.camera;

import android.view.TextureView;

/**
 * Singleton holder for the current CameraSurfaceView and the
 * TextureView.SurfaceTextureListener that is attached to it.
 */
class CameraInstanceData {

    /**
     * Created lazily by getInstance() and never reset, so the stored listener and view keep their
     * references.
     */
    private static CameraInstanceData instance;
    private TextureView.SurfaceTextureListener surfaceTextureListener;
    private CameraSurfaceView surfaceView;

    /**
     * Hidden constructor, use getInstance()
     */
    private CameraInstanceData()
    {
    }

    /**
     * Gets the one instance of the CameraInstanceData singleton class.
     *
     * @return  The one instance of the CameraInstanceData singleton class.
     */
    static CameraInstanceData getInstance()
    {
        // The instance is never null after this point, so callers' null checks always pass.
        if (instance == null)
            instance = new CameraInstanceData();

        return instance;
    }

    /**
     * Gets the current CameraSurfaceView.
     *
     * @return  The current CameraSurfaceView, which may be null.
     */
    CameraSurfaceView getSurfaceView()
    {
        return surfaceView;
    }

    /**
    * Sets the TextureView.SurfaceTextureListener and passes it on to the
    * current CameraSurfaceView, if there is one.
    *
    * @param surfaceTextureListener The TextureView.SurfaceTextureListener to update.
     */
    void setSurfaceTextureListener(TextureView.SurfaceTextureListener surfaceTextureListener)
    {
        // Kept so that a view registered later also receives it. The two setters can be called in
        // either order.
        this.surfaceTextureListener = surfaceTextureListener;

        if (surfaceView != null)
            surfaceView.addSurfaceTextureListener(surfaceTextureListener);
    }

    /**
     * Sets the internal reference to a CameraSurfaceView.
     *
     * @param surfaceView   A new CameraSurfaceView instance.
     */
    void setSurfaceView(CameraSurfaceView surfaceView)
    {
        // The previous view is dropped, but it keeps the listener it was given.
        this.surfaceView = surfaceView;

        // Passes the stored listener even when it is null, which replaces whatever listener the
        // view held.
        if (surfaceView != null)
            surfaceView.addSurfaceTextureListener(surfaceTextureListener);
    }
}
