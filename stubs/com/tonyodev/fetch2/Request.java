/*
 * Stand-in for Fetch2 (com.tonyodev.fetch2), the download manager, which no registry here serves:
 * the library's names for the members the app calls; not the library.
 */
package com.tonyodev.fetch2;

/** Request: a URL to download into a file. */
public class Request {

    private final String url;
    private final String file;
    private Priority priority = Priority.NORMAL;
    private NetworkType networkType = NetworkType.ALL;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setNetworkType(NetworkType networkType) {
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
