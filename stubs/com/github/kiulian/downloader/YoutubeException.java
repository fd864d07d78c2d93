/*
 * Stand-in for java-youtube-downloader (com.github.kiulian.downloader), which no registry here
 * serves: its YoutubeException. Not the library.
 */
package com.github.kiulian.downloader;

/** The video's information could not be read, or it has no playable format. */
public class YoutubeException extends Exception {

    public YoutubeException(String message) {
        super(message);
    }
}
