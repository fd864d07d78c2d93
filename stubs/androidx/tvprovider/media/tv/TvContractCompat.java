/*
 * Stand-in for androidx.tvprovider (TvContractCompat and its Channel/PreviewProgram builders), which
 * no registry here serves: the library's names for the members the app calls. The values are
 * android.media.tv.TvContract's own columns and addresses. Not the library.
 */
package androidx.tvprovider.media.tv;

import android.media.tv.TvContract;
import android.net.Uri;

/** The provider's addresses. */
public class TvContractCompat {

    public static Uri buildPreviewProgramUri(long programId) {
        return TvContract.buildPreviewProgramUri(programId);
    }

    public static Uri buildChannelUri(long channelId) {
        return TvContract.buildChannelUri(channelId);
    }

    public static class Channels {
        public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;
    }

    public static class PreviewPrograms {
        public static final Uri CONTENT_URI = TvContract.PreviewPrograms.CONTENT_URI;
    }
}
