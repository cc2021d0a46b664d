package raltalix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the QR sync server that QRScan.SyncTask posts to (https://qrsync.example/), which
 * can't be had here. The desktop page of that server shows a session as the QR code
 * "reversify:<id>"; newSession() hands out such an id. POST sync.php with the header Session-Auth
 * set to the id and the form body URL=<url> keeps the URL for that session and answers
 * {"error":false}; an unknown session gets {"error":true}. Listens on 127.0.0.1, on a free port.
 */
public final class SyncServer implements AutoCloseable {
    private final HttpServer server;
    /** Session id to the URL last shared to it ("" until one is). */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public SyncServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/sync.php", this::sync);
        server.start();
    }

    /** Base URL ending in a slash, for QRScan.syncUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A new session id; the QR code for it reads "reversify:" + id. */
    public String newSession() {
        final String id = UUID.randomUUID().toString();
        sessions.put(id, "");
        return id;
    }

    /** The URL shared to a session, or null when none was. */
    public String sharedUrl(String id) {
        final String url = id == null ? null : sessions.get(id);
        return url == null || url.isEmpty() ? null : url;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void sync(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String url = null;
        for (String pair : body.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals("URL")) {
                url = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        final String id = exchange.getRequestHeaders().getFirst("Session-Auth");
        final boolean known = id != null && url != null && !url.isEmpty() && sessions.containsKey(id);
        if (known) sessions.put(id, url);
        UploadServer.send(exchange, 200, "application/json", ("{\"error\":" + !known + "}").getBytes(StandardCharsets.UTF_8));
    }
}
