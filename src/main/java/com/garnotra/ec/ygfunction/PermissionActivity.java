/*
 * Asks, one request at a time, for each runtime permission in a fixed list of four that is not yet
 * granted, then closes itself. checkPermissions moves currentIndex past every entry it checks, so
 * each result callback resumes at the next entry. Each permission is asked for at most once,
 * whatever the user answers. Below API 23 the activity finishes at once.
 */
package com.garnotra.ec.ygfunction;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.garnotra.ec.R;

public class PermissionActivity extends AppCompatActivity {
    /**
     * The user is asked in this order; each entry pairs a permission with the string shown when a
     * rationale is needed.
     */
    private final PermissionInfo[] permissions = {
            new PermissionInfo("android.permission.CAMERA", R.string.cameraPermissionMessage),
            new PermissionInfo("android.permission.READ_EXTERNAL_STORAGE", R.string.readStoragePermissionMessage),
            new PermissionInfo("android.permission.WRITE_EXTERNAL_STORAGE", R.string.writeStoragePermissionMessage),
            new PermissionInfo("android.permission.ACCESS_FINE_LOCATION", R.string.locationPermissionMessage)
    };
    private int currentIndex = 0;

    /**
     * Requests the next permission that is not yet granted, one at a time.
     * Finishes the activity once every permission has been handled.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkPermissions() {
        boolean required = false;
        // Stops at the first permission that needed a request. Example: camera granted, read
        // storage not: index 0 passes, index 1 issues a request, the index moves to 2 and the loop
        // ends, so the next callback starts at the write storage entry.
        while (this.currentIndex < this.permissions.length && !required) {
            PermissionInfo requiredPermission = permissions[currentIndex];
            final String[] permissionArray = {requiredPermission.permission};
            if (checkSelfPermission(permissionArray[0])
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(requiredPermission.permission)) {
                    // Not cancelable, so the dialog closes only through OK, which issues the
                    // request; a dismissal would leave no request pending and the activity would
                    // never finish.
                    new AlertDialog.Builder(this).setCancelable(false)
                            .setTitle(R.string.permissionDialogTitle)
                            .setMessage(requiredPermission.messageRes)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    requestPermissionList(permissionArray);
                                }
                            }).create().show();
                } else {
                    requestPermissionList(permissionArray);
                }
                required = true;
            }
            currentIndex++;
        }
        if (!required) {
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Before API 23 permissions are granted at install time, so there is nothing to ask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        } else {
            finish();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestPermissionList(String[] permissionArray) {
        requestPermissions(permissionArray, 999);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] requestedPermissions, @NonNull int[] grantResults) {
        // The request code and grant results are ignored; a denial still moves on to the next
        // entry.
        checkPermissions();
    }

    private class PermissionInfo {
        public String permission;
        public int messageRes;

        public PermissionInfo(String permission, int messageRes) {
            this.permission = permission;
            this.messageRes = messageRes;
        }
    }
}
