package com.belrivio.implayer.api;

import android.content.Context;

import com.belrivio.implayer.model.Channel;
import com.belrivio.implayer.listener.SubtitleSearchApi;
import com.belrivio.implayer.model.VodInfo;
import com.belrivio.implayer.model.VodItem;
import com.belrivio.implayer.models.Category;
import com.belrivio.implayer.models.ContentSource;
import com.belrivio.implayer.models.Episode;
import com.belrivio.implayer.models.SeriesInfo;
import com.belrivio.implayer.models.SeriesItem;
import com.belrivio.implayer.model.Subtitle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.ResponseBody;

/**
 * Requests to the providers and mapping of their answers to the models. An instance sends one
 * Xtream Codes request: the panel's player_api.php URL and the query of its constructor
 * ("username=U&password=P&action=..."), joined as a GET query. A Stalker portal's channel list
 * is mapped from its answer (the portal calls are the screen's). The Plex calls are static and take
 * a full URL with its X-Plex-Token; they ask for JSON. The calls block (callers run them off the
 * main thread) and throw on a network error, an HTTP error status or an answer of another shape.
 * The parse* statics map answers the screens fetched themselves (Emby, TMDB, OpenSubtitles).
 */
public class ApiClient {

    private static final int TIMEOUT_MS = 15000;

    private final String url;
    private final String query;

    /** url is the panel's player_api.php link (may be null for Plex); ctx is not needed here. */
    public ApiClient(String url, String query, Context ctx) {
        this.url = url == null ? "" : url;
        this.query = query == null ? "" : query;
    }

    // ---- Xtream Codes ----

    /** get_vod_categories: [{category_id, category_name}]. */
    public List<Category> getVodCategories() throws IOException, JSONException {
        return categories(new JSONArray(get(xtreamUrl())));
    }

    /** get_series_categories: [{category_id, category_name}]. */
    public List<Category> getSeriesCategories() throws IOException, JSONException {
        return categories(new JSONArray(get(xtreamUrl())));
    }

    /** get_vod_streams: [{stream_id, name, stream_icon, category_id, container_extension, rating, added}]. */
    public List<VodItem> getVodStreams() throws IOException, JSONException {
        JSONArray streams = new JSONArray(get(xtreamUrl()));
        List<VodItem> items = new ArrayList<>();
        for (int i = 0; i < streams.length(); i++) {
            JSONObject s = streams.getJSONObject(i);
            items.add(new VodItem(s.optInt("stream_id"), text(s, "name"), text(s, "stream_icon"),
                    text(s, "category_id"), text(s, "container_extension"), number(s.opt("rating")),
                    (long) number(s.opt("added")), null));
        }
        return items;
    }

    /**
     * get_vod_info: {info:{name, plot, cast, genre, releasedate, movie_image, backdrop_path[],
     * video:{codec_name, width, height}}, movie_data:{stream_id, name, container_extension}}.
     */
    public VodInfo getVodInfo() throws IOException, JSONException {
        JSONObject root = new JSONObject(get(xtreamUrl()));
        JSONObject info = object(root, "info");
        JSONObject data = object(root, "movie_data");
        JSONObject video = object(info, "video");
        return new VodInfo(data.optInt("stream_id"), first(info, data, "name", "name"),
                first(info, info, "plot", "description"), first(info, info, "cast", "actors"),
                text(info, "genre"), first(info, info, "releasedate", "release_date"),
                first(info, info, "movie_image", "cover_big"), firstOf(info.opt("backdrop_path")), "",
                text(video, "codec_name"), video.optInt("width"), video.optInt("height"));
    }

