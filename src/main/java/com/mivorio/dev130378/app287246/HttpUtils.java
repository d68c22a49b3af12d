package com.mivorio.dev130378.app287246;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/** HTTP helpers for downloads. */
public class HttpUtils {
    public interface ProgressListener {
        /** Bytes between two onProgress calls */
        int getProgressInterval();

        /** Returns true to cancel the transfer */
        boolean onProgress(long bytes);

        void setTotalBytes(long size);
    }

    /** Opens a GET connection; an answer other than 2xx becomes an IOException. */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                connection.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        int code = connection.getResponseCode();
        // Integer division keeps the status class: 204 / 100 = 2 passes, 304 / 100 = 3 throws.
        if (code / 100 != 2) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
        }
        return connection;
    }

    /** Whether the answer's content type (without parameters) is one of the given types. */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        // Parameters after the first ";" are dropped, so "audio/mpeg; charset=x" compares as
        // "audio/mpeg".
        type = type.split(";")[0].trim();
        for (String t : types) {
            if (t.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /** Saves the answer's body to the file. A cancelled or failed transfer leaves no file. */
    public static void download(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        boolean done = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            // -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLength());
            done = copy(in, out, listener);
        } finally {
            connection.disconnect();
            // done stays false after an exception or a cancel, so the partial file is removed.
            if (!done) {
                file.delete();
            }
        }
    }

    /** Copies the stream, calling the listener (may be null) every interval; false when it cancelled. */
    public static boolean copy(InputStream in, OutputStream out, ProgressListener listener) throws IOException {
        byte[] buffer = new byte[16384];
        long bytes = 0;
        // With no listener the threshold is never reached, so the null listener is never called.
        long next = listener != null ? listener.getProgressInterval() : Long.MAX_VALUE;
        // read returns -1 at the end; it returns 0 only for an empty buffer, so > 0 stops at the
        // end.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
            bytes += n;
            if (bytes >= next) {
                if (listener.onProgress(bytes)) {
                    return false;
                }
                // The next threshold counts from the bytes actually copied: one 16384-byte read
                // with an interval of 4096 gives one report, not four.
                next = bytes + listener.getProgressInterval();
            }
        }
        return true;
    }
}
