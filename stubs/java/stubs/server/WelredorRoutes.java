package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the event-tracking library's servers (com.welredor.android), which cannot be had
 * here. The CDN (/welredor/cdn/) serves each project's configuration from
 * stubs/data/welredor/projects/PROJECT_ID.json; the API (/welredor/api/v2.0/) links users' aliases
 * to profiles, keeps profiles' properties, and stores the errors, metrics and events that it
 * receives, each in memory per project. Both refuse a request whose X-API-Key is not the project's key.
 * GET on errors, metrics, profiles/ID and aliases/TAG/IDENTITY answers with what was stored;
 * users/ID/events[?since=MS] with the stored events of the user's profile; geo with the place of
 * the caller's address in stubs/data/welredor/geo.json.
 */
final class WelredorRoutes {

    private static final Gson GSON = new Gson();
    private static final Map<String, Project> PROJECTS = new HashMap<>();

    /** What the API has stored for one project. */
    private static final class Project {
        /** "tag identity" to the profile that the alias belongs to. */
        final Map<String, String> links = new LinkedHashMap<>();
        /** user id to tag to identity, to unlink a user's alias. */
        final Map<String, Map<String, String>> userAliases = new HashMap<>();
        final Map<String, JsonObject> properties = new HashMap<>();
        final JsonArray errors = new JsonArray();
        final JsonArray metrics = new JsonArray();
        /** event id to event, in the order received. */
        final Map<String, JsonObject> events = new LinkedHashMap<>();
    }

    private WelredorRoutes() {
    }

    static void register(StubServer server) {
        server.route("/welredor/cdn/", request -> cdn(server, request));
        server.route("/welredor/api/v2.0/", request -> api(server, request));
    }

    private static void cdn(StubServer server, StubServer.Request request) throws IOException {
        String[] parts = request.path.split("/");
        JsonObject project = parts.length == 2 && parts[1].equals("configuration.json") ? project(server, parts[0]) : null;
        if (project == null) {
            request.notFound();
        } else if (!project.get("api_key").getAsString().equals(request.header("X-API-Key"))) {
            error(request, 401, "Wrong API key");
        } else {
            request.sendJson(200, project.get("configuration").toString());
        }
    }

    private static void api(StubServer server, StubServer.Request request) throws IOException {
        String projectId = projectOfKey(server, request.header("X-API-Key"));
        if (projectId == null) {
            error(request, 401, "Wrong API key");
            return;
        }
        String[] parts = request.path.split("/");
        boolean post = request.method().equals("POST");
        synchronized (PROJECTS) {
            Project project = PROJECTS.computeIfAbsent(projectId, id -> new Project());
            if (post && parts.length == 3 && parts[0].equals("users") && parts[2].equals("aliases")) {
                alias(request, project, parts[1], body(request));
            } else if (post && parts.length == 3 && parts[0].equals("profiles") && parts[2].equals("properties")) {
                JsonObject stored = project.properties.computeIfAbsent(parts[1], id -> new JsonObject());
                body(request).getAsJsonObject("properties").entrySet().forEach(e -> stored.add(e.getKey(), e.getValue()));
                JsonObject answer = new JsonObject();
                answer.addProperty("welredor_id", parts[1]);
                answer.add("properties", stored);
                request.sendJson(200, answer.toString());
            } else if (parts.length == 2 && parts[0].equals("profiles") && request.method().equals("GET")) {
                request.sendJson(200, profile(project, parts[1]).toString());
            } else if (parts.length == 3 && parts[0].equals("aliases") && project.links.containsKey(parts[1] + " " + parts[2])) {
                request.sendJson(200, profile(project, project.links.get(parts[1] + " " + parts[2])).toString());
            } else if (post && parts.length == 1 && parts[0].equals("events")) {
                JsonArray answer = new JsonArray();
                for (JsonElement event : body(request).getAsJsonArray("events")) {
                    String id = event.getAsJsonObject().get("id").getAsString();
                    answer.add(project.events.computeIfAbsent(id, key -> event.getAsJsonObject()));
                }
                request.sendJson(200, answer.toString());
            } else if (parts.length == 3 && parts[0].equals("users") && parts[2].equals("events") && !post) {
                long since = Long.parseLong(request.query().getOrDefault("since", "-1"));
                String profile = profileOfUser(project, parts[1]);
                JsonArray answer = new JsonArray();
                project.events.values().stream()
                    .filter(e -> profileOfUser(project, e.get("user_id").getAsString()).equals(profile))
                    .filter(e -> Instant.parse(e.get("time").getAsString()).toEpochMilli() > since)
                    .sorted(Comparator.comparing(e -> Instant.parse(e.get("time").getAsString())))
                    .forEach(answer::add);
                request.sendJson(200, answer.toString());
            } else if (parts.length == 1 && parts[0].equals("geo") && !post) {
                geo(server, request);
            } else if (parts.length == 1 && (parts[0].equals("errors") || parts[0].equals("metrics"))) {
                JsonArray stored = parts[0].equals("errors") ? project.errors : project.metrics;
                if (post) {
                    JsonObject body = body(request);
                    if (parts[0].equals("errors")) {
                        stored.add(body);
                    } else {
                        stored.addAll(body.getAsJsonArray("metrics"));
                    }
                    request.send(204, "application/json", new byte[0]);
                } else {
                    request.sendJson(200, stored.toString());
                }
            } else {
                request.notFound();
            }
        }
    }

