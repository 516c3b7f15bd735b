package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers that the app and its event-tracking library talk to, which cannot be
 * had here. One small HTTP server on 127.0.0.1 (the JDK's own); each part of the app registers
 * its routes (see {@link #routes()}) and answers from the data files in {@code stubs/data}.
 * Run it alone with {@code main}; the start command and the tests start it in their own JVM.
 */
public final class StubServer {

    /** The port that the app's settings (string resources) point at. */
    public static final int PORT = 8917;
    public static final String ROOT = "http://127.0.0.1:" + PORT;

    /** Answers one request; the path is the part after the route's prefix. */
    public interface Handler {
        void handle(Request request) throws IOException;
    }

    private static StubServer running;

    private final HttpServer server;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final File dataDir;

    private StubServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", this::dispatch);
        routes();
    }

    /** Starts the server once for this JVM; later calls return the running one. */
    public static synchronized StubServer start() throws IOException {
        if (running == null) {
            running = new StubServer(findDataDir());
            running.server.start();
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-in server on " + ROOT);
    }

    /** Each part of the app adds its routes here. */
    private void routes() {
        FeedRoutes.register(this);
        AccountRoutes.register(this);
        WebPageRoutes.register(this);
        WelredorRoutes.register(this);
        IssueRoutes.register(this);
    }

    public void route(String prefix, Handler handler) {
        routes.put(prefix, handler);
    }

    public File data(String path) {
        return new File(dataDir, path);
    }

    private static File findDataDir() {
        File dir = new File(System.getProperty("stubs.data", "stubs/data")).getAbsoluteFile();
        if (!dir.isDirectory()) {
            throw new IllegalStateException("No stand-in data at " + dir);
        }
        return dir;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            String best = null;
            for (String prefix : routes.keySet()) {
                if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                    best = prefix;
                }
            }
            Request request = new Request(this, exchange, best == null ? path : path.substring(best.length()));
            if (best == null) {
                request.notFound();
            } else {
                routes.get(best).handle(request);
            }
        } catch (RuntimeException | IOException e) {
            byte[] body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    /** One request and its answer. */
    public static final class Request {
        public final StubServer server;
        public final HttpExchange exchange;
        public final String path;
        private byte[] body;

        Request(StubServer server, HttpExchange exchange, String path) {
            this.server = server;
            this.exchange = exchange;
            this.path = path;
        }

        public String method() {
            return exchange.getRequestMethod();
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The query's parameters (the last value of each name). */
        public Map<String, String> query() {
            return parseForm(exchange.getRequestURI().getRawQuery());
        }

        public byte[] body() throws IOException {
            if (body == null) {
                try (InputStream in = exchange.getRequestBody()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    body = out.toByteArray();
                }
            }
            return body;
        }

        public String bodyText() throws IOException {
            return new String(body(), StandardCharsets.UTF_8);
        }

        public void send(int status, String contentType, byte[] data) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            }
        }

        public void sendText(int status, String contentType, String text) throws IOException {
            send(status, contentType + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public void sendJson(int status, String json) throws IOException {
            sendText(status, "application/json", json);
        }

        /** Serves a data file, with ROOT in text files replaced by this server's address. */
        public void sendFile(String dataPath) throws IOException {
            File file = server.data(dataPath);
            if (!file.isFile() || !file.getCanonicalPath().startsWith(server.dataDir.getCanonicalPath())) {
                notFound();
                return;
            }
            String type = contentType(file.getName());
            byte[] data = Files.readAllBytes(file.toPath());
            if (type.startsWith("text/") || type.equals("application/json")) {
                sendText(200, type, new String(data, StandardCharsets.UTF_8).replace("{{ROOT}}", ROOT));
            } else {
                send(200, type, data);
            }
        }

        public void notFound() throws IOException {
            sendText(404, "text/plain", "not found: " + exchange.getRequestURI());
        }
    }

    public static Map<String, String> parseForm(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return values;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".html")) return "text/html";
        if (lower.endsWith(".js")) return "text/javascript";
        if (lower.endsWith(".txt")) return "text/plain";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".zip")) return "application/zip";
        if (lower.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }
}
