/*
 * Stand-in for an Emby media server's REST API, part of the stand-in server. Not part of the app.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emby's JSON answers, computed from the folder &lt;data&gt;/emby:
 * <ul>
 * <li>account.json: {"ConnectUserId", "ConnectAccessToken", "LocalUserId", "AccessToken"};</li>
 * <li>items.json: a flat array of the server's items, each as Emby gives it (Id, Name, Type,
 * ParentId, and any of CollectionType, IsFolder, SortName, Overview, Genres, People, ImageTags,
 * ProductionYear, CommunityRating, IndexNumber, ParentIndexNumber, SeasonId, SeriesId,
 * RunTimeTicks, Container, ...). The libraries are the items of Type CollectionFolder; a series'
 * ParentId is its library or folder, a season's its series, an episode's its season;</li>
 * <li>images/&lt;Id&gt;_&lt;ImageType&gt;.jpg (or .png).</li>
 * </ul>
 * Every path may also start with /emby. Apart from the Connect exchange and images, a request must
 * bring the AccessToken (header X-Emby-Token or X-MediaBrowser-Token, query api_key or
 * X-Emby-Token, or Token="..." in X-Emby-Authorization), else 401; /Users/&lt;id&gt;/ paths must name
 * the LocalUserId, else 404. Query keys and path words are matched in any case.
 * <ul>
 * <li>GET /Connect/Exchange?format=json&amp;ConnectUserId=C, with the ConnectAccessToken as token:
 * {"LocalUserId","AccessToken"}.</li>
 * <li>GET /Users/U/Views: {"Items":[libraries],"TotalRecordCount":n}.</li>
 * <li>GET /Users/U/Items?ParentId=P: the children of P (with Recursive=true all its descendants;
 * without ParentId the libraries, or with Recursive=true every item), kept by IncludeItemTypes,
 * ExcludeItemTypes (comma lists), IsFolder, SearchTerm (in Name), sorted by SortBy (comma list;
 * SortName falls back to Name) and SortOrder=Descending, paged by StartIndex and Limit; Fields is
 * ignored (items carry all their stored fields). {"Items":[...],"TotalRecordCount":n before paging}.</li>
 * <li>GET /Users/U/Items/I: item I.</li>
 * <li>GET /Videos/I/stream or /Videos/I/stream.EXT (any query, such as static=true): the file
 * &lt;data&gt;/media/emby/I.EXT (EXT from the path, else the item's Container, else mp4), else a
 * generated MP4 lasting the item's RunTimeTicks (60 s when absent). 404 for an unknown item.</li>
 * <li>GET /Items/I/Images/TYPE[/INDEX] (no token, like Emby): the image file, else 404.</li>
 * </ul>
 */
class EmbyServer {

    private static final Pattern TOKEN = Pattern.compile("Token=\"([^\"]*)\"");
    private static final Set<String> FOLDER_TYPES = new HashSet<>(
            Arrays.asList("collectionfolder", "folder", "userview", "series", "season", "boxset"));

    private final File folder;
    private final File media;

    private EmbyServer(File data) {
        folder = new File(data, "emby");
        media = new File(new File(data, "media"), "emby");
    }

