/*
 * Stand-in for the OpenSubtitles REST service (rest.opensubtitles.org), part of the stand-in server.
 * Not part of the app.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Searches and downloads from <data>/opensubtitles/. subtitles.json there is a list of
 * {name, season, episode, lang, languageName, file} (season and episode only for episodes,
 * languageName optional); file is a SubRip file in the same folder.
 * <ul>
 * <li>GET /search/query-NAME/sublanguageid-LANG and
 * /search/episode-E/query-NAME/season-S/sublanguageid-LANG: a JSON array of the entries whose name
 * matches NAME (percent-decoded, any case) and lang LANG, and season and episode when given. Like the
 * real service it asks for an X-User-Agent header, and answers 403 without one.</li>
 * <li>GET /download/BASE.gz: the file BASE.srt gzipped (the SubDownloadLink of a hit);
 * /download/BASE.srt: the file as it is.</li>
 * </ul>
 */
final class OpenSubtitles {

    static final String DOWNLOAD = "https://rest.opensubtitles.org/download/";

    private final File folder;

    OpenSubtitles(File data) {
        folder = new File(data, "opensubtitles");
    }

    void register(HttpServer server) {
        server.createContext("/search/", this::search);
        server.createContext("/download/", this::download);
    }

    private void search(HttpExchange exchange) throws IOException {
        String agent = exchange.getRequestHeaders().getFirst("X-User-Agent");
        if (agent == null || agent.isBlank()) {
            StandInServer.send(exchange, 403, "403 Forbidden: no X-User-Agent".getBytes());
            return;
        }
        // Each segment is key-value: query-the%20movie, sublanguageid-eng, season-2, episode-5.
        Map<String, String> terms = new HashMap<>();
        for (String segment : exchange.getRequestURI().getRawPath().substring("/search/".length()).split("/")) {
            int dash = segment.indexOf('-');
            if (dash > 0) {
                terms.put(segment.substring(0, dash), URLDecoder.decode(segment.substring(dash + 1), StandardCharsets.UTF_8));
            }
        }
        JsonArray hits = new JsonArray();
        File index = new File(folder, "subtitles.json");
        if (index.isFile() && terms.containsKey("query") && terms.containsKey("sublanguageid")) {
            JsonArray entries = new Gson().fromJson(Files.readString(index.toPath()), JsonArray.class);
            for (JsonElement element : entries) {
                JsonObject entry = element.getAsJsonObject();
                if (matches(entry, "name", terms.get("query")) && matches(entry, "lang", terms.get("sublanguageid"))
                        && (!terms.containsKey("season") || matches(entry, "season", terms.get("season")))
                        && (!terms.containsKey("episode") || matches(entry, "episode", terms.get("episode")))) {
                    hits.add(hit(entry));
                }
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        StandInServer.send(exchange, 200, hits.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean matches(JsonObject entry, String key, String value) {
        return entry.has(key) && entry.get(key).getAsString().equalsIgnoreCase(value.trim());
    }

    private static JsonObject hit(JsonObject entry) {
        String file = entry.get("file").getAsString();
        String lang = entry.get("lang").getAsString();
        JsonObject hit = new JsonObject();
        hit.addProperty("SubFileName", file);
        hit.addProperty("SubLanguageID", lang);
        hit.addProperty("LanguageName", entry.has("languageName") ? entry.get("languageName").getAsString() : lang);
        hit.addProperty("SubDownloadLink", DOWNLOAD + file.replaceAll("\\.srt$", "") + ".gz");
        return hit;
    }

    private void download(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/download/".length());
        boolean gzip = name.endsWith(".gz");
        File file = new File(folder, gzip ? name.substring(0, name.length() - 3) + ".srt" : name);
        if (name.contains("/") || !file.getName().endsWith(".srt") || !file.isFile()) {
            StandInServer.send(exchange, 404, "not found".getBytes());
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (gzip) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
                out.write(body);
            }
            body = bytes.toByteArray();
        }
        exchange.getResponseHeaders().set("Content-Type", gzip ? "application/gzip" : "application/x-subrip");
        StandInServer.send(exchange, 200, body);
    }
}
