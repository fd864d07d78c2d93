/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, about 2.11), which no registry here serves.
 * Real class names, with the obfuscated member names the app calls. Not the library.
 */
package com.google.android.exoplayer2.source;

/** The track groups of one renderer; only their number is kept. */
public final class TrackGroupArray {

    public static final TrackGroupArray EMPTY = new TrackGroupArray(0);

    /** length. */
    public final int c;

    public TrackGroupArray(int length) {
        this.c = length;
    }
}
