/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, about 2.11), which no registry here serves:
 * the library's names for the classes and members the app calls; not the library.
 */
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Makes HTTP data sources: HttpURLConnection with the user agent, the default request properties
 * (these win over the user agent when both name "User-Agent") and the timeouts. With
 * allowCrossProtocolRedirects, redirects between http and https are followed too.
 */
public class DefaultHttpDataSourceFactory implements DataSource.Factory {

    private static final int MAX_REDIRECTS = 20;

    private final String userAgent;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final boolean allowCrossProtocolRedirects;
    private final HttpDataSource.RequestProperties defaultRequestProperties = new HttpDataSource.RequestProperties();

    public DefaultHttpDataSourceFactory(String userAgent) {
        this(userAgent, null, 8000, 8000, false);
    }

    public DefaultHttpDataSourceFactory(String userAgent, TransferListener listener, int connectTimeoutMs,
                                        int readTimeoutMs, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    public HttpDataSource.RequestProperties getDefaultRequestProperties() {
        return defaultRequestProperties;
    }

    @Override
    public HttpDataSource createDataSource() {
        return uri -> {
            URL url = new URL(uri.toString());
            for (int redirects = 0; ; redirects++) {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(connectTimeoutMs);
                connection.setReadTimeout(readTimeoutMs);
                connection.setInstanceFollowRedirects(true);
                if (userAgent != null) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }
                for (Map.Entry<String, String> property : defaultRequestProperties.getSnapshot().entrySet()) {
                    connection.setRequestProperty(property.getKey(), property.getValue());
                }
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (code >= 300 && code < 400 && allowCrossProtocolRedirects && location != null
                        && redirects < MAX_REDIRECTS) {
                    connection.disconnect();
                    url = new URL(url, location);
                    continue;
                }
                if (code < 200 || code > 299) {
                    connection.disconnect();
                    throw new IOException("Response code: " + code + " for " + url);
                }
                return connection.getInputStream();
            }
        };
    }
}
