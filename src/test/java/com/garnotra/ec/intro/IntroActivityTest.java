package com.garnotra.ec.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnotra.ec.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import prefs.Preferences;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    /**
     * Compared as a class name string, against the component of the next started intent.
     */
    private static final String SCAN = "com.garnotra.ec.ygfunction.ScanCameraActivity";

    /**
     * A fresh folder for each test. The server serves its root, and config() writes
     * intro/config.json inside it.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.start(data.getRoot());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("introConfigUrl", server.baseUrl() + "intro/config").commit();
        // Secure is the default, so only the security tests see the settings dialog.
        secure(true);
        // The language tests change the default locale and compare against it, so every test
        // starts from US English.
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launchPlaysIntroAsksAgreementThenStartsScanScreenAfterTheVideo() throws Exception {
        config("{}");
        // setup() is used here instead of launch, so the video has not failed and keeps playing.
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        IntroView view = activity.findViewById(R.id.intro_view);
        assertEquals(View.VISIBLE, view.getIntroLoadingBar().getVisibility());
        assertEquals(View.VISIBLE, view.getIntroVideoView().getVisibility());

        click(awaitDialog(activity.getString(R.string.agreement_message)), "OK");
        assertTrue(Preferences.isAgreed(activity));
        assertEquals(View.GONE, view.getIntroLoadingBar().getVisibility());
        // The video still plays: the scan screen waits for it.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Calling the completion listener directly stands in for the video ending, which is the
        // point where the scan screen starts.
        shadowOf(view.getIntroVideoView()).getOnCompletionListener().onCompletion(null);
        assertScanStarted(activity);

        // The video fails: the background image (no URL, so the placeholder) through Glide; agreed already.
        activity = launch(null);
        ImageView image = activity.findViewById(R.id.intro_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(R.drawable.intro_placeholder, shadowOf(image.getDrawable()).getCreatedFromResId());
        // Finishing happens after the config answer comes back on another thread, so it has to be
        // awaited.
        await(activity::isFinishing);
        assertScanStarted(activity);
    }

    @Test
    public void videoFailingAfterTheConfigStartsTheScanScreen() throws Exception {
        Preferences.setAgreed(app, true);
        config("{\"language\":\"en\"}");
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        IntroView view = activity.findViewById(R.id.intro_view);
        // A GONE loading bar shows the config answer has been handled. Only after that does the
        // video error lead to the scan screen.
        await(() -> view.getIntroLoadingBar().getVisibility() == View.GONE);
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(view.getIntroVideoView()).getOnErrorListener().onError(null, 1, 0);
        assertScanStarted(activity);
    }

    @Test
    public void insecureDeviceAsksForSecuritySettingsAndChecksAgainOnReturn() throws Exception {
        config("{}");
        secure(false);
        IntroActivity activity = launch(null);
        click(awaitDialog(activity.getString(R.string.security_settings_message)), "OK");
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, settings.intent.getAction());
        // The result arrives while the device is still insecure, so the intro gives up and
        // finishes.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());

        activity = launch(null);
        click(awaitDialog(activity.getString(R.string.security_settings_message)), "OK");
        // The device becomes secure before the result comes back, so the check run on return
        // passes and the agreement dialog follows.
        secure(true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        awaitDialog(activity.getString(R.string.agreement_message));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void updateDialogModes() throws Exception {
        config("{\"update\":{\"message\":\"New version\",\"mode\":1}}");
        IntroActivity activity = launch(null);
        // With mode 1, Cancel finishes the intro and starts nothing.
        click(awaitDialog("New version"), "Cancel");
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        activity = launch(null);
        click(awaitDialog("New version"), "Update");
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Update opens the store page for the app's package through ACTION_VIEW.
        assertEquals("market://details?id=com.garnotra.ec", store.getDataString());
        assertTrue(activity.isFinishing());

        // Optional update: cancel goes on to the scan screen, past the agreement.
        config("{\"update\":{\"message\":\"New version\",\"mode\":2}}");
        activity = launch(null);
        click(awaitDialog("New version"), "Cancel");
        assertScanStarted(activity);
    }

    /**
     * Each part rewrites the config before a new launch, and the new launch sees the new content.
     */
    @Test
    public void errorMessageAndNoticeFromTheConfigCloseTheIntro() throws Exception {
        // The config has both an error and a message, and only the error dialog is the one awaited
        // and closed.
        config("{\"error\":\"Service stopped\",\"message\":\"Hello\"}");
        IntroActivity activity = launch(null);
        click(awaitDialog("Service stopped"), "Close");
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // The message comes before the notice, and confirming it alone is enough to finish.
        config("{\"message\":\"Hello\",\"notice\":\"Maintenance\"}");
        activity = launch(null);
        click(awaitDialog("Hello"), "OK");
        assertTrue(activity.isFinishing());

        // A notice also finishes the intro, even with an optional update present.
        config("{\"notice\":\"Maintenance\",\"update\":{\"mode\":2}}");
        activity = launch(null);
        click(awaitDialog("Maintenance"), "OK");
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unreachableConfigOffersOneRetryThenExits() throws Exception {
        // No config has been written yet, so the first request fails.
        IntroActivity activity = launch(null);
        Dialog retry = awaitDialog(activity.getString(R.string.networkErrMsg));
        // The config is written before the retry is pressed, so the single retry succeeds and the
        // flow reaches the agreement.
        config("{}");
        click(retry, "OK");
        awaitDialog(activity.getString(R.string.agreement_message));

        // With the file gone, the retry fails as well, and the next dialog is the exit message.
        new File(data.getRoot(), "intro/config.json").delete();
        activity = launch(null);
        click(awaitDialog(activity.getString(R.string.networkErrMsg)), "OK");
        click(awaitDialog(activity.getString(R.string.exit_message)), "Close");
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void languageAndLocaleChangeLeadToScanScreenRefusalFinishes() throws Exception {
        Preferences.setAgreed(app, true);
        // The agreement is already stored, so accepting the language change goes straight to the
        // scan screen.
        config("{\"language\":\"ko\"}");
        IntroActivity activity = launch(null);
        click(awaitDialog(activity.getString(R.string.language_change_message)), "OK");
        assertEquals("ko", Preferences.getLanguage(app));
        assertEquals("ko", Locale.getDefault().getLanguage());
        assertScanStarted(activity);

        // The stored language is no longer the device's.
        Locale.setDefault(Locale.US);
        activity = launch(null);
        click(awaitDialog(activity.getString(R.string.language_change_message)), "OK");
        assertScanStarted(activity);

        // Without the agreement, refusing it leads to a finish dialog, and nothing is started.
        Preferences.setAgreed(app, false);
        activity = launch(null);
        click(awaitDialog(activity.getString(R.string.agreement_message)), "Cancel");
        click(awaitDialog(activity.getString(R.string.finish_message)), "OK");
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void launchMessageIsConfirmedBeforeTheIntroGoesOn() throws Exception {
        config("{}");
        Intent intent = new Intent(app, IntroActivity.class).putExtra("message", "Open the offer?");
        IntroActivity activity = launch(intent);
        Dialog confirm = awaitDialog("Open the offer?");
        // The config answer meanwhile waits for the answer to the message.
        await(() -> server.requests().size() == 1);
        // The fixed sleep is a margin after the request, so the config answer has already come
        // back by the time the dialog is checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirm.isShowing());
        click(confirm, "OK");
        awaitDialog(activity.getString(R.string.agreement_message));

        activity = launch(intent);
        // Cancelling the message finishes the intro without going on.
        click(awaitDialog("Open the offer?"), "Cancel");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchMessageOnInsecureDeviceReturnsToTheSecurityDialog() throws Exception {
        secure(false);
        IntroActivity activity = launch(new Intent(app, IntroActivity.class).putExtra("message", "Open the offer?"));
        // Confirming the message returns to the device check, which then shows the security
        // dialog.
        click(awaitDialog("Open the offer?"), "OK");
        awaitDialog(activity.getString(R.string.security_settings_message));
    }

    private void config(String json) throws Exception {
        File file = new File(data.getRoot(), "intro/config.json");
        // Creates the intro folder on the first write. Later writes replace the file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
    }

    private void secure(boolean secure) {
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(secure);
    }

    /** Launches the intro; its video fails at once, before the config answer is handled. */
    private static IntroActivity launch(Intent intent) {
        // Only create() runs at first, so the video error lands between creation and start, before
        // any config answer.
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class, intent).create();
        IntroView view = controller.get().findViewById(R.id.intro_view);
        shadowOf(view.getIntroVideoView()).getOnErrorListener().onError(null, 1, 0);
        return controller.start().postCreate(null).resume().visible().get();
    }

    private void assertScanStarted(Activity intro) {
        // getNextStartedActivity takes the intent off the application's queue, so a later
        // assertNull sees only activities started after it.
        assertEquals(SCAN, shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    /** Runs the main looper (config answers come from another thread) until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s. Each round sleeps first so the background thread
        // can post, then runs the main looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked again here, so a timeout fails the test rather than returning
        // silently.
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the showing dialog that holds the text. */
    private static Dialog awaitDialog(String text) throws InterruptedException {
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog counts only while it is showing and one of its TextViews holds exactly this
            // text.
            return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text, TextView.class) != null;
        });
        // The dialog is read again, and it is the one the condition just matched.
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, String label) {
        find(dialog.getWindow().getDecorView(), label, Button.class).performClick();
        // Idling runs the work the click posted, such as the next dialog or a finish, before the
        // test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text, Class<? extends TextView> type) {
        // Matching is exact and case-sensitive, and it also checks that the view is of the
        // requested type, such as Button for click.
        if (type.isInstance(view) && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
