package res;

import com.garnotra.ec.R;

/** Drawables of the screens, as generated in R. */
public class DrawableIds {
    public static final int intro_placeholder = R.drawable.intro_placeholder;
    public static final int flashOnHintIcon = R.drawable.flash_on_hint_icon;
    public static final int flashOffHintIcon = R.drawable.flash_off_hint_icon;
    public static final int flashButtonOn = R.drawable.flash_button_on;
    public static final int flashButtonOff = R.drawable.flash_button_off;
}
