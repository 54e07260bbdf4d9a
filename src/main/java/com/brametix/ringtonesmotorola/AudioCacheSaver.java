/*
 * Handles one request at a time on the IntentService worker thread; a reply always goes out, as
 * ERROR unless the save finished.
 */
package com.brametix.ringtonesmotorola;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under a cache file name ({@link AudioCacheService#getCacheMap}) to
 * that file and broadcasts SAVED or ERROR with the file name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground status is requested in onCreate, before any intent is handled, with the
        // download notification id and AudioCacheService's channel.
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, AudioCacheService.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // The reply starts as ERROR and becomes SAVED only after save returns, so a missing map or
        // any exception leaves it ERROR.
        Intent reply = new Intent("com.brametix.ringtonesmotorola.AudioCacheSaver.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // With no map registered under that name nothing is written and the file keeps its old
        // contents.
        if (map != null) {
            try {
                map.save(this, fileName);
                reply.setAction("com.brametix.ringtonesmotorola.AudioCacheSaver.broadcast.SAVED");
            } catch (Exception e) {
                // The exception is printed and swallowed; the caller learns of it only through the
                // ERROR broadcast.
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
