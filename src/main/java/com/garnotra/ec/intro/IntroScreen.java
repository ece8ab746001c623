/*
 * Contract for the intro screen's view side, paired with an IntroPresenter through BaseView. The
 * presenter uses it to show or hide a loading indicator and to play the intro video or show a
 * background image instead. It also opens the dialogs whose answers either continue the flow or
 * close the activity.
 */
package com.garnotra.ec.intro;

import android.widget.VideoView;

import java.util.Locale;

import base.BaseView;

/**
 * Screen showing a while app is retrieving config data
 */


interface IntroScreen extends BaseView<IntroPresenter> {

    void showFinishDialog();

    void showErrorAndExit(String error);

    /*background loading*/
    void loadBackgroundImage();

    void closeActivity();

    void showLanguageDialog(Locale locale);

    void showRetryExitDialog();

    void playIntroVideo();

    void showRetryDialog(String message);

    void hideLoading();

    void showSecuritySettingsDialog();

    void showConfirmDialog(String message);

    void showMessageDialog(String message);

    VideoView getIntroVideoView();

    void showUpdateDialog(String message, int mode);

    void showNoticeDialog();

    void showLocaleChangeDialog();

    void showLoading();

    void showAgreementDialog();




}
