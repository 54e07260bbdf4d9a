package com.brametix.ringtonesmotorola;

/**
 * Told by an {@link AudioCacheMap} when the state of one of its entries is set.
 */
public interface CacheListener {
    /**
     * Gets the uri of the entry and the state it was just given.
     */
    void onStateChanged(String uri, CacheItem.CacheState state);
}
