/*
 * Stand-in for java-youtube-downloader (com.github.kiulian.downloader), which no registry here
 * serves: its VideoQuality, under the obfuscated name the app uses. Not the library.
 */
package com.github.kiulian.downloader.d.f;

/** The quality label of a video format, as the watch answer names it. */
public enum b_2 {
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
    public static b_2 of(String name) {
        for (b_2 quality : values()) {
            if (quality.name().equals(name)) {
                return quality;
            }
        }
        return unknown;
    }
}
