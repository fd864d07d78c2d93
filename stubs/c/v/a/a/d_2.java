/*
 * Stand-in for androidx.tvprovider (TvContractCompat and its Channel/PreviewProgram builders), which
 * no registry here serves; obfuscated names as the app calls them. The values are
 * android.media.tv.TvContract's own columns and addresses. Not the library.
 */
package c.v.a.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.tv.TvContract;

import java.io.OutputStream;

/** ChannelLogoUtils. */
public class d_2 {

    /** storeChannelLogo: writes the logo as PNG to the channel's logo address; false on failure. */
    public static boolean a(Context context, long channelId, Bitmap logo) {
        try (OutputStream out = context.getContentResolver().openOutputStream(TvContract.buildChannelLogoUri(channelId))) {
            return logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return false;
        }
    }
}
