/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, about 2.11), which no registry here serves.
 * Real class names, with the obfuscated member names the app calls. Not the library.
 */
package com.google.android.exoplayer2;

/** A playback failure; the cause is what went wrong while opening the media. */
public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
