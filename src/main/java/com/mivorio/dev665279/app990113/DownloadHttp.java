package com.mivorio.dev665279.app990113;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP helpers for FileDownloader.
 */
final class DownloadHttp {

    /**
     * setTotalBytes gets the Content-Length (0 when unknown) before the body is read; onProgress
     * is then called about every getBufferSize() bytes and once at the end, and returning true
     * stops the download.
     */
    interface ProgressListener {
        int getBufferSize();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /** headers, when not null, are extra request headers. */
    static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an http(s) URL: " + url);
        }
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return (HttpURLConnection) connection;
    }

    /** Compares the response's media type, without parameters such as charset, with the list. */
    static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        return type != null && mimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US));
    }

    /**
     * Writes the body to the file. An HTTP error status throws before the file is touched; a
     * download that fails or is stopped leaves no partial file behind.
     */
    static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        InputStream in = connection.getInputStream();
        boolean complete = false;
        try (OutputStream out = new FileOutputStream(file)) {
            listener.setTotalBytes(Math.max(0, connection.getContentLength()));
            byte[] buffer = new byte[8192];
            long total = 0;
            long next = listener.getBufferSize();
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                total += n;
                if (total >= next) {
                    if (listener.onProgress(total)) {
                        return;
                    }
                    next = total + listener.getBufferSize();
                }
            }
            complete = !listener.onProgress(total);
        } finally {
            in.close();
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
