package com.brametix.ringtonesmotorola;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a download in a cache file other than the current one (action SET_DOWNLOADED with the
 * file name, the URI as KEY and the file PATH): in the map registered under that name, else in
 * the map read from the file, which is then written. Broadcasts SAVED or ERROR with the extras of
 * the request. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, AudioCacheService.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This reads EXTRA_AUDIO_CACHE_FILENAME, not the EXTRA_FILENAME the loader and saver use.
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String uri = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.KEY");
        Intent reply = new Intent("com.brametix.ringtonesmotorola.AudioCacheUpdater.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries every extra of the request, KEY and PATH included.
        reply.putExtras(intent);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // A registered map is changed in place, so its holders see the download at once; with
            // no map and no file a new empty map is started.
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(uri, intent.getStringExtra("com.brametix.ringtonesmotorola.extra.PATH"));
            map.setFlag(uri, true);
            // State is set last, so a status listener on a registered map finds path and flag
            // already stored.
            map.setState(uri, CacheItem.CacheState.DOWNLOADED);
            map.save(this, fileName);
            reply.setAction("com.brametix.ringtonesmotorola.AudioCacheUpdater.broadcast.SAVED");
        } catch (Exception e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
