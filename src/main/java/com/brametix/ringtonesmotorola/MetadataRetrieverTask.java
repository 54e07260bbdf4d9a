package com.brametix.ringtonesmotorola;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's tags with {@link MediaMetadataRetriever} in the background and
 * hands them to a {@link TrackInfoCallback} on the UI thread: null when they
 * can't be read. The subclasses say where the track is.
 */
abstract class MetadataRetrieverTask<P> extends TrackInfoTask<P, TrackInfo> {

    private final TrackInfoCallback callback;

    MetadataRetrieverTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Points the retriever at the track.
     */
    abstract void setDataSource(MediaMetadataRetriever retriever, P track) throws IOException;

    @Override
    protected TrackInfo doInBackground(P... tracks) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first track is read; any others are ignored.
            setDataSource(retriever, tracks[0]);
            TrackInfo info = new TrackInfo();
            // extractMetadata gives null for a missing tag, so any of these fields may be null.
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (IOException e) {
            // A track that can't be opened gives null rather than an error.
            return null;
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException (or RuntimeException) for a track it
            // can't read.
            return null;
        } finally {
            // Runs on every path, a failed setDataSource included. release declares IOException on
            // newer API levels, hence the catch.
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
