/*
 * Stand-in for java-youtube-downloader (com.github.kiulian.downloader), which no registry here
 * serves: its AudioFormat, with the library's names for the members the app calls; not the library.
 */
package com.github.kiulian.downloader.model.formats;

/** One audio format of a YouTube video: its stream address. */
public class AudioFormat {

    private final String url;

    public AudioFormat(String url) {
        this.url = url;
    }

    public String url() {
        return url;
    }
}
