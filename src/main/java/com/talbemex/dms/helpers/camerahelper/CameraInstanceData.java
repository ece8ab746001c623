package com.talbemex.dms.helpers.camerahelper;

import android.view.TextureView;

/**
 * Container for objects related to the helper classes.  The only requirement is that these properties stay alive when
 * the device is rotated.
 */
class CameraInstanceData {
    private static CameraInstanceData mInstance;
    private TextureView.SurfaceTextureListener mListener;
    private CameraSurfaceView mSurface;

    private CameraInstanceData() {
    }

    /**
     * The instance is created lazily without synchronization. Once created, it is never null.
     */
    static CameraInstanceData getInstance() {
        if (mInstance == null) {
            mInstance = new CameraInstanceData();
        }
        return mInstance;
    }

    CameraSurfaceView getSurface() {
        return mSurface;
    }

    /**
     * Whichever of these two setters runs last, the listener ends up attached to the surface. A
     * null listener is passed on as is.
     */
    void setSurface(CameraSurfaceView surface) {
        this.mSurface = surface;
        if (surface != null) {
            surface.addSurfaceTextureListener(mListener);
        }
    }

    void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        this.mListener = listener;
        if (mSurface != null) {
            mSurface.addSurfaceTextureListener(listener);
        }
    }
}
