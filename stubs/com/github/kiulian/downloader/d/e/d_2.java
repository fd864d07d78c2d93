/*
 * Stand-in for java-youtube-downloader (com.github.kiulian.downloader), which no registry here
 * serves: its VideoFormat, under the obfuscated name the app uses. Not the library.
 */
package com.github.kiulian.downloader.d.e;

/** One video format of a YouTube video: its stream address. */
public class d_2 {

    private final String url;

    public d_2(String url) {
        this.url = url;
    }

    /** url. */
    public String a() {
        return url;
    }
}
