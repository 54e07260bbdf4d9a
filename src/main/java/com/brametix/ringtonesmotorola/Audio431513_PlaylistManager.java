/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Progress is kept both in a volatile
 * field and in a private SharedPreferences file under the key STATUS, so other components can poll
 * it through readStatus without binding to the service. The playlist from the last successful load
 * or expand is held in the static currentPlaylist, which EXPAND and SAVE read as their source, so
 * one of those (or setCurrentPlaylist) has to run first. CANCEL is handled in onStartCommand on
 * the main thread, which flags the running loader or expander and stops the service;
 * onHandleIntent checks those flags after each step.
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

public class Audio431513_PlaylistManager extends IntentService {

    /**
     * Mirrors the last setStatus call; volatile because onDestroy reads it on the main thread
     * while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never reset in this class, so it holds for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced on every load and save, and stored before the work starts, so that onStartCommand
     * and onDestroy on the main thread can mark the running job cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so the playlist outlives the service instance, which is destroyed once its queue
     * drains.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio431513_PlaylistManager() {
        super("Audio431513_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.brametix.ringtonesmotorola.Audio431513.PlaylistManager.";
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, which requires maxAge > 0. A
     * LOAD intent that lacks this extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                "com.brametix.ringtonesmotorola.Audio431513.PlaylistManager.action.LOAD", null, context,
                Audio431513_PlaylistManager.class
        );
        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * These helpers read the persisted status, which keeps the last value written even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key was never written. Enum valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.brametix.ringtonesmotorola.Audio431513.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {

            retval = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        } return retval;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When status is not SAVING, a loader that is still loading or saving is marked cancelled.
        // A pending or running expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                // stop the running load
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        } if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        } super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            // Loads the named file. Empty or missing names go to ERROR_LOADING. A cancel takes
            // precedence over any result. A null playlist without a cancel is reported as
            // PLAYLIST_NOT_LOADED, carrying the status loadPlaylist left: STALE, NOT_FOUND,
            // or ERROR_LOADING, which also covers a loader that failed quietly.
            if ("com.brametix.ringtonesmotorola.Audio431513.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the filename is checked, so an empty name still passes
                // through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns, so a cancel that
                    // arrives mid-load discards the result. A cancelled expander left over from an
                    // earlier EXPAND in this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                                (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }   else if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.brametix.ringtonesmotorola.Audio431513.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on success; a failed load keeps the
                                // previous playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.brametix.ringtonesmotorola.Audio431513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.brametix.ringtonesmotorola.Audio431513.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Snapshot of the source playlist. currentPlaylist is replaced only if the
                // expansion succeeds.
                Playlist originalPlaylist = currentPlaylist;
                String originalPlaylistId = null;
                if (originalPlaylist != null) {
                    originalPlaylistId = originalPlaylist.id;
                    // Each resource id defaults to 0, so the caller has to supply all four
                    // string-array ids.
                    int filesResId = intent.getIntExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME");
                    // Saving needs a non-empty filename and the flag set. A null filename passes
                    // this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // This early cancel check runs before any expander is built. The later check
                    // catches cancels that arrive during expand.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                expander.author = originalPlaylist.author;
                                expander.description = originalPlaylist.description;
                                expander.category = originalPlaylist.category;
                                expander.version = originalPlaylist.version;
                                // The four arrays are passed in files, titles, descriptions, types
                                // order. The expander takes its metadata from the source playlist
                                // copied just above.
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel during expand wins over any result, and the original id is still
                    // reported so listeners know which playlist was affected.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the source playlist, before currentPlaylist
                        // switches to the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.brametix.ringtonesmotorola.Audio431513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.brametix.ringtonesmotorola.Audio431513.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME"));
            } else if ("com.brametix.ringtonesmotorola.Audio431513.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, before it is
            // queued, so the cancel reaches a job that the worker is already running. stopSelf
            // then leads to onDestroy. The CANCEL intent is still queued by super, and
            // onHandleIntent ignores it.
            if ("com.brametix.ringtonesmotorola.Audio431513.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                } if (expander != null) {
                    expander.cancel();
                } stopSelf();
            }
        } return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Assigned before load so that a concurrent CANCEL can set its state.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is sampled before loading, so age is measured from when the load began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns null with status still LOADING; onHandleIntent then sees the cancel and
                // reports CANCELLED_LOADING.
                if (loader.isCancelled()) {
                    return playlist;
                }
                if (!loader.hasFailed()) {
                    // Example: with maxAge 86400000 and a timestamp 25 hours before now, age is
                    // 90000000, which is above maxAge, so the result is STALE and null. A
                    // timestamp in the future gives a negative age and is also STALE.
                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } return playlist;
    }

    /**
     * Success returns early after PLAYLIST_SAVED. Every other path (null playlist, null or empty
     * name, IOException) falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader lets onDestroy see isSaving on this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.brametix.ringtonesmotorola.Audio431513.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously on the worker thread, so readStatus sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and the PLAYLIST_NOT_LOADED broadcast read
        // it, not the preferences.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.brametix.ringtonesmotorola.Audio431513.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so callers call setStatus first to report
     * the right cause.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.brametix.ringtonesmotorola.Audio431513.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
        } if (playlistId != null) {
            broadcast.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        } broadcastManager.sendBroadcast(broadcast);
    }

}
