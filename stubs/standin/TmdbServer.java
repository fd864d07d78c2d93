/*
 * Stand-in for The Movie Database API v3 (api.themoviedb.org), its TV search and TV videos, part of
 * the stand-in server. Not part of the app.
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
import java.util.Locale;
import java.util.Map;

/**
 * Answers from the folder &lt;data&gt;/tmdb: api_key.txt (the key every request must bring as
 * api_key, else 401 {"status_code":7,...}; no file refuses all) and shows.json, an array of TV
 * shows as TMDB gives them ({id, name, original_name, overview, first_air_date, ...}), each with
 * "videos": an array of TMDB video objects ({key, site, type, name, ...}).
 * <ul>
 * <li>GET /3/search/tv?api_key=K&amp;query=Q: {"page":1,"results":[shows without "videos"],
 * "total_pages":1,"total_results":n}. A show matches when its name or original_name contains Q,
 * both taken in lower case with '+' and anything not a letter or digit as spaces.</li>
 * <li>GET /3/tv/ID/videos?api_key=K: {"id":ID,"results":[that show's videos]}; an unknown ID is a
 * 404 {"status_code":34,...}.</li>
 * </ul>
 */
class TmdbServer {

    private final File folder;

    private TmdbServer(File data) {
        folder = new File(data, "tmdb");
    }

    static void register(HttpServer server, File data) {
        server.createContext("/3/", new TmdbServer(data)::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> q = StandInServer.params(exchange);
            String key = read("api_key.txt", "").trim();
            if (key.isEmpty() || !key.equals(q.get("api_key"))) {
                StandInServer.sendJson(exchange, 401, new JSONObject().put("status_code", 7)
                        .put("status_message", "Invalid API key: You must be granted a valid key.")
                        .put("success", false).toString());
                return;
            }
            // "", "3", ...
            String[] p = exchange.getRequestURI().getPath().split("/");
            JSONArray shows = new JSONArray(read("shows.json", "[]"));
            if (p.length == 4 && p[2].equals("search") && p[3].equals("tv")) {
                String query = words(q.getOrDefault("query", ""));
                JSONArray results = new JSONArray();
                for (int i = 0; i < shows.length() && !query.isEmpty(); i++) {
                    JSONObject show = shows.getJSONObject(i);
                    if (words(show.optString("name")).contains(query)
                            || words(show.optString("original_name")).contains(query)) {
                        JSONObject result = new JSONObject(show.toString());
                        result.remove("videos");
                        results.put(result);
                    }
                }
                StandInServer.sendJson(exchange, 200, new JSONObject().put("page", 1).put("results", results)
                        .put("total_pages", 1).put("total_results", results.length()).toString());
                return;
            }
            if (p.length == 5 && p[2].equals("tv") && p[4].equals("videos")) {
                for (int i = 0; i < shows.length(); i++) {
                    JSONObject show = shows.getJSONObject(i);
                    if (show.optString("id").equals(p[3])) {
                        JSONArray videos = show.optJSONArray("videos");
                        StandInServer.sendJson(exchange, 200, new JSONObject().put("id", show.opt("id"))
                                .put("results", videos == null ? new JSONArray() : videos).toString());
                        return;
                    }
                }
            }
            StandInServer.sendJson(exchange, 404, new JSONObject().put("status_code", 34)
                    .put("status_message", "The resource you requested could not be found.")
                    .put("success", false).toString());
        } catch (JSONException e) {
            StandInServer.sendJson(exchange, 500, "{\"error\":\"bad data file\"}");
        }
    }

    /** Lower case, every run of characters that are not letters or digits as one space, trimmed. */
    private static String words(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    private String read(String name, String missing) throws IOException {
        File file = new File(folder, name);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : missing;
    }
}
