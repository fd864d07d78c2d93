/*
 * Stand-in for the live-TV and catch-up side of an Xtream Codes IPTV panel (the guide, the server
 * time zone and the timeshift streams), part of the stand-in server. Not part of the app.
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
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads, in &lt;data&gt;/xtream (through XtreamPanel): account.json's "timezone" (the panel's zone, a
 * Java zone id, UTC when absent); live_streams.json, the array of streams {stream_id, name,
 * stream_icon, category_id, tv_archive, tv_archive_duration (days)}; epg/&lt;stream_id&gt;.json, the array
 * of a stream's programmes {id (optional), title, description, start_timestamp, stop_timestamp}
 * in plain text and epoch seconds. A programme has its archive when the stream has tv_archive 1,
 * the programme has ended and it started within the last tv_archive_duration days (7 when absent).
 * Timeshift streams are &lt;data&gt;/media/timeshift/&lt;stream_id&gt;.&lt;ext&gt;, else a generated MP4 as long as
 * the programme.
 */
class XtreamLive {

    private static final DateTimeFormatter TEXT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** The start of a timeshift link, server time, padded or not: 2024-03-7:9-5. */
    private static final Pattern START = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2}):(\\d{1,2})-(\\d{1,2})");

    private final XtreamPanel panel;
    private final File media;

    XtreamLive(XtreamPanel panel, File media) {
        this.panel = panel;
        this.media = media;
    }

    void register(HttpServer server) {
        server.createContext("/timeshift/", this::timeshift);
        server.createContext("/streaming/timeshift.php", this::timeshiftPhp);
    }

    /** The server_info of the account answer: address, time zone and the time there now. */
    JSONObject serverInfo(HttpExchange exchange) throws IOException, JSONException {
        ZoneId zone = zone();
        long now = System.currentTimeMillis() / 1000;
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "127.0.0.1" : host.replaceAll(":\\d+$", "");
        return new JSONObject().put("url", host)
                .put("port", String.valueOf(exchange.getLocalAddress().getPort()))
                .put("server_protocol", exchange instanceof HttpsExchange ? "https" : "http")
                .put("timezone", zone.getId()).put("timestamp_now", now)
                .put("time_now", TEXT.format(Instant.ofEpochSecond(now).atZone(zone)));
    }

    /**
     * ac_simple: the stream's programmes under the field names the app reads (its
     * hidden protocol strings, which carry their own names as values): {"nnn":[{title, desc2,
     * s, end, s_time, e_time, has}]}, with s and end "yyyy-MM-dd HH:mm:ss" in the panel's zone,
     * s_time and e_time epoch seconds, and has 1 when the programme is in the archive.
     */
    String guide(String streamId) throws IOException, JSONException {
        JSONArray listings = new JSONArray();
        JSONObject stream = stream(streamId);
        if (stream != null) {
            ZoneId zone = zone();
            long now = System.currentTimeMillis() / 1000;
            JSONArray programmes = new JSONArray(panel.read("epg/" + streamId + ".json", "[]"));
            for (int i = 0; i < programmes.length(); i++) {
                JSONObject p = programmes.getJSONObject(i);
                long start = p.getLong("start_timestamp");
                long stop = p.getLong("stop_timestamp");
                listings.put(new JSONObject()
                        .put("title", p.optString("title"))
                        .put("desc2", p.optString("description"))
                        .put("s", TEXT.format(Instant.ofEpochSecond(start).atZone(zone)))
                        .put("end", TEXT.format(Instant.ofEpochSecond(stop).atZone(zone)))
                        .put("s_time", start)
                        .put("e_time", stop)
                        .put("has", archived(stream, start, stop, now) ? 1 : 0));
            }
        }
        return new JSONObject().put("nnn", listings).toString();
    }

    /** GET /timeshift/U/P/&lt;minutes&gt;/&lt;start&gt;/&lt;stream_id&gt;.&lt;ext&gt; */
    private void timeshift(HttpExchange exchange) throws IOException {
        // "", "timeshift", user, password, minutes, start, file
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String file = parts.length == 7 ? parts[6] : "";
        int dot = file.lastIndexOf('.');
        if (dot <= 0) {
            StandInServer.send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        serve(exchange, parts[2], parts[3], parts[4], parts[5], file.substring(0, dot), file.substring(dot + 1));
    }

    /** GET /streaming/timeshift.php?username=U&amp;password=P&amp;stream=ID&amp;start=S&amp;duration=MIN */
    private void timeshiftPhp(HttpExchange exchange) throws IOException {
        Map<String, String> p = StandInServer.params(exchange);
        serve(exchange, p.getOrDefault("username", ""), p.getOrDefault("password", ""),
                p.getOrDefault("duration", ""), p.getOrDefault("start", ""), p.getOrDefault("stream", ""), "ts");
    }

    /**
     * A catch-up stream: the credentials must be the account's, the start (server time, to the
     * minute) that of an archived programme of the stream; the body lasts the programme.
     */
    private void serve(HttpExchange exchange, String username, String password, String minutes, String start,
                       String streamId, String ext) throws IOException {
        try {
            if (!panel.loggedIn(username, password)) {
                StandInServer.send(exchange, 401, "unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Matcher m = START.matcher(start);
            JSONObject stream = stream(streamId);
            if (!minutes.matches("\\d{1,5}") || Integer.parseInt(minutes) == 0 || !m.matches()
                    || stream == null || !StandInServer.safeName(ext)) {
                StandInServer.send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            long asked;
            try {
                asked = LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                        Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)))
                        .atZone(zone()).toEpochSecond();
            } catch (DateTimeException e) {
                StandInServer.send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            long now = System.currentTimeMillis() / 1000;
            JSONArray programmes = new JSONArray(panel.read("epg/" + streamId + ".json", "[]"));
            for (int i = 0; i < programmes.length(); i++) {
                long from = programmes.getJSONObject(i).getLong("start_timestamp");
                long to = programmes.getJSONObject(i).getLong("stop_timestamp");
                if (from - from % 60 == asked && archived(stream, from, to, now)) {
                    String name = streamId + "." + ext;
                    StandInServer.sendMp4(exchange, new File(new File(media, "timeshift"), name), name,
                            (to - from) * 1000);
                    return;
                }
            }
            StandInServer.send(exchange, 404, "no archive at that time".getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            StandInServer.send(exchange, 500, "bad data file".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The stream of live_streams.json with that id, or null. */
    private JSONObject stream(String streamId) throws IOException, JSONException {
        if (!StandInServer.safeName(streamId)) {
            return null;
        }
        JSONArray streams = new JSONArray(panel.read("live_streams.json", "[]"));
        for (int i = 0; i < streams.length(); i++) {
            if (streamId.equals(streams.getJSONObject(i).optString("stream_id"))) {
                return streams.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean archived(JSONObject stream, long start, long stop, long now) {
        int days = stream.optInt("tv_archive_duration", 7);
        return stream.optInt("tv_archive") == 1 && stop <= now && start >= now - days * 86400L;
    }

    private ZoneId zone() throws IOException, JSONException {
        String id = new JSONObject(panel.read("account.json", "{}")).optString("timezone", "UTC");
        try {
            return ZoneId.of(id);
        } catch (DateTimeException e) {
            return ZoneId.of("UTC");
        }
    }
}
