package com.belrivio.implayer.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;

import java.io.IOException;

/**
 * Deletes a downloaded file from a NAS share in the background: folder\fileName, or
 * folder\fileName.mp4 when only that exists (the catch-up screen keeps its NAS downloads' names
 * without the extension the download added). Errors are only logged.
 */
public class NasRecordingTask extends AsyncTask<Void, Void, Boolean> {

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

    public NasRecordingTask(Context context, String domain, String folder, String shareName, String username,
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
        try (SMBClient client = new SMBClient();
             Connection connection = connect(client, hostname);
             Session session = connection.authenticate(new AuthenticationContext(username, password.toCharArray(), domain));
             DiskShare share = (DiskShare) session.connectShare(shareName)) {
            String path = sharePath(folder, fileName);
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

    /** hostname is "host" or "host:port". */
    private static Connection connect(SMBClient client, String hostname) throws IOException {
        int colon = hostname.lastIndexOf(':');
        if (colon != -1 && hostname.indexOf(':') == colon) {
            return client.connect(hostname.substring(0, colon), Integer.parseInt(hostname.substring(colon + 1)));
        }
        return client.connect(hostname);
    }

    /** folder\fileName with forward slashes turned into backslashes and no leading separator. */
    private static String sharePath(String folder, String fileName) {
        String dir = folder.replace('/', '\\');
        while (dir.startsWith("\\")) {
            dir = dir.substring(1);
        }
        while (dir.endsWith("\\")) {
            dir = dir.substring(0, dir.length() - 1);
        }
        return dir.isEmpty() ? fileName : dir + "\\" + fileName;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
