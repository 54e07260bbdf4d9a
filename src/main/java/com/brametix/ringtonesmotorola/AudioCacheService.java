/*
 * Keeps an in-memory map of cached audio items for the current playlist file, starts downloads for
 * its items, and persists and reloads maps through separate loader, saver and updater services.
 * Requests arrive either as started-service actions in onStartCommand or as calls on the bound
 * instance, such as download, setCurrentFile, prefetch and deleteItem. Replies from the other
 * services come back as local broadcasts. Four inner receivers, registered in onCreate, turn those
 * replies into state changes on the current map and into this service's own local broadcasts.
 * Shared state is a static registry of maps keyed by file name, the current map and file name, and
 * a download counter with a queued-URI set that together decide when to save and leave the
 * foreground. Saves and loads are single-flight per name through pendingSaveName and
 * loadingFileName.
 */
package com.brametix.ringtonesmotorola;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistLoadTask {
    /**
     * Registry of maps by cache file name, static so it outlives any one service instance. The
     * saver receives only a name, so a map must be registered here before a save starts. The
     * registry is created lazily as a ConcurrentHashMap, so concurrent gets and puts do not
     * corrupt it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Number of downloads counted by download(). Each terminal reply (downloaded, cancelled,
     * error) for a queued or current-file URI lowers it. It is clamped at zero, and reaching zero
     * saves the cache and drops the foreground notification.
     */
    private int activeDownloads;
    private String currentFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Time of the last item state change, set by statusListener and by loader replies; compared
     * with lastSaveTime in hasChangedSinceSave.
     */
    private long lastChangeTime;
    /**
     * Set to the start time of the last successful save, not its end time, so a change made while
     * the save runs still counts as unsaved. Example: save starts at 1000, change at 1500, save
     * done at 2000; 1500 > 1000, so the next check still saves.
     */
    private long lastSaveTime;
    /**
     * Name of the load in flight. loadCache refuses to start the same name twice, and loader
     * CANCELLED, ERROR and FILE_NOT_FOUND replies are acted on only when their name matches it.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * When non-empty when a save reply arrives, this name is loaded and then cleared; loadCache
     * and the LOADED handler also clear it once it is being handled.
     */
    private String nextFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty. Saver replies for any other name are ignored, and
     * startSave skips a second save of this name until a reply clears it.
     */
    private String pendingSaveName;
    /**
     * Copied into lastSaveTime when the matching SAVED reply arrives.
     */
    private long pendingSaveStartTime;
    /**
     * URIs this instance has started or seen start downloading. It is null rather than empty once
     * the last one is removed, so isQueued checks for null first.
     */
    private Set<String> queuedUrls;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Turns delete results reported by the map into a DELETED broadcast, or an ERROR broadcast
     * with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override public final void onDeleteResult(String uri, String path, boolean success) {
            if (success) {
                AudioCacheService.this.sendDeleted(uri, path);
            } else {
                AudioCacheService.this.sendErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Current map. onCreate replaces it when it is null or the shared EMPTY map, and it is swapped
     * by switchToFile and by merge loads.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    /**
     * Called by the current map on each item state change. It stamps lastChangeTime so the next
     * save sees unsaved work, broadcasts STATUS_CHANGE with the state's enum name and the item
     * URL, and then forwards the change to listener if one is set.
     */
    private CacheListener statusListener = new CacheListener() {
        @Override public final void onStateChanged(String playlistUrl, CacheItem.CacheState newState) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction(BROADCAST_STATUS_CHANGE);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_STATUS, newState.name());
            i.putExtra(EXTRA_FILE, playlistUrl);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(i);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStateChanged(playlistUrl, newState);
            }
        }
    };
    /**
     * Optional extra receiver of state changes; null is allowed and checked before each call.
     */
    private CacheListener listener;

    /**
     * An empty or null name is ignored. A null map removes the entry, so putCacheMap(name, null)
     * unregisters a file.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(fileName, cache);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, for a registry not yet created, or for a name never
     * registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(fileName);
    }
    
    /**
     * Saves only when something changed since the last save, under the current file name;
     * startSave further drops the call if that name is already being saved.
     */
    private void saveCurrentCache() {
        if (hasChangedSinceSave()) {
            long saveStartTime = System.currentTimeMillis();
            startSave(currentFileName, cacheMap);
        }
    }
    
    /**
     * Handles replies from AudioCacheUpdater, which this service starts for downloads that
     * finished for a cache file other than the current one. These replies use the KEY and PATH
     * extras set when forwarding.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametix.ringtonesmotorola.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                String toPath = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.PATH");
                boolean wasAutoplay = intent.getBooleanExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY", false);
                // The autoplay PendingIntent is fired before any bookkeeping. A cancelled intent
                // is swallowed, so the counters below are still updated.
                if (wasAutoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException cex) {
                        }
                    }
                }
                // Only URIs queued here count toward activeDownloads. Others get just the
                // DOWNLOADED broadcast below.
                if (isQueued(fromUri)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(fromUri);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    sendDownloaded(fromUri, toPath);
                    AudioCacheService audioCacheService = AudioCacheService.this;
                    audioCacheService.activeDownloads--;
                    // Last counted download finished: clamp the counter, persist the map, and
                    // remove the foreground notification (the true argument removes it).
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                        return;
                    }
                    return;
                }
                sendDownloaded(fromUri, toPath);
            } else if ("com.brametix.ringtonesmotorola.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isQueued(fromUri)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(fromUri);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    AudioCacheService audioCacheService = AudioCacheService.this;
                    audioCacheService.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.brametix.ringtonesmotorola.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isQueued(fromUri)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(fromUri);
                        if (queuedUrls != null) {
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver. A reply whose file name does not equal pendingSaveName
     * is ignored, which also drops late replies after onDestroy cleared the name.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.brametix.ringtonesmotorola.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(pendingSaveName)) {
                    return;
                }
                // The save start time is used here, not the current time; see lastSaveTime.
                lastSaveTime = pendingSaveStartTime;
                Intent notify = new Intent();
                notify.setAction(AudioCacheService.BROADCAST_SAVED);
                notify.addCategory(Intent.CATEGORY_DEFAULT);
                notify.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                localBroadcastManager.sendBroadcast(notify);
                // Clearing the pending name lets a later startSave for the same file run, and only
                // then is a deferred nextFileName loaded.
                pendingSaveName = "";
                if (nextFileName != null && nextFileName.length() > 0) {
                    loadCache(nextFileName);
                    nextFileName = "";
                }
            } else if ("com.brametix.ringtonesmotorola.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName2 = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName2 == null || !fileName2.equals(pendingSaveName)) {
                    return;
                }
                // A cancelled or failed save leaves lastSaveTime unchanged, so hasChangedSinceSave
                // stays true and the next trigger saves again.
                sendCancelled(fileName2);
                pendingSaveName = "";
                if (nextFileName != null && nextFileName.length() > 0) {
                    loadCache(nextFileName);
                    nextFileName = "";
                }
            } else if ("com.brametix.ringtonesmotorola.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName3 = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName3 == null || !fileName3.equals(pendingSaveName)) {
                    return;
                }
                sendError();
                pendingSaveName = "";
                if (nextFileName != null && nextFileName.length() > 0) {
                    loadCache(nextFileName);
                    nextFileName = "";
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader for both plain loads started by loadCache and merge
     * loads started by prefetch; EXTRA_MERGE_AND_DELETE tells them apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.brametix.ringtonesmotorola.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A plain load is applied only if its file is still the current one. A reply for a
                // file the user has since left is dropped without broadcasting.
                if (!mergeAndDelete) {
                    if (fileName.equals(currentFileName)) {
                        // loadingFileName still holds this name during the call. If no map is
                        // registered for it, the loadCache inside switchToFile sees the same name
                        // in flight and does not start a second load. That is why the name is
                        // cleared only afterwards.
                        switchToFile(fileName, true);
                        if (fileName.equals(nextFileName)) {
                            nextFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(fileName);
                        loadingFileName = "";
                    }
                    return;
                } else if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                    // merge the loaded cache into the current one and drop its file
                    AudioCacheMap loadedCache = getCacheMap(fileName);
                    if (loadedCache == null) {
                        return;
                    }
                    if (loadedCache != null) {
                        loadedCache.deleteListener = mapDeleteListener;
                        loadedCache.statusListener = statusListener;
                        // The loaded map takes in the current entries and then replaces the
                        // current map, registered under the current file name. currentFileName
                        // itself does not change.
                        if (loadedCache != cacheMap) {
                            if (cacheMap != null) {
                                loadedCache.mergeFrom(cacheMap);
                            }
                        }
                        cacheMap = loadedCache;
                        putCacheMap(currentFileName, cacheMap);
                    }
                    // The merged file lives in the app's private files directory. It is deleted
                    // asynchronously, and the deletion result is not used.
                    File delFile = getFileStreamPath(fileName);
                    final String delPath = delFile.getAbsolutePath();
                    if (delFile.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override public final void onDeleted(boolean result) {
                            }
                        }).execute(new String[]{delPath});
                    }
                    // Marking the merged file as not found makes prefetch skip it from now on, and
                    // its registry entry is removed so it can no longer be fetched by name.
                    markNotFound(AudioCacheService.this, fileName);
                    if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                        cacheMaps.remove(fileName);
                    }
                } else {
                    return;
                }
                // Reached only after a merge; the LOADED broadcast carries the merged file's name,
                // not the current one.
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                sendLoaded(fileName);
            } else if ("com.brametix.ringtonesmotorola.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    sendCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.brametix.ringtonesmotorola.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file in a merge load is only remembered, so prefetch will not ask for
                // it again. No error is broadcast, because the user did not request it.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    sendError();
                    loadingFileName = "";
                }
            } else if ("com.brametix.ringtonesmotorola.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Merge-load failures are silent; only failures of the plain load in flight are
                // reported.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    return;
                }
                if (fileName != null) {
                    if (fileName.equals(loadingFileName)) {
                        sendError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Records under the key "notfound_" plus the file name in this service's private preferences,
     * the same key prefetch reads. apply() writes asynchronously, and an empty name is not
     * recorded.
     */
    private static void markNotFound(Context ctx, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor ed = prefs.edit();
        if (ed == null) {
            return;
        }
        ed.putBoolean("notfound_" + fileName, true);
        ed.apply();
    }

    /**
     * Skips empty names, null maps and a name already being saved. The saver's intent carries only
     * the file name, so the map is registered under that name first.
     */
    private void startSave(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0 || cacheMap == null || fileName.equals(pendingSaveName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(fileName, cacheMap);
        intent.putExtra(EXTRA_FILENAME, fileName);
        pendingSaveName = fileName;
        // Stamped before the saver starts, so changes made during the save are newer than
        // lastSaveTime once it succeeds.
        pendingSaveStartTime = System.currentTimeMillis();
        // ContextCompat uses startForegroundService on Android O and later and plain startService
        // before that.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes fileName current. If no map is registered for it, a new map is registered, taking in
     * the current entries if mergeCurrentCache is set, and a load starts; the LOADED reply then
     * merges into it. Otherwise the registered map is used,
     * taking in the current entries only if mergeCurrentCache is set.
     */
    private void switchToFile(String fileName, boolean mergeCurrentCache) {
        AudioCacheMap newCache = getCacheMap(fileName);
        if (newCache == null) {
            AudioCacheMap oldCache = cacheMap;
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = statusListener;
            if (mergeCurrentCache && oldCache != null) {
                cacheMap.mergeFrom(oldCache);
            }
            // The new map is registered before loading, so the LOADED reply finds it by name and
            // merges the current entries into it.
            putCacheMap(fileName, cacheMap);
            loadCache(fileName);
        } else {
            newCache.deleteListener = mapDeleteListener;
            newCache.statusListener = statusListener;
            if (mergeCurrentCache && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        // The name is set last. In the new-map branch loadCache runs while currentFileName still
        // holds the old name, so the LOADED reply checks against the new name, which is set by
        // then.
        currentFileName = fileName;
    }

    /**
     * Strictly greater: a change stamped at the same millisecond as a save start counts as saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * One builder is created and reused for the foreground notification and for each progress
     * update. A call that sets only some fields keeps the others from earlier calls, which is why
     * download() resets the content text to empty. OnlyAlertOnce keeps repeated notify calls from
     * alerting again.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFileName;
     * setCurrentFile uses this to store the outgoing map under the old name.
     */
    private void saveCache(String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * The set collapses duplicates, so a URI added both by download() and by the DOWNLOADING reply
     * is removed by a single terminal reply.
     */
    private void addQueued(String fromUri) {
        if (queuedUrls == null) {
            queuedUrls = new android.support.v4.util.ArraySet<>();
        }
        queuedUrls.add(fromUri);
    }

    /**
     * Action names accepted by onStartCommand.
     */
    public static final String ACTION_SET_ITEM_STATE = "com.brametix.ringtonesmotorola.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.brametix.ringtonesmotorola.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE_ITEM = "com.brametix.ringtonesmotorola.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE = "com.brametix.ringtonesmotorola.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.brametix.ringtonesmotorola.AudioCache.action.LOAD_CACHE";
    /**
     * Broadcasts this service sends, all through LocalBroadcastManager with CATEGORY_DEFAULT, so
     * only this process receives them.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.brametix.ringtonesmotorola.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED = "com.brametix.ringtonesmotorola.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.brametix.ringtonesmotorola.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.brametix.ringtonesmotorola.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.brametix.ringtonesmotorola.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADED = "com.brametix.ringtonesmotorola.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.brametix.ringtonesmotorola.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.brametix.ringtonesmotorola.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Used both for the notification builder and for the channel created in onCreate on Android O
     * and later.
     */
    public static final String CHANNEL_ID = "audio_cache";
    /**
     * Extras shared with the loader, saver, downloader and UI. Several are read back from replies
     * of the services this one starts.
     */
    public static final String EXTRA_FILENAME = "com.brametix.ringtonesmotorola.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.brametix.ringtonesmotorola.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FROM_URI = "com.brametix.ringtonesmotorola.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.brametix.ringtonesmotorola.extra.TO_PATH";
    public static final String EXTRA_FILE = "com.brametix.ringtonesmotorola.extra.FILE";
    public static final String EXTRA_STATUS = "com.brametix.ringtonesmotorola.extra.STATUS";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.brametix.ringtonesmotorola.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUTOPLAY = "com.brametix.ringtonesmotorola.extra.AUTOPLAY";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.brametix.ringtonesmotorola.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_OVERWRITE = "com.brametix.ringtonesmotorola.extra.OVERWRITE";
    public static final String EXTRA_MERGE_AND_DELETE = "com.brametix.ringtonesmotorola.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ERROR_MESSAGE = "com.brametix.ringtonesmotorola.extra.ERROR_MESSAGE";

    /**
     * Handles replies from FileDownloader. A reply is applied to the current map when it carries
     * the current file name, or when its URI is already in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            String forFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // download() and cancelDownload() put currentFileName into each request, and the
            // downloader replies carry that name back. A download started before a file switch
            // therefore no longer matches.
            boolean isCurrentFile = forFileName != null && forFileName.equals(AudioCacheService.this.currentFileName);
            
            if ("com.brametix.ringtonesmotorola.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // With && binding tighter than ||, this returns on an empty URI, or when the reply
                // is for another file and the current map does not know the URI.
                if (fromUri == null || fromUri.length() <= 0 || !isCurrentFile && !cacheMap.contains(fromUri)) {
                    return;
                }
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                // Marking the URI queued here means a later terminal reply decrements
                // activeDownloads, even for downloads started before this instance's queue held
                // the URI. The counter itself is raised only in download().
                addQueued(fromUri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.brametix.ringtonesmotorola.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                localBroadcastManager.sendBroadcast(downloadingIntent);
            }
            
            // Separate if statements rather than else-if; since the action is compared each time,
            // only one branch runs.
            if ("com.brametix.ringtonesmotorola.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isCurrentFile || cacheMap.contains(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The flag is turned on here, when the file lands, and off again in
                    // deleteItem.
                    cacheMap.setFlag(fromUri, true);
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean wasAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (wasAutoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }
                    // Computed before the URI is removed from the queue below, otherwise the check
                    // would always be false. Current-file replies count even when the URI was not
                    // queued here.
                    boolean wasQueued = isCurrentFile || isQueued(fromUri);
                    if (queuedUrls != null) {
                        queuedUrls.remove(fromUri);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    sendDownloaded(fromUri, toPath);
                    if (wasQueued) {
                        AudioCacheService audioCacheService = AudioCacheService.this;
                        audioCacheService.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                // Replies for the current file are complete here. The rest is for downloads whose
                // cache file is no longer current.
                if (isCurrentFile) {
                    return;
                }
                // the download belongs to another cache file: let the updater record it there
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                // Forwarding needs a target file name, a URI and a path; without any of them the
                // download is not recorded in the other file.
                if (forFileName != null && !forFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                    Intent serviceIntent = new Intent("com.brametix.ringtonesmotorola.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // All downloader extras, including autoplay, are copied first, and then
                        // the KEY and PATH names read back by AudioCacheUpdaterReceiver are added.
                        serviceIntent.putExtras(intent.getExtras());
                    }
                    serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, forFileName);
                    serviceIntent.putExtra("com.brametix.ringtonesmotorola.extra.KEY", fromUri);
                    serviceIntent.putExtra("com.brametix.ringtonesmotorola.extra.PATH", toPath);
                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                }
            }
            if ("com.brametix.ringtonesmotorola.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 || !isCurrentFile && !cacheMap.contains(fromUri)) {
                    return;
                }
                // Missing byte counts default to 0.
                long current = intent.getLongExtra("com.brametix.ringtonesmotorola.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.brametix.ringtonesmotorola.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                // Shows only the last path segment, e.g. "/cache/tones/a.mp3" becomes "a.mp3". A
                // backslash is searched only when no forward slash exists. A null path leaves the
                // text empty.
                String toDisplay = "";
                if (toPath != null) {
                    toDisplay = toPath;
                    int slash = toDisplay.lastIndexOf('/');
                    if(slash < 0) slash = toDisplay.lastIndexOf('\\');
                    if(slash >= 0) toDisplay = toDisplay.substring(slash + 1);
                }
                Notification note = getDownloadNotificationBuilder()
                    .setContentText(toDisplay)
                    .setProgress((int) total, (int) current, false)
                    .build();
                // Same id as startForeground in download(), so this updates the foreground
                // notification instead of adding a new one.
                notificationManager.notify(R.id.audio_download_notification, note);
            }  else if ("com.brametix.ringtonesmotorola.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 || !isCurrentFile && !cacheMap.contains(fromUri)) {
                    return;
                }
                // The state changes even for a URI not queued here, but only queued or
                // current-file URIs release a slot in activeDownloads.
                cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                if (isCurrentFile || isQueued(fromUri)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(fromUri);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    AudioCacheService audioCacheService = AudioCacheService.this;
                    audioCacheService.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.brametix.ringtonesmotorola.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 || !isCurrentFile && !cacheMap.contains(fromUri)) {
                    return;
                }
                cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                // A downloader message is passed on as is. It is sent without EXTRA_FILE, while
                // the generic sendError sets EXTRA_FILE to an empty string.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(BROADCAST_ERROR);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    sendError();
                }
                if (isCurrentFile || isQueued(fromUri)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(fromUri);
                        if (queuedUrls != null) {
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * The helpers below each send one local broadcast with CATEGORY_DEFAULT, matching the
     * default-category filters used across the app.
     */
    final void sendCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(i);
    }
    
    final void sendLoaded(String fileName) {
        Intent i = new Intent();
        i.setAction(BROADCAST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Carries no message and an empty file extra; receivers cannot tell which file failed.
     */
    final void sendError() {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * fileName here is the item URI when called from the delete paths.
     */
    final void sendErrorMessage(String fileName, String message) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        i.putExtra(EXTRA_FILE, fileName);
        localBroadcastManager.sendBroadcast(i);
    }

    final void sendDownloaded(String fromUri, String toPath) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction(BROADCAST_DOWNLOADED);
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(downloadIntent);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as the DOWNLOADED broadcast, so one receiver can
     * read both.
     */
    final void sendDeleted(String fromUri, String toPath) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction(BROADCAST_DELETED);
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(downloadIntent);
    }

    /**
     * Starts a plain load, without EXTRA_MERGE_AND_DELETE, so the LOADED reply takes the switching
     * branch. Empty names and a load of the same name already in flight are skipped. A plain
     * startService is used here, unlike the save.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) {
            return;
        } else {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(loadIntent);
            // A deferred nextFileName is consumed once its load starts, so the saver receiver does
            // not start it again.
            if (fileName.equals(nextFileName)) {
                nextFileName = "";
            }
            return;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance; clients call the public methods
        // directly through it.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later, a channel must exist before startForeground can show the
        // download notification. It is low importance, hidden on the lock screen, and without
        // badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, 
                getString(R.string.audio_manager_notification_channel), 
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The shared EMPTY map is replaced by an owned map before the listener is attached, so
        // state changes reach statusListener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brametix.ringtonesmotorola.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brametix.ringtonesmotorola.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brametix.ringtonesmotorola.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brametix.ringtonesmotorola.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brametix.ringtonesmotorola.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brametix.ringtonesmotorola.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brametix.ringtonesmotorola.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brametix.ringtonesmotorola.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brametix.ringtonesmotorola.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brametix.ringtonesmotorola.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brametix.ringtonesmotorola.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brametix.ringtonesmotorola.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brametix.ringtonesmotorola.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brametix.ringtonesmotorola.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brametix.ringtonesmotorola.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The saver reads the map from the static registry, which outlives this instance.
        saveCurrentCache();
        // Listeners are detached because the map stays reachable through the registry and must not
        // call back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String fileName;
        if (action.equals("com.brametix.ringtonesmotorola.AudioCache.action.START")) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without a file name extra, the current file is saved; the same fallback applies to
            // LOAD_CACHE.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED, an unchanged cache is not written. Without it, a save starts
            // even when nothing changed.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM_STATE)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE_ITEM)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    
    /**
     * Asks the loader to merge another file into the current cache and delete that file
     * afterwards; the reply is handled in the merge branch of AudioCacheLoaderReceiver. Files
     * already marked not found, and the current file itself, are skipped.
     */
    public final void prefetch(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, Boolean.FALSE);
            }
            if (!notFound) {
                if (!fileName.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(intent);
                } else {
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * With a current file set, the outgoing map is registered and saved under the old name, and
     * the new file is switched to without merging, so the two files keep separate entries. With no
     * current file yet, such as the first call after creation, the entries gathered so far are
     * merged into the new file's map.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (fileName.equals(currentFileName)) {
                return;
            }
            if (currentFileName != null && currentFileName.length() > 0) {
                putCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            } else {
                switchToFile(fileName, true);
                return;
            }
        }
        // Also reached when cacheMap is null, after onDestroy. switchToFile then registers a fresh
        // map without merging.
        switchToFile(fileName, false);
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isQueued(String fromUri) {
        return queuedUrls != null && fromUri != null && queuedUrls.contains(fromUri);
    }

    /**
     * Plain download: no overwrite, no autoplay.
     */
    public final boolean startDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }
    
    /**
     * Only items the map reports as QUEUED or DOWNLOADING get a cancel request. The state itself
     * changes when the downloader's CANCELLED reply arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState state = cacheMap.getState(fromUri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.brametix.ringtonesmotorola.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra("com.brametix.ringtonesmotorola.extra.TIMESTAMP", System.currentTimeMillis());
                    // The current file name is sent so the CANCELLED reply is matched as a
                    // current-file reply and releases the download slot.
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Checks the queue before counting, so a second request for a URI already queued adds neither
     * a download nor a foreground start. The count is raised and the service goes foreground
     * only once the downloader is about to start.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(fromUri)) {
            return true;
        }
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // When a file is recorded and still exists on disk, no download runs: the item goes to
        // READY and ALREADY_IN_CACHE is sent. If the recorded file is missing, the code falls
        // through and downloads again.
        if (!overwrite && cacheMap.hasFile(fromUri)) {
            String path = cacheMap.getPath(fromUri);
            File existingFile = new File(path);
            if (existingFile.exists()) {
                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                Intent alreadyIntent = new Intent();
                alreadyIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                alreadyIntent.putExtra(EXTRA_FROM_URI, fromUri);
                alreadyIntent.putExtra(EXTRA_TO_PATH, path);
                localBroadcastManager.sendBroadcast(alreadyIntent);
                return true;
            }
        }
        // Checked after the in-cache test, so already cached items are still reported when caching
        // is off.
        if (!CacheSettings.isCacheEnabled()) return false;
        
        // QUEUED is set before the path, so listeners see the request before the downloader
        // starts.
        cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
        File folderFile = new File(cacheMap.getDirectory());
        folderFile.mkdirs();
        // A fresh path is created and stored on each download, and the downloader receives the
        // stored value.
        String newPath = cacheMap.createPath(fromUri);
        cacheMap.setPath(fromUri, newPath);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
        downloadIntent.putExtra("com.brametix.ringtonesmotorola.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        downloadIntent.putExtra("com.brametix.ringtonesmotorola.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        downloadIntent.putExtra(EXTRA_OVERWRITE, false);
        // HTML responses are listed as unacceptable, while the Accept header asks for audio.
        java.util.ArrayList<String> unacceptableMimes = new java.util.ArrayList<>();
        unacceptableMimes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.brametix.ringtonesmotorola.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
        Notification note = getDownloadNotificationBuilder().setContentText("").build();
        // The counter rises before startForeground, and the URI is queued after the downloader
        // starts. A repeat call for the same URI then returns true early without counting twice.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, note);
        startService(downloadIntent);
        addQueued(fromUri);
        return true;
    }

    /**
     * The accessors below fall back to a neutral answer when cacheMap is null, which it is after
     * onDestroy.
     */
    public final boolean hasItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when no map exists.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean isInCache(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasFile(fromUri);
        } else {
            return false;
        }
    }

    public final String getItemPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        } else {
            return "";
        }
    }

    public final void setItemState(String fromUri, CacheItem.CacheState newState) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, newState);
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setItemFlag(String fromUri, boolean on) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, on);
        }
    }

    /**
     * Returns true when the map records a file for the URI, even though the asynchronous delete
     * may still fail and report through sendErrorMessage. It returns false for a null or empty
     * URI, a null map, caching turned off, or no recorded file.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null) {
                if (fromUri.length() > 0) {
                    if (CacheSettings.isCacheEnabled() && cacheMap.hasFile(fromUri)) {
                        final String path = cacheMap.getPath(fromUri);
                        // A recorded item without a path counts as handled, and nothing is
                        // changed.
                        if (path == null) return true;
                        if (path.length() > 0) {
                            File f = new File(path);
                            if (f.exists()) {
                                // The map is captured now, so the callback updates the map that
                                // held the item even if the current map is swapped before the
                                // delete finishes.
                                final AudioCacheMap targetMap = cacheMap;
                                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override public final void onDeleted(boolean result) {
                                        if (result) {
                                            targetMap.setFlag(fromUri, false);
                                            targetMap.setState(fromUri, CacheItem.CacheState.READY);
                                            sendDeleted(fromUri, path);
                                        } else {
                                            sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                String[] pathParam = {path};
                                fileDeleteTask.execute(pathParam);
                            } else {
                                // When the file is already gone, the item is reset right away and
                                // no DELETED broadcast is sent.
                                cacheMap.setFlag(fromUri, false);
                                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
