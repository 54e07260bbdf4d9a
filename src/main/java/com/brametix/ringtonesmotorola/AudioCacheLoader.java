package com.brametix.ringtonesmotorola;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a cache file into an {@link AudioCacheMap}, registers the map with
 * {@link AudioCacheService#putCacheMap} and then broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * the file name and the merge-and-delete flag of the request.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Built before loading, so every outcome carries the file name and the merge-and-delete
        // flag, false when the request had none.
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        try {
            // putCacheMap runs only when load returns, so a failed read registers no map.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
            reply.setAction("com.brametix.ringtonesmotorola.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            reply.setAction("com.brametix.ringtonesmotorola.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (Exception e) {
            e.printStackTrace();
            reply.setAction("com.brametix.ringtonesmotorola.AudioCacheLoader.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
