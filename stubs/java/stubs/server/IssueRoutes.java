package stubs.server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the host of the issue packages that the superfeed links to
 * ({@code /issues/<id>.zip}), which cannot be had here. It serves the sample issues under
 * stubs/data/issues/ (zips of the reader's folder layout), the feed's issue ids mapped to them in
 * {@link #PACKAGES}. Tests may add packages, make an issue's package fail with a server error
 * ({@link #FAILING}) or hold every transfer half-way until released ({@link #hold}).
 */
public final class IssueRoutes {

    /** Feed issue id (or any id a test adds) to the sample package served for it. */
    public static final Map<String, String> PACKAGES = new ConcurrentHashMap<>(Map.of(
            "tri-2024-06", "sample-manifest", "tri-2024-05", "sample-pdf",
            "tri-2024-04", "sample-pdf", "tri-special-2024", "sample-manifest"));

    /** Issue ids whose package answers 500. */
    public static final Set<String> FAILING = ConcurrentHashMap.newKeySet();

    /** While set, each transfer sends half its bytes, then waits for the latch (30 s at most). */
    public static volatile CountDownLatch hold;

    private IssueRoutes() {
    }

    static void register(StubServer server) {
        server.route("/issues/", request -> serve(server, request));
    }

    private static void serve(StubServer server, StubServer.Request request) throws IOException {
        String id = request.path.replaceFirst("\\.zip$", "");
        String sample = PACKAGES.get(id);
        if (sample == null || !request.path.endsWith(".zip")) {
            request.notFound();
            return;
        }
        if (FAILING.contains(id)) {
            request.sendText(500, "text/plain", "package unavailable: " + id);
            return;
        }
        byte[] data = Files.readAllBytes(server.data("issues/" + sample + ".zip").toPath());
        CountDownLatch latch = hold;
        request.exchange.getResponseHeaders().set("Content-Type", "application/zip");
        request.exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = request.exchange.getResponseBody()) {
            int half = latch == null ? data.length : data.length / 2;
            out.write(data, 0, half);
            out.flush();
            if (latch != null) {
                latch.await(30, TimeUnit.SECONDS);
                out.write(data, half, data.length - half);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
