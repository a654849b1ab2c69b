package com.mivorio.dev640283.app691518;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP helpers for FileDownloader: open a request, check the answer's content type, and copy the
 * body into a file.
 */
final class HttpDownloader {
    /**
     * addBytes is given each block as it is written, then reportProgress with the same count;
     * reportProgress returns true to stop the download.
     */
    interface ProgressCallback {
        boolean reportProgress(long progressBytes);

        void addBytes(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * A request for uri, not yet connected, with the given Accept header (if any), other headers
     * (if any) and connect and read time-outs in milliseconds.
     */
    static HttpURLConnection openConnection(String uri, String accept, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
        // Not connected yet. The uri must be http or https, or the cast to HttpURLConnection
        // fails.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // A header here with the name Accept replaces the value set above.
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /**
     * True when the answer's content type, without its parameters, is one of mimeTypes.
     */
    static boolean matchesContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        // "audio/mpeg; charset=x" becomes "audio/mpeg", so mimeTypes must hold lower-case entries.
        // Reading the content type sends the request if it has not been sent.
        return contentType != null && mimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US));
    }

    /**
     * Copies the answer's body into toFile. An HTTP error status throws before the file is opened;
     * a copy that is stopped or fails leaves no partial file behind.
     */
    static void downloadToFile(HttpURLConnection connection, File toFile, ProgressCallback callback) throws IOException {
        try {
            // Connects, and throws on an HTTP error status, before the file is created.
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    // Both get this block's byte count, not a running total.
                    callback.addBytes(count);
                    if (callback.reportProgress(count)) {
                        // Leaves through finally with complete still false, so the file is
                        // deleted.
                        return;
                    }
                }
                complete = true;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    // Deleted only after out is closed.
                    toFile.delete();
                }
            }
        } finally {
            // Runs whether the copy completed, was stopped or threw.
            connection.disconnect();
        }
    }
}
