/*
 * Process-wide singleton that builds the app's dialogs and holds the notice text. All dialog
 * factories funnel into createGravityDialog (one button) or createTitledConfirmDialog (two
 * buttons), which build an AppDialog and add its buttons in order. The notice must be set through
 * setNotice before createNoticeDialog can show it. Other helpers check whether the device has a
 * secure lock screen and open the store page for this package.
 */
package util;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View.OnClickListener;

import com.garnotra.ec.R;

import dialog.AppDialog;

/**
 * The app's session: the notice of the config, the device check, the dialogs and the store page
 */
public class AppSession {

    /**
     * Created lazily in the synchronized getInstance and shared for the life of the process.
     */
    private static AppSession instance;

    /**
     * Null until setNotice; a notice dialog built before then has no message line, because
     * AppDialog skips null text.
     */
    private String notice;

    public static synchronized AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    /**
     * Keeps the notice text that createNoticeDialog shows
     */
    public void setNotice(String notice) {
        this.notice = notice;
    }

    /**
     * True when the device has no secure lock screen
     */
    public boolean isUnsafeDevice(Context context) {
        // isDeviceSecure is true when a PIN, pattern, password or SIM lock is set, so this returns
        // true only when none is.
        return !((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceSecure();
    }

    public void dismissDialog(AppDialog dialog) {
        // A null dialog is ignored, so callers can dismiss one that was never created.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public AppDialog createGravityDialog(Context context, String message, int gravity, String okText,
                                         OnClickListener listener) {
        // No title and no second line; the single button takes the full row width.
        AppDialog dialog = new AppDialog(context, null, message, null, gravity);
        dialog.addButton(okText, listener);
        return dialog;
    }

    public AppDialog createAlertDialog(Context context, String message, String buttonText, OnClickListener listener) {
        // Alert and message dialogs are built identically: centered text with one button.
        return createGravityDialog(context, message, Gravity.CENTER, buttonText, listener);
    }

    public AppDialog createMessageDialog(Context context, String message, String buttonText, OnClickListener listener) {
        return createGravityDialog(context, message, Gravity.CENTER, buttonText, listener);
    }

    /**
     * The first listener accepts (positive button), the second declines (negative button)
     */
    public AppDialog createConfirmDialog(Context context, String message, String subMessage, String negativeText,
                                         String positiveText, OnClickListener acceptListener,
                                         OnClickListener declineListener) {
        // The listeners are passed on in reversed order, so acceptListener lands on the positive
        // button and declineListener on the negative one.
        return createTitledConfirmDialog(context, null, message, subMessage, negativeText, positiveText,
                declineListener, acceptListener);
    }

    public AppDialog createUpdateDialog(Context context, String message, String subMessage, String negativeText,
                                        String positiveText, OnClickListener negativeListener,
                                        OnClickListener positiveListener) {
        // Unlike createConfirmDialog, the listeners keep their order: the negative listener on the
        // negative button.
        return createTitledConfirmDialog(context, null, message, subMessage, negativeText, positiveText,
                negativeListener, positiveListener);
    }

    public AppDialog createTitledConfirmDialog(Context context, String title, String message, String subMessage,
                                               String negativeText, String positiveText,
                                               OnClickListener negativeListener, OnClickListener positiveListener) {
        // The negative button is added first, so in a left-to-right layout it sits on the left and
        // the positive button on the right.
        AppDialog dialog = new AppDialog(context, title, message, subMessage, Gravity.CENTER);
        dialog.addButton(negativeText, negativeListener);
        dialog.addButton(positiveText, positiveListener);
        return dialog;
    }

    public AppDialog createNoticeDialog(Context context, OnClickListener listener) {
        // Left-aligned, unlike the other dialogs, with the app's own OK label.
        return createGravityDialog(context, notice, Gravity.LEFT, context.getString(R.string.ok), listener);
    }

    /**
     * Opens this app's page in the store
     */
    public void openStore(Context context) {
        // Builds a market: URI from this package's name. If no app handles that scheme,
        // startActivity throws ActivityNotFoundException, which is not caught here.
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName())));
    }
}
