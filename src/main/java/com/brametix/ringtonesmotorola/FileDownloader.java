/*
 * Runs download requests one at a time on an IntentService worker thread and reports each stage as
 * a local broadcast. onHandleIntent reads the request extras, and downloadFile holds a Wi-Fi lock
 * while HttpDownloader writes the file. A DownloadProgressListener turns HttpDownloader's progress
 * callbacks into PROGRESS broadcasts. Every broadcast carries a copy of the request's extras so
 * receivers can tell requests apart. A CANCEL action handled in onStartCommand, or onDestroy, sets
 * the volatile cancelled flags that the worker and listener read.
 */
package com.brametix.ringtonesmotorola;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads files in a background worker thread. Clients send requests using an
 * {@link Intent}. The service does the work and uses {@link LocalBroadcastManager}
 * to communicate back.
 */
public class FileDownloader extends IntentService {

    /**
     * Only checked in onStartCommand, never in onHandleIntent.
     */
    private final static String ACTION_CANCEL = "com.brametix.ringtonesmotorola.FileDownloader.action.CANCEL";

    final static String EXTRA_FROM_URI = "com.brametix.ringtonesmotorola.extra.FROM_URI";
    final static String EXTRA_TO_PATH = "com.brametix.ringtonesmotorola.extra.TO_PATH";
    final static String EXTRA_PROGRESS_BYTES = "com.brametix.ringtonesmotorola.extra.PROGRESS_BYTES";
    final static String EXTRA_TOTAL_BYTES = "com.brametix.ringtonesmotorola.extra.TOTAL_BYTES";
    private final static String EXTRA_TIMESTAMP = "com.brametix.ringtonesmotorola.extra.TIMESTAMP";
    final static String EXTRA_ACCEPT_HEADER = "com.brametix.ringtonesmotorola.extra.ACCEPT_HEADER";
    final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.brametix.ringtonesmotorola.extra.UNACCEPTABLE_MIME_TYPES";
    final static String EXTRA_OVERWRITE = "com.brametix.ringtonesmotorola.extra.OVERWRITE";
    static final String EXTRA_ERROR_MESSAGE = "com.brametix.ringtonesmotorola.extra.ERROR_MESSAGE";

    private final static String BROADCAST_DOWNLOADING = "com.brametix.ringtonesmotorola.FileDownloader.broadcast.DOWNLOADING";
    private final static String BROADCAST_PROGRESS = "com.brametix.ringtonesmotorola.FileDownloader.broadcast.PROGRESS";
    private final static String BROADCAST_DOWNLOADED = "com.brametix.ringtonesmotorola.FileDownloader.broadcast.DOWNLOADED";
    private final static String BROADCAST_CANCELLED = "com.brametix.ringtonesmotorola.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.brametix.ringtonesmotorola.FileDownloader.broadcast.ERROR";

