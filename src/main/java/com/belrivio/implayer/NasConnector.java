package com.belrivio.implayer;

import android.net.Uri;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumSet;

/**
 * Opens a file on an SMB share (smbj) and copies it to a local temporary file that the player can
 * open. One instance serves the whole app; each connect replaces the previous copy.
 */
public class NasConnector {

    private static NasConnector instance;

    private java.io.File localCopy;

    private NasConnector() {
    }

    public static synchronized NasConnector getInstance() {
        if (instance == null) {
            instance = new NasConnector();
        }
        return instance;
    }

    /**
     * Copies folder\fileName of the share shareName on hostName to a local temporary file, signing
     * in as domain\\username.
     */
    public synchronized void connect(String domain, String folder, String shareName, String username,
                                     String password, String hostName, String fileName) throws IOException {
        deleteLocalCopy();

        String path = sharePath(folder, fileName);
        String suffix = fileName != null && fileName.lastIndexOf('.') != -1
                ? fileName.substring(fileName.lastIndexOf('.')) : null;
        java.io.File target = java.io.File.createTempFile("nas", suffix);
        target.deleteOnExit();

        try (SMBClient client = new SMBClient();
             Connection connection = client.connect(hostName);
             Session session = connection.authenticate(new AuthenticationContext(
                     username == null ? "" : username,
                     (password == null ? "" : password).toCharArray(), domain == null ? "" : domain));
             DiskShare share = (DiskShare) session.connectShare(shareName);
             File file = share.openFile(path, EnumSet.of(AccessMask.GENERIC_READ), null,
                     SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
             OutputStream out = new FileOutputStream(target)) {
            file.read(out);
        } catch (IOException | RuntimeException e) {
            target.delete();
            throw e;
        }
        localCopy = target;
    }

    /** The Uri of the local copy made by the last connect; IllegalStateException when there is none. */
    public synchronized Uri resolvePath(Object ignored) {
        if (localCopy == null) {
            throw new IllegalStateException("No NAS file has been copied");
        }
        return Uri.fromFile(localCopy);
    }

    /** folder\fileName with forward slashes turned into backslashes and no leading separator. */
    public static String sharePath(String folder, String fileName) {
        String name = fileName == null ? "" : fileName;
        String dir = folder == null ? "" : folder.replace('/', '\\');
        while (dir.startsWith("\\")) {
            dir = dir.substring(1);
        }
        while (dir.endsWith("\\")) {
            dir = dir.substring(0, dir.length() - 1);
        }
        return dir.isEmpty() ? name : dir + "\\" + name;
    }

    private void deleteLocalCopy() {
        if (localCopy != null) {
            localCopy.delete();
            localCopy = null;
        }
    }
}
