/*
 * Stand-in for Fetch2 (com.tonyodev.fetch2), the download manager, which no registry here serves:
 * the library's names for the members the app calls; not the library.
 */
package com.tonyodev.fetch2;

import android.content.Context;

public class FetchConfiguration {

    final Context context;
    final int concurrentLimit;

    private FetchConfiguration(Context context, int concurrentLimit) {
        this.context = context;
        this.concurrentLimit = concurrentLimit;
    }

    public static class Builder {

        private final Context context;
        private int concurrentLimit = 1;
        private boolean logging;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            concurrentLimit = Math.max(1, limit);
            return this;
        }

        public Builder enableLogging(boolean enabled) {
            logging = enabled;
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(context, concurrentLimit);
        }
    }
}
