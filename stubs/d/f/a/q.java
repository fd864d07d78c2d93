/*
 * Stand-in for Fetch2 (com.tonyodev.fetch2), the download manager, which no registry here serves.
 * Obfuscated names as the app calls them. Not the library.
 */
package d.f.a;

/** Request: a URL to download into a file. */
public class q {

    private final String url;
    private final String file;
    private o priority = o.NORMAL;
    private n networkType = n.ALL;

    public q(String url, String file) {
        this.url = url;
        this.file = file;
    }

    /** setPriority. */
    public void j(o priority) {
        this.priority = priority;
    }

    /** setNetworkType. */
    public void i(n networkType) {
        this.networkType = networkType;
    }

    /** The same URL and file always give the same id. */
    public int getId() {
        return (url + "|" + file).hashCode();
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }
}
