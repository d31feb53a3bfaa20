package app.content.update;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

import app.util.PreferencesUtils;

/**
 * Downloads the first of the given URLs that the content server has (404s are skipped) and
 * remembers in {@link #url} the URL it came from.
 * The pref CONTENT_SERVER_URL (e.g. "http://127.0.0.1:8766"), when set, is the server asked
 * in place of the protocol, host and port of the URLs; unset, the URLs are fetched as they are.
 */
public class DownloadTask extends AsyncTask<URL, Integer, ByteArrayBuffer> {

    protected Context context;
    protected URL url;

    public DownloadTask(Context context) {
        this.context = context;
    }

    /**
     * The address a content URL is fetched from: the server of the pref CONTENT_SERVER_URL with the
     * URL's path, or the URL itself when the pref is not set.
     */
    public static URL serverUrl(Context context, URL url) throws IOException {
        String server = PreferencesUtils.get(context, "CONTENT_SERVER_URL", "");
        if (TextUtils.isEmpty(server)) {
            return url;
        }
        return new URL(new URL(server), url.getFile());
    }

    @Override
    protected ByteArrayBuffer doInBackground(URL... params) {
        try {
            for (URL u : params) {
                HttpURLConnection conn = (HttpURLConnection) serverUrl(context, u).openConnection();
                conn.setConnectTimeout(15 * 1000);
                conn.setReadTimeout(15 * 1000);
                if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    conn.disconnect();
                    continue;
                }
                url = u;
                try {
                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                    ByteArrayBuffer content = new ByteArrayBuffer(5000);
                    try {
                        byte[] bytes = new byte[4096];
                        int read;
                        while ((read = bis.read(bytes)) != -1) {
                            content.append(bytes, 0, read);
                        }
                    } finally {
                        bis.close();
                    }
                    return content;
                } finally {
                    conn.disconnect();
                }
            }
        } catch (IOException e) {
            Log.e(DownloadTask.class.getName(), "download error", e);
        }
        return null;
    }
}
