package com.brametix.ringtonesmotorola;

/**
 * The cache settings of the app: downloaded copies of remote tracks are kept, and downloads
 * that are queued are started.
 */
public class CacheSettings {

    private static boolean cacheEnabled = true;
    private static boolean autoDownloadEnabled = true;

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /** True when QUEUED downloads are to be started. */
    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
