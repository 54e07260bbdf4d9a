package com.brametix.ringtonesmotorola;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page ("/7.html") of the SHOUTcast server that plays a
 * stream. The callback always gets a result on the UI thread,
 * {@link ShoutcastMetadata#empty()} when there is none; a {@link DialogCallback}
 * is also told the stream URL and the reason first.
 */
public class ShoutcastMetadataTask extends TrackInfoTask<String, ShoutcastMetadata> {

    /** The server could not be reached or read. */
    private static final int ERROR_CONNECTION = -1;
    /** The page holds no status line. */
    private static final int ERROR_BAD_PAGE = -3;

    // SHOUTcast servers give the status page only to browsers; other clients get the stream.
    private static final String USER_AGENT =
        "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0 Mobile Safari/537.36";
    /**
     * The limit applies separately to connecting and to each read.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    // A status page is one short line; a server that sends its stream instead is cut off here.
    private static final int MAX_PAGE_BYTES = 8192;

    public interface Callback {
        /**
         * @param metadata the server's status, or {@link ShoutcastMetadata#empty()}; never null
         */
        void onMetadata(ShoutcastMetadata metadata);
    }

    public interface DialogCallback extends Callback {
        /**
         * Called before {@link #onMetadata} when the fetch fails.
         *
         * @param url  the stream URL
         * @param code -1 when the server could not be reached or read, -3 when its page is no
         *             status page
         */
        void onError(String url, int code);
    }

    private final Callback callback;
    private String url;
    private int errorCode;

    public ShoutcastMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        // Only the first URL is used. It is kept for onError.
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            // The status page sits at the root of the stream's server: http://host:port/7.html
            URL streamUrl = new URL(url);
            connection = (HttpURLConnection) new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                streamUrl.getPort(), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The size is checked before each read, so the page can reach 8191 + 1024 = 9215
            // bytes.
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }

            ShoutcastMetadata metadata = ShoutcastMetadata.parse(page.toString("UTF-8"));
            if (metadata != null) {
                return metadata;
            }
            // errorCode stays 0 on success, and onPostExecute relies on that.
            errorCode = ERROR_BAD_PAGE;
        } catch (IOException e) {
            // This covers a malformed URL, timeouts and HTTP error replies, since getInputStream
            // throws on those.
            errorCode = ERROR_CONNECTION;
        } finally {
            if (connection != null) {
                // Runs on every path, including failures.
                connection.disconnect();
            }
        }
        // Both failures end here, so the callback never gets null.
        return ShoutcastMetadata.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        // A DialogCallback hears the reason before it gets the empty result.
        if (errorCode != 0 && callback instanceof DialogCallback) {
            ((DialogCallback) callback).onError(url, errorCode);
        }
        callback.onMetadata(metadata);
    }
}
