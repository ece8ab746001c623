/*
 * Drives the intro screen from launch to the scan camera. prepare starts the loading view and the
 * video, loadConfig checks the device, and continueIntro fetches the config on a worker thread.
 * onConfig then picks the first dialog the config asks for. The view's dialogs call back into
 * proceed, retry, setAgreed and similar methods until continueToMain and startMain open
 * ScanCameraActivity. Flags on this object carry the state between these steps, and a launch
 * message shown by handleExtras holds back any config result until the user answers it.
 */
package com.garnotra.ec.intro;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import com.garnotra.ec.R;
import com.garnotra.ec.ygfunction.ScanCameraActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;

import base.Repository;

import locale.LocaleResult;

import prefs.Preferences;

import util.AppSession;

/**
 * Intro presenter: loads the config, leads through its dialogs and starts the scan screen
 */
class IntroFlow implements IntroPresenter {

    private final IntroActivity activity;
    private final Repository repository;
    private final IntroScreen view;

    private String imageUrl;
    private String language;
    /**
     * Set by retry, so a second failed fetch offers only the retry-or-exit dialog.
     */
    private boolean retried;
    private boolean skipUpdate;
    /**
     * Set through the view once a language was chosen, so the language dialog is not offered
     * again.
     */
    private boolean languageSet;
    private boolean videoCompleted;
    /**
     * Becomes true only in startMain, after the scan screen was started.
     */
    private boolean finished;
    /* startMain was called while the video still plays */
    private boolean mainWaiting;
    /* the launch message awaits an answer; a config result arriving meanwhile is held */
    private boolean confirming;
    /**
     * The UI-thread runnable of a fetch that finished while confirming was true. handleIntent runs
     * it later.
     */
    private Runnable heldResult;

    IntroFlow(IntroActivity activity, Repository repository, IntroScreen view) {
        this.activity = activity;
        this.repository = repository;
        this.view = view;
        view.setPresenter(this);
    }

    void prepare() {
        view.showLoading();
        view.playIntroVideo();
    }

    void loadConfig() {
        // An unsafe device gets the security dialog and no fetch, since the fetch starts only
        // through continueIntro.
        if (AppSession.getInstance().isUnsafeDevice(activity)) {
            view.showSecuritySettingsDialog();
        } else {
            continueIntro();
        }
    }

