/*
 * Stand-in for the DataDroid library's NetworkConnection (not served by any registry): one real
 * HTTP request through HttpURLConnection, a POST with the given body when one is set, else a GET.
 */
package datadroid.network;

import android.content.Context;

import datadroid.exception.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class NetworkConnection {

    private static final int TIMEOUT = 15000;

    private final String url;
    private Map<String, String> headers = new HashMap<String, String>();
    private String postText;

    public NetworkConnection(Context context, String url) {
        this.url = url;
    }

    public void setHeaderList(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setPostText(String postText) {
        this.postText = postText;
    }

    public ConnectionResult execute() throws ConnectionException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (postText != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(postText.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new ConnectionException("HTTP " + status + " from " + url, status);
            }
            return new ConnectionResult(read(connection.getInputStream()));
        } catch (IOException e) {
            throw new ConnectionException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    /**
     * Here this holds only the body, whereas DataDroid's ConnectionResult also carries the
     * response header map.
     */
    public static class ConnectionResult {
        public final String body;

        public ConnectionResult(String body) {
            this.body = body;
        }
    }
}
