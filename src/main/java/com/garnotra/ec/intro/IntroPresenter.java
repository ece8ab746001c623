/*
 * Contract the intro view calls back into as the user answers dialogs or the video ends. It
 * records the user's choices as flags, switches locale, supplies the background image URL and
 * moves the app on to the main screen.
 */
package com.garnotra.ec.intro;

import android.content.Intent;

import base.BasePresenter;

import locale.LocaleResult;

/**
 * Intro presenter
 */


interface IntroPresenter extends BasePresenter<BasePresenter> {

    void setAgreed(boolean flag);

    void proceed();

    void retry();

    void setSkipUpdate(boolean pFlag);

    void setVideoCompleted(boolean pFlag);

    LocaleResult changeLocale(String pLanguageCode, String pCountry);

    String getImageUrl();

    void continueToMain();

    void startMain();

    void handleIntent(Intent intent);

    void setLanguageSet(boolean languageSet);
}
