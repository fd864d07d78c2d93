package com.belrivio.implayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The catch-up catalogue the catch-up tests serve, the same for the stand-in Xtream panel (account
 * bob/pw) and Stalker portal (MAC below): groups News, Sports and Empty; channels BBC One and CNN
 * (News), Sky Sports and Radio (Sports, no archive); BBC One has programmes two days ago, yesterday
 * (two) and tomorrow (not archived yet), CNN and Sky Sports one each yesterday. Times are the
 * device's.
 */
final class CatchupCatalog {

    static final String MAC = "00:1A:79:00:00:01";

    private CatchupCatalog() {
    }

    /** Epoch seconds of hour:minute, days before today (negative: after). */
    static long at(int daysAgo, int hour, int minute) {
        return LocalDate.now().minusDays(daysAgo).atTime(hour, minute).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    static void write(File data) throws IOException, JSONException {
        put(data, "xtream/account.json", "{\"username\":\"bob\",\"password\":\"pw\"}");
        put(data, "stalker/macs.json", "[\"" + MAC + "\"]");
        JSONArray categories = new JSONArray();
        JSONArray genres = new JSONArray().put(new JSONObject().put("id", "*").put("title", "All"));
        String[] groups = {"News", "Sports", "Empty"};
        for (int i = 0; i < groups.length; i++) {
            categories.put(new JSONObject().put("category_id", String.valueOf(i + 1)).put("category_name", groups[i]));
            genres.put(new JSONObject().put("id", String.valueOf(i + 1)).put("title", groups[i]));
        }
        put(data, "xtream/live_categories.json", categories.toString());
        put(data, "stalker/genres.json", genres.toString());

        String[][] channels = {{"101", "BBC One", "1", "1"}, {"102", "CNN", "1", "1"}, {"103", "Sky Sports", "2", "1"}, {"104", "Radio", "2", "0"}};
        JSONArray streams = new JSONArray();
        JSONArray portal = new JSONArray();
        for (String[] c : channels) {
            int archive = Integer.parseInt(c[3]);
            streams.put(new JSONObject().put("stream_id", Integer.parseInt(c[0])).put("name", c[1]).put("stream_icon", "")
                    .put("category_id", c[2]).put("tv_archive", archive));
            portal.put(new JSONObject().put("id", c[0]).put("name", c[1]).put("logo", "").put("tv_genre_id", c[2])
                    .put("cmd", "ffmpeg http://localhost/ch/" + c[0]).put("tv_archive", archive));
        }
        put(data, "xtream/live_streams.json", streams.toString());
        put(data, "stalker/channels.json", portal.toString());

        guide(data, "101", programme("Early News", 2, 10, 60), programme("Noon News", 1, 12, 60),
                programme("Evening News", 1, 20, 60), programme("Tomorrow News", -1, 10, 60));
        guide(data, "102", programme("World Report", 1, 9, 30));
        guide(data, "103", programme("Match Day", 1, 15, 120));
    }

    /** A programme under both stand-ins' field names. */
    private static JSONObject programme(String title, int daysAgo, int hour, int minutes) throws JSONException {
        long start = at(daysAgo, hour, 0);
        return new JSONObject().put("title", title).put("name", title).put("description", "About " + title)
                .put("descr", "About " + title).put("start_timestamp", start).put("stop_timestamp", start + minutes * 60L);
    }

    private static void guide(File data, String id, JSONObject... programmes) throws IOException {
        JSONArray all = new JSONArray();
        for (JSONObject p : programmes) {
            all.put(p);
        }
        put(data, "xtream/epg/" + id + ".json", all.toString());
        put(data, "stalker/epg/" + id + ".json", all.toString());
    }

    private static void put(File data, String path, String text) throws IOException {
        File file = new File(data, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }
}
