package com.belrivio.implayer.utils;

import android.net.Uri;

/**
 * Builds the intent address stored on a home-screen preview program: it names the program's
 * kind and carries the values needed to open it again as query parameters.
 */
public class ChannelUriBuilder {

    public static Uri buildVodIntentUri(String name, String nickname, long channelId, String webUrl, String vodLink, String command) {
        return new Uri.Builder().scheme("implayer").authority("vod")
                .appendQueryParameter("name", name)
                .appendQueryParameter("nickname", nickname)
                .appendQueryParameter("channel_id", String.valueOf(channelId))
                .appendQueryParameter("web_url", webUrl)
                .appendQueryParameter("vod_link", vodLink)
                .appendQueryParameter("command", command)
                .build();
    }

    public static Uri buildSeriesUri(String name, String nickname, long channelId, String link, String vodLink, String infoQuery, String username, String password) {
        return new Uri.Builder().scheme("implayer").authority("series")
                .appendQueryParameter("name", name)
                .appendQueryParameter("nickname", nickname)
                .appendQueryParameter("channel_id", String.valueOf(channelId))
                .appendQueryParameter("link", link)
                .appendQueryParameter("vod_link", vodLink)
                .appendQueryParameter("info_query", infoQuery)
                .appendQueryParameter("username", username)
                .appendQueryParameter("password", password)
                .build();
    }

    /**
     * The address of a downloaded program (kind "catchup" or "series"): path is its file (or its
     * NAS file name) and flag a "yes"/"no" value of that kind.
     */
    public static Uri buildDownloadUri(String channelName, String nickname, long channelId, String path, long startInMills, String kind, String flag) {
        return new Uri.Builder().scheme("implayer").authority("download")
                .appendQueryParameter("name", channelName)
                .appendQueryParameter("nickname", nickname)
                .appendQueryParameter("channel_id", String.valueOf(channelId))
                .appendQueryParameter("path", path)
                .appendQueryParameter("start", String.valueOf(startInMills))
                .appendQueryParameter("kind", kind)
                .appendQueryParameter("flag", flag)
                .build();
    }
}
