/*
 * Custom RelativeLayout that implements IntroScreen for IntroActivity. It inflates view_intro into
 * itself, toggles the loading bar, and plays the bundled splash video, falling back to a
 * background image loaded through MyGlideModule. Each dialog method first skips everything if the
 * host activity is finishing. It then dismisses the current dialog through AppSession and stores
 * the new one in the single dialog field, so only the latest dialog is tracked. Button handlers
 * report the user's choice to the presenter or end the activity, so setPresenter must run before
 * any dialog or image load. The context is always cast to IntroActivity.
 */
package com.garnotra.ec.intro;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.garnotra.ec.R;
import com.garnotra.ec.utils.MyGlideModule;

import java.util.Locale;

import dialog.AppDialog;

import com.bumptech.glide.request.RequestOptions;

import util.AppSession;
import util.OnSingClickListener;
import util.ViewUtils;

/**
 * Screen showing a while app is retrieving config data
 */


public class IntroView extends RelativeLayout implements IntroScreen {

    /*Dialog*/
    private AppDialog dialog;
    /**
     * Assigned in inflateLayout during construction. showLoading, hideLoading and
     * loadBackgroundImage switch its visibility.
     */
    private RelativeLayout introLoadingBar;
    /**
     * Stays null until playIntroVideo runs, so getIntroVideoView returns null before then.
     */
    private VideoView videoView;
    /**
     * Passed to startActivityForResult in showSecuritySettingsDialog; IntroActivity matches
     * results against this value.
     */
    private final int requestCode = 1;
    /**
     * The context given to the constructor, which is the same object View.getContext() returns.
     * The code uses both forms interchangeably when casting to IntroActivity.
     */
    private Context context;

    /**
     * Null until setPresenter is called. Every dialog button that reports back, and
     * loadBackgroundImage, dereference it.
     */
    private IntroPresenter presenter;

