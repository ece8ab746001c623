/*
 * Drives the whole app from its launcher activity through each screen it starts, as one long
 * Robolectric test. launch configures preferences, the lock screen, permissions and providers, and
 * then loops, with run handling one activity and returning the intent of the next screen until
 * none is left. Within a screen, run answers dialogs from a queue of button labels that lasts
 * across screens, and it streams images as camera frames through stream and nv21. settle advances
 * the main looper between steps. show writes numbered screenshots and prints the visible texts
 * after each step.
 */
package com.garnotra.ec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.eldazo.scanm.service.wrapper.camera.CameraSurfaceView;
import com.eldazo.scanm.service.wrapper.camera.CameraTestHost;
import com.talbemex.dms.internal.SdkInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.imageio.ImageIO;

import stubs.server.StandInServer;

/**
 * Starts the app as a phone would (./start.sh): the stand-in server on 127.0.0.1 with the app's
 * settings pointed at it, the host parts of a phone (secure lock screen, permissions, the content
 * providers, camera 0 and its preview surface), then the manifest's launcher activity. Dialogs get
 * only the button presses named by -Dlaunch.press; images named by -Dlaunch.images become NV21
 * frames fed to the camera one after another. Each screen and dialog is saved as a screenshot
 * under target/launch/ and its visible texts are printed; at the end the scan screen's result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * These are granted on top of the CAMERA permission that CameraTestHost.setUp already gives.
     */
    private static final String[] PERMISSIONS = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.ACCESS_FINE_LOCATION"};
    private final File shots = new File("target/launch");
    /**
     * Button labels to press, in order. The queue is shared by every screen, so a press not used
     * on one screen is still waiting at the head of the queue for the next.
     */
    private final Deque<String> presses = new ArrayDeque<>();
    /**
     * A running screenshot number, so the files sort in the order they were taken:
     * 01-IntroActivity.png, 02-dialog.png and so on.
     */
    private int shot;

    @Test
    public void launch() throws Exception {
        // An unset property splits into a single empty string, which is skipped, so no presses are
        // queued.
        for (String label : System.getProperty("launch.press", "").split(",")) {
            if (!label.isEmpty()) {
                presses.add(label);
            }
        }
        shots.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        // The server serves stubs/data, and the URLs below point the app's four endpoints at it.
        StandInServer server = StandInServer.start(new File("stubs/data"));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("introConfigUrl", server.baseUrl() + "intro/config")
                .putString("scanmServerUrl", server.baseUrl())
                .putString("onlineCheckUrl", server.baseUrl() + "onlineChecker.html")
                .putString("cameraKbUrl", server.baseUrl() + "kb/camera_kb.json")
                .commit();
        // The lock screen is set as secure so that screens checking for device security go on
        // without asking.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        CameraTestHost.setUp();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Registered after the camera setup and permissions, so the provider starts with them in
        // place.
        Robolectric.setupContentProvider(SdkInitProvider.class, app.getPackageName() + ".sdkinitprovider");
        try {
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // Each screen hands back the intent of the screen it started. A null intent ends the
            // run.
            while (intent != null) {
                intent = run(intent);
            }
        } finally {
            // Stopped in finally, so a screen that throws still leaves no server running.
            server.stop();
        }
    }

    /** Runs one screen until it finishes; returns the screen it started, if any. */
    private Intent run(Intent intent) throws Exception {
        // The activity class comes from the intent's component name. A component that is not an
        // Activity fails here with ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible before anything is
        // inspected.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("== Screen " + type.getSimpleName());
        View root = activity.getWindow().getDecorView();
        // This has to come before settle so the screen's video error path runs while the screen is
        // settling.
        failVideo(root);
        CameraSurfaceView preview = find(root, CameraSurfaceView.class);
        if (preview != null) {
            CameraTestHost.makeSurfaceAvailable(preview);
        }
        settle(activity);
        show(type.getSimpleName(), root);
        Deque<String> images = new ArrayDeque<>();
        for (String image : System.getProperty("launch.images", "").split(",")) {
            // Images are queued only when the screen has a camera preview, so screens without a
            // camera ignore the property. Each camera screen gets the full list again.
            if (!image.isEmpty() && preview != null) {
                images.add(image);
            }
        }
        // The last dialog that was pressed. getLatestDialog can still return it while it closes,
        // and this stops it from being handled twice.
        Dialog answered = null;
        while (!activity.isFinishing()) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog != answered) {
                View content = dialog.getWindow().getDecorView();
                show("dialog", content);
                Button button = presses.isEmpty() ? null : find(content, presses.peek());
                // When a dialog has no button with the next label, the screen is left as it is and
                // the run stops at it.
                if (button == null) {
                    break;
                }
                System.out.println("   press " + presses.pop());
                answered = dialog;
                button.performClick();
                settle(activity);
            } else if (images.isEmpty()) {
                break;
            } else {
                String image = images.pop();
                System.out.println("   frames of " + image);
                stream(activity, nv21(ImageIO.read(new File(image))), answered);
            }
        }
        // A screen still open at this point ends the whole run, and its final state is captured
        // first.
        if (!activity.isFinishing()) {
            show(type.getSimpleName(), root);
            return null;
        }
        // A result intent exists only if the screen called setResult. Each extra of it is printed.
        if (shadowOf(activity).getResultIntent() != null) {
            int code = shadowOf(activity).getResultCode();
            System.out.println("== Result " + (code == Activity.RESULT_OK ? "RESULT_OK" : String.valueOf(code)));
            Bundle extras = shadowOf(activity).getResultIntent().getExtras();
            for (String key : extras.keySet()) {
                System.out.println("   " + key + " = " + extras.get(key));
            }
        }
        // This returns null when the screen finished without starting another one, which stops the
        // loop in launch.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Robolectric has no video decoder: a video the screen starts fails as it would on a phone
     * that cannot play it, so the screen's error path runs.
     */
    private static void failVideo(View root) {
        VideoView video = find(root, VideoView.class);
        // A video that is hidden or has no error listener is left alone, because firing an error
        // there would reach no handler.
        if (video != null && video.getVisibility() == View.VISIBLE && shadowOf(video).getOnErrorListener() != null) {
            System.out.println("   video cannot be played here");
            // The null player and extra 0 mean only the error code carries information.
            shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * The camera shows the image as its preview streams frames: for up to 10 s, until the screen
     * finishes or a new dialog comes up.
     */
    private static void stream(Activity activity, byte[] frame, Dialog answered) throws InterruptedException {
        // The deadline is 10000 ms of wall time, at one frame about every 30 ms plus the work for
        // it, so at most around 330 frames reach the camera.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !activity.isFinishing(); ) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Returning here skips the final settle, so run shows the new dialog at once.
            if (dialog != null && dialog.isShowing() && dialog != answered) {
                return;
            }
            CameraTestHost.feedFrame(frame);
            // Idling after each frame runs whatever the camera callback posted to the main thread
            // before the next frame arrives.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        settle(activity);
    }

    /** Lets the app's threads and the main looper run until nothing is left for a while. */
    private static void settle(Activity activity) throws InterruptedException {
        // At most 40 rounds of 50 ms, about 2 s, which gives background threads time to post to
        // the main looper. A finishing activity stops it early.
        for (int i = 0; i < 40 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle runs the work posted during the final sleep, or on an early stop.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Saves a screenshot of the view and prints its visible texts. The camera preview is a
     * hardware layer, which a software canvas paints white: it is left out, so the black behind
     * it shows as on a camera before its first frame.
     */
    private void show(String name, View view) throws Exception {
        // Bitmap.createBitmap rejects a width or height of 0, so a view not laid out yet still
        // gets a 1 by 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        CameraSurfaceView preview = find(view, CameraSurfaceView.class);
        if (preview != null) {
            preview.setAlpha(0f);
        }
        view.draw(new Canvas(bitmap));
        if (preview != null) {
            // The alpha is put back right after drawing, so only the screenshot leaves out the
            // preview.
            preview.setAlpha(1f);
        }
        File file = new File(shots, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot " + file);
        printTexts(view);
    }

    private static void printTexts(View view) {
        // INVISIBLE and GONE views are skipped with their whole subtree, which matches what the
        // screenshot shows.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Buttons print in square brackets and other texts in quotes, in depth-first child
            // order.
            System.out.println("   " + (view instanceof Button ? "[" + ((TextView) view).getText() + "]" : "\"" + ((TextView) view).getText() + "\""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * A depth-first, pre-order search that returns the first match and checks the root itself
     * first. It returns null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Button find(View view, String label) {
        // The whole text is compared without regard to case, so a press of "ok" matches a button
        // labelled OK.
        if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(label)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The image fitted into the camera's preview size, centred on white, as an NV21 frame: its
     * luminance and neutral chroma.
     */
    private static byte[] nv21(BufferedImage image) {
        Camera.Size size = CameraTestHost.camera().getParameters().getPreviewSize();
        // NV21 holds a full-size luminance plane followed by a chroma plane of half that size. For
        // a 640 by 480 preview that is 307200 plus 153600, or 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // The fill sets every byte. The loop below then overwrites only the luminance plane, so
        // the chroma half keeps this value.
        java.util.Arrays.fill(frame, (byte) 0x80);
        // The smaller ratio fits the whole image inside the frame. A 320 by 320 image in 640 by
        // 480 gets scale = min(2, 1.5) = 1.5 and spans 480 by 480.
        double scale = Math.min((double) size.width / image.getWidth(), (double) size.height / image.getHeight());
        // The cast covers the difference and the division by 2 follows. In that example left =
        // (640 - 480) / 2 = 80 and top = 0.
        int left = (int) (size.width - image.getWidth() * scale) / 2;
        int top = (int) (size.height - image.getHeight() * scale) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Each frame pixel is mapped back to its source pixel by nearest neighbour. In the
                // example, x = 559 maps to ix = 319, and x = 560 maps to 320, which is outside the
                // image and so white.
                int ix = (int) ((x - left) / scale);
                int iy = (int) ((y - top) / scale);
                int rgb = ix >= 0 && iy >= 0 && ix < image.getWidth() && iy < image.getHeight() ? image.getRGB(ix, iy) : 0xffffff;
                // The weights sum to 1000, so the result stays within 0 to 255. White gives 255.
                frame[y * size.width + x] = (byte) ((299 * (rgb >> 16 & 0xff) + 587 * (rgb >> 8 & 0xff) + 114 * (rgb & 0xff)) / 1000);
            }
        }
        return frame;
    }
}
