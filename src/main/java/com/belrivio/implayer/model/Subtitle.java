package com.belrivio.implayer.model;

/**
 * One OpenSubtitles search hit: its download link (a ".gz" file), file name and language.
 */
public class Subtitle {

    private final String downloadLink;
    private final String fileName;
    private final String language;

    public Subtitle(String downloadLink, String fileName, String language) {
        this.downloadLink = downloadLink == null ? "" : downloadLink;
        this.fileName = fileName == null ? "" : fileName;
        this.language = language == null ? "" : language;
    }

    /** The download link. */
    public String getDownloadLink() {
        return downloadLink;
    }

    public String getFileName() {
        return fileName;
    }

    public String getLanguage() {
        return language;
    }
}
