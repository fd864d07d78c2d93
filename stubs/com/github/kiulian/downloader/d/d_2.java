/*
 * Stand-in for java-youtube-downloader (com.github.kiulian.downloader), which no registry here
 * serves: its YoutubeVideo, under the obfuscated name the app uses. Not the library.
 */
package com.github.kiulian.downloader.d;

import com.github.kiulian.downloader.d.e.a;
import com.github.kiulian.downloader.d.f.b_2;

import java.util.ArrayList;
import java.util.List;

/** The formats of one video: video formats with their quality, and audio formats. */
public class d_2 {

    private final List<com.github.kiulian.downloader.d.e.d_2> videoFormats;
    private final List<a> audioFormats;

    public d_2(List<com.github.kiulian.downloader.d.e.d_2> videoFormats, List<a> audioFormats) {
        this.videoFormats = videoFormats;
        this.audioFormats = audioFormats;
    }

    /** findVideoWithQuality: the video formats of that quality, in the answer's order. */
    public List<com.github.kiulian.downloader.d.e.d_2> b(b_2 quality) {
        List<com.github.kiulian.downloader.d.e.d_2> found = new ArrayList<>();
        for (com.github.kiulian.downloader.d.e.d_2 format : videoFormats) {
            if (format.quality() == quality) {
                found.add(format);
            }
        }
        return found;
    }

    /** audioFormats. */
    public List<a> a() {
        return audioFormats;
    }
}
