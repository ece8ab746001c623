/*
 * Sets up, under Robolectric, the device parts a camera screen needs and gives tests a way to
 * drive the camera once it runs. setUp prepares the providers, permission, feature flag and camera
 * 0, and it wipes the state that tests would otherwise share. makeSurfaceAvailable then starts the
 * camera through the view. camera and feedFrame reach the opened Camera1 instance through the
 * wrapper's private fields to push preview frames. The three nested shadows replace single
 * platform methods so that tests can force failure paths or skip native drawing.
 */
package com.eldazo.scanm.service.wrapper.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.HandlerThread;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The host parts a camera runs on under Robolectric (DESIGN §5): the camera init provider, the
 * CAMERA permission, a back camera 0, a preview surface the system never makes available, and
 * NV21 frames fed to the camera. Camera1 is the route taken.
 */
public final class CameraTestHost {
    private CameraTestHost() {
    }

    /**
     * Call before the activity or the camera helper is built. Robolectric keeps app statics and
     * camera parameters between tests, so the wrapper, queue and view of an earlier test are
     * dropped and camera 0 gets default parameters again.
     */
    public static void setUp() {
        // Everything below must run before the first activity or wrapper exists, because those
        // read the provider, permission, feature and camera info as they start.
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CameraInitProvider.class, app.getPackageName() + ".camerainitprovider");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Camera 0 is registered as back-facing with orientation 90, so any code that rotates
        // frames by the sensor orientation sees a quarter turn.
        ShadowCamera.addCameraInfo(0, info);
        // ShadowCamera keeps this map in a static field across tests, so clearing it is what lets
        // camera 0 start again from default parameters.
        ReflectionHelpers.<Map<?, ?>>getStaticField(ShadowCamera.class, "cameraParameters").clear();
        // Nulling these singletons makes the next access build a fresh wrapper, frame queue and
        // instance data, instead of reusing ones bound to an earlier test's activity.
        CameraWrapperBase.instance = null;
        ReflectionHelpers.setStaticField(FrameQueue.class, "instance", null);
        ReflectionHelpers.setStaticField(CameraInstanceData.class, "instance", null);
    }

    /** Camera 0's parameters, which the camera keeps; change them before the camera opens. */
    public static Camera.Parameters parameters() {
        // Opening and then releasing the camera leaves it free for the screen to open. The
        // returned parameters object is kept after the release.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        camera.release();
        return parameters;
    }

    /** Hands the view a surface as the system would, and runs the camera start it schedules. */
    public static void makeSurfaceAvailable(CameraSurfaceView view) {
        // A SurfaceTexture with texture name 0 is enough here, because no real GL drawing happens.
        // The view's current size is passed on as the surface size.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
        // The order matters: the main looper runs first so that the start the view posts reaches
        // the worker thread, and only then is the worker drained.
        shadowOf(Looper.getMainLooper()).idle();
        idleCameraThread();
    }

    /** Waits until the camera worker thread has handled every request posted so far. */
    public static void idleCameraThread() {
        // This needs CameraWrapper.get() to already hold a wrapper with a started workerThread,
        // which is the case after makeSurfaceAvailable.
        HandlerThread worker = ReflectionHelpers.getField(CameraWrapper.get(), "workerThread");
        shadowOf(worker.getLooper()).idle();
    }

    /** The open camera, or null. */
    public static Camera camera() {
        return ReflectionHelpers.getField(CameraWrapper.get(), "camera");
    }

    /** Delivers one NV21 frame from the camera to its preview callback. */
    public static void feedFrame(byte[] nv21) {
        // This needs an open camera. camera() returns null until the worker has opened it.
        shadowOf(camera()).invokePreviewCallback(nv21);
    }

    /** A camera that cannot attach a preview texture. */
    @Implements(Camera.class)
    public static class ShadowTexturelessCamera extends ShadowCamera {
        /**
         * Holds the shadow of the most recent camera whose setPreviewTexture was called, so a test
         * can inspect the camera that failed.
         */
        static ShadowTexturelessCamera last;

        @Implementation
        protected void setPreviewTexture(SurfaceTexture surfaceTexture) throws IOException {
            // The shadow is recorded before the throw, so last is set even though every call
            // fails.
            last = this;
            throw new IOException("no texture");
        }
    }

    /** A camera service that refuses every camera2 open, as without the camera permission. */
    @Implements(CameraManager.class)
    public static class ShadowRefusingCameraManager extends ShadowCameraManager {
        /**
         * Every camera2 open fails in the same way, whatever the camera id, uid or executor.
         */
        @Override
        protected CameraDevice openCameraDeviceUserAsync(String cameraId, CameraDevice.StateCallback callback,
                Executor executor, int uid, int oomScoreOffset) {
            throw new SecurityException("no camera permission");
        }
    }

    /** Skips the EGL black fill, which has no native library under Robolectric (robolectric.properties). */
    @Implements(CameraSurfaceView.class)
    public static class ShadowCameraSurfaceView extends ShadowTextureView {
        /**
         * The body is empty, so clearing the texture does nothing and no native EGL call is
         * reached.
         */
        @Implementation
        protected void clearSurfaceTexture(SurfaceTexture surfaceTexture) {
        }
    }
}
