package com.brametix.ringtonesmotorola;

/**
 * The tags of a track, as MediaMetadataRetriever reads them. A tag that the
 * track lacks is null.
 */
public class TrackInfo {
    /**
     * The year is a string too, as the retriever returns it.
     */
    public String title, artist, album, year;
}