    /**
     * Written on the main thread by cancel requests and onDestroy and read on the worker thread,
     * hence volatile; fromUri and timestamp describe the running request so cancels can be matched
     * against it.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Replaced for each download, so a cancel flags only the listener of the current transfer.
     */
    DownloadProgressListener listener;

    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    private final class DownloadProgressListener implements HttpDownloader.ProgressCallback {

        private String fromUri;
        /**
         * Set by the service's cancel paths; once true, progress broadcasts stop and onProgress
         * returns true.
         */
        boolean cancelled;
        private long totalBytes;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            super();
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // 5% of the total size, but at least 2 MB
        @Override
        public final int getBufferSize() {
            // Example: a total of 104857600 bytes gives 5242880, above the floor; 10485760 bytes
            // gives 524288, so the 2097152 floor wins, as it does for a zero or negative total.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        /**
         * The returned flag is the answer given back to HttpDownloader on each progress step; true
         * means a cancel was requested.
         */
        @Override
        public final boolean onProgress(long progress) {
            if (!cancelled) {
                broadcastProgress(fromUri, progress, totalBytes, originalIntent);
            }
            return cancelled;
        }

    }

    /**
     * Returns the target file, or null when an argument is null or the download throws
     * IOException, after an ERROR broadcast. With overwrite false, an existing file is returned
     * untouched and no DOWNLOADING broadcast is sent. A directory target whose URI yields no file
     * name throws IllegalArgumentException.
     */
    private File downloadFile(String fromUri, String toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if ((fromUri == null) || (toFile == null)) {
            return null;
        }
        File file = new File(toFile);
        // A directory target gets a file name guessed from the source URI.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        if (overwrite || !file.exists()) {
            WifiManager.WifiLock networkLock = null;
            try {
                WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // A full-mode Wi-Fi lock keeps the Wi-Fi radio active during the transfer; turning
                // off reference counting lets the single release below free it.
                networkLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                if (networkLock != null) {
                    networkLock.setReferenceCounted(false);
                    try {
                        networkLock.acquire();
                    } catch (java.lang.UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String toPath = file.getAbsolutePath();
                localBroadcastManager.sendBroadcast(buildBroadcastIntent(BROADCAST_DOWNLOADING, fromUri, toPath,
                        originalIntent));
                // The listener gets its own copy of the request intent for its progress
                // broadcasts.
                listener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
                HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
                return null;
            } finally {
                // In finally, so the lock is freed whether the download returns or throws.
                if (networkLock != null && networkLock.isHeld()) {
                    networkLock.release();
                }
            }
            return file;
        }
        return file;
    }

    /**
     * The request's extras are copied first, so the FROM_URI and TO_PATH put afterwards replace
     * same-keyed values; with a null toFile, any TO_PATH from the request stays as it was.
     */
    private Intent buildBroadcastIntent(String action, String fromUri,
            String toFile, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        if (toFile != null) {
            intent.putExtra(EXTRA_TO_PATH, toFile);
        }
        return intent;
    }

    private void broadcastProgress(String fromUri, long progress, long totalBytes, Intent originalIntent) {
        Intent intent = buildBroadcastIntent(BROADCAST_PROGRESS, fromUri, null, originalIntent);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = buildBroadcastIntent(BROADCAST_CANCELLED, fromUri, null, originalIntent);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = buildBroadcastIntent(BROADCAST_ERROR, fromUri, null, originalIntent);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a running download as cancelled before the service goes away, so the listener stops
     * sending progress.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Kept in fields so onStartCommand, on the main thread, can match cancel requests against
        // the request now being handled.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toFile = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A missing overwrite extra means overwrite.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if ((fromUri != null) && (toFile != null)) {
            File file = downloadFile(fromUri, toFile, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation takes precedence over a returned file. A null file without a cancel
            // sends nothing here, since downloadFile already sent ERROR.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (file != null) {
                String toPath = file.getAbsolutePath();
                Intent i = buildBroadcastIntent(BROADCAST_DOWNLOADED, fromUri, toPath, intent);
                localBroadcastManager.sendBroadcast(i);
            }
        } else {
            // Reached when the URI or target path is missing; fromUri itself may be null in the
            // ERROR broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Runs on the main thread, so a CANCEL takes effect while the worker is busy with a download;
     * the intent is still handed to super afterwards.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((action != null) && action.equals(ACTION_CANCEL)) {
                String otherFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long otherTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A missing timestamp on either side matches; otherwise the cancel must not be
                // older than the request. Example: a cancel stamped 1000 matches a request stamped
                // 900 but not one stamped 1200.
                boolean matchingTimestamp = ((otherTimestamp == 0) || (timestamp == 0) || (otherTimestamp >= timestamp));
                // A cancel without a URI stops whatever is running; an empty URI never matches;
                // otherwise the URI must equal the running request's and the timestamps must
                // match.
                if ((otherFromUri == null) || ((otherFromUri.length() > 0) && otherFromUri.equals(fromUri) && matchingTimestamp)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    // Stopping the service also leads to onDestroy, which sets the same flags
                    // again.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
