/*
 * Stand-in for java-youtube-downloader (com.github.kiulian.downloader), which no registry here
 * serves: its VideoFormat, under the obfuscated name the app uses. Not the library.
 */
package com.github.kiulian.downloader.d.e;

import com.github.kiulian.downloader.d.f.b_2;

/** One video format of a YouTube video: its stream address and quality. */
public class d_2 {

    private final String url;
    private final b_2 quality;

    public d_2(String url) {
        this(url, b_2.unknown);
    }

    public d_2(String url, b_2 quality) {
        this.url = url;
        this.quality = quality;
    }

    /** url. */
    public String a() {
        return url;
    }

    /** The quality label (e.g. hd720). */
    public b_2 quality() {
        return quality;
    }
}
