/*
 * Hosts the intro screen and drives its start-up. onCreate marks the intro as running in
 * Preferences and lets the window draw behind a transparent status bar. It then inflates
 * activity_intro and wraps the IntroView found there in an IntroFlow. Before any screen
 * interaction, the flow is asked to prepare, load config and handle the launching intent's extras,
 * in that order. When the user returns from the security settings screen, the activity finishes if
 * AppSession still reports the device unsafe; otherwise it resumes the flow. onStop marks the
 * intro video as completed on the flow.
 */
package com.garnotra.ec.intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garnotra.ec.R;

import base.BaseActivity;

import prefs.Preferences;

import util.AppSession;

public class IntroActivity extends BaseActivity {

    private IntroFlow presenter;
    private IntroView introView;

    /**
     * Initialize views
     */
    private void initViews() {
        introView = findViewById(R.id.intro_view);
        // The flow has to exist before prepareIntro and loadConfig run, because both only delegate
        // to it. initViews itself must run after setContentView, or intro_view would not be found.
        presenter = new IntroFlow(this, getRepository(), introView);
        prepareIntro();
        loadConfig();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // While isRecreated() is true the result is dropped, so neither finish nor continueIntro
        // runs.
        if(isRecreated()){
            return;
        }
        // getSecurityRequestCode() returns 1, the same request code IntroView passes when it opens the
        // security settings screen.
        if (requestCode == introView.getSecurityRequestCode()) {
            if (AppSession.getInstance().isUnsafeDevice(this)) {
                finish();
            } else {
                // Continuing is skipped once the flow reports it is finished, so a late settings
                // result cannot restart it.
                if (!presenter.isFinished()) {
                    presenter.continueIntro();
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getRepository();
        // The running flag is set before super.onCreate, ahead of any other set-up in this
        // activity.
        Preferences.setIntroRunning(true);

        // Lay out behind the status bar
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        initViews();
        // Runs after initViews so presenter is non-null. getExtras() may be null when the intent
        // carries no extras, and that null is passed on as is.
        presenter.handleExtras(getIntent().getExtras());
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen counts as the video having finished, the same call the VideoView
        // completion listener in IntroView makes.
        presenter.setVideoCompleted(true);
    }

    /* (non-Javadoc)
     * @see base.BaseActivity#onViewClicked(android.view.View)
     */
    @Override
    protected void onViewClicked(View view) {

    }

    /**
     * Prepare intro
     */
    protected void prepareIntro() {
        presenter.prepare();
    }

    /**
     * Load config
     */
    protected void loadConfig() {
        presenter.loadConfig();
    }


}
