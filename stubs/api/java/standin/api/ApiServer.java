// Stand-in for the farm-data/account/rainfall API: serves stubs/api/data.json on localhost, keeping tokens and reports in memory.
package standin.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    private static final int PAGE_SIZE = 2;
    private static final String BASE = "/users/my-account/";
    private static final Pattern POINT = Pattern.compile("\\s*POINT\\s*\\(\\s*(-?[0-9.]+)\\s+(-?[0-9.]+)\\s*\\)\\s*");

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final Map<String, JsonObject> orgs = new HashMap<>(), groups = new HashMap<>(), farms = new HashMap<>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet(), refreshTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, List<Map<String, Object>>> feedback = new ConcurrentHashMap<>();
    private HttpServer server;

    private ApiServer() throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/api/data.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement o : data.getAsJsonArray("organizations")) {
            orgs.put(uuid(o), o.getAsJsonObject());
            for (JsonElement g : o.getAsJsonObject().getAsJsonArray("enterprise_groups")) {
                groups.put(uuid(g), g.getAsJsonObject());
                for (JsonElement f : g.getAsJsonObject().getAsJsonArray("farms")) {
                    farms.put(uuid(f), f.getAsJsonObject());
                }
            }
        }
    }

    public static ApiServer start(int port) throws IOException {
        ApiServer api = new ApiServer();
        api.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        api.server.createContext("/", api::handle);
        api.server.start();
        return api;
    }

    public void stop() {
        server.stop(0);
    }

    public List<Map<String, Object>> feedbackFor(String reportId) {
        return feedback.get(reportId);
    }

    public static void main(String[] args) throws IOException {
        start(8000);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] parts = path.split("/");
            boolean post = "POST".equals(ex.getRequestMethod());
            if (post && path.equals("/oauth2/token/")) {
                token(ex, form(body(ex)));
            } else if (post && path.equals("/oauth2/revoke-token/")) {
                String token = form(body(ex)).get("token");
                if (token != null) {
                    accessTokens.remove(token);
                }
                send(ex, 200, "{}");
            } else if (post && path.equals("/rainfall/")) {
                rainfall(ex);
            } else if (post && parts.length == 4 && path.startsWith("/rainfall/") && path.endsWith("/feedback/")) {
                feedback(ex, parts[2]);
            } else if ("GET".equals(ex.getRequestMethod()) && path.startsWith(BASE)) {
                farmData(ex, path.substring(BASE.length()).split("/"), page(ex.getRequestURI().getRawQuery()));
            } else {
                send(ex, 404, "{\"detail\":\"Not found.\"}");
            }
        } catch (RuntimeException e) {
            send(ex, 400, "{\"detail\":\"Bad request.\"}");
        }
    }

    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        String grant = form.get("grant_type");
        boolean ok = false;
        if ("password".equals(grant)) {
            for (JsonElement u : data.getAsJsonArray("users")) {
                JsonObject user = u.getAsJsonObject();
                ok |= user.get("username").getAsString().equals(form.get("username"))
                        && user.get("password").getAsString().equals(form.get("password"));
            }
        } else if ("refresh_token".equals(grant)) {
            ok = form.get("refresh_token") != null && refreshTokens.remove(form.get("refresh_token"));
        }
        if (!ok) {
            send(ex, 401, "{\"error\":\"invalid_grant\"}");
            return;
        }
        JsonObject out = new JsonObject();
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.add(access);
        refreshTokens.add(refresh);
        out.addProperty("access_token", access);
        out.addProperty("token_type", "Bearer");
        out.addProperty("expires_in", 36000);
        out.addProperty("refresh_token", refresh);
        send(ex, 200, out.toString());
    }

    private void farmData(HttpExchange ex, String[] p, int page) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !accessTokens.contains(auth.substring(7))) {
            send(ex, 401, "{\"detail\":\"Authentication credentials were not provided.\"}");
            return;
        }
        JsonObject out = null;
        if (p.length == 1 && p[0].equals("orgs")) {
            out = page(data.getAsJsonArray("organizations"), page, BASE + "orgs/", this::org);
        } else if (p.length == 3 && p[0].equals("orgs") && p[2].equals("enterprise-groups") && orgs.containsKey(p[1])) {
            out = wrap("enterprise_groups", page(orgs.get(p[1]).getAsJsonArray("enterprise_groups"), page, BASE + "orgs/" + p[1] + "/enterprise-groups/", this::group));
        } else if (p.length == 3 && p[0].equals("enterprise-groups") && p[2].equals("farms") && groups.containsKey(p[1])) {
            out = wrap("farms", page(groups.get(p[1]).getAsJsonArray("farms"), page, BASE + "enterprise-groups/" + p[1] + "/farms/", f -> farm(f, p[1])));
        } else if (p.length == 3 && p[0].equals("farms") && p[2].equals("fields") && farms.containsKey(p[1])) {
            out = wrap("fields", page(farms.get(p[1]).getAsJsonArray("fields"), page, BASE + "farms/" + p[1] + "/fields/", f -> field(f, p[1])));
        }
        if (out == null) {
            send(ex, 404, "{\"detail\":\"Not found.\"}");
        } else {
            send(ex, 200, out.toString());
        }
    }

    private JsonObject page(JsonArray items, int page, String path, Function<JsonObject, JsonObject> render) {
        int from = (page - 1) * PAGE_SIZE;
        if (page < 1 || (from >= items.size() && page > 1)) {
            return null;
        }
        JsonArray results = new JsonArray();
        for (int i = from; i < Math.min(from + PAGE_SIZE, items.size()); i++) {
            results.add(render.apply(items.get(i).getAsJsonObject()));
        }
        JsonObject out = new JsonObject();
        out.addProperty("next", from + PAGE_SIZE < items.size() ? path + "?page=" + (page + 1) : null);
        out.add("results", results);
        return out;
    }

    private JsonObject org(JsonObject o) {
        JsonObject out = named(o);
        out.add("enterprise_groups", page(o.getAsJsonArray("enterprise_groups"), 1, BASE + "orgs/" + uuid(o) + "/enterprise-groups/", this::group));
        return out;
    }

    private JsonObject group(JsonObject g) {
        JsonObject out = named(g);
        out.add("farms", page(g.getAsJsonArray("farms"), 1, BASE + "enterprise-groups/" + uuid(g) + "/farms/", f -> farm(f, uuid(g))));
        return out;
    }

    private JsonObject farm(JsonObject f, String groupUuid) {
        JsonObject out = named(f);
        out.addProperty("enterprise_uuid", groupUuid);
        out.add("fields", page(f.getAsJsonArray("fields"), 1, BASE + "farms/" + uuid(f) + "/fields/", x -> field(x, uuid(f))));
        return out;
    }

    private JsonObject field(JsonObject x, String farmUuid) {
        JsonObject out = named(x);
        out.addProperty("farm_uuid", farmUuid);
        out.add("centroid", x.get("centroid"));
        out.addProperty("field_story_populated", false);
        return out;
    }

    private void rainfall(HttpExchange ex) throws IOException {
        if (ex.getRequestHeaders().getFirst("Authorization") == null) {
            send(ex, 401, "{\"detail\":\"Authentication credentials were not provided.\"}");
            return;
        }
        JsonObject req = JsonParser.parseString(body(ex)).getAsJsonObject();
        Matcher m = POINT.matcher(req.get("request_loc").getAsString());
        if (!m.matches()) {
            throw new IllegalArgumentException("bad point");
        }
        double lon = Double.parseDouble(m.group(1)), lat = Double.parseDouble(m.group(2));
        double rainfall = -1, nearest = 50.0;
        for (JsonElement s : data.getAsJsonArray("stations")) {
            JsonObject st = s.getAsJsonObject();
            double km = haversineKm(lat, lon, st.get("latitude").getAsDouble(), st.get("longitude").getAsDouble());
            if (km <= nearest) {
                nearest = km;
                rainfall = st.get("rainfall").getAsDouble();
            }
        }
        String id = UUID.randomUUID().toString();
        feedback.put(id, new CopyOnWriteArrayList<>());
        JsonObject out = new JsonObject();
        out.addProperty("report_id", id);
        out.addProperty("rainfall", rainfall);
        send(ex, 200, out.toString());
    }

    private void feedback(HttpExchange ex, String reportId) throws IOException {
        if (ex.getRequestHeaders().getFirst("Authorization") == null) {
            send(ex, 401, "{\"detail\":\"Authentication credentials were not provided.\"}");
        } else if (!feedback.containsKey(reportId)) {
            send(ex, 404, "{\"detail\":\"Not found.\"}");
        } else {
            Map<String, Object> fb = gson.fromJson(body(ex), new TypeToken<Map<String, Object>>() { }.getType());
            feedback.get(reportId).add(fb);
            send(ex, 201, "{}");
        }
    }

    private static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(a));
    }

    private static JsonObject named(JsonObject o) {
        JsonObject out = new JsonObject();
        out.add("uuid", o.get("uuid"));
        out.add("name", o.get("name"));
        return out;
    }

    private static JsonObject wrap(String key, JsonObject page) {
        if (page == null) {
            return null;
        }
        JsonObject out = new JsonObject();
        out.add(key, page);
        return out;
    }

    private static String uuid(JsonElement o) {
        return o.getAsJsonObject().get("uuid").getAsString();
    }

    private static int page(String query) {
        Map<String, String> q = form(query == null ? "" : query);
        return q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> out = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return out;
    }

    private static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        try (InputStream in = ex.getRequestBody()) {
            for (int n; (n = in.read(chunk)) > 0; ) {
                buf.write(chunk, 0, n);
            }
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
