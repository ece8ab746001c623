package res;

import com.garnotra.ec.R;

/** Strings of the intro dialogs, as generated in R. */
public class StringRes2 {
    public static final int finish_message = R.string.finish_message;
    public static final int ok = R.string.ok;
    public static final int close = R.string.close;
    public static final int language_change_message = R.string.language_change_message;
    public static final int exit_message = R.string.exit_message;
    public static final int security_settings_message = R.string.security_settings_message;
    public static final int cancel = R.string.cancel;
    public static final int update = R.string.update;
    public static final int agreement_title = R.string.agreement_title;
    public static final int agreement_message = R.string.agreement_message;
}
