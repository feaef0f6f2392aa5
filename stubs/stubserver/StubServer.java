// Small replacement for the servers that the app talks to (the feed sites and the site's own
// files): an HTTP server on 127.0.0.1 that answers GET requests with the files of a folder, by
// path, also when it is asked as an HTTP proxy (absolute URIs), whatever the host.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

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
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(root.getPath())) {
                send(exchange, 404, "text/plain", ("Not found: " + exchange.getRequestURI()).getBytes("UTF-8"));
                return;
            }
            String name = file.getName();
            String type = CONTENT_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
