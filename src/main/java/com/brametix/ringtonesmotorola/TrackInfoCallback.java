package com.brametix.ringtonesmotorola;

/**
 * Receives the tags read by {@link AssetMetadataTask} or {@link TrackInfoLoader},
 * on the UI thread.
 */
public interface TrackInfoCallback {

    /**
     * @param info the track's tags, or null when they can't be read
     */
    void onTrackInfo(TrackInfo info);
}