    static void register(HttpServer server, File data) {
        EmbyServer emby = new EmbyServer(data);
        for (String path : new String[]{"/emby/", "/Emby/", "/Connect/", "/Users/", "/Videos/", "/Items/"}) {
            server.createContext(path, emby::handle);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.toLowerCase(Locale.ROOT).startsWith("/emby/")) {
                path = path.substring("/emby".length());
            }
            // "", kind, ...
            String[] p = path.split("/");
            String kind = p.length > 1 ? p[1].toLowerCase(Locale.ROOT) : "";
            Map<String, String> q = new HashMap<>();
            StandInServer.params(exchange).forEach((k, v) -> q.put(k.toLowerCase(Locale.ROOT), v));
            JSONObject account = new JSONObject(read("account.json", "{}"));
            if (kind.equals("items") && p.length >= 5 && p[3].equalsIgnoreCase("images")) {
                image(exchange, p[2], p[4]);
                return;
            }
            String token = token(exchange, q);
            if (kind.equals("connect") && p.length == 3 && p[2].equalsIgnoreCase("exchange")) {
                if (!account.optString("ConnectAccessToken").isEmpty()
                        && account.optString("ConnectAccessToken").equals(token)
                        && account.optString("ConnectUserId").equals(q.get("connectuserid"))) {
                    StandInServer.sendJson(exchange, 200, new JSONObject()
                            .put("LocalUserId", account.optString("LocalUserId"))
                            .put("AccessToken", account.optString("AccessToken")).toString());
                } else {
                    sendText(exchange, 401, "Access token is invalid or expired.");
                }
                return;
            }
            if (account.optString("AccessToken").isEmpty() || !account.optString("AccessToken").equals(token)) {
                sendText(exchange, 401, "Access token is invalid or expired.");
                return;
            }
            List<JSONObject> items = items();
            if (kind.equals("videos") && p.length == 4 && p[3].toLowerCase(Locale.ROOT).startsWith("stream")) {
                stream(exchange, find(items, p[2]), p[3]);
            } else if (kind.equals("users") && p.length >= 4 && !p[2].equals(account.optString("LocalUserId"))) {
                sendText(exchange, 404, "User not found");
            } else if (kind.equals("users") && p.length == 4 && p[3].equalsIgnoreCase("views")) {
                List<JSONObject> views = new ArrayList<>();
                for (JSONObject item : items) {
                    if (item.optString("Type").equalsIgnoreCase("CollectionFolder")) {
                        views.add(item);
                    }
                }
                sendItems(exchange, views, views.size());
            } else if (kind.equals("users") && p.length == 4 && p[3].equalsIgnoreCase("items")) {
                query(exchange, items, q);
            } else if (kind.equals("users") && p.length == 5 && p[3].equalsIgnoreCase("items")
                    && find(items, p[4]) != null) {
                StandInServer.sendJson(exchange, 200, find(items, p[4]).toString());
            } else {
                sendText(exchange, 404, "not found");
            }
        } catch (JSONException e) {
            StandInServer.sendJson(exchange, 500, "{\"error\":\"bad data file\"}");
        }
    }

    /** /Users/U/Items with its filters, sort and paging. */
    private void query(HttpExchange exchange, List<JSONObject> items, Map<String, String> q)
            throws IOException, JSONException {
        String parentId = q.getOrDefault("parentid", "");
        boolean recursive = "true".equalsIgnoreCase(q.get("recursive"));
        Set<String> include = types(q.get("includeitemtypes"));
        Set<String> exclude = types(q.get("excludeitemtypes"));
        String search = q.getOrDefault("searchterm", "").toLowerCase(Locale.ROOT);
        Map<String, JSONObject> byId = new HashMap<>();
        for (JSONObject item : items) {
            byId.put(item.optString("Id"), item);
        }
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject item : items) {
            String type = item.optString("Type").toLowerCase(Locale.ROOT);
            boolean placed = parentId.isEmpty()
                    ? recursive || type.equals("collectionfolder")
                    : under(item, parentId, byId, recursive);
            if (placed && (include.isEmpty() || include.contains(type)) && !exclude.contains(type)
                    && (!q.containsKey("isfolder") || Boolean.parseBoolean(q.get("isfolder")) == isFolder(item))
                    && item.optString("Name").toLowerCase(Locale.ROOT).contains(search)) {
                kept.add(item);
            }
        }
        if (q.containsKey("sortby")) {
            Comparator<JSONObject> order = (a, b) -> 0;
            for (String key : q.get("sortby").split(",")) {
                order = order.thenComparing((a, b) -> compare(value(a, key.trim()), value(b, key.trim())));
            }
            kept.sort("descending".equalsIgnoreCase(q.get("sortorder")) ? order.reversed() : order);
        }
        int start = Math.min(number(q.get("startindex"), 0), kept.size());
        int limit = number(q.get("limit"), Integer.MAX_VALUE);
        sendItems(exchange, kept.subList(start, (int) Math.min((long) start + limit, kept.size())), kept.size());
    }

    /** True when parentId is the item's parent (or, recursive, any of its ancestors). */
    private static boolean under(JSONObject item, String parentId, Map<String, JSONObject> byId, boolean recursive) {
        String parent = item.optString("ParentId");
        for (int depth = 0; !parent.isEmpty() && depth < 64; depth++) {
            if (parent.equals(parentId)) {
                return true;
            }
            if (!recursive || !byId.containsKey(parent)) {
                return false;
            }
            parent = byId.get(parent).optString("ParentId");
        }
        return false;
    }

    private static boolean isFolder(JSONObject item) {
        return item.has("IsFolder") ? item.optBoolean("IsFolder")
                : FOLDER_TYPES.contains(item.optString("Type").toLowerCase(Locale.ROOT));
    }

    private static Object value(JSONObject item, String key) {
        if (key.equalsIgnoreCase("SortName") && !item.has("SortName")) {
            return item.optString("Name");
        }
        for (Iterator<String> names = item.keys(); names.hasNext(); ) {
            String name = names.next();
            if (name.equalsIgnoreCase(key)) {
                return item.opt(name);
            }
        }
        return null;
    }

    /** Numbers by value, anything else as text in any case; a missing value first. */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.toString().compareToIgnoreCase(b.toString());
    }

    private void stream(HttpExchange exchange, JSONObject item, String file) throws IOException {
        if (item == null || !StandInServer.safeName(item.optString("Id"))) {
            sendText(exchange, 404, "not found");
            return;
        }
        int dot = file.indexOf('.');
        String ext = dot > 0 ? file.substring(dot + 1) : item.optString("Container", "mp4");
        if (!StandInServer.safeName(ext)) {
            ext = "mp4";
        }
        String type = ext.equalsIgnoreCase("mkv") ? "video/x-matroska" : "video/mp4";
        File stored = new File(media, item.optString("Id") + "." + ext);
        long ticks = item.optLong("RunTimeTicks", 0);
        Mp4.send(exchange, stored, stored.isFile() ? type : "video/mp4", ticks > 0 ? ticks / 10000 : 60000);
    }

    private void image(HttpExchange exchange, String id, String imageType) throws IOException {
        if (StandInServer.safeName(id) && StandInServer.safeName(imageType)) {
            for (String ext : new String[]{"jpg", "png"}) {
                File file = new File(new File(folder, "images"), id + "_" + imageType + "." + ext);
                if (file.isFile()) {
                    exchange.getResponseHeaders().set("Content-Type", ext.equals("jpg") ? "image/jpeg" : "image/png");
                    StandInServer.send(exchange, 200, Files.readAllBytes(file.toPath()));
                    return;
                }
            }
        }
        sendText(exchange, 404, "not found");
    }

    private static String token(HttpExchange exchange, Map<String, String> q) {
        Headers headers = exchange.getRequestHeaders();
        for (String value : new String[]{q.get("api_key"), q.get("x-emby-token"),
                headers.getFirst("X-Emby-Token"), headers.getFirst("X-MediaBrowser-Token")}) {
            if (value != null) {
                return value;
            }
        }
        String authorization = headers.getFirst("X-Emby-Authorization");
        Matcher m = TOKEN.matcher(authorization == null ? "" : authorization);
        return m.find() ? m.group(1) : null;
    }

    private static Set<String> types(String list) {
        Set<String> types = new HashSet<>();
        for (String type : list == null ? new String[0] : list.split(",")) {
            if (!type.trim().isEmpty()) {
                types.add(type.trim().toLowerCase(Locale.ROOT));
            }
        }
        return types;
    }

    private static int number(String text, int missing) {
        try {
            return text == null ? missing : Math.max(0, Integer.parseInt(text.trim()));
        } catch (NumberFormatException e) {
            return missing;
        }
    }

    private static JSONObject find(List<JSONObject> items, String id) {
        for (JSONObject item : items) {
            if (item.optString("Id").equals(id)) {
                return item;
            }
        }
        return null;
    }

    private static void sendItems(HttpExchange exchange, List<JSONObject> items, int total)
            throws IOException, JSONException {
        StandInServer.sendJson(exchange, 200, new JSONObject().put("Items", new JSONArray(items))
                .put("TotalRecordCount", total).toString());
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        StandInServer.send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private List<JSONObject> items() throws IOException, JSONException {
        JSONArray array = new JSONArray(read("items.json", "[]"));
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    private String read(String name, String missing) throws IOException {
        File file = new File(folder, name);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : missing;
    }
}
