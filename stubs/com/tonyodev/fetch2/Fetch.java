/*
 * Stand-in for Fetch2 (com.tonyodev.fetch2), the download manager, which no registry here serves:
 * the library's names for the members the app calls; not the library.
 */
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetch: downloads each request's URL into its file on background threads, at most the
 * configured number at once. Callbacks arrive on the main thread.
 */
public class Fetch {

    private final ExecutorService workers;
    private final Map<Integer, Download> downloads = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private Fetch(FetchConfiguration config) {
        workers = Executors.newFixedThreadPool(config.concurrentLimit, r -> {
            Thread t = new Thread(r, "fetch-download");
            t.setDaemon(true);
            return t;
        });
    }

    public static class Impl {
        public static Fetch getInstance(FetchConfiguration config) {
            return new Fetch(config);
        }
    }

    /** A request for a file that is queued or downloading is refused. */
    public void enqueue(Request request, Func<Request> onEnqueued, Func<Error> onError) {
        Download existing = downloads.get(request.getId());
        if (existing != null && (existing.status == Download.Status.QUEUED || existing.status == Download.Status.DOWNLOADING)) {
            main.post(() -> onError.call(Error.REQUEST_ALREADY_EXIST));
            return;
        }
        Download download = new Download(request);
        downloads.put(request.getId(), download);
        main.post(() -> onEnqueued.call(request));
        workers.execute(() -> download(download, request));
    }

    /** The state of a download by its request id (null when unknown), on the main thread. */
    public void getDownload(int id, Func<Download> func) {
        Download download = downloads.get(id);
        main.post(() -> func.call(download));
    }

    public void close() {
        workers.shutdownNow();
    }

    private static void download(Download download, Request request) {
        download.status = Download.Status.DOWNLOADING;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() / 100 != 2) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            }
            download.total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(request.getFile())) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    download.downloaded += read;
                }
            }
            download.status = Download.Status.COMPLETED;
        } catch (Exception e) {
            download.status = Download.Status.FAILED;
        }
    }
}
