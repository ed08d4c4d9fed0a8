/*
 * Stand-in IPTV panel on 127.0.0.1: answers the Xtream-style player_api from a data file (user
 * info, categories and rows per user's catalogue), 401 for a wrong login, and serves
 * /live/user/password/id and /movie/user/password/id.ext from a FileServer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PanelServer implements AutoCloseable {
    private static final Map<String, String> ACTIONS = new HashMap<>();

    static {
        ACTIONS.put("get_live_categories", "live_categories");
        ACTIONS.put("get_vod_categories", "vod_categories");
        ACTIONS.put("get_series_categories", "series_categories");
        ACTIONS.put("get_live_streams", "live_streams");
        ACTIONS.put("get_vod_streams", "vod_streams");
        ACTIONS.put("get_series", "series");
    }

    /** The data file; tests may change it while the server runs. */
    public final JSONObject data;
    /** Each player_api action asked for ("login" for the user-info call), in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile int failStatus;
    /** Action -> status answered once, before the action is served normally again. */
    public final Map<String, Integer> failOnce = new java.util.concurrent.ConcurrentHashMap<>();
    private final HttpServer server;
    private final FileServer media;

    public PanelServer(String dataFile, FileServer media) throws Exception {
        this.data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        this.media = media;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/player_api.php", exchange -> handle(exchange, null));
        server.createContext("/live/", exchange -> handle(exchange, "/live/"));
        server.createContext("/movie/", exchange -> handle(exchange, "/movie/"));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange, String kind) throws IOException {
        try {
            if (kind == null) api(exchange); else stream(exchange, kind);
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    private void api(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String action = query.getOrDefault("action", "");
        requests.add(action.isEmpty() ? "login" : action);
        JSONObject user = data.getJSONObject("users").optJSONObject(query.getOrDefault("username", ""));
        Integer once = failOnce.remove(action.isEmpty() ? "login" : action);
        if (failStatus != 0 || once != null) {
            send(exchange, once != null ? once : failStatus, "{}");
        } else if (user == null || !user.optString("password").equals(query.get("password"))) {
            send(exchange, 401, "{\"user_info\":{\"auth\":0}}");
        } else if (action.isEmpty()) {
            JSONObject info = new JSONObject(user.toString());
            info.remove("password");
            info.remove("catalogue");
            info.put("username", query.get("username")).put("auth", 1);
            send(exchange, 200, new JSONObject().put("user_info", info)
                    .put("server_info", new JSONObject().put("url", "127.0.0.1")).toString());
        } else if (ACTIONS.containsKey(action)) {
            JSONObject catalogue = data.getJSONObject("catalogues").getJSONObject(user.getString("catalogue"));
            send(exchange, 200, catalogue.getJSONArray(ACTIONS.get(action)).toString());
        } else {
            send(exchange, 404, "[]");
        }
    }

    /** /live/u/p/7 is the media file /live/7.ts, /movie/u/p/9.mp4 the file /movie/9.mp4. */
    private void stream(HttpExchange exchange, String kind) throws IOException, JSONException {
        String[] parts = exchange.getRequestURI().getPath().substring(kind.length()).split("/");
        JSONObject user = parts.length == 3 ? data.getJSONObject("users").optJSONObject(parts[0]) : null;
        if (user == null || !user.optString("password").equals(parts[1])) {
            send(exchange, 401, "");
            return;
        }
        String name = kind + parts[2] + (parts[2].contains(".") ? "" : ".ts");
        media.serve(exchange, name);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) values.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
