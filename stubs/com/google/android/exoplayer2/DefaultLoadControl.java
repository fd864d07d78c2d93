/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, about 2.11), which no registry here serves.
 * Real class names, with the obfuscated member names the app calls. Not the library.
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

        /** setAllocator. */
        public Builder b(DefaultAllocator allocator) {
            this.allocator = allocator;
            return this;
        }
    }
}
