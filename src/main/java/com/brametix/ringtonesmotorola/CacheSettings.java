package com.brametix.ringtonesmotorola;

/**
 * The cache settings of the app: downloaded copies of remote tracks are kept, and downloads
 * that are queued are started.
 */
public class CacheSettings {

    /**
     * Both are constants with no setter, so the getters always return true.
     */
    private static final boolean CACHE_ENABLED = true;
    private static final boolean AUTO_DOWNLOAD_ENABLED = true;

    public static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    /** True when QUEUED downloads are to be started. */
    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD_ENABLED;
    }
}
