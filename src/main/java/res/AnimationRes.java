package res;

import com.garnotra.ec.R;

/** Animations of the scan screen, as generated in R. */
public class AnimationRes {
    public static final int flashHintAnimation = R.anim.flash_hint_animation;
    public static final int tipAnimation = R.anim.tip_animation;
    public static final int spinnerAnimation = R.anim.spinner_animation;
    public static final int unknownAnimation = R.anim.unknown_animation;
}
