/*
 * Runs the scan screen end to end: a preview fed with synthetic frames, a local StandInServer
 * loaded from stubs/data, and the app database. setUp points the server URL preferences at that
 * server and resets camera 0. It then grants storage and location permissions and registers
 * SdkInitProvider before any screen is built. Each test calls start(), builds NV21 frames that
 * hold a ZXing-encoded code, and feeds them while idling the main looper until a condition holds.
 * It then checks the result intent, dialogs, per-path server request counts or rows read back
 * through ScannerApiBO. tearDown destroys the screen, clears the static audio source and stops the
 * server.
 */
package com.garnotra.ec.ygfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.eldazo.scanm.R;
import com.eldazo.scanm.common.util.Credentials;
import com.eldazo.scanm.domain.DotObject;
import com.eldazo.scanm.domain.ResultMap;
import com.eldazo.scanm.service.ScannerApiBO;
import com.eldazo.scanm.service.wrapper.camera.CameraSurfaceView;
import com.eldazo.scanm.service.wrapper.camera.CameraTestHost;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.talbemex.dms.internal.SdkInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import stubs.natives.AudioWatermark;
import stubs.server.StandInServer;

/**
 * The scan screen as the app starts it: camera 0 and its preview (CameraTestHost), the reader SDK
 * with its native stand-ins, and the ScanM server and online check on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanCameraActivityTest {
    /**
     * These are dot payloads whose server answers the tests depend on: ONLINE_DOT gives dotSeq 13,
     * OFFLINE_DOT offers content 12, TOGGLE_DOT gives dotSeq 14, and WITHDRAWN_DOT's download
     * fails. CACHED_DOT is only ever inserted into the database directly, and AUDIO_DOT is read
     * from the microphone with dotSeq 16.
     */
    private static final String OFFLINE_DOT = "GC41.KE.WOM1.v5.0001DDCB";
    private static final String ONLINE_DOT = "GC41.KE.WOM1.v5.0001DDCC";
    private static final String TOGGLE_DOT = "GC41.KE.WOM1.v5.0001DDCD";
    private static final String LANGUAGE_DOT = "GC41.KE.WOM1.v5.0001DDD0";
    private static final String WITHDRAWN_DOT = "GC41.KE.WOM1.v5.0001DDD1";
    private static final String CACHED_DOT = "GC41.KE.WOM1.v5.0001DDD2";
    private static final String AUDIO_DOT = "GC41.KE.AUD1.v5.0001DDCE";
    private static final String QR = "https://shop.example/item/7";

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    /**
     * The wildcard lets start() build either the plain screen or the Capturing subclass.
     */
    private ActivityController<? extends ScanCameraActivity> controller;
    private ScanCameraActivity activity;

    /** The screen with the DotObject it delivers. */
    public static class Capturing extends ScanCameraActivity {
        DotObject delivered;

        @Override
        public void scanResult(DotObject dotObject) {
            // The dot is recorded before super runs, so it is kept even if super finishes the
            // screen.
            delivered = dotObject;
            super.scanResult(dotObject);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(new File("stubs/data"));
        // commit() writes synchronously, so the screen built later in the test reads these URLs.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("scanmServerUrl", server.baseUrl())
                .putString("onlineCheckUrl", server.baseUrl() + "onlineChecker.html")
                .commit();
        CameraTestHost.setUp();
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION");
        // Creates the provider and runs its onCreate under the package-derived authority, as the
        // platform does at app start, before any screen uses the reader SDK.
        Robolectric.setupContentProvider(SdkInitProvider.class, app.getPackageName() + ".sdkinitprovider");
    }

    @After
    public void tearDown() {
        close();
        // The audio source is static shadow state. Clearing it keeps microphone data from reaching
        // the next test.
        ShadowAudioRecord.clearSource();
        server.stop();
    }

    private void close() {
        if (controller != null) {
            // The steps run in lifecycle order. Nulling the controller makes close() safe to call
            // twice, for example from start() and then tearDown.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** A new scan screen, its preview running if it has the camera; an earlier one is closed and camera 0 reset first. */
    private ScanCameraActivity start(Class<? extends ScanCameraActivity> type) {
        if (controller != null) {
            // A second screen in the same test needs camera 0 reset after the first screen
            // released it.
            close();
            CameraTestHost.setUp();
        }
        controller = Robolectric.buildActivity(type).setup();
        activity = controller.get();
        // mCamera stays null when the camera permission is missing. Only a screen that holds the
        // camera gets its surface, which starts the preview.
        if (activity.mCamera != null) {
            CameraTestHost.makeSurfaceAvailable(find(activity.getWindow().getDecorView(), CameraSurfaceView.class));
        }
        return activity;
    }

    private ScanCameraActivity start() {
        return start(ScanCameraActivity.class);
    }

    /**
     * Depth-first, pre-order search of the view tree that returns the first view of the type, or
     * null. A view that is not a ViewGroup ends the loop at once through the loop condition.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A preview frame (NV21) showing the code, black on white in the middle. */
    private static byte[] frame(BarcodeFormat format, String text) throws Exception {
        Camera.Size size = CameraTestHost.camera().getParameters().getPreviewSize();
        BitMatrix code = new MultiFormatWriter().encode(text, format, 200, 200);
        // NV21 is a full-size luma plane followed by interleaved chroma at quarter resolution, so
        // a 640x480 preview needs 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 235 and 16 are video-range white and black. Chroma 0x80 is neutral, so the frame has no
        // colour and only luma is drawn.
        Arrays.fill(nv21, 0, size.width * size.height, (byte) 235);
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 0x80);
        // The code is centred. With a 640x480 preview and a 200x200 matrix, left = 220 and top =
        // 140.
        int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    nv21[(top + y) * size.width + left + x] = 16;
                }
            }
        }
        return nv21;
    }

    private static byte[] dot(String payloadPath) throws Exception {
        return frame(BarcodeFormat.DATA_MATRIX, payloadPath);
    }

    /** Lets the app's threads and the main looper run until the condition holds (at most 10 s). */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        feedUntil(null, done);
    }

    /** Feeds the frame, as the preview streams it, until the condition holds (at most 10 s). */
    private static void feedUntil(byte[] frame, BooleanSupplier done) throws InterruptedException {
        // No exception is thrown on timeout; callers assert the condition afterwards. The 30 ms
        // sleep gives the app's background decode threads time between frames.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            if (frame != null) {
                CameraTestHost.feedFrame(frame);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        // A last idle runs work posted just as the condition became true or the time ran out.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scans the frame until the screen finishes; returns its RESULT_OK data. */
    private Intent scan(byte[] frame) throws Exception {
        feedUntil(frame, activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    /** Scans the frame until a dialog shows; returns it. */
    private AlertDialog scanToDialog(byte[] frame) throws Exception {
        // On timeout this may return null or a dialog that is not showing.
        feedUntil(frame, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private Vibrator vibrator() {
        return (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private int requests(String path) {
        // Counts the server's recorded requests whose path equals the argument.
        return Collections.frequency(server.requests(), path);
    }

    @Test
    public void qrCodeAloneIsReturnedWithVibration() throws Exception {
        start();
        Intent result = scan(frame(BarcodeFormat.QR_CODE, QR));
        // A QR code alone carries no dot: dotSeq is -1 and url and title are empty. The default
        // vibration is 500 ms.
        assertEquals(-1, result.getIntExtra("dotSeq", 0));
        assertEquals("", result.getStringExtra("url"));
        assertEquals("", result.getStringExtra("title"));
        assertEquals(500, shadowOf(vibrator()).getMilliseconds());
    }

    @Test
    public void knownDotIsLookedUpOnTheServerAndReturned() throws Exception {
        // Turning VibrateAlarm off is why the vibrator reports 0 ms below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("VibrateAlarm", false).commit();
        start();
        Intent result = scan(dot(ONLINE_DOT));
        assertEquals(1, requests("/api/dot/info"));
        assertEquals("http://www.vendor.example/landing", result.getStringExtra("url"));
        assertEquals("Online dot", result.getStringExtra("title"));
        assertEquals(13, result.getIntExtra("dotSeq", 0));
        assertEquals("L", result.getStringExtra("displayOrientation"));
        assertEquals(0, shadowOf(vibrator()).getMilliseconds());
    }

    @Test
    public void offlineDotContentIsOfferedDownloadedUnzippedAndThenCached() throws Exception {
        start();
        AlertDialog confirm = scanToDialog(dot(OFFLINE_DOT));
        assertEquals(activity.getString(R.string.check_content_update_msg), message(confirm));
        // Declining the download dismisses the dialog. The same screen then scans again and
        // returns the server's target unchanged.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent declined = scan(dot(OFFLINE_DOT));
        assertEquals("https://www.vendor.example/contents/12/index.html", declined.getStringExtra("url"));

        // The dot is now in the database: no lookup on the server, only the content download.
        start();
        scanToDialog(dot(OFFLINE_DOT)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent downloaded = scan(dot(OFFLINE_DOT));
        File page = new File(activity.getFilesDir(), "contents/12/index.html");
        // After the accepted download the result URL is the unzipped local page under filesDir,
        // and that path replaces serviceTarget in the stored row.
        assertEquals(page.getPath(), downloaded.getStringExtra("url"));
        assertEquals(12, downloaded.getIntExtra("dotSeq", 0));
        assertTrue(page.isFile());
        assertEquals(1, requests("/api/dot/info"));
        assertEquals(1, requests("/api/dot/downloadOfflineFile"));
        ResultMap stored = new ScannerApiBO(activity, activity).loadDotOfflineInfo(OFFLINE_DOT);
        assertEquals(page.getPath(), stored.getString("serviceTarget"));
    }

    @Test
    public void failedDownloadGivesTheServersTargetAndStoresNoPath() throws Exception {
        start();
        scanToDialog(dot(WITHDRAWN_DOT)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String target = "https://www.vendor.example/contents/17/index.html";
        assertEquals(target, scan(dot(WITHDRAWN_DOT)).getStringExtra("url"));
        assertEquals(1, requests("/api/dot/downloadOfflineFile"));
        // When the download fails, the stored row keeps the server's target and no local path is
        // written.
        assertEquals(target, new ScannerApiBO(activity, activity).loadDotOfflineInfo(WITHDRAWN_DOT).getString("serviceTarget"));
    }

    @Test
    public void cachedOfflineDotWithoutFilesGivesItsTarget() throws Exception {
        HashMap<String, String> row = new HashMap<>();
        row.put("dotSeq", "18");
        row.put("dotId", CACHED_DOT);
        row.put("offlineYn", "Y");
        row.put("serviceTarget", "www.vendor.example/cached");
        // Writing the row straight into DOT_INFO makes the dot known without any server lookup,
        // which the zero request count below confirms.
        assertTrue(new ScannerApiBO(null, app).create("DOT_INFO", row));
        start();
        assertEquals("http://www.vendor.example/cached", scan(dot(CACHED_DOT)).getStringExtra("url"));
        assertEquals(0, requests("/api/dot/info"));
    }

    @Test
    public void toggleTakesTheFirstUrlAndLanguageBranchTheDeviceLanguage() throws Exception {
        start();
        // The é in the first URL must come back percent-encoded as UTF-8. The language dot
        // resolves to the branch for the device language, English here.
        assertEquals("https://a.example/search?q=caf%C3%A9", scan(dot(TOGGLE_DOT)).getStringExtra("url"));
        start();
        assertEquals("https://kopi.example/en/index.html", scan(dot(LANGUAGE_DOT)).getStringExtra("url"));
    }

    @Test
    public void blockedOfflineAndUnknownDots() throws Exception {
        // A blocked dot with "warn" in the action history must show the warning instead of looking
        // the dot up.
        app.getSharedPreferences("blockDotList", Context.MODE_PRIVATE).edit()
                .putStringSet("blockDotList", new HashSet<>(Collections.singletonList(ONLINE_DOT))).commit();
        app.getSharedPreferences("blockActionHistory", Context.MODE_PRIVATE).edit()
                .putStringSet("blockActionHistory", new HashSet<>(Collections.singletonList("warn"))).commit();
        start();
        AlertDialog warning = scanToDialog(dot(ONLINE_DOT));
        assertEquals(activity.getString(R.string.block_warn_msg), message(warning));
        assertEquals(0, requests("/api/dot/info"));
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File history = new File(app.getDataDir(), "shared_prefs/blockActionHistory.xml");
        // Clicking the button must remove "warn" from the history. Reading the preferences XML
        // from disk checks that the change was persisted, not just held in memory.
        assertFalse(new String(Files.readAllBytes(history.toPath()), "UTF-8").contains("warn"));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, a dot that is not in the database gives the network error
        // dialog. The saved NetworkInfo is restored afterwards so the last part can reach the
        // server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start();
        AlertDialog networkError = scanToDialog(dot(TOGGLE_DOT));
        assertEquals(activity.getString(R.string.networkErrMsg), message(networkError));
        networkError.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(connectivity).setActiveNetworkInfo(network);

        start();
        View unknown = activity.findViewById(R.id.unknownLayout);
        feedUntil(dot("GC41.KE.WOM1.v5.0000FFFF"), () -> unknown.getVisibility() == View.VISIBLE);
        // This is the first lookup in the test, because the blocked and network-error scans never
        // reached the server.
        assertEquals(1, requests("/api/dot/info"));
        // The unknown-dot layout must hide on its own without closing the screen, so a later dot
        // still scans normally.
        runUntil(() -> unknown.getVisibility() == View.GONE);
        assertEquals(View.GONE, unknown.getVisibility());
        assertFalse(activity.isFinishing());
        assertEquals(14, scan(dot(TOGGLE_DOT)).getIntExtra("dotSeq", 0));
    }

    @Test
    public void flashFocusAndZoom() throws Exception {
        Camera.Parameters parameters = CameraTestHost.parameters();
        shadowOf(parameters).setSupportedFlashModes("off", "torch");
        shadowOf(parameters).setSupportedFocusModes("auto", "continuous-picture");
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", 30);
        parameters.set("zoom-ratios", "100,200,300");
        start();
        ImageButton flash = activity.findViewById(R.id.flashButton);
        flash.performClick();
        // Camera parameters change on the camera thread, so that thread is drained before they are
        // read.
        CameraTestHost.idleCameraThread();
        assertEquals("torch", CameraTestHost.camera().getParameters().getFlashMode());
        assertEquals(R.drawable.flash_button_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flashHintLayout).getVisibility());
        assertEquals(activity.getString(R.string.flashOnHint), ((TextView) activity.findViewById(R.id.flashHintText)).getText().toString());
        flash.performClick();
        CameraTestHost.idleCameraThread();
        assertEquals("off", CameraTestHost.camera().getParameters().getFlashMode());
        assertEquals(R.drawable.flash_button_off, shadowOf(flash.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.focusArea).performClick();
        CameraTestHost.idleCameraThread();
        assertTrue(shadowOf(CameraTestHost.camera()).hasRequestedAutoFocus());

        activity.initializeCamera(50, "R");
        // With argument 50 and max-zoom 30 the expected zoom is 15. It is applied only while
        // frames flow, so frames with no dot are fed until it appears.
        feedUntil(frame(BarcodeFormat.DATA_MATRIX, "no dot"), () -> CameraTestHost.camera().getParameters().getZoom() == 15);
        assertEquals(15, CameraTestHost.camera().getParameters().getZoom());

        // start() resets camera 0, which removes the torch support, so the flash button now shows
        // the not-supported dialog.
        start();
        activity.findViewById(R.id.flashButton).performClick();
        assertEquals(activity.getString(R.string.torchNotSupported), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void scanHistoryStoresARowWithAThumbnail() throws Exception {
        // History must be turned on before the first frame is scanned.
        start().isScanHistoryUse = true;
        scan(dot(ONLINE_DOT));
        ScannerApiBO bo = new ScannerApiBO(activity, activity);
        // The history row is written off the main thread, so loadData is polled until it returns
        // rows.
        runUntil(() -> bo.loadData("DOT_SCAN_HISTORY", new HashMap<>()) != null);
        List<ResultMap> rows = bo.loadData("DOT_SCAN_HISTORY", new HashMap<>());
        assertEquals(1, rows.size());
        assertEquals(ONLINE_DOT, rows.get(0).getString("dotId"));
        assertEquals(13, rows.get(0).getInt("dotSeq"));
        assertEquals(14, rows.get(0).getString("scanDate").length());
        byte[] png = Base64.decode(rows.get(0).getString("thumbnail"), Base64.NO_WRAP);
        // Bytes 1 to 3 of a PNG signature spell "PNG". Decoding the bitmap then checks the 128x128
        // size.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        Bitmap thumbnail = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(128, thumbnail.getWidth());
        assertEquals(128, thumbnail.getHeight());
    }

    @Test
    public void pauseReleasesTheWakeLockAndSensorsThatResumeTakesAgain() {
        start();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Sensors are added after start, so only the resume below sees them. The pause, resume,
        // pause cycle shows that pause unregisters the listeners and drops the wake lock.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        controller.pause().resume().pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        controller.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void closingTheScreenCancelsItsTimers() {
        start();
        Timer[] timers = {activity.tipTimer, activity.topHelperTimer};
        close();
        for (Timer timer : timers) {
            // Timer.schedule throws IllegalStateException once the timer is cancelled, so the
            // throw proves destroy cancelled both timers.
            assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 0));
        }
    }

    @Test
    public void dotAndQrHoldsTheQrUntilADotComes() throws Exception {
        Capturing screen = (Capturing) start(Capturing.class);
        screen.setCameraReaderMask(Credentials.READER_TYPE.DotAndQR);
        feedUntil(frame(BarcodeFormat.QR_CODE, QR), () -> QR.equals(screen.qrString));
        // This wait shows that a QR code alone does not finish the screen in DotAndQR mode.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        Intent result = scan(dot(ONLINE_DOT));
        assertEquals(13, result.getIntExtra("dotSeq", 0));
        // The later dot is delivered with the held QR string attached.
        assertEquals(QR, screen.delivered.getQrString());
        assertEquals("D.O.T Image", screen.delivered.getRecogType());
    }

    @Test
    public void missingPermissionsAskedOnResumeThenTheCameraStarts() throws Exception {
        shadowOf(app).denyPermissions("android.permission.CAMERA");
        start();
        assertNull(activity.mCamera);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PermissionActivity.class.getName(), asked.getComponent().getClassName());
        shadowOf(app).grantPermissions("android.permission.CAMERA");
        // Delivering RESULT_OK from PermissionActivity, once the camera is granted, is what opens
        // the camera.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        assertNotNull(activity.mCamera);
        // start() skipped the surface because the camera was missing at that point, so it is
        // attached here.
        CameraTestHost.makeSurfaceAvailable(find(activity.getWindow().getDecorView(), CameraSurfaceView.class));
        assertEquals(-1, scan(frame(BarcodeFormat.QR_CODE, QR)).getIntExtra("dotSeq", 0));
    }

    @Test
    public void soundScanReadsADotFromTheMicrophone() throws Exception {
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        String mark = AudioWatermark.MARKER + AUDIO_DOT;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
                for (int i = 0; i < mark.length(); i++) {
                    // Each marker character goes in the low byte of a 16-bit sample, with the high
                    // byte zero and the rest of the buffer silent.
                    audioData[offsetInBytes + 2 * i] = (byte) mark.charAt(i);
                }
                try {
                    // The sleep paces reads like a live microphone. The interrupt flag is restored
                    // so the reading thread can still stop.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
        start().onSoundScanStartListener();
        runUntil(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(16, result.getIntExtra("dotSeq", 0));
        assertEquals("https://www.vendor.example/jingle", result.getStringExtra("url"));
    }
}
