/*
 * Stand-in for java-youtube-downloader (com.github.kiulian.downloader), which no registry here
 * serves: its AudioFormat, under the obfuscated name the app uses. Not the library.
 */
package com.github.kiulian.downloader.d.e;

/** One audio format of a YouTube video: its stream address. */
public class a {

    private final String url;

    public a(String url) {
        this.url = url;
    }

    /** url. */
    public String a() {
        return url;
    }
}
