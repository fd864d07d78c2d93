/*
 * Stand-in for an Xtream Codes IPTV panel (player_api.php and its movie/series stream paths), part
 * of the stand-in server. Not part of the app.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * The panel's answers, computed from the folder &lt;data&gt;/xtream: account.json
 * {"username","password"[,"timezone"]}; vod_categories.json, vod_streams.json, series_categories.json,
 * series.json, live_categories.json, live_streams.json (arrays); vod_info/&lt;vod_id&gt;.json and
 * series_info/&lt;series_id&gt;.json (objects). The catch-up screen's actions carry its own string
 * names (ytruty: live categories, ac_live: live streams, ac_simple: a stream's guide); the guide, the
 * account answer's server_info and the catch-up streams are XtreamLive's.
 * Wrong credentials get 401 {"user_info":{"auth":0}}. Streams are &lt;data&gt;/media/movie|series/&lt;id&gt;.&lt;ext&gt;
 * (404 when that file is missing).
 */
class XtreamPanel {

    private final File folder;
    private final File media;
    private final XtreamLive live;

    private XtreamPanel(File data) {
        folder = new File(data, "xtream");
        media = new File(data, "media");
        live = new XtreamLive(this, media);
    }

    static void register(HttpServer server, File data) {
        XtreamPanel panel = new XtreamPanel(data);
        server.createContext("/player_api.php", panel::api);
        server.createContext("/movie/", panel::stream);
        server.createContext("/series/", panel::stream);
        panel.live.register(server);
    }

    /** GET or POST /player_api.php?username=U&password=P[&action=A&...] */
    private void api(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> p = StandInServer.params(exchange);
            String username = p.getOrDefault("username", "");
            if (!loggedIn(username, p.getOrDefault("password", ""))) {
                StandInServer.sendJson(exchange, 401, "{\"user_info\":{\"auth\":0}}");
                return;
            }
            String action = p.getOrDefault("action", "");
            String category = p.get("category_id");
            String body;
            switch (action) {
                case "":
                    // The account answer's user_info carries only username, auth and status here,
                    // while an Xtream Codes panel also returns fields such as exp_date,
                    // max_connections and allowed_output_formats.
                    body = new JSONObject().put("user_info", new JSONObject().put("username", username)
                            .put("auth", 1).put("status", "Active"))
                            .put("server_info", live.serverInfo(exchange)).toString();
                    break;
                case "ytruty":
                    body = read("live_categories.json", "[]");
                    break;
                case "ac_live":
                    body = inCategory(read("live_streams.json", "[]"), category);
                    break;
                case "ac_simple":
                    body = live.guide(p.get("stream_id"));
                    break;
                case "get_vod_categories":
                    body = read("vod_categories.json", "[]");
                    break;
                case "get_series_categories":
                    body = read("series_categories.json", "[]");
                    break;
                case "get_vod_streams":
                    body = inCategory(read("vod_streams.json", "[]"), category);
                    break;
                case "get_series":
                    body = inCategory(read("series.json", "[]"), category);
                    break;
                case "get_vod_info":
                    body = readById("vod_info", p.get("vod_id"), "{\"info\":[],\"movie_data\":[]}");
                    break;
                case "get_series_info":
                    body = readById("series_info", p.get("series_id"), "{\"seasons\":[],\"info\":[],\"episodes\":[]}");
                    break;
                default:
                    body = "[]";
            }
            StandInServer.sendJson(exchange, 200, body);
        } catch (JSONException e) {
            StandInServer.sendJson(exchange, 500, "{\"error\":\"bad data file\"}");
        }
    }

    /** GET /movie/U/P/&lt;id&gt;.&lt;ext&gt; and /series/U/P/&lt;id&gt;.&lt;ext&gt; */
    private void stream(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        // "", kind, user, password, file
        String file = parts.length == 5 ? parts[4] : "";
        int dot = file.lastIndexOf('.');
        try {
            if (dot <= 0 || !StandInServer.safeName(file.substring(0, dot))
                    || !StandInServer.safeName(file.substring(dot + 1))) {
                StandInServer.send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            } else if (!loggedIn(parts[2], parts[3])) {
                StandInServer.send(exchange, 401, "unauthorized".getBytes(StandardCharsets.UTF_8));
            } else {
                StandInServer.sendMedia(exchange, new File(new File(media, parts[1]), file), file);
            }
        } catch (JSONException e) {
            StandInServer.send(exchange, 500, "bad account file".getBytes(StandardCharsets.UTF_8));
        }
    }

    boolean loggedIn(String username, String password) throws IOException, JSONException {
        // Only the one account in account.json is accepted, and the file is read again on every
        // request, where an Xtream Codes panel checks the credentials against its own list of user
        // lines.
        JSONObject account = new JSONObject(read("account.json", "{}"));
        return !username.isEmpty() && username.equals(account.optString("username"))
                && password.equals(account.optString("password"));
    }

    /** The entries of a JSON array whose category_id is category; all of them when category is null. */
    private static String inCategory(String array, String category) throws JSONException {
        if (category == null) {
            return array;
        }
        JSONArray all = new JSONArray(array);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (category.equals(all.getJSONObject(i).optString("category_id"))) {
                kept.put(all.getJSONObject(i));
            }
        }
        return kept.toString();
    }

    private String readById(String dir, String id, String missing) throws IOException {
        return StandInServer.safeName(id) ? read(dir + "/" + id + ".json", missing) : missing;
    }

    String read(String name, String missing) throws IOException {
        File file = new File(folder, name);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : missing;
    }
}
