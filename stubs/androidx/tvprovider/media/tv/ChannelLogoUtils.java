/*
 * Stand-in for androidx.tvprovider (TvContractCompat and its Channel/PreviewProgram builders), which
 * no registry here serves: the library's names for the members the app calls. The values are
 * android.media.tv.TvContract's own columns and addresses. Not the library.
 */
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.tv.TvContract;

import java.io.OutputStream;

public class ChannelLogoUtils {

    /** Writes the logo as PNG to the channel's logo address; false on failure. */
    public static boolean storeChannelLogo(Context context, long channelId, Bitmap logo) {
        try (OutputStream out = context.getContentResolver().openOutputStream(TvContract.buildChannelLogoUri(channelId))) {
            return logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return false;
        }
    }
}
