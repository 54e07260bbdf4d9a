package com.brametix.ringtonesmotorola;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its {@link AssetFileDescriptor}, which
 * the task closes.
 */
public class AssetMetadataTask extends MetadataRetrieverTask<AssetFileDescriptor> {

    public AssetMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) throws IOException {
        // The finally block closes the descriptor even when setDataSource throws.
        try {
            // Offset and length limit the read to this asset's span, because an asset descriptor
            // can point into the shared APK file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                descriptor.getLength());
        } finally {
            // the retriever keeps its own copy of the descriptor
            descriptor.close();
        }
    }
}