    /**
     * get_series: [{series_id, name, cover, plot, cast, genre, releaseDate, rating, backdrop_path[],
     * category_id, last_modified, youtube_trailer}].
     */
    public List<SeriesItem> getSeriesList() throws IOException, JSONException {
        JSONArray list = new JSONArray(get(xtreamUrl()));
        List<SeriesItem> items = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.getJSONObject(i);
            items.add(new SeriesItem(s.optInt("series_id"), text(s, "name"), text(s, "plot"),
                    text(s, "cast"), text(s, "genre"), first(s, s, "releaseDate", "release_date"),
                    (int) Math.round(number(s.opt("rating"))), text(s, "cover"),
                    firstOf(s.opt("backdrop_path")), text(s, "category_id"),
                    (long) number(s.opt("last_modified")), text(s, "container_extension"),
                    text(s, "youtube_trailer"), "", "", ""));
        }
        return items;
    }

    /**
     * get_series_info: {info:{name, cover, plot, backdrop_path[]}, episodes:{"1":[{id, title,
     * container_extension, season}], ...}}. Seasons come in the order of their numbers; an
     * episode without a season takes its key. The series id is the query's series_id.
     */
    public SeriesInfo getSeriesInfo() throws IOException, JSONException {
        JSONObject root = new JSONObject(get(xtreamUrl()));
        JSONObject info = object(root, "info");
        SeriesInfo seriesInfo = new SeriesInfo();
        seriesInfo.setSeriesId(queryValue("series_id"));
        seriesInfo.setName(text(info, "name"));
        seriesInfo.setPlot(text(info, "plot"));
        seriesInfo.setCover(text(info, "cover"));
        seriesInfo.setBackdrop(firstOf(info.opt("backdrop_path")));
        JSONObject bySeason = object(root, "episodes");
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = bySeason.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        keys.sort((a, b) -> Double.compare(number(a), number(b)));
        List<Episode> episodes = new ArrayList<>();
        for (String key : keys) {
            JSONArray list = bySeason.optJSONArray(key);
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject e = list.getJSONObject(i);
                episodes.add(new Episode(text(e, "id"), text(e, "title"),
                        text(e, "container_extension"), text(e, "season", key), ""));
            }
        }
        seriesInfo.setSeasons(episodes);
        return seriesInfo;
    }

    /**
     * The live streams (the catch-up screen's ac_live action): [{stream_id, name, stream_icon, category_id, tv_archive,
     * tv_archive_duration}]. Only the channels with an archive (tv_archive 1) are kept, less
     * those of the categories in hiddenCategoryIds.
     */
    public List<Channel> getChannels(List<String> hiddenCategoryIds) throws IOException, JSONException {
        JSONArray streams = new JSONArray(get(xtreamUrl()));
        List<Channel> channels = new ArrayList<>();
        for (int i = 0; i < streams.length(); i++) {
            JSONObject s = streams.getJSONObject(i);
            String categoryId = text(s, "category_id");
            if (number(s.opt("tv_archive")) != 1 || hiddenCategoryIds.contains(categoryId)) {
                continue;
            }
            channels.add(new Channel(text(s, "stream_id"), "", text(s, "name"), text(s, "stream_icon"), categoryId));
        }
        return channels;
    }

    private String xtreamUrl() {
        String q = query.startsWith("&") || query.startsWith("?") ? query.substring(1) : query;
        if (q.isEmpty()) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + q;
    }

    private String queryValue(String key) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1);
            }
        }
        return "";
    }

    private static List<Category> categories(JSONArray list) throws JSONException {
        List<Category> categories = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            categories.add(new Category(text(c, "category_id"), text(c, "category_name")));
        }
        return categories;
    }

    // ---- Stalker portal ----

    /**
     * Maps a portal's get_all_channels answer {js:{data:[{id, name, logo, tv_genre_id, tv_archive
     * or archive, cmd}]}} to the channels with an archive (tv_archive or archive 1), less those of
     * the genres in hiddenCategoryIds. A logo that is not a full URL is taken relative to
     * serverAddress (the portal's "server/" address).
     */
    public static List<Channel> parseStalkerChannels(JSONObject allChannels, String serverAddress, List<String> hiddenCategoryIds)
            throws JSONException {
        JSONObject js = object(allChannels, "js");
        JSONArray data = js.optJSONArray("data");
        List<Channel> channels = new ArrayList<>();
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject c = data.getJSONObject(i);
            String genreId = text(c, "tv_genre_id");
            boolean archive = number(c.opt("tv_archive")) == 1 || number(c.opt("archive")) == 1;
            if (!archive || hiddenCategoryIds.contains(genreId)) {
                continue;
            }
            channels.add(new Channel("", text(c, "id"), text(c, "name"), stalkerLogo(serverAddress, text(c, "logo")), genreId));
        }
        return channels;
    }

    private static String stalkerLogo(String serverAddress, String logo) {
        if (logo.isEmpty() || logo.startsWith("http://") || logo.startsWith("https://")) {
            return logo;
        }
        try {
            return URI.create(serverAddress).resolve(logo).toString();
        } catch (IllegalArgumentException e) {
            return logo;
        }
    }

    // ---- Plex ----

    /**
     * The library sections (MediaContainer.Directory[{key, title, type}]) of the given type; with
     * anyType true, every section. Id = key, name = title.
     */
    public static List<Category> getPlexSections(String url, String type, boolean anyType)
            throws IOException, JSONException {
        List<Category> sections = new ArrayList<>();
        for (JSONObject d : plexItems(url)) {
            if (anyType || text(d, "type").equals(type)) {
                sections.add(new Category(text(d, "key"), text(d, "title")));
            }
        }
        return sections;
    }

    /**
     * The movies of a section (MediaContainer.Metadata[{ratingKey, title, summary, thumb, art,
     * year, rating, addedAt, Genre[], Role[], Media[{Part[{key, container}]}]}]), each with its
     * details: cover, backdrop and stream link are baseUrl + path + "?X-Plex-Token=" + token.
     */
    public List<VodItem> getPlexItems(String url, String baseUrl, String token, String categoryName)
            throws IOException, JSONException {
        List<VodItem> items = new ArrayList<>();
        for (JSONObject m : plexItems(url)) {
            JSONObject media = firstObject(m, "Media");
            JSONObject part = firstObject(media, "Part");
            int id = m.optInt("ratingKey");
            String cover = plexLink(baseUrl, text(m, "thumb"), token);
            VodInfo info = new VodInfo(id, text(m, "title"), text(m, "summary"), tags(m, "Role"),
                    tags(m, "Genre"), first(m, m, "originallyAvailableAt", "year"), cover,
                    plexLink(baseUrl, text(m, "art"), token), "", text(media, "videoCodec"),
                    media.optInt("width"), media.optInt("height"));
            info.setStreamLink(plexLink(baseUrl, text(part, "key"), token));
            VodItem item = new VodItem(id, text(m, "title"), cover, "",
                    text(part, "container"), number(m.opt("rating")), (long) number(m.opt("addedAt")), info);
            item.setCategoryName(categoryName);
            items.add(item);
        }
        return items;
    }

    /**
     * The shows of a section (MediaContainer.Metadata[{ratingKey, title, summary, thumb, art, year,
     * rating, updatedAt, Genre[], Role[]}]). A show's Plex key is the path of all its episodes,
     * "/library/metadata/<ratingKey>/allLeaves".
     */
    public static List<SeriesItem> getPlexSeries(String url, String baseUrl, String token, String categoryName)
            throws IOException, JSONException {
        List<SeriesItem> items = new ArrayList<>();
        for (JSONObject m : plexItems(url)) {
            long changed = (long) number(m.opt("updatedAt"));
            SeriesItem item = new SeriesItem(m.optInt("ratingKey"), text(m, "title"), text(m, "summary"),
                    tags(m, "Role"), tags(m, "Genre"), first(m, m, "originallyAvailableAt", "year"),
                    (int) Math.round(number(m.opt("rating"))), plexLink(baseUrl, text(m, "thumb"), token),
                    plexLink(baseUrl, text(m, "art"), token), "",
                    changed != 0 ? changed : (long) number(m.opt("addedAt")), "", "",
                    "/library/metadata/" + text(m, "ratingKey") + "/allLeaves", "", "");
            item.setCategoryName(categoryName);
            items.add(item);
        }
        return items;
    }

    /**
     * The episodes of a show, flat (MediaContainer.Metadata[{ratingKey, title, parentIndex, index,
     * Media[{Part[{key, container}]}]}]): id = ratingKey, season = parentIndex, direct link =
     * baseUrl + part key + "?X-Plex-Token=" + token.
     */
    public static List<Episode> getPlexEpisodes(String url, String baseUrl, String token)
            throws IOException, JSONException {
        List<Episode> episodes = new ArrayList<>();
        for (JSONObject m : plexItems(url)) {
            JSONObject part = firstObject(firstObject(m, "Media"), "Part");
            episodes.add(new Episode(text(m, "ratingKey"), text(m, "title"), text(part, "container"),
                    text(m, "parentIndex"), plexLink(baseUrl, text(part, "key"), token)));
        }
        return episodes;
    }

    /** The entries of a Plex JSON answer: MediaContainer.Metadata, else MediaContainer.Directory. */
    private static List<JSONObject> plexItems(String url) throws IOException, JSONException {
        JSONObject container = new JSONObject(get(url)).getJSONObject("MediaContainer");
        JSONArray list = container.optJSONArray("Metadata");
        if (list == null) {
            list = container.optJSONArray("Directory");
        }
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            items.add(list.getJSONObject(i));
        }
        return items;
    }

    private static String plexLink(String baseUrl, String path, String token) {
        if (path.isEmpty()) {
            return "";
        }
        return baseUrl + path + (path.contains("?") ? "&" : "?") + "X-Plex-Token=" + token;
    }

    /** The tag values of a Plex tag list (Genre, Role), joined with ", ". */
    private static String tags(JSONObject item, String name) {
        JSONArray list = item.optJSONArray(name);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; list != null && i < list.length(); i++) {
            String tag = list.optJSONObject(i) == null ? "" : text(list.optJSONObject(i), "tag");
            if (!tag.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : ", ").append(tag);
            }
        }
        return joined.toString();
    }

    // ---- Emby ----

    /**
     * The categories of an Emby Items answer ({Items:[{Id, Name, Type, CollectionType}]}): with
     * subFolders false (the user's libraries) the entries whose CollectionType is collectionType;
     * with subFolders true (the folders inside a library) the entries of Type Folder. Id = Id,
     * name = Name.
     */
    public static List<Category> parseEmbyCategories(JSONObject answer, boolean subFolders, String collectionType)
            throws JSONException {
        List<Category> categories = new ArrayList<>();
        for (JSONObject item : embyItems(answer)) {
            boolean wanted = subFolders
                    ? text(item, "Type").equals("Folder")
                    : text(item, "CollectionType").equals(collectionType);
            if (wanted) {
                categories.add(new Category(text(item, "Id"), text(item, "Name")));
            }
        }
        return categories;
    }

    /**
     * The series of an Emby Items answer ({Items:[{Id, Name, Type, Overview, Genres[],
     * People[{Name}], PremiereDate, ProductionYear, CommunityRating, DateCreated, Container,
     * RemoteTrailers[{Url}]}]}): with anyType false only entries of Type Series, else every entry.
     * Poster = {embyIp}Items/{Id}/Images/Primary, backdrop = {embyIp}Items/{Id}/Images/Backdrop; the
     * id is the Emby Id when it is a number (else 0) and the Emby id is kept as well; the trailer is
     * the v= key of a YouTube trailer link.
     */
    public static List<SeriesItem> parseEmbySeries(JSONObject answer, boolean anyType, String embyIp,
                                                   String categoryName) throws JSONException {
        String base = embyBase(embyIp);
        List<SeriesItem> items = new ArrayList<>();
        for (JSONObject item : embyItems(answer)) {
            if (!anyType && !text(item, "Type").equals("Series")) {
                continue;
            }
            String id = text(item, "Id");
            String poster = base + "Items/" + id + "/Images/Primary";
            String premiere = text(item, "PremiereDate");
            SeriesItem series = new SeriesItem((int) number(id), text(item, "Name"), text(item, "Overview"),
                    names(item.optJSONArray("People")), names(item.optJSONArray("Genres")),
                    premiere.length() >= 10 ? premiere.substring(0, 10) : text(item, "ProductionYear"),
                    (int) Math.round(number(item.opt("CommunityRating"))), poster,
                    base + "Items/" + id + "/Images/Backdrop", text(item, "ParentId"),
                    embySeconds(text(item, "DateCreated")), text(item, "Container"),
                    youtubeKey(item.optJSONArray("RemoteTrailers")), "", id, poster);
            series.setCategoryName(categoryName);
            items.add(series);
        }
        return items;
    }

    /**
     * The seasons and episodes of an Emby series. answer is the Items answer of the series
     * folder; each entry of Type Season (in IndexNumber order) is listed through api.getItems, and
     * its entries of Type Episode become the season's episodes (in IndexNumber order): id = Id,
     * title = Name, season = the season's IndexNumber, direct source =
     * {embyIp}Videos/{Id}/stream.{Container}?static=true (no token in it: the player sends the
     * access token as the X-Emby-Token header, and the screen may cut "?static=true" off for
     * transcoding). Blocks; call it off the main thread.
     */
    public static SeriesInfo parseEmbySeriesInfo(JSONObject answer, String embyIp, SubtitleSearchApi api,
                                                 String accessToken, String userId)
            throws IOException, JSONException {
        String base = embyBase(embyIp);
        List<JSONObject> seasons = new ArrayList<>();
        for (JSONObject item : embyItems(answer)) {
            if (text(item, "Type").equals("Season")) {
                seasons.add(item);
            }
        }
        seasons.sort((a, b) -> Double.compare(number(a.opt("IndexNumber")), number(b.opt("IndexNumber"))));
        List<Episode> episodes = new ArrayList<>();
        for (JSONObject season : seasons) {
            String seasonNumber = text(season, "IndexNumber", text(season, "Name"));
            ResponseBody body = api.getItems(userId, text(season, "Id"), accessToken).execute().body();
            if (body == null) {
                throw new IOException("No answer for season " + seasonNumber);
            }
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject item : embyItems(new JSONObject(body.string()))) {
                if (text(item, "Type").equals("Episode")) {
                    list.add(item);
                }
            }
            list.sort((a, b) -> Double.compare(number(a.opt("IndexNumber")), number(b.opt("IndexNumber"))));
            for (JSONObject e : list) {
                String container = text(e, "Container");
                episodes.add(new Episode(text(e, "Id"), text(e, "Name"), container, seasonNumber, base + "Videos/"
                        + text(e, "Id") + "/stream" + (container.isEmpty() ? "" : "." + container) + "?static=true"));
            }
        }
        SeriesInfo info = new SeriesInfo();
        info.setSeasons(episodes);
        return info;
    }

    /** The entries of an Emby answer's Items array. */
    private static List<JSONObject> embyItems(JSONObject answer) {
        JSONArray list = answer.optJSONArray("Items");
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optJSONObject(i) != null) {
                items.add(list.optJSONObject(i));
            }
        }
        return items;
    }

    /** The server address ending in "/". */
    private static String embyBase(String embyIp) {
        String base = embyIp == null ? "" : embyIp;
        return base.endsWith("/") ? base : base + "/";
    }

    /** Strings, or objects' Name values, joined with ", ". */
    private static String names(JSONArray list) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            String name = o != null ? text(o, "Name") : list.optString(i, "");
            if (!name.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : ", ").append(name);
            }
        }
        return joined.toString();
    }

    /** The v= key of the first YouTube link among RemoteTrailers[{Url}], or "". */
    private static String youtubeKey(JSONArray trailers) {
        for (int i = 0; trailers != null && i < trailers.length(); i++) {
            JSONObject trailer = trailers.optJSONObject(i);
            String url = trailer == null ? "" : text(trailer, "Url");
            int at = url.indexOf("v=");
            if (url.contains("youtu") && at >= 0) {
                String key = url.substring(at + 2);
                int end = key.indexOf('&');
                return end >= 0 ? key.substring(0, end) : key;
            }
        }
        return "";
    }

    /** An Emby date ("2020-01-31T20:15:00.0000000Z") in seconds since 1970, or 0. */
    private static long embySeconds(String date) {
        if (date.length() < 19) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date.substring(0, 19)).getTime() / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    // ---- TMDB ----

    /**
     * The first hit of a TMDB search answer ({results:[{id, name}]}) as a source with id and
     * name; no hit throws.
     */
    public static ContentSource parseTmdbResult(JSONObject answer) throws JSONException {
        JSONObject hit = answer.getJSONArray("results").getJSONObject(0);
        ContentSource result = new ContentSource();
        result.setId(text(hit, "id"));
        result.setName(first(hit, hit, "name", "original_name"));
        result.setSource("TMDB");
        return result;
    }

    /**
     * The YouTube videos of a TMDB videos answer ({results:[{id, key, name, site}]}), in order,
     * each with source "YouTube", its key and name.
     */
    public static List<ContentSource> parseTmdbVideos(JSONObject answer) throws JSONException {
        JSONArray results = answer.getJSONArray("results");
        List<ContentSource> videos = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            JSONObject video = results.getJSONObject(i);
            if (!text(video, "site").equalsIgnoreCase("YouTube") || text(video, "key").isEmpty()) {
                continue;
            }
            ContentSource source = new ContentSource();
            source.setId(text(video, "id"));
            source.setSource("YouTube");
            source.setKey(text(video, "key"));
            source.setName(text(video, "name"));
            videos.add(source);
        }
        return videos;
    }

    // ---- Subtitles ----

    /**
     * Maps an OpenSubtitles REST search answer (an array of hits) to subtitles: SubDownloadLink,
     * SubFileName and LanguageName (SubLanguageID when there is no name). Hits without a download
     * link are skipped.
     */
    public static List<Subtitle> parseSubtitles(JSONArray hits) throws JSONException {
        List<Subtitle> subtitles = new ArrayList<>();
        for (int i = 0; i < hits.length(); i++) {
            JSONObject hit = hits.getJSONObject(i);
            String link = hit.optString("SubDownloadLink", "");
            if (link.isEmpty()) {
                continue;
            }
            String language = hit.optString("LanguageName", "");
            if (language.isEmpty()) {
                language = hit.optString("SubLanguageID", "");
            }
            subtitles.add(new Subtitle(link, hit.optString("SubFileName", ""), language));
        }
        return subtitles;
    }

    // ---- Helpers ----

    /** GETs url (asking for JSON) and returns the body; an HTTP status of 400 or more throws. */
    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("Accept", "application/json");
        try {
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }

    /** A member object; an empty object when missing or of another type (panels send [] for none). */
    private static JSONObject object(JSONObject parent, String name) {
        JSONObject child = parent.optJSONObject(name);
        return child == null ? new JSONObject() : child;
    }

    /** The first object of a member array, or an empty object. */
    private static JSONObject firstObject(JSONObject parent, String name) {
        JSONArray list = parent.optJSONArray(name);
        JSONObject child = list == null ? null : list.optJSONObject(0);
        return child == null ? new JSONObject() : child;
    }

    /** a.key1 when not empty, else b.key2. */
    private static String first(JSONObject a, JSONObject b, String key1, String key2) {
        String value = text(a, key1);
        return value.isEmpty() ? text(b, key2) : value;
    }

    /** A member as text (numbers too); "" when missing or null. */
    private static String text(JSONObject o, String key) {
        return text(o, key, "");
    }

    private static String text(JSONObject o, String key, String fallback) {
        Object value = o.opt(key);
        return value == null || value == JSONObject.NULL ? fallback : value.toString();
    }

    /** A String, or the first String of an array (backdrop_path comes as either); "" otherwise. */
    private static String firstOf(Object value) {
        if (value instanceof JSONArray) {
            value = ((JSONArray) value).opt(0);
        }
        return value instanceof String ? (String) value : "";
    }

    /** A number given as a number or a String; 0 when missing or not a number. */
    private static double number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value == null ? 0 : Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
