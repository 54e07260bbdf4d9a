/*
 * Runs playlist work on an IntentService worker thread. It handles LOAD, EXPAND and SAVE intents
 * one at a time and reports each outcome as a local broadcast carrying the status and, where
 * known, the file name and playlist id. Results meet in the static currentPlaylist: a successful
 * load or expand replaces it, and EXPAND and SAVE act on whatever it holds, so a load or
 * setCurrentPlaylist has to come first. Every status change goes both to a volatile field and to
 * shared preferences, where the static readStatus helpers can see it from any context. A CANCEL
 * intent is acted on in onStartCommand on the main thread, which flags the live loader and
 * expander; onHandleIntent checks those flags once a step returns.
 */
package com.brametix.ringtonesmotorola;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio431505_PlaylistManager extends IntentService {
    /**
     * Starting status of each instance, and what readStatus returns when no status has been
     * stored.
     */
    private static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and is shared with callers through the
     * accessors; it is only replaced by a successful, uncancelled load or expand, or by
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are written on the worker thread and read on the main thread by onStartCommand
     * and onDestroy, hence volatile. The one loader field serves both loading and saving, so a
     * cancel reaches whichever of the two ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = DEFAULT_STATUS;
    /**
     * Only ever set to true, by a CANCEL seen in onStartCommand; LOAD checks it after loading and
     * EXPAND checks it before expanding.
     */
    private volatile boolean cancelRequested;

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
     * below has it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * The action and broadcast names below start with this prefix; the extra keys use a different
     * one.
     */
    public static String getActionPrefix() {
        return "com.brametix.ringtonesmotorola.Audio431505.PlaylistManager.";
    }

    public Audio431505_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audio431505_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; the caller still has to pass it to
     * startService.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.brametix.ringtonesmotorola.Audio431505.PlaylistManager.action.LOAD", null,
                context, Audio431505_PlaylistManager.class);
        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 accepts the saved playlist regardless of its age
        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Lets a caller install the playlist that later EXPAND and SAVE intents will act on, without a
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);      
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so a write in progress is not marked
        // cancelled; otherwise a loader that is still loading or saving is set to CANCELLED
        // directly.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        // A pending or running expander is cancelled too, so expand() can stop when the service
        // goes away.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent resultIntent;
        // Runs on the worker thread, one queued intent at a time in the order received; a null
        // intent is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.brametix.ringtonesmotorola.Audio431505.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file name is checked, so a missing name ends as
                // ERROR_LOADING in both the field and preferences.
                updateStatus(PlaylistStatus.LOADING);
                String loadFileName = intent.getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME");
                Playlist playlist = null;
                // Without the extra, a saved playlist older than 86400000 ms (one day) is rejected
                // as STALE; createLoadIntent passes 0, which accepts any age.
                long intentMaxAgeMillis = intent
                        .getLongExtra(
                                "com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                // loadPlaylist updates status on exceptions
                if (loadFileName != null
                        && !"".equals(loadFileName))
                    playlist = loadPlaylist(loadFileName, intentMaxAgeMillis);
                else {
                    // Reached for a null or empty file name; the ERROR broadcast carries the name
                    // as given, or no name when it is null.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFileName, null);
                    return;
                }
                // Cancellation wins over the result: even a playlist that loaded is dropped here,
                // currentPlaylist keeps its old value, and receivers get an ERROR broadcast with
                // CANCELLED_LOADING.
                if (cancelRequested == true || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(loadFileName, null);
                } else if (playlist != null) {
                    resultIntent = new Intent();
                    if (playlist != null) {
                        resultIntent
                        .setAction("com.brametix.ringtonesmotorola.Audio431505.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This branch and the expand success branch are the only places inside the
                        // service that replace currentPlaylist.
                        currentPlaylist = playlist;
                        resultIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", loadFileName);
                        resultIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(resultIntent);
                    }
                } else {
                    // playlist file not found, etc.
                    resultIntent = new Intent();
                    resultIntent
                    .setAction("com.brametix.ringtonesmotorola.Audio431505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
                    resultIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", loadFileName);
                    broadcaster.sendBroadcast(resultIntent);
                }
            } else if ("com.brametix.ringtonesmotorola.Audio431505.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND loads nothing itself; it expands whatever currentPlaylist holds and fails
                // at once with ERROR_EXPANDING when that is null.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null, unexpandedPlaylist = null;
                unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = null;
                if (unexpandedPlaylist != null)
                    playlistId = unexpandedPlaylist.id;
                // All four resource ids must be supplied: the default 0 is not a valid resource
                // id, and getStringArray throws Resources.NotFoundException for it.
                int filesArrayId = intent.getIntExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesArrayId = intent.getIntExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsArrayId = intent.getIntExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesArrayId = intent.getIntExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFileName = intent.getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME");
                boolean thenSave = false;
                // Saving after expansion needs a non-empty name; a null name passes this test, but
                // savePlaylist then rejects it and reports ERROR_SAVING.
                if (!"".equals(saveFileName))
                    thenSave = intent.getBooleanExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // Cancellation is checked only once here, before the expander is built; a cancel
                // that arrives during expand() is seen through the expander instead.
                if (cancelRequested == true)  {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else if (unexpandedPlaylist == null) {
                    // Error. Cannot expand.
                } else {
                    Resources resources = getResources();
                    if (resources == null) {
                        // Error. Cannot expand.
                    } else {
                        // Stored in the field before expand() runs, so onStartCommand and
                        // onDestroy can cancel it part-way through.
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.folder);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filesArrayId);
                            String[] titles = resources.getStringArray(titlesArrayId);
                            String[] descriptions = resources.getStringArray(descriptionsArrayId);
                            String[] trackTypeStrings = resources.getStringArray(trackTypesArrayId);
                            // Playlist-level details are carried over from the unexpanded playlist
                            // before build().
                            expander.description = unexpandedPlaylist.description;
                            expander.author = unexpandedPlaylist.author;
                            expander.category = unexpandedPlaylist.category;
                            expander.version = unexpandedPlaylist.version;
                            playlist = expander.expand(filenames, titles, descriptions, trackTypeStrings).build();
                        }
                    }
                        
                }
                // A cancelled expander takes priority, so a built playlist is discarded and
                // currentPlaylist stays unexpanded.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the unexpanded playlist, before currentPlaylist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(unexpandedPlaylist);
                    if (playlist != null) {
                        resultIntent = new Intent();

                        resultIntent.setAction("com.brametix.ringtonesmotorola.Audio431505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        resultIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(resultIntent);
                    }
                    // Saving follows the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED
                    // first and then PLAYLIST_SAVED or ERROR, and the stored status ends as SAVED
                    // or ERROR_SAVING.
                    if (thenSave)
                        savePlaylist(playlist, saveFileName);
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                
            } else if ("com.brametix.ringtonesmotorola.Audio431505.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds; a null playlist or a missing name
                // ends as ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String saveFileName = intent.getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, saveFileName);
            } else if ("com.brametix.ringtonesmotorola.Audio431505.PlaylistManager.action.CANCEL".equals(action)) {
                // handled when received in onStartCommand
            }
        }
    }

    /*
     * Called as soon as a start request arrives, whereas onHandleIntent only
     * runs after the intents queued before it have been processed, so a
     * cancel action is handled here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.brametix.ringtonesmotorola.Audio431505.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The flag and the loader and expander states are set here on the main thread, while
            // the worker may still be inside load() or expand(); stopSelf() then asks the service
            // to stop.
            cancelRequested = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // super still queues the CANCEL intent, but its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load finishes without being cancelled or failing and the
     * saved copy is fresh enough; every other path returns null.
     */
    private Playlist loadPlaylist(String fileName, long intentMaxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            long now = 0;
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the age.
                now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // With a max age of 86400000 and a timestamp 90000000 ms before now, age
                        // is 90000000 and the playlist is STALE; a timestamp in the future gives a
                        // negative age, which is also STALE. A max age of 0 or less skips the
                        // check.
                        long age = now - loader.timestamp;
                        if ((intentMaxAgeMillis > 0) &&
                                (age < 0 || age > intentMaxAgeMillis)) {
                            updateStatus(PlaylistStatus.STALE);
                            return null;
                        } else {
                            playlist = loader.toPlaylist(this);
                            updateStatus(PlaylistStatus.FRESH);
                            // AudioService hears of the load here, before onHandleIntent's cancel
                            // check decides whether to broadcast it.
                            AudioService.onPlaylistLoaded(playlist);
                            return playlist;
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file sets NOT_FOUND and returns null; a loader that reports cancelled
                // also returns null, leaving the status at LOADING; a failed one sets ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Counts as saved only with a non-null playlist, a non-empty name and a save that throws no
     * IOException; anything else ends as ERROR_SAVING with an ERROR broadcast carrying the name.
     */
    private void savePlaylist(Playlist playlist, String saveFileName) {
        Intent resultIntent;
        boolean saved = false;
        if (playlist != null &&
                saveFileName != null &&
                !"".equals(saveFileName)) {
            saved = false;
            updateStatus(PlaylistStatus.SAVING);
            // Replacing the loader field makes this saving loader the one that onDestroy and a
            // CANCEL reach.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, saveFileName);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (saved) {
            updateStatus(PlaylistStatus.SAVED);
            resultIntent = new Intent();
            resultIntent
                    .setAction("com.brametix.ringtonesmotorola.Audio431505.PlaylistManager.broadcast.PLAYLIST_SAVED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", saveFileName);
            broadcaster.sendBroadcast(resultIntent);
        } else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFileName, null);
        }
    }

    /**
     * Reads the status persisted by updateStatus, so it works from any context even when no
     * service instance is running, and returns UNKNOWN when nothing is stored. Mode 0 is
     * MODE_PRIVATE, the same file updateStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus localPlaylistStatus = DEFAULT_STATUS;
        SharedPreferences settings = contextWrapper
                .getSharedPreferences("com.brametix.ringtonesmotorola.Audio431505.PlaylistManager",
                        0);
        if (settings != null && settings.contains("STATUS")) {
            String statusString = settings.getString("STATUS",
                    DEFAULT_STATUS.name());
            // valueOf throws IllegalArgumentException unless the stored string is a PlaylistStatus
            // constant name, which is what updateStatus stores.
            localPlaylistStatus = PlaylistStatus.valueOf(statusString);
        }
        return localPlaylistStatus;
    }

    /**
     * These helpers reflect the last stored status, which stays in preferences after the service
     * finishes or stops.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    private void updateStatus(PlaylistStatus newStatus) {
        // The field feeds broadcastError and PLAYLIST_NOT_LOADED; the stored copy feeds
        // readStatus.
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(
                "com.brametix.ringtonesmotorola.Audio431505.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously on the worker thread, so the new status is stored
                // before any broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Sends a generic ERROR broadcast carrying the current status; the file name and playlist id
     * are added only when non-null, so receivers must handle either one being absent.
     */
    private void broadcastError(String saveFileName, String id) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.brametix.ringtonesmotorola.Audio431505.PlaylistManager.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
        if (saveFileName != null)
            resultIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", saveFileName);
        if (id != null)
            resultIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", id);
        broadcaster.sendBroadcast(resultIntent);
    }

}
