package stubs.server;

import java.io.IOException;

/**
 * Stand-in for the storefront's feed server and its image host (interface feed, carousel, SFIS,
 * superfeeds, More-from-us feed, covers), which cannot be had here. It serves the files under
 * stubs/data/feeds/ by their path; a path without a file of its own is served from the .json file of
 * that name (the More-from-us feed is asked for by the app's package name).
 */
final class FeedRoutes {

    private FeedRoutes() {
    }

    static void register(StubServer server) {
        server.route("/feeds/", request -> serve(server, request));
    }

    private static void serve(StubServer server, StubServer.Request request) throws IOException {
        if (!request.method().equals("GET")) {
            request.sendText(405, "text/plain", "GET only");
            return;
        }
        String path = "feeds/" + request.path;
        if (!server.data(path).isFile() && server.data(path + ".json").isFile()) {
            path += ".json";
        }
        request.sendFile(path);
    }
}
