/*
 * Stand-in for Fetch2 (com.tonyodev.fetch2), the download manager, which no registry here serves.
 * Obfuscated names as the app calls them. Not the library.
 */
package d.f.a;

/** The state of one download. */
public class Download {

    public enum Status {
        QUEUED,
        DOWNLOADING,
        COMPLETED,
        FAILED
    }

    private final q request;
    volatile Status status = Status.QUEUED;
    volatile long downloaded;
    volatile long total = -1;

    Download(q request) {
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
