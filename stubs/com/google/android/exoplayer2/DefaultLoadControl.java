/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, about 2.11), which no registry here serves:
 * the library's names for the classes and members the app calls; not the library.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.DefaultAllocator;

/** Buffering settings; the app only fills a builder, which it never builds. */
public class DefaultLoadControl {

    private DefaultLoadControl() {
    }

    /** Holds the allocator. */
    public static class Builder {

        private DefaultAllocator allocator;

        public Builder setAllocator(DefaultAllocator allocator) {
            this.allocator = allocator;
            return this;
        }
    }
}
