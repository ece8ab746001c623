/*
 * Tests for PermissionActivity under Robolectric. When it starts, the activity requests camera,
 * storage read, storage write and fine location in that order. It asks for one missing permission
 * at a time and skips any already granted. After the last answer it finishes, and it finishes at
 * once when nothing is missing. When the package manager says a rationale should be shown, a
 * dialog appears first and the request waits for its positive button. Results are delivered
 * through answer(), so each request is answered before the next one is checked.
 */
package com.garnotra.ec.ygfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String READ = "android.permission.READ_EXTERNAL_STORAGE";
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String LOCATION = "android.permission.ACCESS_FINE_LOCATION";

    @Test
    public void asksEachMissingPermissionOnceThenFinishes() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
        // setup() runs the activity through create, start and resume, which is enough for the
        // first request to be issued.
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(CAMERA, request.requestedPermissions[0]);
        assertEquals(1, request.requestedPermissions.length);
        // The activity must stay open while a request is unanswered.
        assertFalse(activity.isFinishing());

        // Denied: the walk moves on, skipping the granted READ permission.
        answer(activity, CAMERA, -1);
        assertEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The shadow's permission state is kept in step with the granted answer before that answer
        // is delivered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        // 0 is PackageManager.PERMISSION_GRANTED; the -1 answers elsewhere are PERMISSION_DENIED.
        // Denied and granted answers both move the walk on.
        answer(activity, WRITE, 0);
        assertEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answer(activity, LOCATION, -1);
        assertTrue(activity.isFinishing());
    }

    /** Delivers a permission result as the framework does: the request is no longer outstanding. */
    private static void answer(PermissionActivity activity, String permission, int result) {
        // Activity keeps this flag set while a request is outstanding and rejects further
        // requestPermissions calls until the framework clears it. Calling
        // onRequestPermissionsResult directly skips that clearing, so without this line the next
        // permission in the walk could not be requested.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(999, new String[]{permission}, new int[]{result});
    }

    @Test
    public void finishesAtOnceWhenAllAreGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, READ, WRITE, LOCATION);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // A null last request means requestPermissions was never called.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsTheRationaleBeforeAsking() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(com.garnotra.ec.R.string.cameraPermissionMessage), shadowOf(dialog).getMessage().toString());
        // The request comes only after the positive button. Idling the main looper runs whatever
        // the click posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
