/*
 * Stand-in for java-youtube-downloader (com.github.kiulian.downloader), which no registry here
 * serves: its YoutubeVideo, with the library's names for the members the app calls; not the library.
 */
package com.github.kiulian.downloader.model;

import com.github.kiulian.downloader.model.formats.AudioFormat;
import com.github.kiulian.downloader.model.formats.VideoFormat;
import com.github.kiulian.downloader.model.quality.VideoQuality;

import java.util.ArrayList;
import java.util.List;

/** The formats of one video: video formats with their quality, and audio formats. */
public class YoutubeVideo {

    private final List<VideoFormat> videoFormats;
    private final List<AudioFormat> audioFormats;

    public YoutubeVideo(List<VideoFormat> videoFormats, List<AudioFormat> audioFormats) {
        this.videoFormats = videoFormats;
        this.audioFormats = audioFormats;
    }

    /** The video formats of that quality, in the answer's order. */
    public List<VideoFormat> findVideoWithQuality(VideoQuality quality) {
        List<VideoFormat> found = new ArrayList<>();
        for (VideoFormat format : videoFormats) {
            if (format.quality() == quality) {
                found.add(format);
            }
        }
        return found;
    }

    public List<AudioFormat> audioFormats() {
        return audioFormats;
    }
}
