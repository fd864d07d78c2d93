/*
 * Stand-in for Fetch2 (com.tonyodev.fetch2), the download manager, which no registry here serves.
 * Obfuscated names as the app calls them. Not the library.
 */
package d.f.a;

import android.content.Context;

/** FetchConfiguration. */
public class e_2 {

    final Context context;
    final int concurrentLimit;

    private e_2(Context context, int concurrentLimit) {
        this.context = context;
        this.concurrentLimit = concurrentLimit;
    }

    /** Builder. */
    public static class a {

        private final Context context;
        private int concurrentLimit = 1;
        private boolean logging;

        public a(Context context) {
            this.context = context.getApplicationContext();
        }

        /** setDownloadConcurrentLimit. */
        public a c(int limit) {
            concurrentLimit = Math.max(1, limit);
            return this;
        }

        /** enableLogging. */
        public a b(boolean enabled) {
            logging = enabled;
            return this;
        }

        /** build. */
        public e_2 a() {
            return new e_2(context, concurrentLimit);
        }
    }
}
