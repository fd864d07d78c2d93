/*
 * Writes the fixture files that the server started in ListingTest reads from its data folder: JSON
 * text for an Xtream panel and a Plex server, plus one playable media file for each. xtream and
 * plex build their JSON by joining small string helpers, then hand each text to write or each
 * media path to media, and both of those create the parent folders first. Both methods must run
 * before the server starts, and both overwrite files that already exist.
 */
package com.belrivio.implayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The series catalogue the series-screen tests serve through the stand-in server: an Xtream panel
 * folder (account bob/pw; Drama with two series, Comedy and Solo with one each, Empty with none)
 * and a Plex folder (token "tok"; one show in "TV Shows", an empty "Kids" section and a movie
 * section), with episode media the stand-in player can open.
 */
final class ListingCatalog {

    private ListingCatalog() {
    }

    static void xtream(File data) throws IOException {
        write(data, "xtream/account.json", "{\"username\":\"bob\",\"password\":\"pw\"}");
        // Category 4 has no series in series.json, and ListingTest expects it to be missing from
        // the category grid.
        write(data, "xtream/series_categories.json", "[" + category(1, "Drama") + "," + category(2, "Comedy") + ","
                + category(3, "Solo") + "," + category(4, "Empty") + "]");
        // The last_modified values 300, 100, 200 and 50 give a descending order of Breaking Point,
        // Zebra Crossing, Alpha House, Lone Star, which is the order sort position 3 expects.
        write(data, "xtream/series.json", "[" + series(10, "Breaking Point", 1, 300) + "," + series(11, "Alpha House", 1, 100)
                + "," + series(12, "Zebra Crossing", 2, 200) + "," + series(13, "Lone Star", 3, 50) + "]");
        // Season "2" is written before season "1", but the seasons test expects Season 1 then
        // Season 2, so the order on screen cannot come from the file.
        write(data, "xtream/series_info/10.json", "{\"info\":{\"name\":\"Breaking Point\"},\"episodes\":{"
                + "\"2\":[" + episode("2001", "Return", "mp4", 2) + "],"
                + "\"1\":[" + episode("1001", "Pilot", "mp4", 1) + "," + episode("1002", "Second", "mkv", 1) + "]}}");
        // Only episode 1001 gets a media file. The tests that use 1002 only check the link they
        // start.
        media(data, "media/series/1001.mp4");
    }

    static void plex(File data) throws IOException {
        write(data, "plex/token.txt", "tok");
        write(data, "plex/sections.json", "[{\"key\":\"1\",\"title\":\"TV Shows\",\"type\":\"show\"},"
                + "{\"key\":\"2\",\"title\":\"Films\",\"type\":\"movie\"},{\"key\":\"3\",\"title\":\"Kids\",\"type\":\"show\"}]");
        write(data, "plex/sections/1.json", "[{\"ratingKey\":\"501\",\"title\":\"Northern Lights\",\"summary\":\"Cold nights.\","
                + "\"thumb\":\"/library/metadata/501/thumb\",\"year\":2019,\"rating\":7.6,"
                + "\"Genre\":[{\"tag\":\"Drama\"}],\"Role\":[{\"tag\":\"Kim Park\"}]}]");
        write(data, "plex/sections/2.json", "[{\"ratingKey\":\"700\",\"title\":\"A Film\"}]");
        write(data, "plex/sections/3.json", "[]");
        // Each leaf has index 1 but a different parentIndex, so the show has two seasons of one
        // episode each.
        write(data, "plex/leaves/501.json", "[" + plexEpisode(601, "Arrival", 1) + "," + plexEpisode(602, "Thaw", 2) + "]");
        media(data, "media/plex/601.mp4");
    }

    private static String category(int id, String name) {
        return "{\"category_id\":\"" + id + "\",\"category_name\":\"" + name + "\"}";
    }

    private static String series(int id, String name, int category, long lastModified) {
        // The day digit is id minus 9, so id 10 ends in 01 and id 13 in 04. Only ids 10 to 18 keep
        // it a single digit.
        return "{\"series_id\":" + id + ",\"name\":\"" + name + "\",\"plot\":\"About " + name + ".\",\"cast\":\"Ann Lee\","
                + "\"genre\":\"Drama\",\"releaseDate\":\"2020-01-0" + (id - 9) + "\",\"rating\":\"8\",\"cover\":\"\","
                + "\"backdrop_path\":[],\"category_id\":\"" + category + "\",\"last_modified\":\"" + lastModified + "\"}";
    }

    private static String episode(String id, String title, String ext, int season) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"container_extension\":\"" + ext + "\",\"season\":" + season + "}";
    }

    private static String plexEpisode(int id, String title, int season) {
        // The part key becomes the playable path, and the Plex test expects it back as
        // library/parts/601/1/file.mp4 with the token appended.
        return "{\"ratingKey\":\"" + id + "\",\"title\":\"" + title + "\",\"parentIndex\":" + season + ",\"index\":1,"
                + "\"Media\":[{\"Part\":[{\"key\":\"/library/parts/" + id + "/1/file.mp4\",\"container\":\"mp4\"}]}]}";
    }

    private static void media(File data, String path) throws IOException {
        File file = new File(data, path);
        // mkdirs creates nested folders such as media/series and returns false when they already
        // exist, which is ignored here.
        file.getParentFile().mkdirs();
        // The bytes come from PlayerJobsTest.mp4(1000), so the built-in player has real media to
        // open.
        Files.write(file.toPath(), PlayerJobsTest.mp4(1000));
    }

    private static void write(File data, String path, String text) throws IOException {
        File file = new File(data, path);
        file.getParentFile().mkdirs();
        // writeString uses UTF-8 and replaces any earlier content, so a test can rewrite a file in
        // place.
        Files.writeString(file.toPath(), text);
    }
}
