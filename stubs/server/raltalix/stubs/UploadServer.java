package raltalix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the image host ImageUploader posts to (Glider.defaultValues[3], the Imgur API),
 * which can't be had here. POST /3/image with an Authorization header and a multipart/form-data
 * body holding an "image" part keeps the image bytes and answers
 * {"status":200,"success":true,"data":{"link":...}}; GET on that link serves the kept image back.
 * A request without the Authorization header (401) or without the image part (400) gets
 * {"status":...,"success":false,...}. Listens on 127.0.0.1, on a free port.
 */
public final class UploadServer implements AutoCloseable {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern TYPE = Pattern.compile("(?im)^Content-Type:\\s*(.+)$");

    private final HttpServer server;
    /** Path of each link ("/i/<n>") to its content type and bytes. */
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final AtomicInteger count = new AtomicInteger();

    public UploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/3/image", this::upload);
        server.createContext("/i/", this::serve);
        server.start();
    }

    /** Base URL without a trailing slash, for Glider.defaultValues[3]. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bytes kept for a link this server answered with, or null. */
    public byte[] image(String link) {
        return link.startsWith(baseUrl()) ? images.get(link.substring(baseUrl().length())) : null;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        final String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || auth.isEmpty()) {
            fail(exchange, 401, "Authorization is required");
            return;
        }
        final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        final Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        // ISO-8859-1 maps each byte to one char and back, so the file bytes survive unchanged.
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!boundary.find()) {
            fail(exchange, 400, "Expected a multipart/form-data body");
            return;
        }
        final String delimiter = "--" + boundary.group(1);
        int start = body.indexOf(delimiter);
        while (start >= 0 && !body.startsWith("--", start + delimiter.length())) {
            final int from = body.indexOf("\r\n", start) + 2;
            final int end = body.indexOf("\r\n" + delimiter, from);
            final int split = body.indexOf("\r\n\r\n", from);
            if (from < 2 || end < 0 || split < 0 || split > end) break;
            final String headers = body.substring(from, split);
            final Matcher name = NAME.matcher(headers);
            if (name.find() && name.group(1).equals("image")) {
                final Matcher type = TYPE.matcher(headers);
                final String path = "/i/" + count.getAndIncrement();
                types.put(path, type.find() ? type.group(1).trim() : "application/octet-stream");
                images.put(path, body.substring(split + 4, end).getBytes(StandardCharsets.ISO_8859_1));
                send(exchange, 200, "application/json", ("{\"status\":200,\"success\":true,\"data\":{\"link\":\""
                        + baseUrl() + path + "\"}}").getBytes(StandardCharsets.UTF_8));
                return;
            }
            start = end + 2;
        }
        fail(exchange, 400, "No image part");
    }

    private void serve(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final byte[] image = images.get(path);
        if (image == null || !"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, types.get(path), image);
        }
    }

    private static void fail(HttpExchange exchange, int status, String error) throws IOException {
        send(exchange, status, "application/json", ("{\"status\":" + status + ",\"success\":false,\"data\":{\"error\":\""
                + error + "\"}}").getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
