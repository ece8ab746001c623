/*
 * Builds the log text in the constructor on the calling thread, so the frame and orientation need
 * not outlive it. execute() then only writes that text on a background thread.
 */
package com.eldazo.scanm.common.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eldazo.scanm.common.widget.orientation.Orientation;
import com.talbemex.dms.readers.ImageFrame;

/**
 * Writes one scan log line (dot, flag, frame size, rotation, device orientation) to the log, off
 * the UI thread. The frame and the orientation may be null.
 */
public class ScanLogWrite extends AsyncTask<Void, Void, Void> {

    private final String line;

    public ScanLogWrite(Activity activity, Context context, String dotId, String flag, ImageFrame frame, int rotation, Orientation orientation) {
        // For example "dotId=A1 flag=Y frame=640x480 rotation=90 orientation=FLAT". A null
        // orientation prints as "null".
        line = "dotId=" + dotId + " flag=" + flag
                + " frame=" + (frame == null ? "none" : frame.getImageDimensions().x + "x" + frame.getImageDimensions().y)
                + " rotation=" + rotation + " orientation=" + orientation;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Log.i("ScanLogWrite", line);
        return null;
    }
}
