/*
 * Stand-in for a Plex Media Server's library API, part of the stand-in server. Not part of the app.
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

/**
 * The server's JSON answers (always JSON, whatever the Accept header), computed from the folder
 * &lt;data&gt;/plex: token.txt (the token every request must bring as X-Plex-Token, in the query or a
 * header, else 401); sections.json, the array of sections [{key, title, type}]; sections/&lt;key&gt;.json,
 * the array of a section's items; leaves/&lt;ratingKey&gt;.json, the array of a show's episodes. Each
 * answer is {"MediaContainer":{"size":n, "Directory" or "Metadata":[...]}}. Part files
 * /library/parts/&lt;id&gt;/.../file.&lt;ext&gt; are &lt;data&gt;/media/plex/&lt;id&gt;.&lt;ext&gt; (404 when missing).
 */
class PlexServer {

    private final File folder;
    private final File media;

    private PlexServer(File data) {
        folder = new File(data, "plex");
        media = new File(data, "media");
    }

    static void register(HttpServer server, File data) {
        server.createContext("/library/", new PlexServer(data)::library);
    }

    private void library(HttpExchange exchange) throws IOException {
        try {
            if (!authorized(exchange)) {
                StandInServer.send(exchange, 401, "Unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // "", "library", kind, ...
            String[] p = exchange.getRequestURI().getPath().split("/");
            if (p.length == 3 && p[2].equals("sections")) {
                sendContainer(exchange, "Directory", read("sections.json"), null);
            } else if (p.length == 5 && p[2].equals("sections") && p[4].equals("all") && safe(p[3])) {
                sendContainer(exchange, "Metadata", read("sections/" + p[3] + ".json"), p[3]);
            } else if (p.length == 5 && p[2].equals("metadata") && p[4].equals("allLeaves") && safe(p[3])) {
                sendContainer(exchange, "Metadata", read("leaves/" + p[3] + ".json"), null);
            } else if (p.length >= 5 && p[2].equals("parts") && safe(p[3]) && p[p.length - 1].contains(".")) {
                String ext = p[p.length - 1].substring(p[p.length - 1].lastIndexOf('.') + 1);
                String name = p[3] + "." + ext;
                if (safe(ext)) {
                    StandInServer.sendMedia(exchange, new File(new File(media, "plex"), name), name);
                } else {
                    StandInServer.send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                StandInServer.send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            StandInServer.sendJson(exchange, 500, "{\"error\":\"bad data file\"}");
        }
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        String token = StandInServer.params(exchange).get("X-Plex-Token");
        if (token == null) {
            token = exchange.getRequestHeaders().getFirst("X-Plex-Token");
        }
        String expected = read("token.txt");
        return expected != null && !expected.trim().isEmpty() && expected.trim().equals(token);
    }

    /** Wraps the array in a MediaContainer; a missing data file is a 404. */
    private static void sendContainer(HttpExchange exchange, String member, String array, String sectionId)
            throws IOException, JSONException {
        if (array == null) {
            StandInServer.send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONArray items = new JSONArray(array);
        JSONObject container = new JSONObject().put("size", items.length()).put(member, items);
        if (sectionId != null) {
            container.put("librarySectionID", sectionId);
        }
        StandInServer.sendJson(exchange, 200, new JSONObject().put("MediaContainer", container).toString());
    }

    private static boolean safe(String name) {
        return StandInServer.safeName(name);
    }

    /** The text of a data file, or null when it is missing. */
    private String read(String name) throws IOException {
        File file = new File(folder, name);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }
}
