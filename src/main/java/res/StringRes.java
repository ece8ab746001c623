package res;

import com.garnotra.ec.R;

/** Strings of the permission and scan screens, as generated in R. */
public class StringRes {
    public static final int permissionDialogTitle = R.string.permissionDialogTitle;
    public static final int cameraPermissionMessage = R.string.cameraPermissionMessage;
    public static final int readStoragePermissionMessage = R.string.readStoragePermissionMessage;
    public static final int writeStoragePermissionMessage = R.string.writeStoragePermissionMessage;
    public static final int locationPermissionMessage = R.string.locationPermissionMessage;
    public static final int flashOnHint = R.string.flashOnHint;
    public static final int flashOffHint = R.string.flashOffHint;
    public static final int torchNotSupported = R.string.torchNotSupported;
}
