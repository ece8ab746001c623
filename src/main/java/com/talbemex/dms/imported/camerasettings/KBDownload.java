/*
 * Fetches the KB text over HTTP and writes it to a fixed file in the app's files directory, but
 * only after it parses. download runs on the caller's thread and publishes its progress through
 * two volatile flags, so other threads can poll whether a download is running and whether the last
 * one succeeded.
 */
package com.talbemex.dms.imported.camerasettings;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.Nullable;

import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.StringUtils;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Downloads the camera settings KB from the {@code cameraKbUrl} setting into the app's files,
 * where ManagerOptions reads it.
 */
public class KBDownload {
	private static final String TAG = "KBDownload";
	private static final String Kb_Url_Setting = "cameraKbUrl";
	private static final String Kb_File = "camera_kb.json";
	private static KBDownload mInstance;

	private volatile boolean mLastDownloadSuccessful = false;
	private volatile boolean mPendingDownload = false;

	public static synchronized KBDownload getInstance() {
		if (mInstance == null) {
			mInstance = new KBDownload();
		}
		return mInstance;
	}

	/**
	 * @return the KB address from the settings, or null when none is set.
	 */
	@Nullable
	public static String getKbUrl() {
		String url = PreferenceManager.getDefaultSharedPreferences(SdkInitProvider.getAppContext()).getString(Kb_Url_Setting, null);
		return (url == null || url.trim().isEmpty()) ? null : url;
	}

	public static File getKbFile() {
		return new File(SdkInitProvider.getAppContext().getFilesDir(), Kb_File);
	}

	public boolean isLastDownloadSuccesful() {
		return mLastDownloadSuccessful;
	}

	public boolean isPendingDownload() {
		return mPendingDownload;
	}

	/**
	 * Fetches the KB and stores it when it parses; a failed download keeps the stored one.
	 */
	void download() {
		mPendingDownload = true;
		boolean success = false;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(getKbUrl()).openConnection();
			// Ten-second connect and read timeouts bound how long the calling thread can block.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try (InputStream in = connection.getInputStream()) {
				String json = StringUtils.readText(in);
				// Parsed only as a check: an invalid document throws JSONException before anything
				// is written, leaving the stored KB as it was.
				new KBParser().initWithJson(json);
				// Written to a sibling .tmp file and then renamed, so a failed write never leaves
				// a partly written KB under the real name.
				File file = new File(getKbFile().getPath() + ".tmp");
				try (OutputStream out = new FileOutputStream(file)) {
					out.write(json.getBytes(StandardCharsets.UTF_8));
				}
				success = file.renameTo(getKbFile());
			} finally {
				connection.disconnect();
			}
		} catch (IOException | JSONException e) {
			Log.e(TAG, "Camera settings KB download failed", e);
		} finally {
			// Set in finally, so even an exception not caught here clears the pending flag;
			// success is true only after the rename reported success.
			mLastDownloadSuccessful = success;
			mPendingDownload = false;
		}
	}
}
