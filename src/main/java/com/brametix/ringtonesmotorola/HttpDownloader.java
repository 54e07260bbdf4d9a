package com.brametix.ringtonesmotorola;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a web address to a file over HTTP.
 */
public class HttpDownloader {

    /** Follows a download and may stop it. */
    public interface ProgressCallback {
        /** The size of the file, or -1 when the server doesn't tell. */
        void setTotalBytes(long totalBytes);

        /** The number of bytes read between two calls of {@link #onProgress}. */
        int getBufferSize();

        /** @return true to stop the download */
        boolean onProgress(long bytes);
    }

    /**
     * Downloads uri to file. An answer other than 2xx, or one whose content type is in
     * unacceptableMimeTypes, throws an IOException and writes nothing. A download stopped by the
     * callback or broken off leaves no file.
     */
    public static void download(String uri, File file, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            // Must be set before getResponseCode, which sends the request.
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            // Only the media type before any parameters is compared, lowercased: "Audio/MPEG;
            // charset=x" is looked up as "audio/mpeg", so the collection must hold lowercase
            // names.
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType + ": " + uri);
            }
            callback.setTotalBytes(connection.getContentLength());
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                // The size must be above 0; with 0 the inner loop reads nothing and the download
                // ends at once with an empty file.
                byte[] buffer = new byte[callback.getBufferSize()];
                long bytes = 0;
                while (true) {
                    // fills the buffer before each progress report, or takes what is left
                    int count = 0;
                    int read;
                    // A fill shorter than the buffer means the stream ended. With a buffer of 8192
                    // and a 20000-byte body, progress is told at 8192, 16384 and 20000.
                    while (count < buffer.length && (read = in.read(buffer, count, buffer.length - count)) > 0) {
                        count += read;
                    }
                    if (count == 0) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (callback.onProgress(bytes)) {
                        // complete stays false, so the finally deletes the partial file.
                        return;
                    }
                }
                complete = true;
            } finally {
                // The streams are closed before the delete so the file is no longer open.
                out.close();
                in.close();
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