    /** Links the user's alias to the profile that already has it, else to the user's own. */
    private static void alias(StubServer.Request request, Project project, String userId, JsonObject body) throws IOException {
        String tag = body.get("tag").getAsString();
        Map<String, String> aliases = project.userAliases.computeIfAbsent(userId, id -> new HashMap<>());
        String profile = userId;
        if (body.has("identity") && !body.get("identity").isJsonNull()) {
            String identity = body.get("identity").getAsString();
            profile = project.links.computeIfAbsent(tag + " " + identity, key -> userId);
            aliases.put(tag, identity);
        } else if (aliases.containsKey(tag)) {
            project.links.remove(tag + " " + aliases.remove(tag));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("welredor_id", profile);
        request.sendJson(200, answer.toString());
    }

    /** The profile that one of the user's aliases is linked to, else the user's own. */
    private static String profileOfUser(Project project, String userId) {
        for (Map.Entry<String, String> alias : project.userAliases.getOrDefault(userId, Map.of()).entrySet()) {
            String profile = project.links.get(alias.getKey() + " " + alias.getValue());
            if (profile != null) {
                return profile;
            }
        }
        return userId;
    }

    /** The first network in geo.json (IPv4 "address/bits") that holds the caller's address. */
    private static void geo(StubServer server, StubServer.Request request) throws IOException {
        byte[] address = request.exchange.getRemoteAddress().getAddress().getAddress();
        String text = new String(Files.readAllBytes(server.data("welredor/geo.json").toPath()), StandardCharsets.UTF_8);
        for (JsonElement element : JsonParser.parseString(text).getAsJsonArray()) {
            JsonObject place = element.getAsJsonObject();
            String[] network = place.get("network").getAsString().split("/");
            byte[] start = InetAddress.getByName(network[0]).getAddress();
            int bits = Integer.parseInt(network[1]);
            if (address.length == start.length && new BigInteger(1, address).shiftRight(32 - bits)
                .equals(new BigInteger(1, start).shiftRight(32 - bits))) {
                JsonObject answer = place.deepCopy();
                answer.remove("network");
                request.sendJson(200, answer.toString());
                return;
            }
        }
        request.notFound();
    }

    private static JsonObject profile(Project project, String profileId) {
        JsonObject aliases = new JsonObject();
        project.links.forEach((alias, profile) -> {
            if (profile.equals(profileId)) {
                int space = alias.indexOf(' ');
                aliases.addProperty(alias.substring(0, space), alias.substring(space + 1));
            }
        });
        JsonObject answer = new JsonObject();
        answer.addProperty("welredor_id", profileId);
        answer.add("aliases", aliases);
        answer.add("properties", project.properties.getOrDefault(profileId, new JsonObject()));
        return answer;
    }

    private static JsonObject body(StubServer.Request request) throws IOException {
        return JsonParser.parseString(request.bodyText()).getAsJsonObject();
    }

    private static void error(StubServer.Request request, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        request.sendJson(status, GSON.toJson(error));
    }

    private static JsonObject project(StubServer server, String projectId) throws IOException {
        File file = server.data("welredor/projects/" + projectId + ".json");
        if (!projectId.matches("[0-9a-f-]+") || !file.isFile()) {
            return null;
        }
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String projectOfKey(StubServer server, String apiKey) throws IOException {
        File[] files = server.data("welredor/projects").listFiles((dir, name) -> name.endsWith(".json"));
        for (File file : files == null ? new File[0] : files) {
            String projectId = file.getName().substring(0, file.getName().length() - ".json".length());
            JsonElement key = project(server, projectId).get("api_key");
            if (key != null && key.getAsString().equals(apiKey)) {
                return projectId;
            }
        }
        return null;
    }
}
