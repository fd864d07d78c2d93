/*
 * Stand-in for java-youtube-downloader (com.github.kiulian.downloader), which no registry here
 * serves: its VideoQuality, under the library's name; not the library.
 */
package com.github.kiulian.downloader.model.quality;

/** The quality label of a video format, as the watch answer names it. */
public enum VideoQuality {
    hd2880p,
    hd2160,
    hd1440,
    hd1080,
    hd720,
    large,
    medium,
    small,
    tiny,
    unknown;

    /** The quality of that name, or unknown. */
    public static VideoQuality of(String name) {
        for (VideoQuality quality : values()) {
            if (quality.name().equals(name)) {
                return quality;
            }
        }
        return unknown;
    }
}
