package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the account service (sign-in, token renewal, entitlements, business-partner access
 * check, under /dsb/) and the identity service (/identity/flexid), which cannot be had here. It
 * answers from stubs/data/accounts/users.json: an unknown user, a wrong password or a token that
 * is unknown or expired is refused (401); a known user gets only its own entitlements. A token
 * names its user and the time it was issued and lasts TOKEN_LIFETIME_MS; renewal gives a new one.
 */
final class AccountRoutes {

    static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000;

    private AccountRoutes() {
    }

    private interface JsonHandler {
        void handle(JSONObject users, StubServer.Request request) throws IOException, JSONException;
    }

    static void register(StubServer server) {
        server.route("/dsb/", withUsers(server, AccountRoutes::dsb));
        server.route("/identity/flexid", withUsers(server, AccountRoutes::identity));
    }

    private static StubServer.Handler withUsers(StubServer server, JsonHandler handler) {
        return request -> {
            try {
                byte[] data = Files.readAllBytes(server.data("accounts/users.json").toPath());
                handler.handle(new JSONObject(new String(data, StandardCharsets.UTF_8)), request);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        };
    }

    private static void dsb(JSONObject users, StubServer.Request request) throws IOException, JSONException {
        Map<String, String> query = request.query();
        String route = request.method() + " " + request.path;
        JSONObject user;
        switch (route) {
            case "POST signinwithcredentials":
                JSONObject credentials = new JSONObject(request.bodyText()).optJSONObject("credentials");
                user = credentials == null ? null : find(users.getJSONArray("users"), "emailAddress", credentials.optString("emailAddress"));
                if (user == null || !user.getString("password").equals(credentials.optString("password"))) {
                    refuse(request);
                } else {
                    sendToken(request, user);
                }
                return;
            case "GET renewauthtoken":
                user = tokenUser(users, query.get("authToken"), false);
                if (user == null) {
                    refuse(request);
                } else {
                    sendToken(request, user);
                }
                return;
            case "POST entitlements":
                user = tokenUser(users, query.get("authToken"), true);
                if (user == null) {
                    refuse(request);
                } else {
                    request.sendJson(200, new JSONObject().put("entitlements", user.getJSONArray("entitlements"))
                            .put("promotions", user.getJSONObject("promotions")).toString());
                }
                return;
            case "GET b2b/checkaccess":
                JSONObject partner = find(users.getJSONArray("businessPartners"), "bpNumber", query.get("bpnumber"));
                request.sendJson(200, new JSONObject().put("access", partner != null && partner.getBoolean("access")).toString());
                return;
            default:
                request.notFound();
        }
    }

    /** Answers the Flex id of the user that holds the first known IFS id; a request without an API key is refused. */
    private static void identity(JSONObject users, StubServer.Request request) throws IOException, JSONException {
        String key = request.header("x-api-key");
        if (!request.method().equals("POST") || key == null || key.isEmpty()) {
            refuse(request);
            return;
        }
        JSONArray ifsIds = new JSONObject(request.bodyText()).optJSONArray("ifsIds");
        JSONArray all = users.getJSONArray("users");
        for (int i = 0; ifsIds != null && i < ifsIds.length(); i++) {
            for (int u = 0; u < all.length(); u++) {
                JSONObject user = all.getJSONObject(u);
                if (find(user.getJSONArray("ifsIds"), ifsIds.getString(i)) >= 0) {
                    request.sendJson(200, new JSONObject().put("flexId", user.getString("flexId")).toString());
                    return;
                }
            }
        }
        request.sendJson(404, "{}");
    }

    private static int find(JSONArray items, String value) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (value.equals(items.getString(i))) {
                return i;
            }
        }
        return -1;
    }

    private static JSONObject find(JSONArray items, String key, String value) throws JSONException {
        for (int i = 0; value != null && i < items.length(); i++) {
            if (value.equals(items.getJSONObject(i).getString(key))) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /** The user that a token "userId.issuedMillis" names, or null when it is malformed or (if checked) expired. */
    private static JSONObject tokenUser(JSONObject users, String token, boolean checkExpiry) throws JSONException {
        int dot = token == null ? -1 : token.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        long issued;
        try {
            issued = Long.parseLong(token.substring(dot + 1));
        } catch (NumberFormatException e) {
            return null;
        }
        if (checkExpiry && System.currentTimeMillis() - issued > TOKEN_LIFETIME_MS) {
            return null;
        }
        return find(users.getJSONArray("users"), "id", token.substring(0, dot));
    }

    private static void sendToken(StubServer.Request request, JSONObject user) throws IOException, JSONException {
        request.sendJson(200, new JSONObject().put("authToken", user.getString("id") + "." + System.currentTimeMillis()).toString());
    }

    private static void refuse(StubServer.Request request) throws IOException {
        request.sendJson(401, "{\"error\": \"unauthorised\"}");
    }
}
