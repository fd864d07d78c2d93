/*
 * onReceive runs on the main thread, so it only reads the extras and starts a thread that calls
 * copy and then finishes the broadcast. copy reads the HTTP status first. It opens the SMB chain
 * (client, connection, session, share, file, stream) only after a 2xx answer, so a failed request
 * never creates or truncates the file on the share.
 */
package com.belrivio.implayer.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belrivio.implayer.NasConnector;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.im.ghost.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;

/**
 * Downloads a catch-up program straight to a NAS: the catch-up screen's broadcast names the URL
 * (extra getString(R.string.r_link)), the file name ("program" and "extension") and the SMB share
 * (nas_hostname, nas_domain, nas_share_name, nas_folder, nas_username, nas_password). On a
 * background thread the URL is read over HTTP and written to folder\program.extension on the
 * share, replacing a file of that name. Failures are only logged.
 */
public class DownloadReceiver extends BroadcastReceiver {

    private static final String TAG = "DownloadReceiver";
    /**
     * Used both for connecting and for each wait for data, not as a limit on the whole download.
     */
    private static final int TIMEOUT_MS = 15000;

    @Override
    public void onReceive(Context context, Intent intent) {
        String link = intent.getStringExtra(context.getString(R.string.r_link));
        // A missing program or extension extra is joined as the text "null"; for example, with
        // only extension "mp4" the name is "null.mp4".
        String fileName = intent.getStringExtra("program") + "." + intent.getStringExtra("extension");
        // text turns missing NAS extras into "", which keeps password.toCharArray() in copy from
        // throwing on a null password.
        String hostname = text(intent.getStringExtra("nas_hostname"));
        String domain = text(intent.getStringExtra("nas_domain"));
        String shareName = text(intent.getStringExtra("nas_share_name"));
        String folder = text(intent.getStringExtra("nas_folder"));
        String username = text(intent.getStringExtra("nas_username"));
        String password = text(intent.getStringExtra("nas_password"));
        String actionId = intent.getStringExtra("actionId");

        // Keeps the broadcast alive while the copy runs (null where there is no pending result).
        PendingResult pending = goAsync();
        // Network I/O is not allowed on Android's main thread. Any failure ends in the catch
        // below, including a missing link or a non-HTTP URL failing the cast in copy.
        new Thread(() -> {
            try {
                copy(link, hostname, domain, shareName, NasConnector.sharePath(folder, fileName), username, password);
                Log.d(TAG, actionId + ": saved " + fileName + " on " + shareName);
            } catch (Exception e) {
                Log.e(TAG, actionId + ": download of " + fileName + " failed", e);
            } finally {
                if (pending != null) {
                    pending.finish();
                }
            }
        }, "catchup-nas-download").start();
    }

    private static void copy(String link, String hostname, String domain, String shareName, String path,
                             String username, String password) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(link).openConnection();
        http.setConnectTimeout(TIMEOUT_MS);
        http.setReadTimeout(TIMEOUT_MS);
        http.setInstanceFollowRedirects(true);
        try {
            int status = http.getResponseCode();
            // Integer division keeps 200 to 299. For example, 206 / 100 = 2 passes and 304 / 100 =
            // 3 throws. The -1 returned for a response that is not valid HTTP gives 0 and throws
            // as well.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status);
            }
            // Resources close in reverse order, the stream first and the client last.
            // FILE_OVERWRITE_IF creates the file or truncates an existing one, and
            // FILE_NON_DIRECTORY_FILE makes the open fail if the path is a folder.
            try (InputStream in = http.getInputStream();
                 SMBClient client = new SMBClient();
                 Connection connection = client.connect(hostname);
                 Session session = connection.authenticate(new AuthenticationContext(username, password.toCharArray(), domain));
                 DiskShare share = (DiskShare) session.connectShare(shareName);
                 File file = share.openFile(path, EnumSet.of(AccessMask.GENERIC_WRITE),
                         EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL), SMB2ShareAccess.ALL,
                         SMB2CreateDisposition.FILE_OVERWRITE_IF, EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
                 OutputStream out = file.getOutputStream()) {
                byte[] buffer = new byte[64 * 1024];
                // read may fill only part of the buffer, so only the n bytes it returned are
                // written; -1 marks the end of the body.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            http.disconnect();
        }
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
