/*
 * Stand-in for androidx.tvprovider (TvContractCompat and its Channel/PreviewProgram builders), which
 * no registry here serves; obfuscated names as the app calls them. The values are
 * android.media.tv.TvContract's own columns and addresses. Not the library.
 */
package c.v.a.a;

import android.content.ContentValues;
import android.media.tv.TvContract;

/** Channel: a home-screen channel row. */
public class c_2 {

    private final ContentValues values;

    private c_2(ContentValues values) {
        this.values = values;
    }

    /** toContentValues. */
    public ContentValues b() {
        return new ContentValues(values);
    }

    /** Channel.Builder. */
    public static class a {

        private final ContentValues values = new ContentValues();

        /** setType. */
        public a c(String type) {
            values.put(TvContract.Channels.COLUMN_TYPE, type);
            return this;
        }

        /** setDisplayName. */
        public a b(String displayName) {
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, displayName);
            return this;
        }

        /** build. */
        public c_2 a() {
            return new c_2(values);
        }
    }
}
