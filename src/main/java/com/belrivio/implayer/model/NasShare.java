package com.belrivio.implayer.model;

/**
 * One top-level folder found on an SMB share: the folder name and the share that holds it.
 */
public class NasShare {
    private final String folder;
    private final String shareName;

    public NasShare(String folder, String shareName) {
        this.folder = folder;
        this.shareName = shareName;
    }

    public String getFolder() {
        return folder;
    }

    public String getShareName() {
        return shareName;
    }
}
