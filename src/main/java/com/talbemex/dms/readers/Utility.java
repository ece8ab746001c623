/*
 * Rotates points in quarter turns inside the camera preview frame, sized by the camera wrapper's
 * preview size, rewriting the caller's list in place and logging each mapping.
 */
package com.talbemex.dms.readers;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;

import androidx.annotation.NonNull;

import com.eldazo.scanm.service.wrapper.camera.CameraWrapperBase;

import java.util.List;

public class Utility {
    private static final String TAG = "Utility";

    @NonNull
    public static List<Point> applyRotationToPoints(Activity activity, @NonNull List<Point> points, int rotation) {
        int pointCount = points.size();

        // k is the number of 90deg rotations need to be applied. If user is holding upright, then rotation is 0, but implicitly
        // frame is rotating 90deg between sensor and display
        int k = Math.round((rotation == 0 ? 90 : rotation) / 90.0F);

        Display display = activity.getWindowManager().getDefaultDisplay();
        int displayRotation = display.getRotation();

        Point previewSize = CameraWrapperBase.get().getPreviewSizeAsPoint();
        // Each pass removes the head of the list and appends its rotated copy, so after pointCount
        // passes the list holds only rotated points in their original order; the list must
        // therefore be mutable.
        for(int i = 0; i < pointCount; i++) {
            Point p1 = points.remove(0);
            Point p2 = new Point();
            switch(k) {
                // A quarter turn takes x from the preview height minus y; with a 640x480 preview,
                // (100, 50) becomes (430, 100).
                case 1:
                    p2.x = previewSize.y - p1.y;
                    p2.y = p1.x;
                    break;
                case 2:
                    p2.x = previewSize.x - p1.x;
                    p2.y = previewSize.y - p1.y;
                    break;
                case 3:
                    p2.x = p1.y;
                    p2.y = previewSize.x - p1.x;
                    break;
                case 0:
                    p2.x = p1.x;
                    p2.y = p1.y;
                    break;
            }
            Log.i(TAG, String.format("CAM: pt %d: (%d, %d) -> (%d, %d)", i, p1.x, p1.y, p2.x, p2.y));
            points.add(p2);
        }
        return points;
    }
}
