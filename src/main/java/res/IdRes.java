package res;

import com.garnotra.ec.R;

/** View ids the screens look up, as generated in R. */
public class IdRes {
    public static final int intro_view = R.id.intro_view;
    public static final int intro_image = R.id.intro_image;
    public static final int intro_video = R.id.intro_video;
    public static final int intro_loading_bar = R.id.intro_loading_bar;
    public static final int flashHintLayout = R.id.flashHintLayout;
    public static final int flashHintImage = R.id.flashHintImage;
    public static final int flashHintText = R.id.flashHintText;
    public static final int tipText = R.id.tipText;
    public static final int spinnerLayout = R.id.spinnerLayout;
    public static final int spinnerImage = R.id.spinnerImage;
    public static final int flashButton = R.id.flashButton;
    public static final int focusArea = R.id.focusArea;
    public static final int topHelperText = R.id.topHelperText;
    public static final int unknownLayout = R.id.unknownLayout;
}
