/*
 * Deletes one file from an SMB share off the main thread. The constructor stores the connection
 * values, with each null turned into an empty string. doInBackground then connects, signs in,
 * opens the share, picks the path and removes the file. The result is true when rm returns without
 * an exception; any exception is logged and gives false.
 */
package com.belrivio.implayer.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belrivio.implayer.NasConnector;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;

/**
 * Deletes a downloaded file from a NAS share in the background: folder\fileName, or
 * folder\fileName.mp4 when only that exists (the catch-up screen keeps its NAS downloads' names
 * without the extension the download added). Errors are only logged.
 */
public class NasDeleteTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "NasRecordingTask";
    /** The extension the catch-up screen's NAS downloads get. */
    private static final String DOWNLOAD_EXTENSION = ".mp4";

    private final String domain;
    private final String folder;
    private final String shareName;
    private final String username;
    private final String password;
    private final String hostname;
    private final String fileName;

    public NasDeleteTask(Context context, String domain, String folder, String shareName, String username,
                            String password, String hostname, String fileName) {
        this.domain = text(domain);
        this.folder = text(folder);
        this.shareName = text(shareName);
        this.username = text(username);
        this.password = text(password);
        this.hostname = text(hostname);
        this.fileName = text(fileName);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Try-with-resources closes the share, session, connection and client in reverse order of
        // opening, including when a step in between throws.
        try (SMBClient client = new SMBClient();
             Connection connection = client.connect(hostname);
             Session session = connection.authenticate(new AuthenticationContext(username, password.toCharArray(), domain));
             DiskShare share = (DiskShare) session.connectShare(shareName)) {
            String path = NasConnector.sharePath(folder, fileName);
            // The .mp4 name is used only when the plain name is missing and the .mp4 one exists:
            // fileName "Noon News_123" becomes "Noon News_123.mp4". When neither exists, rm is
            // tried on the plain path.
            if (!share.fileExists(path) && share.fileExists(path + DOWNLOAD_EXTENSION)) {
                path += DOWNLOAD_EXTENSION;
            }
            share.rm(path);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "could not delete " + fileName + " on " + shareName, e);
            return false;
        }
    }

    /**
     * Null becomes "" so that password.toCharArray() and the string building cannot throw on a
     * missing value.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
