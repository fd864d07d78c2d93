/*
 * Stand-in for androidx.tvprovider (TvContractCompat and its Channel/PreviewProgram builders), which
 * no registry here serves: the library's names for the members the app calls. The values are
 * android.media.tv.TvContract's own columns and addresses. Not the library.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract;
import android.net.Uri;

/** A program row of a home-screen channel. */
public class PreviewProgram {

    private final ContentValues values;

    private PreviewProgram(ContentValues values) {
        this.values = values;
    }

    public ContentValues toContentValues() {
        return new ContentValues(values);
    }

    public static class Builder {

        private final ContentValues values = new ContentValues();

        public Builder setChannelId(long channelId) {
            values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            return this;
        }

        public Builder setType(int type) {
            values.put(TvContract.PreviewPrograms.COLUMN_TYPE, type);
            return this;
        }

        public Builder setTitle(String title) {
            values.put(TvContract.PreviewPrograms.COLUMN_TITLE, title);
            return this;
        }

        public Builder setDescription(String description) {
            values.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
            return this;
        }

        public Builder setPosterArtUri(Uri posterArtUri) {
            // A null Uri is stored as the text "null" in this stub, unlike the library, which
            // stores null in the column.
            values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, String.valueOf(posterArtUri));
            return this;
        }

        public Builder setIntentUri(Uri intentUri) {
            // As with the poster art, a null Uri becomes the text "null" here, where the library
            // stores null.
            values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, String.valueOf(intentUri));
            return this;
        }

        public Builder setPosterArtAspectRatio(int ratio) {
            values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio);
            return this;
        }

        public Builder setInternalProviderId(String id) {
            values.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id);
            return this;
        }

        public PreviewProgram build() {
            return new PreviewProgram(values);
        }
    }
}
