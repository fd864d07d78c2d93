/*
 * Writes JSON fixture files and small playable MP4 files under a given data folder, each at the
 * path the test server started on that folder is asked for. xtream writes an account and three
 * categories, and only when withMovies is set also the stream list, one detail file and one media
 * file. plex writes a token, two sections, the items of the first section and one media file.
 * Every JSON file goes through write, which creates its parent folders first, so the methods can
 * run in either order and again over the same folder, overwriting earlier files.
 */
package com.belrivio.implayer;

import java.io.File;
import java.nio.file.Files;

/**
 * The movies catalogue the movies-screen tests serve through the stand-in server: an Xtream panel
 * folder (account bob/pw; Action: Bravo, Charlie; Drama: alpha; an empty category) and a Plex
 * folder (token "tok"; a movie section with one film and a show section), with playable files.
 */
final class ParsingCatalog {

    private ParsingCatalog() {
    }

    /**
     * With withMovies false the method stops after the categories, so no stream list exists at
     * all. With it set, Bravo and Charlie go to category "1", alpha to "2", and category "3" gets
     * no stream.
     */
    static void xtream(File data, boolean withMovies) throws Exception {
        write(data, "xtream/account.json", "{\"username\":\"bob\",\"password\":\"pw\"}");
        write(data, "xtream/vod_categories.json", "[{\"category_id\":\"1\",\"category_name\":\"Action\"},"
                + "{\"category_id\":\"2\",\"category_name\":\"Drama\"},{\"category_id\":\"3\",\"category_name\":\"Empty\"}]");
        if (!withMovies) {
            return;
        }
        write(data, "xtream/vod_streams.json", "["
                + movie(11, "Bravo", "1", "mp4", "5", "1500000000") + ","
                + movie(12, "alpha", "2", "mkv", "7.5", "1700000000") + ","
                + movie(13, "Charlie", "1", "mp4", "9", "1600000000") + "]");
        // Only stream 11 gets a detail file and a media file, so Bravo is the only movie that can
        // show details and play.
        write(data, "xtream/vod_info/11.json", "{\"info\":{\"name\":\"Bravo\",\"plot\":\"A chase.\",\"cast\":\"Ann, Bob\","
                + "\"genre\":\"Action\",\"releasedate\":\"2020-01-01\",\"movie_image\":\"\",\"backdrop_path\":[]},"
                + "\"movie_data\":{\"stream_id\":11,\"name\":\"Bravo\",\"container_extension\":\"mp4\"}}");
        // Files.write does not create folders, so media/movie is made first.
        Files.createDirectories(new File(data, "media/movie").toPath());
        Files.write(new File(data, "media/movie/11.mp4").toPath(), PlayerJobsTest.mp4(1000));
    }

    /**
     * Values are pasted into the JSON text unescaped, so names and other values must not hold
     * quotes or backslashes.
     */
    private static String movie(int id, String name, String category, String ext, String rating, String added) {
        return "{\"stream_id\":" + id + ",\"name\":\"" + name + "\",\"category_id\":\"" + category
                + "\",\"container_extension\":\"" + ext + "\",\"rating\":\"" + rating + "\",\"added\":\"" + added
                + "\",\"stream_icon\":\"\"}";
    }

    static void plex(File data) throws Exception {
        write(data, "plex/token.txt", "tok");
        write(data, "plex/sections.json", "[{\"key\":\"1\",\"title\":\"Films\",\"type\":\"movie\"},"
                + "{\"key\":\"2\",\"title\":\"Shows\",\"type\":\"show\"}]");
        // Only section "1" gets an items file. The part key and the media file media/plex/501.mp4
        // both use the ratingKey 501.
        write(data, "plex/sections/1.json", "[{\"ratingKey\":\"501\",\"title\":\"Plex Film\",\"summary\":\"On a boat.\","
                + "\"Role\":[{\"tag\":\"Cy\"}],\"Genre\":[{\"tag\":\"Sea\"}],\"year\":2019,"
                + "\"Media\":[{\"Part\":[{\"key\":\"/library/parts/501/1/file.mp4\",\"container\":\"mp4\"}]}]}]");
        Files.createDirectories(new File(data, "media/plex").toPath());
        Files.write(new File(data, "media/plex/501.mp4").toPath(), PlayerJobsTest.mp4(1000));
    }

    /**
     * Every path passed in has a folder part, so getParentFile is never null here.
     */
    private static void write(File data, String path, String text) throws Exception {
        File file = new File(data, path);
        Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), text);
    }
}
