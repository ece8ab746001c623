/*
 * Robolectric tests of the camera helper stack. A CameraHelperAdaptive subclass is built the way
 * an activity builds one and opened through the Camera1 wrapper behind a preview view.
 * CameraTestHost supplies the shadow camera, makes surfaces available, feeds frames and idles the
 * camera thread. The anonymous helper records the configured camera id, errors and the last frame
 * in fields that the tests assert on. Camera2Wrapper tests build that wrapper directly against a
 * shadow CameraManager. The last group covers the SDK copy of the helpers, reading its private
 * fields by reflection.
 */
package com.eldazo.scanm.service.wrapper.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.TextureView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {
    /**
     * Count 1, so await returns after the first delivered frame.
     */
    private final CountDownLatch frameSeen = new CountDownLatch(1);
    /** Holds the reader thread inside onPreviewFrame while it has a count. */
    private CountDownLatch hold = new CountDownLatch(0);
    /**
     * Errors are kept in arrival order, and tests compare the whole list, so any extra error fails
     * them.
     */
    private final List<CameraHelper.CameraError> errors = new ArrayList<>();
    private Activity activity;
    private CameraSurfaceView view;
    /**
     * Stays -1 until onConfigureCamera runs, so a value of 0 proves camera 0 was configured.
     */
    private int configuredId = -1;
    private byte[] frame;
    private int frameWidth;
    private int frameHeight;

    @Before
    public void setUp() {
        // Runs the host's setup for every test, before the activity is built.
        CameraTestHost.setUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The activity showing a preview view made with the given context, and a helper as ScanMBaseActivity builds one. */
    private CameraHelperAdaptive build(Context context) {
        // The context is a parameter so a test can pass a wrapper around the activity instead of
        // the activity itself.
        view = new CameraSurfaceView(context, null);
        activity.setContentView(view);
        return new CameraHelperAdaptive() {
            @Override
            protected Point getPreviewSize(int cameraId) {
                // Asks for 640 × 480, but onConfigureCamera sets 320 × 240, and the first test
                // expects frames of 320 × 240: the configured parameters win.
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
                errors.add(errorCode);
            }

            @Override
            public void onPreviewFrame(byte[] yuv, int width, int height) {
                frame = yuv;
                frameWidth = width;
                frameHeight = height;
                frameSeen.countDown();
                // Blocks the reader thread for as long as hold has a count, which lets a test keep
                // a frame "in progress".
                try {
                    hold.await();
                } catch (InterruptedException ignored) {
                }
            }
        };
    }

    /** build(activity) with the surface made available. */
    private CameraHelperAdaptive start() {
        CameraHelperAdaptive helper = build(activity);
        // The camera opens only once the view's surface is available.
        CameraTestHost.makeSurfaceAvailable(view);
        return helper;
    }

    @Test
    public void opensCamera0ThroughCamera1AndDeliversAFedFrameWithTheConfiguredSize() throws Exception {
        start();
        assertTrue(CameraWrapperBase.get() instanceof CameraWrapper);
        assertEquals(0, configuredId);
        // NV21 at 320 × 240 is 115200 bytes: 76800 for luma plus 38400 for the interleaved chroma.
        byte[] nv21 = new byte[320 * 240 * 3 / 2];
        CameraTestHost.feedFrame(nv21);
        assertTrue(frameSeen.await(5, TimeUnit.SECONDS));
        // The very array fed in is delivered, not a copy.
        assertSame(nv21, frame);
        assertEquals(320, frameWidth);
        assertEquals(240, frameHeight);
    }

    @Test
    public void withoutACameraNothingOpensAndALaterSurfaceOpensIt() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // With no camera feature, a new surface opens nothing. After the feature is turned back
        // on, the next surface opens the camera, so the check runs each time a surface becomes
        // available.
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
        // setTorch works on the camera thread, so that thread is drained before checking.
        CameraTestHost.idleCameraThread();
        assertTrue(helper.isTorchOn());
        assertEquals("torch", CameraTestHost.camera().getParameters().getFlashMode());
        // Turning the torch on also leaves a message with what code 100 pending on the view's main
        // handler.
        assertTrue(Camera1SurfaceView.mainHandler.hasMessages(100));
        helper.setTorch(false);
        CameraTestHost.idleCameraThread();
        assertFalse(helper.isTorchOn());
    }

    @Test
    public void torchIsUnsupportedWithoutATorchFlashMode() {
        // The default shadow parameters list no torch flash mode.
        assertFalse(start().isTorchSupported());
    }

    @Test
    public void zoomFollowsTheCameraAndIsZeroWithoutIt() {
        CameraHelper helper = start();
        // Without zoom parameters, the helper reports a maximum of 0 and no ratio list.
        assertEquals(0, helper.getMaxZoom());
        assertNull(helper.getZoomRatios());
        Camera.Parameters parameters = CameraTestHost.camera().getParameters();
        // Changes the parameters the camera returned, without calling setParameters; the helper's
        // zoom queries then reflect these values.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", 2);
        parameters.set("zoom-ratios", "100,150,200");
        assertTrue(helper.isZoomSupported());
        assertEquals(2, helper.getMaxZoom());
        helper.setZoom(1);
        assertEquals(1, helper.getZoom());
        // The comma-separated "zoom-ratios" string comes back as a list of integers.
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
        // Continuous-picture is chosen at open when the camera supports it.
        assertEquals("continuous-picture", camera.getParameters().getFocusMode());
        helper.triggerCenterFocus();
        CameraTestHost.idleCameraThread();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // A centre-focus pass switches to auto focus for one autofocus request; the callback then
        // restores continuous-picture.
        assertEquals("auto", camera.getParameters().getFocusMode());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals("continuous-picture", camera.getParameters().getFocusMode());
    }

    @Test
    public void stopPreviewStopsFrames() throws Exception {
        CameraHelper helper = start();
        // Count 1 holds the reader inside onPreviewFrame for the first frame.
        hold = new CountDownLatch(1);
        CameraTestHost.feedFrame(new byte[320 * 240 * 3 / 2]);
        // The reader stays in onPreviewFrame, so a frame that reaches the queue waits there.
        assertTrue(frameSeen.await(5, TimeUnit.SECONDS));
        helper.stopPreview();
        CameraTestHost.idleCameraThread();
        assertFalse(shadowOf(CameraTestHost.camera()).isPreviewing());
        CameraTestHost.feedFrame(new byte[320 * 240 * 3 / 2]);
        // A frame fed after stopPreview must not be queued while the reader is busy.
        assertFalse(FrameQueue.getInstance().isFrameWaiting());
        // Releases the reader thread so it does not stay blocked after the test.
        hold.countDown();
    }

    @Test
    public void theAdaptiveCameraCheckNeedsNoWrapperAndTheCamera2HookKeepsItsString() {
        // Static check that works before any wrapper exists.
        assertTrue(CameraHelperAdaptive.deviceHasCamera());
        // By default the Camera2 configuration hook returns its string unchanged.
        assertEquals("sensitivityThreshold=50", build(activity).onConfigureCamera2(0, "sensitivityThreshold=50"));
    }

    @Test
    public void closeWhilePreviewingReleasesTheCamera() {
        start();
        Camera camera = CameraTestHost.camera();
        CameraWrapper.get().close("");
        assertTrue(shadowOf(camera).isReleased());
        // Closing also clears the host's current camera.
        assertNull(CameraTestHost.camera());
    }

    @Test
    @Config(shadows = CameraTestHost.ShadowTexturelessCamera.class)
    public void aPreviewTextureThatCannotBeAttachedReleasesTheCamera() {
        start();
        // Failing to attach the texture reports exactly one Error_IO_Exception and leaves no open
        // camera.
        assertEquals(Arrays.asList(CameraHelper.CameraError.Error_IO_Exception), errors);
        assertNull(CameraTestHost.camera());
    }

    @Test
    public void aViewInAThemedContextStartsTheCamera() {
        // The view's context only wraps the activity, and the camera must still open.
        build(new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault));
        CameraTestHost.makeSurfaceAvailable(view);
        assertNotNull(CameraTestHost.camera());
    }

    @Test
    public void aViewDetachedBeforeItsQueuedStartRunsOpensNoCamera() {
        build(activity);
        // This queues the start on the main looper; the view is then detached and its texture
        // destroyed before that looper runs.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 0, 0);
        ViewGroup content = (ViewGroup) view.getParent();
        ((ViewGroup) content.getParent()).removeView(content);
        view.onSurfaceTextureDestroyed(new SurfaceTexture(0));
        shadowOf(Looper.getMainLooper()).idle();
        CameraTestHost.idleCameraThread();
        // Once the queued start finally runs, no camera may be open.
        assertNull(CameraTestHost.camera());
    }

    @Test
    public void autoFocusCallbackFocusesAgainAfterEachPass() {
        Camera camera = Camera.open(0);
        AutoFocusCB callback = new AutoFocusCB(camera);
        callback.onAutoFocus(true, camera);
        // After one autofocus pass the callback asks for focus again within 1.5 s of main-looper
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }

    /** A camera2 wrapper serving the helper, with a camera "0", which openCamera opens. */
    private Camera2Wrapper openCamera2() {
        CameraHelper helper = build(activity);
        // Clears the shared wrapper slot before the Camera2 wrapper is created.
        CameraWrapperBase.instance = null;
        Camera2Wrapper wrapper = Camera2Wrapper.create(activity);
        wrapper.setCameraObject(helper);
        // Camera "0" must be registered with the shadow manager before openCamera asks for it.
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        wrapper.openCamera("0", Collections.emptyList());
        // The open completes through callbacks on the wrapper's own handler thread, so its looper
        // is drained here.
        shadowOf(wrapper.handler.getLooper()).idle();
        return wrapper;
    }

    @Test
    public void camera2OpenWhileADeviceIsOpenReportsItAndKeepsThatDevice() {
        Camera2Wrapper wrapper = openCamera2();
        CameraDevice device = wrapper.cameraDevice;
        wrapper.openCamera("0", Collections.emptyList());
        shadowOf(wrapper.handler.getLooper()).idle();
        assertSame(device, wrapper.cameraDevice);
        // A second open keeps the first device and reports Error_Camera_Already_Open exactly once.
        assertEquals(Arrays.asList(CameraHelper.CameraError.Error_Camera_Already_Open), errors);
    }

    @Test
    @Config(shadows = CameraTestHost.ShadowRefusingCameraManager.class)
    public void aRefusedCamera2OpenIsReported() {
        openCamera2();
        // The shadow manager refuses the open, which must be reported as
        // Error_Camera_Access_Exception.
        assertEquals(Arrays.asList(CameraHelper.CameraError.Error_Camera_Access_Exception), errors);
    }

    // The reader SDK's own copy of these helpers (com.talbemex.dms.helpers.camerahelper), on the Camera1 route.

    /** Builds a helper of that copy as an app would, after its init provider, on a host without Camera2 cameras. */
    private static com.talbemex.dms.helpers.camerahelper.CameraWrapper talbemexCamera() {
        Application app = RuntimeEnvironment.getApplication();
        // The provider is registered under the package name plus this suffix before any helper is
        // built, as an installed app would have it.
        Robolectric.setupContentProvider(com.talbemex.dms.helpers.camerahelper.CameraInitProvider.class,
                app.getPackageName() + ".talbemex.camerainitprovider");
        // Resets the private static "mThis" so every test gets a fresh wrapper.
        ReflectionHelpers.setStaticField(com.talbemex.dms.helpers.camerahelper.CameraWrapperBase.class, "mThis", null);
        // Built only for the side effects of its construction; the instance is not kept, and the
        // wrapper is fetched through CameraWrapper.get().
        new com.talbemex.dms.helpers.camerahelper.CameraHelperAdaptive() {
            @Override
            protected Point onConfigureResolution(int cameraId) {
                return new Point(640, 480);
            }

            @Override
            public Camera.Parameters onConfigureCamera(int cameraId, Camera.Parameters parameters) {
                return parameters;
            }

            @Override
            public void onError(CameraError error) {
            }

            @Override
            public void onPreviewFrame(byte[] data, int width, int height) {
            }
        };
        return com.talbemex.dms.helpers.camerahelper.CameraWrapper.get();
    }

    /** Opens camera 0 through the wrapper, starting its preview if asked, and waits for its worker thread. */
    private static void openTalbemexCamera(com.talbemex.dms.helpers.camerahelper.CameraWrapper wrapper, boolean preview) {
        // Opens camera 0 with a 640 × 480 texture, with callbacks posted to the main looper.
        wrapper.open(null, new SurfaceTexture(0), 640, 480, null, 0, new Handler(Looper.getMainLooper()));
        if (preview) {
            wrapper.startPreview();
        }
        // The private camera thread is read by reflection, and idling its looper runs the queued
        // open and preview work.
        HandlerThread worker = ReflectionHelpers.getField(wrapper, "mCameraThread");
        shadowOf(worker.getLooper()).idle();
    }

    @Test
    public void talbemexHelperTakesCamera1ReportsTheCameraAndItsViewListensToTheSurface() {
        assertNotNull(talbemexCamera());
        assertTrue(com.talbemex.dms.helpers.camerahelper.CameraHelperAdaptive.deviceHasCamera());
        TextureView view = new com.talbemex.dms.helpers.camerahelper.Camera1SurfaceView(activity, null);
        // The view registers itself as its own surface texture listener.
        assertSame(view, view.getSurfaceTextureListener());
    }

    @Test
    public void talbemexCloseWhilePreviewingReleasesTheCamera() {
        com.talbemex.dms.helpers.camerahelper.CameraWrapper wrapper = talbemexCamera();
        openTalbemexCamera(wrapper, true);
        // Private field read by reflection to reach the shadow camera.
        Camera camera = ReflectionHelpers.getField(wrapper, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        wrapper.close("");
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    @Config(shadows = CameraTestHost.ShadowTexturelessCamera.class)
    public void talbemexOpenThatCannotAttachTheTextureReleasesTheCamera() {
        openTalbemexCamera(talbemexCamera(), false);
        // The shadow keeps the last camera it created, which must be released after the failed
        // texture attach.
        assertTrue(CameraTestHost.ShadowTexturelessCamera.last.isReleased());
    }
}
