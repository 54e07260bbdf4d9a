package com.brametix.ringtonesmotorola;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by its web address (http or https) or its
 * file path.
 */
public class TrackInfoLoader extends MetadataRetrieverTask<String> {

    public TrackInfoLoader(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // Web addresses go through the overload that takes request headers, here none. Anything
        // else is treated as a local path. The scheme check is case sensitive.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
