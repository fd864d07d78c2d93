/*
 * Stand-in for androidx.tvprovider (TvContractCompat and its Channel/PreviewProgram builders), which
 * no registry here serves; obfuscated names as the app calls them. The values are
 * android.media.tv.TvContract's own columns and addresses. Not the library.
 */
package c.v.a.a;

import android.media.tv.TvContract;
import android.net.Uri;

/** TvContractCompat: the provider's addresses. */
public class g_2 {

    /** buildPreviewProgramUri. */
    public static Uri b(long programId) {
        return TvContract.buildPreviewProgramUri(programId);
    }

    /** buildChannelUri. */
    public static Uri a(long channelId) {
        return TvContract.buildChannelUri(channelId);
    }

    /** Channels. */
    public static class a {
        /** CONTENT_URI. */
        public static final Uri a = TvContract.Channels.CONTENT_URI;
    }

    /** PreviewPrograms. */
    public static class b_2 {
        /** CONTENT_URI. */
        public static final Uri a = TvContract.PreviewPrograms.CONTENT_URI;
    }
}
