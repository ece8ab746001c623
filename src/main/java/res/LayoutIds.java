package res;

import com.garnotra.ec.R;

/** Layouts of the screens, as generated in R. */
public class LayoutIds {
    public static final int activity_intro = R.layout.activity_intro;
    public static final int view_intro = R.layout.view_intro;
    public static final int scanCameraActivity = R.layout.scan_camera_activity;
}
