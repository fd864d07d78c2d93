/*
 * Stand-in for androidx.tvprovider (TvContractCompat and its Channel/PreviewProgram builders), which
 * no registry here serves; obfuscated names as the app calls them. The values are
 * android.media.tv.TvContract's own columns and addresses. Not the library.
 */
package c.v.a.a;

import android.content.ContentValues;
import android.media.tv.TvContract;
import android.net.Uri;

/** PreviewProgram: a program row of a home-screen channel. */
public class f_2 {

    private final ContentValues values;

    private f_2(ContentValues values) {
        this.values = values;
    }

    /** toContentValues. */
    public ContentValues b() {
        return new ContentValues(values);
    }

    /** PreviewProgram.Builder. */
    public static class a {

        private final ContentValues values = new ContentValues();

        /** setChannelId. */
        public a k(long channelId) {
            values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            return this;
        }

        /** setType. */
        public a i(int type) {
            values.put(TvContract.PreviewPrograms.COLUMN_TYPE, type);
            return this;
        }

        /** setTitle. */
        public a c(String title) {
            values.put(TvContract.PreviewPrograms.COLUMN_TITLE, title);
            return this;
        }

        /** setDescription. */
        public a a(String description) {
            values.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
            return this;
        }

        /** setPosterArtUri. */
        public a b(Uri posterArtUri) {
            values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, String.valueOf(posterArtUri));
            return this;
        }

        /** setIntentUri. */
        public a d(Uri intentUri) {
            values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, String.valueOf(intentUri));
            return this;
        }

        /** setPosterArtAspectRatio. */
        public a g(int ratio) {
            values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio);
            return this;
        }

        /** setInternalProviderId. */
        public a e(String id) {
            values.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id);
            return this;
        }

        /** build. */
        public f_2 j() {
            return new f_2(values);
        }
    }
}
