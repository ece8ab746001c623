package com.eldazo.scanm.service.wrapper.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {
    private final CountDownLatch frameSeen = new CountDownLatch(1);
    /** Holds the reader thread inside onPreviewFrame while it has a count. */
    private CountDownLatch hold = new CountDownLatch(0);
    private CameraSurfaceView view;
    private int configuredId = -1;
    private byte[] frame;
    private int frameWidth;
    private int frameHeight;

    @Before
    public void setUp() {
        CameraTestHost.setUp();
    }

    /** An activity showing the preview view, a helper as ScanMBaseActivity builds one, and the surface made available. */
    private CameraHelper start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new CameraSurfaceView(activity, null);
        activity.setContentView(view);
        CameraHelper helper = new CameraHelperAdaptive() {
            @Override
            protected Point getPreviewSize(int cameraId) {
                return new Point(640, 480);
            }

            @Override
            public Camera.Parameters onConfigureCamera(int cameraId, Camera.Parameters parameters) {
                configuredId = cameraId;
                parameters.setPreviewSize(320, 240);
                return parameters;
            }

            @Override
            public void onError(CameraError errorCode) {
            }

            @Override
            public void onPreviewFrame(byte[] yuv, int width, int height) {
                frame = yuv;
                frameWidth = width;
                frameHeight = height;
                frameSeen.countDown();
                try {
                    hold.await();
                } catch (InterruptedException ignored) {
                }
            }
        };
        CameraTestHost.makeSurfaceAvailable(view);
        return helper;
    }

    @Test
    public void opensCamera0ThroughCamera1AndDeliversAFedFrameWithTheConfiguredSize() throws Exception {
        start();
        assertTrue(CameraWrapperBase.get() instanceof CameraWrapper);
        assertEquals(0, configuredId);
        byte[] nv21 = new byte[320 * 240 * 3 / 2];
        CameraTestHost.feedFrame(nv21);
        assertTrue(frameSeen.await(5, TimeUnit.SECONDS));
        assertSame(nv21, frame);
        assertEquals(320, frameWidth);
        assertEquals(240, frameHeight);
    }

    @Test
    public void withoutACameraNothingOpensAndALaterSurfaceOpensIt() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        start();
        assertNull(CameraTestHost.camera());
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        CameraTestHost.makeSurfaceAvailable(view);
        assertNotNull(CameraTestHost.camera());
    }

    @Test
    public void torchFollowsSetTorchWhenTheCameraOffersIt() {
        shadowOf(CameraTestHost.parameters()).setSupportedFlashModes("off", "torch");
        CameraHelper helper = start();
        assertTrue(helper.isTorchSupported());
        helper.setTorch(true);
        CameraTestHost.idleCameraThread();
        assertTrue(helper.isTorchOn());
        assertEquals("torch", CameraTestHost.camera().getParameters().getFlashMode());
        helper.setTorch(false);
        CameraTestHost.idleCameraThread();
        assertFalse(helper.isTorchOn());
    }

    @Test
    public void torchIsUnsupportedWithoutATorchFlashMode() {
        assertFalse(start().isTorchSupported());
    }

    @Test
    public void zoomFollowsTheCameraAndIsZeroWithoutIt() {
        CameraHelper helper = start();
        assertEquals(0, helper.getMaxZoom());
        assertNull(helper.getZoomRatios());
        Camera.Parameters parameters = CameraTestHost.camera().getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", 2);
        parameters.set("zoom-ratios", "100,150,200");
        assertTrue(helper.isZoomSupported());
        assertEquals(2, helper.getMaxZoom());
        helper.setZoom(1);
        assertEquals(1, helper.getZoom());
        assertEquals(Arrays.asList(100, 150, 200), helper.getZoomRatios());
    }

    @Test
    public void centerFocusRunsOneAutoFocusPassAndRotationIsTheCameras() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(CameraTestHost.parameters()).setSupportedFocusModes("auto", "continuous-picture");
        CameraHelper helper = start();
        assertEquals(270, helper.getCameraRotation());
        Camera camera = CameraTestHost.camera();
        assertEquals("continuous-picture", camera.getParameters().getFocusMode());
        helper.triggerCenterFocus();
        CameraTestHost.idleCameraThread();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals("auto", camera.getParameters().getFocusMode());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals("continuous-picture", camera.getParameters().getFocusMode());
    }

    @Test
    public void stopPreviewStopsFrames() throws Exception {
        CameraHelper helper = start();
        hold = new CountDownLatch(1);
        CameraTestHost.feedFrame(new byte[320 * 240 * 3 / 2]);
        // The reader stays in onPreviewFrame, so a frame that reaches the queue waits there.
        assertTrue(frameSeen.await(5, TimeUnit.SECONDS));
        helper.stopPreview();
        CameraTestHost.idleCameraThread();
        assertFalse(shadowOf(CameraTestHost.camera()).isPreviewing());
        CameraTestHost.feedFrame(new byte[320 * 240 * 3 / 2]);
        assertFalse(FrameQueue.getInstance().isFrameWaiting());
        hold.countDown();
    }
}
