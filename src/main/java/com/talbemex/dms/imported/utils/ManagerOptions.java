/*
 * Holds options for the whole manager. parseOptions reads the scheduler-logging flag from the
 * reader options, and the camera knowledge-base accessors pick between a downloaded file and a
 * JSON file shipped in the assets. The knowledge base is read from storage on every call, not
 * cached.
 */
package com.talbemex.dms.imported.utils;

import android.content.Context;
import android.util.Log;

import com.talbemex.dms.imported.camerasettings.KBDownload;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.StringUtils;
import com.talbemex.dms.readers.ReaderOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Manager-wide options: scheduler logging (reader option OptionEntry7 = "1", as for the readers'
 * extended data) and the camera settings knowledge base, which is downloaded when the
 * {@code cameraKbUrl} setting is set and otherwise the one shipped in the assets.
 */
public class ManagerOptions {
    private static final String TAG = "ManagerOptions";
    private static final String Kb_Asset = "camera_kb.json";
    /**
     * Stays false until parseOptions runs.
     */
    private boolean mLogSchedulerData = false;

    public void parseOptions(ReaderOptions options) {
        // Only the exact string "1" enables logging; a missing key (null), "true" or " 1" leaves
        // it off.
        mLogSchedulerData = "1".equals(options.getValue("OptionEntry7"));
    }

    public boolean isDisableCheckIn() {
        return false;
    }

    public boolean isLogSchedulerDataEnabled() {
        return mLogSchedulerData;
    }

    /**
     * Local whenever no knowledge-base URL is set, whether or not a downloaded file exists.
     */
    public boolean isCameraKbLocal() {
        return KBDownload.getKbUrl() == null;
    }

    /**
     * @return the last downloaded knowledge base, else the shipped one; null if neither is readable.
     */
    public String getCameraKbJson() {
        Context context = SdkInitProvider.getAppContext();
        File downloaded = KBDownload.getKbFile();
        // A downloaded file that exists wins. If it exists but cannot be read, null is returned
        // and the asset is not tried. The stream is closed either way.
        try (InputStream in = downloaded.exists() ? new FileInputStream(downloaded) : context.getAssets().open(Kb_Asset)) {
            return StringUtils.readText(in);
        } catch (IOException e) {
            Log.e(TAG, "No camera settings KB", e);
            return null;
        }
    }
}
