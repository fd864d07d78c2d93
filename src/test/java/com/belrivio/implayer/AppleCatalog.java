package com.belrivio.implayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * The Apple series screen's data for the stand-in server: ListingCatalog's Xtream panel and Plex,
 * with these series instead: Drama's Breaking Point (rating 4, a backdrop) and Alpha House (rating
 * 2, YouTube key yt1, one episode), Comedy's Zebra Crossing; Emby (Connect user c1, token ctok;
 * library Shows with Harbour Lights in two seasons, folder Kids); TMDB (key "key"; Breaking Point's
 * trailer yt2); YouTube videos yt1 (1080p, 720p) and yt2 (720p).
 */
final class AppleCatalog {

    private AppleCatalog() {
    }

    static void write(File data, String base) throws IOException {
        ListingCatalog.xtream(data);
        ListingCatalog.plex(data);
        write(data, "xtream/series.json", "[" + series(10, "Breaking Point", 1, 4, 300, "", base + "media/back.png") + ","
                + series(11, "Alpha House", 1, 2, 100, "yt1", "") + "," + series(12, "Zebra Crossing", 2, 3, 200, "", "") + "]");
        write(data, "xtream/series_info/11.json", "{\"info\":{\"name\":\"Alpha House\"},\"episodes\":{\"1\":[{\"id\":\"1101\","
                + "\"title\":\"Door\",\"container_extension\":\"mp4\",\"season\":1}]}}");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(data, "media/back.png"));

        write(data, "emby/account.json", "{\"ConnectUserId\":\"c1\",\"ConnectAccessToken\":\"ctok\",\"LocalUserId\":\"u1\",\"AccessToken\":\"atok\"}");
        write(data, "emby/items.json", "[" + emby(100, "Shows", "CollectionFolder", 0, ",\"CollectionType\":\"tvshows\"")
                + emby(101, "Kids", "Folder", 100, "")
                + emby(200, "Harbour Lights", "Series", 100, ",\"Overview\":\"Boats.\",\"Genres\":[\"Drama\"],\"CommunityRating\":6")
                + emby(210, "Puppet Town", "Series", 101, ",\"Overview\":\"Puppets.\"")
                + emby(201, "Season 1", "Season", 200, ",\"IndexNumber\":1") + emby(202, "Season 2", "Season", 200, ",\"IndexNumber\":2")
                + emby(301, "Dock", "Episode", 201, ",\"Container\":\"mp4\"") + emby(302, "Tide", "Episode", 202, ",\"Container\":\"mp4\"")
                + "{}]");

        write(data, "tmdb/api_key.txt", "key");
        write(data, "tmdb/shows.json", "[{\"id\":77,\"name\":\"Breaking Point\",\"videos\":[{\"key\":\"yt2\",\"site\":\"YouTube\",\"name\":\"Official\"}]}]");
        write(data, "youtube/yt1.json", "[\"hd1080\",\"hd720\"]");
        write(data, "youtube/yt2.json", "[\"hd720\"]");
    }

    private static String series(int id, String name, int category, int rating, long modified, String trailer, String backdrop) {
        return "{\"series_id\":" + id + ",\"name\":\"" + name + "\",\"plot\":\"About " + name + ".\",\"cast\":\"Ann Lee\",\"genre\":\"Drama\","
                + "\"releaseDate\":\"2020-01-0" + (id - 9) + "\",\"rating\":\"" + rating + "\",\"backdrop_path\":[\"" + backdrop + "\"],"
                + "\"category_id\":\"" + category + "\",\"last_modified\":\"" + modified + "\",\"youtube_trailer\":\"" + trailer + "\"}";
    }

    private static String emby(int id, String name, String type, int parent, String more) {
        return "{\"Id\":\"" + id + "\",\"Name\":\"" + name + "\",\"Type\":\"" + type + "\",\"ParentId\":\"" + parent + "\"" + more + "},";
    }

    private static void write(File data, String path, String text) throws IOException {
        File file = new File(data, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }
}
