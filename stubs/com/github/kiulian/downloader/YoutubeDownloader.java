/*
 * Stand-in for java-youtube-downloader (com.github.kiulian.downloader), which no registry here
 * serves: its YoutubeDownloader, with the library's names for the members the app calls; not the library.
 */
package com.github.kiulian.downloader;

import com.github.kiulian.downloader.model.YoutubeVideo;
import com.github.kiulian.downloader.model.formats.AudioFormat;
import com.github.kiulian.downloader.model.formats.VideoFormat;
import com.github.kiulian.downloader.model.quality.VideoQuality;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a video's stream formats. GET {host}/watch?v={id} answers
 * {"formats":[{"type":"video","quality":"hd720","url":"..."},{"type":"audio","url":"..."}]}.
 * The host is the system property "youtube.host" (default https://www.youtube.com), so a test can
 * point it at a local server.
 */
public class YoutubeDownloader {

    /** The system property that names the host the watch request goes to. */
    public static final String HOST_PROPERTY = "youtube.host";

    private static final int TIMEOUT_MS = 15000;

    private final Map<String, String> headers = new LinkedHashMap<>();
    private int retries;

    /** A header sent with the watch request. */
    public void setParserRequestProperty(String key, String value) {
        headers.put(key, value);
    }

    /** How many more times a request that fails on the network is sent. */
    public void setParserRetryOnFailure(int retries) {
        this.retries = Math.max(0, retries);
    }

    /**
     * The formats of the video. A network failure (after the retries) throws
     * IOException; an answer that is refused (4xx), is not the expected JSON or holds no
     * format with a url throws YoutubeException.
     */
    public YoutubeVideo getVideo(String videoId) throws YoutubeException, IOException {
        String host = System.getProperty(HOST_PROPERTY, "https://www.youtube.com");
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        String url = host + "/watch?v=" + URLEncoder.encode(videoId, "UTF-8");
        IOException failure = null;
        for (int attempt = 0; attempt <= retries; attempt++) {
            try {
                return parse(fetch(url));
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }

    private String fetch(String url) throws IOException, YoutubeException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        try {
            int status = connection.getResponseCode();
            if (status >= 400 && status < 500) {
                throw new YoutubeException("Video unavailable: HTTP " + status);
            }
            if (status >= 500) {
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

    private static YoutubeVideo parse(String body) throws YoutubeException {
        List<VideoFormat> videos = new ArrayList<>();
        List<AudioFormat> audios = new ArrayList<>();
        try {
            JSONArray formats = new JSONObject(body).optJSONArray("formats");
            for (int i = 0; formats != null && i < formats.length(); i++) {
                JSONObject format = formats.optJSONObject(i);
                String link = format == null ? "" : format.optString("url", "");
                if (link.isEmpty()) {
                    continue;
                }
                if ("audio".equals(format.optString("type"))) {
                    audios.add(new AudioFormat(link));
                } else {
                    videos.add(new VideoFormat(link, VideoQuality.of(format.optString("quality"))));
                }
            }
        } catch (JSONException e) {
            throw new YoutubeException("Unreadable video information");
        }
        if (videos.isEmpty() && audios.isEmpty()) {
            throw new YoutubeException("No playable format");
        }
        return new YoutubeVideo(videos, audios);
    }
}