    /**
     * Constructor
     */
    public IntroView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Inflating in the constructor means introLoadingBar is already assigned before any
        // IntroScreen method is called.
        inflateLayout();

    }

    /**
     * opens a dialog which will ask to confirm finishing of the app
     */
    @Override
    public void showFinishDialog() {
        // Once the activity is finishing, nothing is shown and the stored dialog is left as it
        // was.
        if (!((IntroActivity) this.getContext()).isFinishing()) {
            // The previous dialog is dismissed before the field is overwritten, so no earlier
            // dialog stays on screen untracked.
            AppSession.getInstance().dismissDialog(dialog);
            dialog = AppSession.getInstance().createGravityDialog(getContext(), getContext().getString(R.string.finish_message),
                    Gravity.CENTER, getContext().getString(R.string.ok),
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The whole task is sent to the background before the activity
                            // finishes, so the user lands outside the app rather than on an
                            // earlier screen of this task.
                            dialog.dismiss();
                            ((IntroActivity) context).moveTaskToBack(true);
                            ((IntroActivity) context).finish();

                        }
                    });
            dialog.show();
        }
    }

    /**
     * opens a dialog which will show error slogan
     */
    @Override
    public void showErrorAndExit(String error) {
        if (!((IntroActivity) this.getContext()).isFinishing()) {
            AppSession.getInstance().dismissDialog(dialog);
            // Same pattern as showFinishDialog, but with an alert dialog showing the caller's
            // error text and a close button.
            dialog = AppSession.getInstance().createAlertDialog(context, error,
                    getContext().getString(R.string.close),
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            ((IntroActivity) getContext()).moveTaskToBack(true);
                            ((IntroActivity) getContext()).finish();

                        }
                    });
            dialog.show();
        }
    }


    /**
     * Load intro image
     */
    @Override
    public void loadBackgroundImage() {
        ImageView img_bg = findViewById(R.id.intro_image);
        img_bg.setVisibility(VISIBLE);
        // The loading bar is made visible together with the image; only hideLoading hides it
        // again.
        introLoadingBar.setVisibility(VISIBLE);
        // The URL may be null or empty; both cases are treated alike by the check below.
        String sLoadingIconUrl = presenter.getImageUrl();
        int iconId = R.drawable.intro_placeholder;
        // The placeholder is only shown when there is no image URL
        int placeholderId = 0;
        if (sLoadingIconUrl == null || sLoadingIconUrl.length() <= 0) {
            placeholderId = iconId;
        }

        RequestOptions ro = new RequestOptions();
        ro.placeholder(placeholderId);
        // Whatever the URL, a failed load shows intro_placeholder. For example, an empty URL uses
        // intro_placeholder as both placeholder and error image, while a real URL uses 0 as the
        // placeholder and intro_placeholder only if loading fails.
        ro.error(iconId);
        MyGlideModule.loadImage(context, sLoadingIconUrl, ro, null, img_bg);
    }

    /**
     * opens a dialog which will ask to confirm changing language
     */
    @Override
    public void showLanguageDialog(final Locale locale) {
        if (!((IntroActivity) context).isFinishing()) {
            AppSession.getInstance().dismissDialog(dialog);
            dialog = AppSession.getInstance().createGravityDialog(context, getContext().getString(R.string.language_change_message),
                    Gravity.LEFT, getContext().getString(R.string.ok),
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The locale is split into language and country codes, for example a
                            // locale of "de" and "AT" passes "de" and "AT". A locale without a
                            // country passes an empty country string. The LocaleResult returned is
                            // not used before startMain runs.
                            presenter.changeLocale(locale.getLanguage(), locale.getCountry());
                            presenter.startMain();

                        }
                    });
            dialog.show();

        }

    }

    /**
     * opens a dialog which will ask to confirm opening connect error dialog
     */
    @Override
    public void showRetryExitDialog() {
        if (!((IntroActivity) getContext()).isFinishing()) {
            AppSession.getInstance().dismissDialog(dialog);
            dialog = AppSession.getInstance().createAlertDialog(getContext(), getContext().getString(R.string.exit_message),
                    getContext().getString(R.string.close), new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Reaches the activity through ViewUtils instead of casting the
                            // context, then backgrounds the task and finishes, just like the other
                            // exit dialogs.
                            ViewUtils.getActivity(IntroView.this).moveTaskToBack(true);
                            ViewUtils.getActivity(IntroView.this).finish();

                        }
                    });
            dialog.show();
        }
    }

    /**
     * Play video for Intro
     */
    @Override
    public void playIntroVideo() {
        // Builds an android.resource URI for the raw resource splashvideo inside this app's own
        // package.
        Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/splashvideo");
        videoView = findViewById(R.id.intro_video);
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoURI(uri);
        videoView.requestFocus();
        videoView.start();
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Marks the video finished on the presenter, the same flag IntroActivity sets in
                // onStop.
                presenter.setVideoCompleted(true);
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // On a playback error the video is hidden, skipUpdate is set to false and the
                // background image is shown instead. Returning true tells MediaPlayer the error is
                // handled, so the completion listener above is not called for this failure.
                videoView.setVisibility(View.GONE);
                presenter.setSkipUpdate(false);
                loadBackgroundImage();
                return true;
            }
        });
    }

    /**
     * opens a dialog which will ask to confirm opening connect error dialog
     */
    @Override
    public void showRetryDialog(String message) {
        if (!((IntroActivity) context).isFinishing()) {
            AppSession.getInstance().dismissDialog(dialog);
            dialog = AppSession.getInstance().createMessageDialog(context, message, getContext().getString(R.string.ok),
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Retry is reported to the presenter, and then the dialog stored in
                            // the field is dismissed.
                            presenter.retry();
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        }
    }

    /**
     * Inflate layout
     */
    public void inflateLayout() {
        // Passing this as the root attaches view_intro's children directly to this layout, so the
        // findViewById calls in this class search them.
        RelativeLayout.inflate(getContext(), R.layout.view_intro, this);
        introLoadingBar = findViewById(R.id.intro_loading_bar);
    }

    /**
     * opens a dialog which will ask to go for security settings
     */
    @Override
    public void showSecuritySettingsDialog() {

        if (!((IntroActivity) this.getContext()).isFinishing()) {
            AppSession.getInstance().dismissDialog(dialog);
            dialog = AppSession.getInstance()
                    .createAlertDialog(getContext(),
                            getContext().getString(R.string.security_settings_message),
                            getContext().getString(R.string.ok),
                            new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // Opens the system security settings screen for a result from
                                    // the hosting activity. IntroActivity.onActivityResult then
                                    // matches this request code.
                                    Intent intent = new Intent(
                                            Settings.ACTION_SECURITY_SETTINGS);
                                    intent.addCategory(
                                            Intent.CATEGORY_DEFAULT);
                                    ViewUtils.getActivity(IntroView.this)
                                            .startActivityForResult(intent, requestCode);
                                }
                            });
            dialog.show();
        }

    }

    @Override
    public void showConfirmDialog(String message) {
        if (!((IntroActivity) context).isFinishing()) {
            AppSession.getInstance().dismissDialog(dialog);
            // The confirm handler calls the activity's onAccept with its accept data and then
            // hands the activity's current intent to presenter.handleIntent. The cancel handler
            // only calls onDecline with the decline data.
            dialog = AppSession.getInstance().createConfirmDialog(context, message, null, context.getString(R.string.cancel), context.getString(
                    R.string.ok), new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    ((IntroActivity) context).onAccept(((IntroActivity) context).getAcceptData());
                    presenter.handleIntent((((IntroActivity) context).getIntent()));


                }
            }, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    ((IntroActivity) context).onDecline(((IntroActivity) context).getDeclineData());
                }
            });
            dialog.show();
        }

    }

    @Override
    public void showMessageDialog(String message) {
        if (!((IntroActivity) this.getContext()).isFinishing()) {
            AppSession.getInstance().dismissDialog(dialog);
            // Closing this message dialog always finishes the activity.
            dialog = AppSession.getInstance().createMessageDialog(context, message, context.getString(R.string.ok), new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    ((IntroActivity) getContext()).finish();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void showUpdateDialog(String message, final int mode) {
        if (!((IntroActivity) this.context).isFinishing()) {
            AppSession.getInstance().dismissDialog(dialog);
            // The first handler continues into the app only when mode is 2, after recording
            // setLanguageSet(true); any other mode, for example 1, finishes the activity. The
            // second handler opens the store and finishes for every mode, setting the language
            // flag first only when mode is 2.
            dialog = AppSession.getInstance().createUpdateDialog(context, message, null, getContext().getString(R.string.cancel),
                    getContext().getString(R.string.update),
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            if (mode == 2) {
                                presenter.setLanguageSet(true);
                                presenter.continueToMain();
                            } else {
                                ((IntroActivity) context).finish();
                            }
                        }
                    },
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            if (mode == 2) {
                                presenter.setLanguageSet(true);
                            }
                            AppSession.getInstance().openStore(context);
                            ((IntroActivity) context).finish();
                        }
                    });
            dialog.show();
        }

    }


    /**
     * openn notice for notice
     */
    @Override
    public void showNoticeDialog() {
        if (!((IntroActivity) this.getContext()).isFinishing()) {
            AppSession.getInstance().dismissDialog(dialog);
            // The notice dialog's only handler finishes the activity.
            dialog = AppSession.getInstance().createNoticeDialog(context,
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            ((IntroActivity) getContext()).finish();

                        }
                    });
            dialog.show();
        }
    }

    @Override
    public void showLocaleChangeDialog() {
        if (!((IntroActivity) this.getContext()).isFinishing()) {
            AppSession.getInstance().dismissDialog(dialog);
            // Uses the same message as showLanguageDialog, but confirming only calls startMain
            // without changing the locale.
            dialog = AppSession.getInstance().createGravityDialog(context, context.getString(R.string.language_change_message),
                    Gravity.LEFT, context.getString(R.string.ok),
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            presenter.startMain();
                        }
                    });
            dialog.show();
        }

    }

    /**
     * Show agreement agreement dialog
     */
    @Override
    public void showAgreementDialog() {
        if (!((IntroActivity) this.getContext()).isFinishing()) {
            AppSession.getInstance().dismissDialog(dialog);
            dialog = AppSession.getInstance().createTitledConfirmDialog(getContext(), getContext().getString(R.string.agreement_title),
                    getContext().getString(R.string.agreement_message),
                    null, getContext().getString(R.string.cancel),
                    getContext().getString(R.string.ok),
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The first handler records that the user did not agree, the second
                            // that they did. Both clear the field to null before proceed, so
                            // getDialog returns null afterwards unless proceed opens another
                            // dialog.
                            presenter.setAgreed(false);
                            dialog.dismiss();
                            dialog = null;
                            presenter.proceed();

                        }
                    },
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            dialog = null;
                            presenter.setAgreed(true);
                            presenter.proceed();
                        }
                    });
            dialog.show();
        }

    }

    /**
     * Set presenter in view layer
     */
    @Override
    public void setPresenter(IntroPresenter presenter) {
        // Must run before any dialog handler, video callback or loadBackgroundImage uses the
        // presenter.
        this.presenter = presenter;
    }

    /**
     *  Call finish on activity
     */
    @Override
    public void closeActivity() {
        // Finishes the activity found by ViewUtils without first moving the task to the back.
        ViewUtils.getActivity(this).finish();
    }

    /**
     * Sets on sing click listener
     */
    @Override
    public void setOnSingClickListener(OnSingClickListener listener) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showLoading() {
        introLoadingBar.setVisibility(View.VISIBLE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void hideLoading() {
        introLoadingBar.setVisibility(View.GONE);
    }


    /**
     * Returns dialog instance
     */
    public AppDialog getDialog() {
        // Null before the first dialog is shown and after either agreement choice has been made.
        return dialog;
    }


    public RelativeLayout getIntroLoadingBar() {
        return introLoadingBar;
    }

    /**
     * Get video view instance
     */
    @Override
    public VideoView getIntroVideoView() {
        // Null until playIntroVideo has run.
        return videoView;
    }

    /**
     * Get secured intent code
     */
    public int getSecurityRequestCode() {
        // The value IntroActivity compares against the request code in onActivityResult.
        return requestCode;
    }

}
