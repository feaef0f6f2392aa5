// Small replacement for the servers that the app talks to (the feed sites, the site's own files
// and its search API): an HTTP server on 127.0.0.1 that answers GET requests with the files of a
// folder, by path, also when it is asked as an HTTP proxy (absolute URIs), whatever the host.
// The search API answers from the folder's search/posts.json, filtered by the query: "/?search="
// in the site's posts form, "/search/feed.json?q=" in the JSON feed form. Paths below
// "/youtube/v3/" are the YouTube Data API, computed from the folder's youtube/videos.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class StubServer implements HttpHandler {

    private static final Map<String, String> CONTENT_TYPES = new HashMap<>();

    static {
        CONTENT_TYPES.put("xml", "application/xml");
        CONTENT_TYPES.put("rss", "application/rss+xml");
        CONTENT_TYPES.put("atom", "application/atom+xml");
        CONTENT_TYPES.put("rdf", "application/rdf+xml");
        CONTENT_TYPES.put("json", "application/json");
        CONTENT_TYPES.put("html", "text/html; charset=utf-8");
        CONTENT_TYPES.put("png", "image/png");
        CONTENT_TYPES.put("jpg", "image/jpeg");
    }

    private final HttpServer server;
    private final File root;

    private StubServer(int port, File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    /**
     * Serves the files below root on the port of 127.0.0.1.
     */
    public static StubServer start(int port, File root) throws IOException {
        return new StubServer(port, root);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Uri uri = Uri.parse(exchange.getRequestURI().toString());
            if (uri.getQueryParameter("search") != null) {
                send(exchange, 200, "application/json", search(uri.getQueryParameter("search"), false));
                return;
            }
            // Requests below this path are answered whatever their key parameter holds; the real
            // YouTube Data API refuses requests that carry no valid API key or OAuth token.
            if (uri.getPath().startsWith("/youtube/v3/")) {
                JSONObject answer = new YouTubeApi(read("youtube/videos.json")).answer(uri);
                send(exchange, answer != null ? 200 : 404, "application/json",
                        String.valueOf(answer).getBytes("UTF-8"));
                return;
            }
            if ("/search/feed.json".equals(uri.getPath())) {
                send(exchange, 200, "application/json", search(uri.getQueryParameter("q"), true));
                return;
            }
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(root.getPath())) {
                send(exchange, 404, "text/plain", ("Not found: " + exchange.getRequestURI()).getBytes("UTF-8"));
                return;
            }
            String name = file.getName();
            String type = CONTENT_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            exchange.close();
        }
    }

    /**
     * The posts whose title or content holds the query, ignoring case.
     */
    private byte[] search(String query, boolean feedForm) throws IOException, JSONException {
        JSONArray posts = new JSONObject(read("search/posts.json")).getJSONArray("posts");
        JSONArray found = new JSONArray();
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.getJSONObject(i);
            String text = (post.optString("title") + " " + post.optString("content")).toLowerCase();
            if (query != null && text.contains(query.toLowerCase())) {
                found.put(feedForm ? new JSONObject()
                        .put("title", post.optString("title"))
                        .put("url", post.optString("url"))
                        .put("published", post.optString("date"))
                        .put("content", post.optString("content")) : post);
            }
        }
        return new JSONObject().put(feedForm ? "items" : "posts", found).toString().getBytes("UTF-8");
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(root, path).toPath()), "UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
