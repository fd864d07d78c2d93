/*
 * Stand-in for a Stalker (MAG / Ministra) middleware portal: its load.php API and the stream links
 * it hands out, part of the stand-in server. Not part of the app.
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The portal's answers, computed from the folder &lt;data&gt;/stalker and the request: macs.json, the
 * array of the MAC addresses it serves; genres.json, the array of TV genres {id, title};
 * channels.json, the array of channels {id, name, logo, tv_genre_id, cmd, tv_archive,
 * tv_archive_duration (hours, 168 when absent)}; epg/&lt;ch_id&gt;.json, the array of a channel's
 * programmes {id (optional), name, descr, start_timestamp, stop_timestamp (epoch seconds)}.
 * <p>
 * The device is the "mac" of the Cookie header, its time zone the cookie's "timezone" (UTC when
 * absent or unknown). A handshake from a MAC of macs.json opens a session (token and random); the
 * other calls bring the token as "Authorization: Bearer T" with the same MAC, else 401. get_profile
 * activates the session when its signature is the upper-case hex SHA-256 of MAC + random, else it
 * answers {"js":{}} and the session stays inactive; the other calls need an active session (401).
 * Sessions last as long as the server. Links are &lt;base&gt;/stalker/archive|vod|live/&lt;id&gt;.&lt;ext&gt;
 * ?play_token=T, served only to the session that asked for them: &lt;data&gt;/media/stalker/... when
 * the file exists, else an archive programme is an MP4 as long as the programme and the rest 404.
 */
class StalkerPortal {

