/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, about 2.11), which no registry here serves:
 * the library's names for the classes and members the app calls; not the library.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Reads the bytes of a media address (in this stand-in: opens it as a stream). */
public interface DataSource {

    /** Opens the address; the caller closes the stream. */
    InputStream open(Uri uri) throws IOException;

    /** Makes data sources. */
    interface Factory {

        DataSource createDataSource();
    }
}
