/*
 * Stand-in for the servers the app talks to and that can't be had here (IPTV panels, portals,
 * media hosts). A small HTTP server on this machine, started with a data folder; it computes each
 * answer from that folder and the request. Not part of the app.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    private final HttpServer server;
    private final File data;

    private StandInServer(File data, HttpServer server) {
        this.data = data;
        this.server = server;
        // Media: GET /media/<path> serves <data>/media/<path>.
        server.createContext("/media/", this::media);
        // OpenSubtitles: /search/..., /download/...
        new OpenSubtitles(data).register(server);
        // Xtream Codes panel: /player_api.php, /movie/..., /series/... (XtreamPanel); live TV and
        // catch-up: /timeshift/..., /streaming/timeshift.php (XtreamLive).
        XtreamPanel.register(server, data);
        // Plex Media Server: /library/... (PlexServer).
        PlexServer.register(server, data);
        // Emby: /Connect/, /Users/, /Videos/, /Items/, also under /emby/ (EmbyServer).
        EmbyServer.register(server, data);
        // TMDB: /3/search/tv, /3/tv/<id>/videos (TmdbServer).
        TmdbServer.register(server, data);
        // YouTube video info: /watch?v=<id>, /yt/<id>/... (YoutubeServer).
        YoutubeServer.register(server, data);
        // Stalker (MAG/Ministra) portal: .../server/load.php and /stalker/... (StalkerPortal).
        StalkerPortal.register(server, data);
        server.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static StandInServer start(File data, int port) throws IOException {
        return new StandInServer(data, HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    }

    /**
     * Starts an HTTPS server on 127.0.0.1 with the key pair of a PKCS12 keystore (the build makes one
     * for the names the app calls, and a trust store and hosts file that point those names here).
     */
    public static StandInServer startHttps(File data, int port, File keystore, char[] password)
            throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        // The first provider's TLS: under Robolectric that is Conscrypt (the JDK's own TLS fails there,
        // its EC setup meeting Conscrypt's EC parameters).
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return new StandInServer(data, server);
    }

    public String baseUrl() {
        String scheme = server instanceof HttpsServer ? "https" : "http";
        return scheme + "://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void media(HttpExchange exchange) throws IOException {
        File file = new File(data, exchange.getRequestURI().getPath().substring(1));
        if (!file.isFile() || !file.getCanonicalPath().startsWith(data.getCanonicalPath())) {
            send(exchange, 404, "not found".getBytes());
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves a video file of the data folder; 404 when the folder does not hold it. */
    static void sendMedia(HttpExchange exchange, File file, String name) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".mkv") ? "video/x-matroska" : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    /**
     * Serves a catch-up video: the file when it exists, else a generated MP4 (ftyp and a moov with
     * only its movie header) whose mvhd gives durationMs, the duration the player stand-in reads.
     */
    static void sendMp4(HttpExchange exchange, File file, String name, long durationMs) throws IOException {
        if (file.isFile()) {
            sendMedia(exchange, file, name);
            return;
        }
        ByteBuffer b = ByteBuffer.allocate(16 + 8 + 108);
        b.putInt(16).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200);
        b.putInt(8 + 108).put("moov".getBytes(StandardCharsets.US_ASCII));
        // mvhd version 0: flags, creation and modification time, timescale (ms), duration, rate 1.0,
        // volume 1.0, reserved, the unit matrix, pre-defined, next track id.
        b.putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(0).putInt(0)
                .putInt(1000).putInt((int) Math.min(durationMs, 0xFFFFFFFFL)).putInt(0x10000).putShort((short) 0x100);
        b.position(b.position() + 10);
        b.putInt(0x10000).putInt(0).putInt(0).putInt(0).putInt(0x10000).putInt(0).putInt(0).putInt(0).putInt(0x40000000);
        b.position(b.position() + 24);
        b.putInt(1);
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        send(exchange, 200, b.array());
    }

    /** The request's URL query parameters, and for a POST its form body's, decoded (body wins). */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        addPairs(params, exchange.getRequestURI().getRawQuery());
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            addPairs(params, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void addPairs(Map<String, String> params, String pairs) {
        if (pairs == null) {
            return;
        }
        for (String pair : pairs.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** True when name is a plain file-name part (letters, digits, '_', '-'), safe to put in a path. */
    static boolean safeName(String name) {
        return name != null && name.matches("[A-Za-z0-9_-]+");
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /**
     * By hand (org.json comes from android-all):
     * java -cp target/classes:ANDROID_ALL_JAR standin.StandInServer DATA_FOLDER PORT [KEYSTORE PASSWORD] (HTTPS)
     */
    public static void main(String[] args) throws IOException, GeneralSecurityException {
        StandInServer s = args.length < 4 ? start(new File(args[0]), Integer.parseInt(args[1]))
                : startHttps(new File(args[0]), Integer.parseInt(args[1]), new File(args[2]), args[3].toCharArray());
        System.out.println("stand-in server at " + s.baseUrl());
    }
}
