/*
 * Opens HTTP GET connections with fixed timeouts and redirects followed, and turns a non-2xx
 * status into an IOException. Response bodies are read as text in the charset the response names.
 * fetchString chains openConnection and getCharset and always disconnects, while isConnected only
 * reports whether an active network is up.
 */
package feed.reader.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The HTTP access that the jobs and screens share. Connections honour the JVM's standard proxy
 * settings (http.proxyHost, http.proxyPort).
 */
public class HttpClientFactory {

    /**
     * Applied separately to connecting and to each read.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as not connected.
        NetworkInfo networkInfo = manager != null ? manager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Opens a GET request; the caller reads and disconnects it. Throws on a status other than 2xx.
     */
    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setInstanceFollowRedirects(true);
        // This sends the request and waits for the headers, so openConnection already does network
        // I/O and, on Android, must run off the main thread.
        int status = connection.getResponseCode();
        if (status < 200 || status > 299) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + url);
        }
        return connection;
    }

    /**
     * The charset that a Content-Type header names, or null.
     */
    public static String getCharset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    // Strips the 8 characters of "charset=" and any quotes, and the name match
                    // ignores case, so "text/html; Charset=\"ISO-8859-1\"" gives ISO-8859-1.
                    return part.substring(8).replace("\"", "").trim();
                }
            }
        }
        return null;
    }

    /**
     * The body as text, decoded with the response's charset or UTF-8.
     */
    public static String fetchString(String url) throws IOException {
        HttpURLConnection connection = openConnection(url);
        try (InputStream input = connection.getInputStream()) {
            String charset = getCharset(connection.getContentType());
            return IOUtils.toString(input, charset != null ? charset : "UTF-8");
        } finally {
            // Disconnects after a success and after a read or decode failure alike.
            connection.disconnect();
        }
    }
}
