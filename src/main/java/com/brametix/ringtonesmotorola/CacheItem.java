package com.brametix.ringtonesmotorola;

/**
 * One entry of an {@link AudioCacheMap}: the cache state of a remote track, the path of its
 * downloaded file, whether that file is present, and the saved progress of the track.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STOPPED, PLAYING, PAUSED, STREAMING }

    public CacheState state = CacheState.NONE;
    /** The path of the downloaded file, "" when none was given. */
    public String fileName = "";
    /** True while the downloaded file is present. */
    public boolean cached;
    /**
     * The saved progress of the track, 0 in a new entry.
     */
    public int progress;

    /** A new entry with no state and no file. */
    public static CacheItem empty() {
        // Each call gives a new object, so a caller may change it without touching other entries.
        return new CacheItem();
    }
}
