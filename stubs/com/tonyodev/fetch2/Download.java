/*
 * Stand-in for Fetch2 (com.tonyodev.fetch2), the download manager, which no registry here serves:
 * the library's names for the members the app calls; not the library.
 */
package com.tonyodev.fetch2;

/** The state of one download. */
public class Download {

    public enum Status {
        QUEUED,
        DOWNLOADING,
        COMPLETED,
        FAILED
    }

    private final Request request;
    volatile Status status = Status.QUEUED;
    volatile long downloaded;
    volatile long total = -1;

    Download(Request request) {
        this.request = request;
    }

    public int getId() {
        return request.getId();
    }

    public String getFile() {
        return request.getFile();
    }

    public Status getStatus() {
        return status;
    }

    /** Percent done, or -1 while the size is unknown. */
    public int getProgress() {
        if (status == Status.COMPLETED) {
            return 100;
        }
        return total > 0 ? (int) (downloaded * 100 / total) : -1;
    }
}