    /**
     * Fetches the config off the main thread and goes on with it on the main thread
     */
    void continueIntro() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                JSONObject config;
                try {
                    config = repository.fetchConfig();
                } catch (IOException | JSONException e) {
                    // Both kinds of failure become a null config, which onConfig treats as a
                    // network error.
                    config = null;
                }
                final JSONObject result = config;
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The result is held so that no config dialog opens while the confirm
                        // dialog waits for an answer.
                        if (confirming) {
                            // this is the UI-thread runnable itself, so running it later checks
                            // confirming again and then calls onConfig.
                            heldResult = this;
                        } else {
                            onConfig(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * @param config null when it could not be fetched
     */
    private void onConfig(JSONObject config) {
        if (config == null) {
            // The first failure offers a retry with the network message. After retry was used, a
            // second failure shows the retry-or-exit dialog.
            if (retried) {
                view.showRetryExitDialog();
            } else {
                view.showRetryDialog(activity.getString(R.string.networkErrMsg));
            }
            return;
        }
        // Both are stored before the branching, and each is null when its key is missing, so
        // getImageUrl and continueToMain can use them whichever dialog is shown.
        imageUrl = config.optString("imageUrl", null);
        language = config.optString("language", null);
        JSONObject update = config.optJSONObject("update");
        // Only the first matching case acts, in this order: error, message, notice, update, then
        // the agreement. A config with both "message" and "update" shows only the message.
        if (config.has("error")) {
            view.showErrorAndExit(config.optString("error"));
        } else if (config.has("message")) {
            view.showMessageDialog(config.optString("message"));
        } else if (config.has("notice")) {
            AppSession.getInstance().setNotice(config.optString("notice"));
            view.showNoticeDialog();
        } else if (update != null) {
            view.showUpdateDialog(update.optString("message"), update.optInt("mode"));
        } else if (!Preferences.isAgreed(activity)) {
            view.showAgreementDialog();
        } else {
            // Reached only when no special key is present and the agreement was already given.
            continueToMain();
        }
    }

    void handleExtras(Bundle extras) {
        String message = extras == null ? null : extras.getString("message");
        if (message != null) {
            // Set before the dialog is shown, so a config that arrives meanwhile is held by
            // continueIntro.
            confirming = true;
            view.showConfirmDialog(message);
        }
    }

    /**
     * Goes on with the intro once the launch message is accepted
     */
    @Override
    public void handleIntent(Intent intent) {
        // Cleared first, so the held runnable goes on to onConfig when run instead of being held
        // again.
        confirming = false;
        if (heldResult != null) {
            Runnable result = heldResult;
            heldResult = null;
            result.run();
        } else if (AppSession.getInstance().isUnsafeDevice(activity)) {
            view.showSecuritySettingsDialog();
        }
    }

    boolean isFinished() {
        return finished;
    }

    @Override
    public void setAgreed(boolean flag) {
        Preferences.setAgreed(activity, flag);
    }

    @Override
    public void proceed() {
        // Without the agreement, the finish dialog is shown instead of going on.
        if (Preferences.isAgreed(activity)) {
            continueToMain();
        } else {
            view.showFinishDialog();
        }
    }

    @Override
    public void retry() {
        retried = true;
        // Starts a new fetch, which is held like the first one if the confirm dialog is open.
        continueIntro();
    }

    @Override
    public void setSkipUpdate(boolean pFlag) {
        skipUpdate = pFlag;
        // The video's error listener calls this once it hid the failed video
        if (mainWaiting) {
            startMain();
        }
    }

    @Override
    public void setVideoCompleted(boolean pFlag) {
        videoCompleted = pFlag;
        // Only a completed video resumes a waiting startMain. A false value just records the
        // state.
        if (pFlag && mainWaiting) {
            startMain();
        }
    }

    @Override
    public LocaleResult changeLocale(String pLanguageCode, String pCountry) {
        // Only the language code is stored. The country is used just for the locale applied now.
        Locale locale = new Locale(pLanguageCode, pCountry);
        Preferences.setLanguage(activity, pLanguageCode);
        // Both the JVM default and the application's resources switch, so Locale.getDefault and
        // strings read through the application context use the new locale. The activity's own
        // resources are not updated here.
        Locale.setDefault(locale);
        Resources resources = activity.getApplicationContext().getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return new LocaleResult();
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public void continueToMain() {
        view.hideLoading();
        String device = Locale.getDefault().getLanguage();
        String stored = Preferences.getLanguage(activity);
        // The config's language is offered only if none was chosen or stored and it differs from
        // the device's. Config "de" on an "en" device with nothing stored shows the language
        // dialog.
        if (language != null && !languageSet && stored == null && !language.equals(device)) {
            view.showLanguageDialog(new Locale(language));
        } else if (stored != null && !stored.equals(device)) {
            view.showLocaleChangeDialog();
        } else {
            startMain();
        }
    }

    /**
     * Starts the scan screen once the video completed or failed, and ends the intro
     */
    @Override
    public void startMain() {
        VideoView video = view.getIntroVideoView();
        // While the video is still visible and not completed, startMain only marks itself waiting.
        // setVideoCompleted(true) or setSkipUpdate then calls it again.
        if (!videoCompleted && video != null && video.getVisibility() == View.VISIBLE) {
            mainWaiting = true;
            return;
        }
        mainWaiting = false;
        finished = true;
        // Cleared before the scan screen is started and this activity is finished.
        Preferences.setIntroRunning(false);
        activity.startActivity(new Intent(activity, ScanCameraActivity.class));
        activity.finish();
    }

    @Override
    public void setLanguageSet(boolean languageSet) {
        this.languageSet = languageSet;
    }
}
