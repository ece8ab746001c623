/*
 * An AsyncTask that saves a file from a URL and reports to a DataSyncListener. doInBackground
 * streams the body to disk and publishes percentages, onProgressUpdate forwards them, and
 * onPostExecute turns the Boolean outcome into listener calls. The context passed to the
 * constructor is not kept.
 */
package com.eldazo.scanm.service.wrapper.listener;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eldazo.scanm.common.util.ZipUtil;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the URL given to execute() into destDir/fileName and unzips it there when it is a
 * zip. Success gives onSuccess then onFinish, failure only onFail, both on the UI thread.
 */
public class DownloadAsyncListener extends AsyncTask<String, Integer, Boolean> {

    private final String destDir;
    private final String fileName;
    private final DataSyncListener listener;

    public DownloadAsyncListener(Context context, String destDir, String fileName, DataSyncListener listener) {
        this.destDir = destDir;
        this.fileName = fileName;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        HttpURLConnection conn = null;
        // destDir must already exist, or opening the file throws and the task fails. An existing
        // file of the same name is overwritten.
        String path = destDir + "/" + fileName;
        try {
            conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // This is -1 when the server sends no length, and then no progress is published.
            long total = conn.getContentLengthLong();
            long done = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(path)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        // Percent of bytes received so far: 4096 of 16384 gives 25. Multiplying
                        // before dividing keeps it from rounding down to 0.
                        publishProgress((int) (done * 100 / total));
                    }
                }
            }
            // The suffix check ignores case, so "DATA.ZIP" is unzipped too. A failed unzip counts
            // as a failed download.
            return !fileName.toLowerCase().endsWith(".zip") || ZipUtil.unzip(path, destDir);
        } catch (Exception e) {
            Log.e("DownloadAsyncListener", e.toString());
            // Any exception, including a bad URL or a missing urls[0], is reported as failure.
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        listener.downloadProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            listener.onSuccess();
            listener.onFinish();
        } else {
            listener.onFail();
        }
    }
}
