/*
 * Stand-in for YouTube's video information (the streams of a video), in the small JSON form the
 * app's YouTube downloader stand-in reads, part of the stand-in server. Not part of the app.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A video ID is known when &lt;data&gt;/youtube/ID.json exists: either an array of the qualities it
 * has (["hd1080","hd720"]), or {"qualities":[...], "audio":true, "lengthSeconds":60} (audio and
 * lengthSeconds optional: true and 60). A quality's file name is its digits (hd720 -&gt; 720; one
 * without digits keeps its name).
 * <ul>
 * <li>GET /watch?v=ID: {"videoId":ID,"formats":[{"quality":"hd720","url":"BASE/yt/ID/720.mp4",
 * "type":"video"}, ..., {"type":"audio","url":"BASE/yt/ID/audio.m4a"}]}, video formats in the
 * order of the data file; BASE is this server as the request named it (its Host header).</li>
 * <li>GET /yt/ID/N.mp4 (N one of the video's) and /yt/ID/audio.m4a (when it has audio):
 * &lt;data&gt;/media/youtube/ID/N.mp4 or audio.m4a, else a generated MP4 lasting lengthSeconds.</li>
 * </ul>
 * Anything else, or an unknown ID, is a 404.
 */
class YoutubeServer {

    private final File folder;
    private final File media;

    private YoutubeServer(File data) {
        folder = new File(data, "youtube");
        media = new File(new File(data, "media"), "youtube");
    }

    static void register(HttpServer server, File data) {
        YoutubeServer youtube = new YoutubeServer(data);
        server.createContext("/watch", youtube::watch);
        server.createContext("/yt/", youtube::media);
    }

    private void watch(HttpExchange exchange) throws IOException {
        try {
            String id = StandInServer.params(exchange).get("v");
            JSONObject video = video(id);
            if (!exchange.getRequestURI().getPath().equals("/watch") || video == null) {
                StandInServer.send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
            }
            String base = (exchange instanceof HttpsExchange ? "https://" : "http://") + host + "/yt/" + id + "/";
            JSONArray formats = new JSONArray();
            JSONArray qualities = video.getJSONArray("qualities");
            for (int i = 0; i < qualities.length(); i++) {
                formats.put(new JSONObject().put("quality", qualities.getString(i))
                        .put("url", base + fileName(qualities.getString(i)) + ".mp4").put("type", "video"));
            }
            if (video.optBoolean("audio", true)) {
                formats.put(new JSONObject().put("type", "audio").put("url", base + "audio.m4a"));
            }
            StandInServer.sendJson(exchange, 200, new JSONObject().put("videoId", id).put("formats", formats).toString());
        } catch (JSONException e) {
            StandInServer.sendJson(exchange, 500, "{\"error\":\"bad data file\"}");
        }
    }

    private void media(HttpExchange exchange) throws IOException {
        try {
            // "", "yt", id, file
            String[] p = exchange.getRequestURI().getPath().split("/");
            JSONObject video = p.length == 4 ? video(p[2]) : null;
            if (video != null) {
                long durationMs = video.optLong("lengthSeconds", 60) * 1000;
                File dir = new File(media, p[2]);
                if (p[3].equals("audio.m4a") && video.optBoolean("audio", true)) {
                    Mp4.send(exchange, new File(dir, p[3]), "audio/mp4", durationMs);
                    return;
                }
                JSONArray qualities = video.getJSONArray("qualities");
                for (int i = 0; i < qualities.length(); i++) {
                    if (p[3].equals(fileName(qualities.getString(i)) + ".mp4")) {
                        Mp4.send(exchange, new File(dir, p[3]), "video/mp4", durationMs);
                        return;
                    }
                }
            }
            StandInServer.send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            StandInServer.send(exchange, 500, "bad data file".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The video's data as {"qualities":[...], ...}, or null when the ID is unknown. */
    private JSONObject video(String id) throws IOException, JSONException {
        File file = new File(folder, id + ".json");
        if (!StandInServer.safeName(id) || !file.isFile()) {
            return null;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        JSONObject video = text.startsWith("[") ? new JSONObject().put("qualities", new JSONArray(text)) : new JSONObject(text);
        return video.has("qualities") ? video : video.put("qualities", new JSONArray());
    }

    private static String fileName(String quality) {
        String digits = quality.replaceAll("\\D", "");
        return StandInServer.safeName(digits) ? digits : StandInServer.safeName(quality) ? quality : "video";
    }
}