    private static final int PAGE_ITEMS = 10;
    private static final DateTimeFormatter TEXT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter HUMAN = DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH);
    private static final Pattern ARCHIVE_CMD = Pattern.compile(".*/media/([A-Za-z0-9_-]+)\\.mpg");
    private static final Pattern WORD = Pattern.compile("[A-Za-z0-9]+");

    /** One handshake's session. granted maps "kind/id" of each link it got to the length in ms (0 unknown). */
    private static final class Session {
        final String token;
        final String mac;
        final String random;
        volatile boolean active;
        final Map<String, Long> granted = new ConcurrentHashMap<>();

        Session(String token, String mac, String random) {
            this.token = token;
            this.mac = mac;
            this.random = random;
        }
    }

    private final File folder;
    private final File media;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger handshakes = new AtomicInteger();
    private final AtomicInteger links = new AtomicInteger(100000);

    private StalkerPortal(File data) {
        folder = new File(data, "stalker");
        media = new File(new File(data, "media"), "stalker");
    }

    static void register(HttpServer server, File data) {
        StalkerPortal portal = new StalkerPortal(data);
        server.createContext("/stalker_portal/server/load.php", portal::load);
        server.createContext("/server/load.php", portal::load);
        server.createContext("/stalker/", portal::stream);
    }

    /** GET .../server/load.php?type=T&amp;action=A&amp;... */
    private void load(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> p = StandInServer.params(exchange);
            String call = p.getOrDefault("type", "") + "/" + p.getOrDefault("action", "");
            String mac = cookie(exchange, "mac");
            if (call.equals("stb/handshake")) {
                handshake(exchange, mac);
                return;
            }
            Session session = session(exchange);
            if (session == null || !session.mac.equalsIgnoreCase(mac)) {
                unauthorized(exchange);
                return;
            }
            if (call.equals("stb/get_profile")) {
                profile(exchange, session, p, mac);
                return;
            }
            if (!session.active) {
                unauthorized(exchange);
                return;
            }
            switch (call) {
                case "itv/get_genres":
                    sendJs(exchange, new JSONArray(read("genres.json", "[]")));
                    break;
                case "itv/get_all_channels":
                    sendJs(exchange, page(new JSONArray(read("channels.json", "[]")), 0, Integer.MAX_VALUE));
                    break;
                case "epg/get_week":
                    sendJs(exchange, week(zone(exchange)));
                    break;
                case "epg/get_simple_data_table":
                    sendJs(exchange, programmes(zone(exchange), p.get("ch_id"), p.get("date"), p.get("p")));
                    break;
                case "tv_archive/create_link":
                    sendJs(exchange, archiveLink(exchange, session, p.getOrDefault("cmd", "")));
                    break;
                case "vod/create_link":
                    sendJs(exchange, vodLink(exchange, session, p.getOrDefault("cmd", "")));
                    break;
                case "itv/create_link":
                    sendJs(exchange, liveLink(exchange, session, p.getOrDefault("cmd", "")));
                    break;
                default:
                    sendJs(exchange, new JSONArray());
            }
        } catch (JSONException | DateTimeException e) {
            StandInServer.sendJson(exchange, 500, "{\"error\":\"bad data file\"}");
        }
    }

    /** {"js":{"token":T,"random":R}} for a known MAC; T and R follow from the MAC and a counter. */
    private void handshake(HttpExchange exchange, String mac) throws IOException, JSONException {
        if (!known(mac)) {
            unauthorized(exchange);
            return;
        }
        String token = sha256(mac + "/" + handshakes.incrementAndGet()).substring(0, 32);
        String random = sha256("random/" + token).substring(0, 40).toLowerCase(Locale.ROOT);
        sessions.put(token, new Session(token, mac, random));
        sendJs(exchange, new JSONObject().put("token", token).put("random", random).put("not_valid", 0));
    }

    private void profile(HttpExchange exchange, Session session, Map<String, String> p, String mac)
            throws IOException, JSONException {
        if (!known(mac) || !sha256(mac + session.random).equals(p.get("signature"))
                || !p.getOrDefault("timestamp", "").matches("\\d+")) {
            sendJs(exchange, new JSONObject());
            return;
        }
        session.active = true;
        sendJs(exchange, new JSONObject().put("id", macs().indexOf(mac.toUpperCase(Locale.ROOT)) + 1)
                .put("mac", mac).put("status", 0).put("timezone", zone(exchange).getId()));
    }

    /** The days from the oldest archive (the longest channel archive) to tomorrow, in the device's zone. */
    private JSONArray week(ZoneId zone) throws IOException, JSONException {
        JSONArray channels = new JSONArray(read("channels.json", "[]"));
        int hours = 0;
        for (int i = 0; i < channels.length(); i++) {
            hours = Math.max(hours, channels.getJSONObject(i).optInt("tv_archive_duration", 168));
        }
        LocalDate today = LocalDate.now(zone);
        JSONArray days = new JSONArray();
        for (LocalDate day = today.minusDays((hours + 23) / 24); !day.isAfter(today.plusDays(1)); day = day.plusDays(1)) {
            days.put(new JSONObject().put("f_human", HUMAN.format(day)).put("f_mysql", day.toString())
                    .put("today", day.equals(today) ? 1 : 0));
        }
        return days;
    }

    /**
     * One page (p, from 1; 0 is the first) of a channel's programmes starting on date (yyyy-MM-dd)
     * in the device's zone: {total_items, max_page_items, cur_page, selected_item, data:[{id, ch_id,
     * name, descr, time, time_to, t_time, t_time_to, duration, start_timestamp, stop_timestamp,
     * real_id ("ch_start"), mark_archive}]}.
     */
    private JSONObject programmes(ZoneId zone, String chId, String date, String page)
            throws IOException, JSONException {
        JSONObject channel = channel(chId);
        JSONArray data = new JSONArray();
        if (channel != null && date != null && date.matches("\\d{4}-\\d{2}-\\d{2}")) {
            LocalDate day = LocalDate.parse(date);
            long now = System.currentTimeMillis() / 1000;
            for (JSONObject p : sorted(chId)) {
                long start = p.getLong("start_timestamp");
                long stop = p.getLong("stop_timestamp");
                if (Instant.ofEpochSecond(start).atZone(zone).toLocalDate().equals(day)) {
                    data.put(new JSONObject().put("id", p.optString("id", chId + "_" + start)).put("ch_id", chId)
                            .put("name", p.optString("name")).put("descr", p.optString("descr"))
                            .put("time", TEXT.format(Instant.ofEpochSecond(start).atZone(zone)))
                            .put("time_to", TEXT.format(Instant.ofEpochSecond(stop).atZone(zone)))
                            .put("t_time", HOUR.format(Instant.ofEpochSecond(start).atZone(zone)))
                            .put("t_time_to", HOUR.format(Instant.ofEpochSecond(stop).atZone(zone)))
                            .put("duration", stop - start).put("start_timestamp", start).put("stop_timestamp", stop)
                            .put("real_id", chId + "_" + start)
                            .put("mark_archive", archived(channel, start, stop, now) ? 1 : 0)
                            .put("mark_memo", 0).put("mark_rec", 0));
                }
            }
        }
        int number = page != null && page.matches("\\d{1,4}") ? Math.max(1, Integer.parseInt(page)) : 1;
        return page(data, number, PAGE_ITEMS);
    }

    /** cmd "auto /media/&lt;archive id&gt;.mpg": the link of an archived programme (its real_id or id). */
    private JSONObject archiveLink(HttpExchange exchange, Session session, String cmd)
            throws IOException, JSONException {
        Matcher m = ARCHIVE_CMD.matcher(cmd.trim());
        File[] guides = new File(folder, "epg").listFiles((dir, name) -> name.endsWith(".json"));
        long now = System.currentTimeMillis() / 1000;
        for (int g = 0; m.matches() && guides != null && g < guides.length; g++) {
            String chId = guides[g].getName().replaceAll("\\.json$", "");
            JSONObject channel = channel(chId);
            for (JSONObject p : sorted(chId)) {
                long start = p.getLong("start_timestamp");
                long stop = p.getLong("stop_timestamp");
                String id = m.group(1);
                if (channel != null && archived(channel, start, stop, now)
                        && (id.equals(chId + "_" + start) || id.equals(p.optString("id")))) {
                    session.granted.put("archive/" + id, (stop - start) * 1000);
                    String url = base(exchange) + "/stalker/archive/" + id + ".mp4?play_token=" + session.token;
                    return new JSONObject().put("id", id).put("cmd", "ffmpeg " + url).put("storage_id", "1")
                            .put("load", 0).put("error", "");
                }
            }
        }
        return nothingToPlay();
    }

    /**
     * cmd the Base64 of {"stream_id":S[,"target_container":..]}: a link to the movie under a fresh
     * number, {"id":N,"cmd":"ffmpeg &lt;base&gt;/stalker/vod/N.&lt;ext&gt;?play_token=T"}. Only /stalker/vod/S
     * plays (the app puts S in place of N); N occurs once in the link and has no "/".
     */
    private JSONObject vodLink(HttpExchange exchange, Session session, String cmd) throws JSONException {
        JSONObject movie;
        try {
            // A '+' the client left unencoded arrives as a space; Base64 has no spaces.
            movie = new JSONObject(new String(Base64.getMimeDecoder().decode(cmd.trim().replace(' ', '+')), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            return nothingToPlay();
        }
        String streamId = movie.optString("stream_id");
        Matcher ext = WORD.matcher(movie.optString("target_container", "mp4"));
        if (!StandInServer.safeName(streamId)) {
            return nothingToPlay();
        }
        String extension = ext.find() ? ext.group() : "mp4";
        session.granted.put("vod/" + streamId, 0L);
        String id;
        String url;
        do {
            id = String.valueOf(links.incrementAndGet());
            url = base(exchange) + "/stalker/vod/" + id + "." + extension + "?play_token=" + session.token;
        } while (url.indexOf(id) != url.lastIndexOf(id));
        return new JSONObject().put("id", id).put("cmd", "ffmpeg " + url).put("load", 0).put("error", "");
    }

    /** cmd a channel's cmd (as in channels.json): {"id":ch_id,"cmd":"ffmpeg &lt;base&gt;/stalker/live/ch_id.ts?play_token=T"}. */
    private JSONObject liveLink(HttpExchange exchange, Session session, String cmd) throws IOException, JSONException {
        JSONArray channels = new JSONArray(read("channels.json", "[]"));
        for (int i = 0; i < channels.length(); i++) {
            String chId = channels.getJSONObject(i).optString("id");
            if (cmd.trim().equals(channels.getJSONObject(i).optString("cmd").trim()) && StandInServer.safeName(chId)) {
                session.granted.put("live/" + chId, 0L);
                String url = base(exchange) + "/stalker/live/" + chId + ".ts?play_token=" + session.token;
                return new JSONObject().put("id", chId).put("cmd", "ffmpeg " + url).put("load", 0).put("error", "");
            }
        }
        return nothingToPlay();
    }

    /** GET /stalker/archive|vod|live/&lt;id&gt;.&lt;ext&gt;?play_token=T */
    private void stream(HttpExchange exchange) throws IOException {
        // "", "stalker", kind, file
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String file = parts.length == 4 ? parts[3] : "";
        int dot = file.lastIndexOf('.');
        Session session = sessions.get(StandInServer.params(exchange).getOrDefault("play_token", ""));
        Long length = dot <= 0 || session == null || !session.active ? null
                : session.granted.get(parts[2] + "/" + file.substring(0, dot));
        if (length == null || !StandInServer.safeName(file.substring(dot + 1))) {
            StandInServer.send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        } else if (parts[2].equals("archive")) {
            StandInServer.sendMp4(exchange, new File(new File(media, "archive"), file), file, length);
        } else {
            StandInServer.sendMedia(exchange, new File(new File(media, parts[2]), file), file);
        }
    }

    private static JSONObject nothingToPlay() throws JSONException {
        return new JSONObject().put("id", "").put("cmd", "").put("error", "nothing_to_play");
    }

    /** Items page number (from 1) of size items; with page 0 all of them, as get_all_channels sends. */
    private static JSONObject page(JSONArray all, int number, int size) throws JSONException {
        JSONArray data = new JSONArray();
        int from = number == 0 ? 0 : (number - 1) * size;
        for (int i = from; i < all.length() && i < from + (long) size; i++) {
            data.put(all.get(i));
        }
        return new JSONObject().put("total_items", all.length())
                .put("max_page_items", number == 0 ? all.length() : size)
                .put("cur_page", number).put("selected_item", 0).put("data", data);
    }

    private static boolean archived(JSONObject channel, long start, long stop, long now) {
        int hours = channel.optInt("tv_archive_duration", 168);
        return channel.optInt("tv_archive") == 1 && stop <= now && start >= now - hours * 3600L;
    }

    /** The channel of channels.json with that id, or null. */
    private JSONObject channel(String chId) throws IOException, JSONException {
        if (!StandInServer.safeName(chId)) {
            return null;
        }
        JSONArray channels = new JSONArray(read("channels.json", "[]"));
        for (int i = 0; i < channels.length(); i++) {
            if (chId.equals(channels.getJSONObject(i).optString("id"))) {
                return channels.getJSONObject(i);
            }
        }
        return null;
    }

    /** A channel's programmes in the order of their start. */
    private List<JSONObject> sorted(String chId) throws IOException, JSONException {
        JSONArray all = StandInServer.safeName(chId) ? new JSONArray(read("epg/" + chId + ".json", "[]")) : new JSONArray();
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            list.add(all.getJSONObject(i));
        }
        list.sort((a, b) -> Long.compare(a.optLong("start_timestamp"), b.optLong("start_timestamp")));
        return list;
    }

    private boolean known(String mac) throws IOException, JSONException {
        return mac != null && macs().contains(mac.toUpperCase(Locale.ROOT));
    }

    /** macs.json, upper case. */
    private List<String> macs() throws IOException, JSONException {
        JSONArray all = new JSONArray(read("macs.json", "[]"));
        List<String> macs = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            macs.add(all.getString(i).toUpperCase(Locale.ROOT));
        }
        return macs;
    }

    /** The session of the "Authorization: Bearer T" header, or null. */
    private Session session(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? sessions.get(auth.substring(7).trim()) : null;
    }

    /** A value of the Cookie header ("mac=..; stb_lang=en; timezone=.."), decoded, or null. */
    private static String cookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        for (String pair : header == null ? new String[0] : header.split(";")) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static ZoneId zone(HttpExchange exchange) {
        try {
            String id = cookie(exchange, "timezone");
            return id == null ? ZoneId.of("UTC") : ZoneId.of(id);
        } catch (DateTimeException e) {
            return ZoneId.of("UTC");
        }
    }

    /** http(s)://&lt;Host header&gt;, the address the app called. */
    private static String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        return (exchange instanceof HttpsExchange ? "https://" : "http://") + host;
    }

    private static void sendJs(HttpExchange exchange, Object js) throws IOException, JSONException {
        StandInServer.sendJson(exchange, 200, new JSONObject().put("js", js).toString());
    }

    private static void unauthorized(HttpExchange exchange) throws IOException {
        StandInServer.send(exchange, 401, "Unauthorized".getBytes(StandardCharsets.UTF_8));
    }

    /** Upper-case hex SHA-256 of text, as SignatureUtil.getSignature makes it. */
    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String read(String name, String missing) throws IOException {
        File file = new File(folder, name);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : missing;
    }
}
