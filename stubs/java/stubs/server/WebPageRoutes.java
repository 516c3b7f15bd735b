package stubs.server;

import java.io.IOException;

/**
 * Stand-in for the publisher's web server, which cannot be had here: the subscribe page (its
 * appcall:// links call the app) and the articles' pages. It serves the files under
 * stubs/data/pages/ by their path.
 */
final class WebPageRoutes {

    private WebPageRoutes() {
    }

    static void register(StubServer server) {
        server.route("/pages/", request -> request.sendFile("pages/" + request.path));
    }
}
