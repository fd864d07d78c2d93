/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, about 2.11), which no registry here serves.
 * Real class names, with the obfuscated member names the app calls. Not the library.
 */
package com.google.android.exoplayer2.upstream;

/** Told of data transfers; the app only ever passes null. */
public interface TransferListener {
}
