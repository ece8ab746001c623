/*
 * Turns a scanned payload into a history list entry. The creator fills the package fields, and
 * then run takes the payload's frame out of the activity's frame storage. It rotates the frame to
 * match the screen, crops and scales it into a thumbnail, and hands a HistoryItemData to
 * ListUpdate to be saved under the app's files folder. The sync listener given to ListUpdate
 * ignores every callback, and any exception is only logged.
 */
package com.eldazo.scanm.controller;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.util.Log;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.ImageFrame;
import com.eldazo.scanm.common.util.DateUtil;
import com.eldazo.scanm.common.util.HistoryItemData;
import com.eldazo.scanm.common.util.ListUpdate;
import com.eldazo.scanm.common.util.YuvHelper;
import com.eldazo.scanm.service.wrapper.listener.DataSyncListener;

/**
 * Builds a history list entry with a 128x128 thumbnail. The fields must be set before run.
 */
class HistoryListEntryTask implements Runnable {
    Payload payload;

    int dotSeq;

    String title;

    String desc;

    String serviceTarget;

    String readYn;

    String contentTy;

    String actionTy;

    String fileConnectUri;

    String displayOrientation;

    ScanMBaseActivity activity;

    @Override
    public void run() {
        try {
            // The frame is removed even when title is null, so storage is emptied either way.
            ImageFrame frame = activity.mFrameStorage.removeFrame(this.payload.getPayloadString());
            // A null title means no entry is made, only the frame removal above.
            if (this.title != null) {
                Bitmap bitmap = null;
                if (frame != null && activity.mCamera != null) {
                    // Camera rotation minus display rotation in degrees, kept within 0..359.
                    // Camera 90 with ROTATION_90 (value 1) gives (90 - 90 + 360) % 360 = 0, and
                    // camera 90 with ROTATION_0 gives 90.
                    int cameraRotation = (activity.mCamera.getCameraRotation() - this.activity.getWindowManager().getDefaultDisplay().getRotation() * 90 + 360) % 360;
                    // The frame's buffer is read as NV21 and rotated by cameraRotation before any
                    // cropping.
                    bitmap = (new YuvHelper(this.activity.mContext)).yuvFrameToBitmap(frame.getImageBuffer(), frame.getImageDimensions(), ImageFormat.NV21, cameraRotation);
                    if (bitmap != null) {
                        int min = Math.min(bitmap.getWidth(), bitmap.getHeight());
                        int x = 0;
                        int y = 0;
                        // The offset goes on y for 90 or 270 and on x otherwise. The other offset
                        // stays 0, which centres the square when the offset axis is the bitmap's
                        // longer side.
                        if (cameraRotation == 90 || cameraRotation == 270) {
                            y = (bitmap.getHeight() - min) / 2;
                        } else {
                            x = (bitmap.getWidth() - min) / 2;
                        }
                        // Crops a centred square and scales it. A 640x480 frame at rotation 90
                        // is a 480x640 bitmap, so a 480 square from y = 80, then 128x128.
                        bitmap = Bitmap.createScaledBitmap(Bitmap.createBitmap(bitmap, x, y, min, min), 128, 128, true);
                    }
                }
                // bitmap stays null when there is no frame or camera. The entry date uses the
                // dotted "yyyy.MM.dd HH:mm:ss" format.
                HistoryItemData item = new HistoryItemData(this.payload.getPayloadString(), this.dotSeq, this.title, this.desc, bitmap, this.serviceTarget, this.readYn, this.contentTy, this.actionTy, this.fileConnectUri, this.displayOrientation, DateUtil.getCurrentDateTime("yyyy.MM.dd HH:mm:ss"));
                (new ListUpdate(item, true, this.activity.getFilesDir(), null, new DataSyncListener() {
                    // Every callback is empty, so this task never learns whether saving succeeded.
                    @Override
                    public void downloadProgress(int progression) {
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFail() {
                    }

                    @Override
                    public void onFinish() {
                    }
                })).execute(new Void[0]);
            }
        } catch (Exception e) {
            // Errors from frame conversion, bitmap work or ListUpdate are logged under this tag,
            // and nothing is retried.
            Log.e("ScanMBaseActivity", "addContentToList", e);
        }
    }
}
