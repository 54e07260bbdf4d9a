/*
 * Loads, expands and saves one process-wide playlist on the IntentService worker thread, and
 * reports the results as local broadcasts. onHandleIntent dispatches the LOAD, EXPAND and SAVE
 * actions. LOAD goes through loadPlaylist, and EXPAND can chain into savePlaylist. Progress lives
 * both in the volatile status field and in a private SharedPreferences entry, so the static
 * readStatus helpers can query it without a service instance. CANCEL is caught in onStartCommand
 * on the main thread and flags the running loader and expander, which the worker checks after each
 * step. EXPAND and SAVE act on the static currentPlaylist, so a successful LOAD or a
 * setCurrentPlaylist call must come first.
 */
package com.brametix.ringtonesmotorola;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio431502_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; it is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
     * worker thread is using it; savePlaylist also swaps it for a saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared by any method here, so later LOAD and EXPAND jobs
     * on this instance also report as cancelled.
     */
    private volatile boolean cancelled;

    public Audio431502_PlaylistManager() {
        super("Audio431502_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist (it only applies when the age limit
     * is above zero); an intent without this extra gets the one-day default in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.action.LOAD", null, context, Audio431502_PlaylistManager.class);
        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when loading is cancelled or fails, when the file is missing or unreadable, or
     * when it is stale; status is set in each case except cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            PlaylistStatus newStatus;
            try {
                // The current time is read before the load, so the time spent reading the file is
                // not counted in the playlist's age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled load returns null without changing status, which leaves LOADING in
                // place until onHandleIntent sees the cancellation and sets CANCELLED_LOADING.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // For example, with a limit of 86400000 ms and a stored timestamp 90000000 ms in
                // the past, the age exceeds the limit and the result is STALE; a negative age
                // (timestamp in the future) is also treated as stale.
                long age = now - this.loader.timestamp;
                if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told only after the status is persisted as FRESH.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass; it maps a missing file to NOT_FOUND rather than ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
                return playlist;
            } catch (IOException e2) {
                e2.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when nothing was ever stored; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.brametix.ringtonesmotorola.Audio431502.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every action and broadcast string in this class begins with this prefix, so callers can
     * match on it.
     */
    public static String getActionPrefix() {
        return "com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.";
    }

    /**
     * commit writes synchronously, so once this returns, readStatus in another component already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.brametix.ringtonesmotorola.Audio431502.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is only created here, so every sendBroadcast below relies on
        // onCreate having run first.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING, so a save in progress is
        // not cut short when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole job.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME");
                // Without the extra, a stored playlist older than one day (86400000 ms) counts as
                // stale.
                long maxAgeMilliseconds = intent.getLongExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation wins even when the load succeeded: the playlist is dropped and
                // currentPlaylist keeps its previous value.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Intent result = new Intent();
                if (playlist != null) {
                    result.setAction("com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    result.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    result.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
                    result.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                } else {
                    result.setAction("com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    result.addCategory("android.intent.category.DEFAULT");
                    // The not-loaded broadcast carries the status set in loadPlaylist, such as
                    // NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell why.
                    result.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS", this.status.name());
                    result.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
                }
                this.broadcastManager.sendBroadcast(result);
                return;
            }
            if ("com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already in memory from an earlier LOAD or
                // setCurrentPlaylist.
                Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = original.id;
                // Each of these four ids defaults to 0 when the extra is absent, so callers need
                // to supply all four string-array resources.
                int filesResId = intent.getIntExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME");
                // An empty filename disables saving, but a null filename passes this test;
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the original's id and folder, and the metadata copied
                        // below, so the expanded playlist keeps the same identity.
                        this.expander = new Playlist.PlaylistExpander(original.id, original.folder);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.source = original.source;
                            playlistExpander.author = original.author;
                            playlistExpander.category = original.category;
                            playlistExpander.description = original.description;
                            playlistExpander.version = original.version;
                            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during expand() outranks a finished result, which is then
                // discarded.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before currentPlaylist is replaced with the
                    // expanded playlist.
                    AudioService.onPlaylistExpanded(original);
                    Intent result = new Intent();
                    result.setAction("com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    result.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expanded;
                    result.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcastManager.sendBroadcast(result);
                    // Saving happens after the EXPANDED broadcast, so receivers see the expansion
                    // before any SAVED or ERROR broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if ("com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME"));
                return;
            }
            // Cancelling is handled in onStartCommand.
            "com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    /**
     * A null playlist, a null or empty filename, or an IOException during the save all drop
     * through to the ERROR_SAVING broadcast at the end; only a completed save sends
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (!(playlist == null || filename == null)) {
            if (!"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                Intent intent = null;
                // Replacing the loader means a CANCEL during the save targets this saving loader,
                // while onDestroy leaves it alone because the status is SAVING.
                this.loader = new Playlist.PlaylistLoader(playlist);
                if (this.loader != null) {
                    try {
                        this.loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        intent = new Intent();
                        intent.setAction("com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(intent);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The current status name is always attached so receivers can tell the failure kinds apart;
     * filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These queries read the persisted status rather than the field, so they work from any
     * component without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind the running job; the intent is still passed to
        // super and reaches onHandleIntent, which ignores it.
        if (intent != null && "com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Asks the service to stop; onDestroy then cancels again any loader or expander still
            // running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
