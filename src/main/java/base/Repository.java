/*
 * Fetches the intro config as a JSON object over HTTP, from a URL held in the default shared
 * preferences. The context is kept only to reach those preferences. Each call opens a fresh
 * connection, reads the whole body into memory and parses it, so every failure reaches the caller
 * as an IOException or a JSONException.
 */
package base;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Repository of the app's data: the intro config from the server
 */
public class Repository {

    private final Context context;

    public Repository(Context context) {
        this.context = context;
    }

    /**
     * Fetches the intro config from the URL in the setting introConfigUrl. Call it off the main thread.
     */
    public JSONObject fetchConfig() throws IOException, JSONException {
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString("introConfigUrl", null);
        if (url == null) {
            throw new IOException("introConfigUrl is not set");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200, even another 2xx code, ends in an IOException that
            // carries the code, e.g. "HTTP 404".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            // Runs both on success and on every exception, so the connection is released either
            // way.
            connection.disconnect();
        }
    }
}
