/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, about 2.11), which no registry here serves:
 * the library's names for the classes and members the app calls; not the library.
 */
package com.google.android.exoplayer2;

/** Constants the app uses. */
public final class C {

    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int SELECTION_FLAG_DEFAULT = 1;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;
    public static final int DEFAULT_BUFFER_SEGMENT_SIZE = 64 * 1024;

    private C() {
    }
}
