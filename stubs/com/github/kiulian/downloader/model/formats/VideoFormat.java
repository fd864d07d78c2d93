/*
 * Stand-in for java-youtube-downloader (com.github.kiulian.downloader), which no registry here
 * serves: its VideoFormat, with the library's names for the members the app calls; not the library.
 */
package com.github.kiulian.downloader.model.formats;

import com.github.kiulian.downloader.model.quality.VideoQuality;

/** One video format of a YouTube video: its stream address and quality. */
public class VideoFormat {

    private final String url;
    private final VideoQuality quality;

    public VideoFormat(String url) {
        this(url, VideoQuality.unknown);
    }

    public VideoFormat(String url, VideoQuality quality) {
        this.url = url;
        this.quality = quality;
    }

    public String url() {
        return url;
    }

    /** The quality label (e.g. hd720). */
    public VideoQuality quality() {
        return quality;
    }
}
