/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, about 2.11), which no registry here serves.
 * Real class names, with the obfuscated member names the app calls. Not the library.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

/** A media source read from one address through one data-source factory. */
public abstract class BaseMediaSource implements MediaSource {

    public final Uri uri;
    public final DataSource.Factory dataSourceFactory;

    protected BaseMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }
}
