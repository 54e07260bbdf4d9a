/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and announces each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * it through the static readStatus helpers without reaching the service instance. The static
 * currentPlaylist links the actions: a successful LOAD or EXPAND replaces it, while EXPAND and
 * SAVE read it, so EXPAND needs a prior LOAD or setCurrentPlaylist. CANCEL is intercepted in
 * onStartCommand on the main thread, where it flips a flag and cancels whichever loader or
 * expander is active while the worker is still busy.
 */
package com.brametix.ringtonesmotorola;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio431504_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these objects
     * while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by onStartCommand on a CANCEL intent; LOAD and EXPAND check it to report a
     * cancelled result instead of a normal one.
     */
    private volatile boolean cancelRequested;

    /**
     * Mirrors the last value written by setStatus; broadcasts copy it into their STATUS extra, and
     * onDestroy uses it to avoid cancelling a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives a single service instance, which an IntentService ends once its queue
     * is empty; getCurrentPlaylist exposes it to other classes.
     */
    private static Playlist currentPlaylist;

    /**
     * Created in onCreate; every broadcast in this class goes through it, so receivers must
     * register with the same LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio431504_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio431504_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist file using the PlaylistManager
     * service.
     *
     * @param context     The current context.
     * @param playlistUrl The name of the file.
     */
    static Intent createLoadIntent(Context context, String playlistUrl) {
        // Explicit intent, so it reaches this service directly; onHandleIntent matches the LOAD
        // action string.
        Intent intent = new Intent(
                "com.brametix.ringtonesmotorola.Audio431504.PlaylistManager.action.LOAD",
                null, context, Audio431504_PlaylistManager.class);
        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", playlistUrl);
        // A max age of 0 makes loadPlaylist accept a playlist of any age, overriding the one-day
        // default that onHandleIntent applies when this extra is absent.
        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a playlist from the specified file. This method assumes that it is
     * NOT being called on the main thread so it is safe to do blocking
     * operations.
     *
     * @param path            The name of the file.
     * @param maxAgeMillisecs The maximum age in milliseconds for the playlist to be
     *                        considered fresh; zero or less accepts any age.
     * @return Returns the Playlist that was loaded or null if loading was not
     * successful.
     */
    private Playlist loadPlaylist(String path, long maxAgeMillisecs) {
        Playlist result = null;

        // Kept in the field rather than a local so a CANCEL or onDestroy on the main thread can
        // mark this loader cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load so age is measured from the request time. Example: maxAge
                // 86400000 and a timestamp two days earlier give loadAge 172800000, which is too
                // old, so the status is STALE and null is returned; a timestamp in the future
                // gives a negative age and is also STALE unless maxAge is 0 or less.
                long timeOfLoad = System.currentTimeMillis();
                loader.load(this, path);
                // A load that was cancelled without failing sets no status here; onHandleIntent
                // then sees the cancellation and records CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadAge = timeOfLoad - loader.timestamp;
                    if (maxAgeMillisecs <= 0
                            || (loadAge >= 0 && loadAge <= maxAgeMillisecs)) {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Must stay ahead of the IOException catch, since FileNotFoundException is its
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status of the PlaylistManager from preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Same preferences file and key that setStatus writes, which is how callers outside the
        // worker thread observe its progress.
        final SharedPreferences preferences = context.getSharedPreferences(
                "com.brametix.ringtonesmotorola.Audio431504.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null
                && preferences
                .contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not one of the enum's
            // names.
            status = PlaylistStatus.valueOf(preferences.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns the base action prefix used by intents sent to the playlist
     * manager.
     *
     * @return The base action prefix.
     */
    public static String getActionPrefix() {
        // All action and broadcast strings in this class begin with this prefix.
        return "com.brametix.ringtonesmotorola.Audio431504.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE intent will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to the specified destination.
     *
     * @param playlist The playlist to save.
     * @param filename The destination to save the playlist to.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;

        // A null playlist or a null or empty filename skips straight to the failure path below,
        // which records ERROR_SAVING and broadcasts an error.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well as in onHandleIntent because the EXPAND path reaches this method
            // with status EXPANDED; onDestroy checks for SAVING so it does not cancel a save in
            // progress.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // Reached only if save returns normally; an IOException leaves success false,
                    // which leads to ERROR_SAVING.
                    success = true;

                    setStatus(PlaylistStatus.SAVED);

                    final Intent saveIntent = new Intent();
                    saveIntent
                            .setAction("com.brametix.ringtonesmotorola.Audio431504.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saveIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra(
                            "com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(saveIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast carries the filename when it is non-null, and no playlist id.
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status of the PlaylistManager by saving it to preferences.
     *
     * @param newStatus The new status value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first so that a broadcastError call right after this sees the new
        // status.
        status = newStatus;

        final SharedPreferences preferences = getSharedPreferences(
                "com.brametix.ringtonesmotorola.Audio431504.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor preferencesEditor = preferences
                    .edit();
            if (preferencesEditor != null) {
                preferencesEditor
                        .putString("STATUS",
                                newStatus.name());
                // commit writes synchronously, so a readStatus that runs after this returns sees
                // the new value; blocking is acceptable because only the worker thread calls this.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Broadcast the PlaylistManager's error status.
     *
     * @param filename   The filename the error occurred on.
     * @param playlistId The ID of the playlist that was being worked on when the error
     *                   occurred.
     */
    private void broadcastError(String filename, String playlistId) {
        // The STATUS extra always carries the current status; FILENAME and PLAYLIST_ID are added
        // only when given, so receivers must allow for either to be absent.
        final Intent errorIntent = new Intent();
        errorIntent
                .setAction("com.brametix.ringtonesmotorola.Audio431504.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            errorIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            errorIntent
                    .putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID",
                            playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks to see if the PlaylistManager is currently expanding a playlist.
     *
     * @param context The current context.
     * @return Returns true if the PlaylistManager is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads preferences rather than the status field, so it works from any context without a
        // running service instance.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks to see if the PlaylistManager is currently loading or expanding a
     * playlist.
     *
     * @param context The current context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // True while a LOAD or EXPAND intent is being handled, because those set LOADING or
        // EXPANDING before doing any work.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks to see if the PlaylistManager is currently saving or expanding a
     * playlist.
     *
     * @param context The current context.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Also true during an EXPAND, even one that will not save afterwards.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // IntentService calls onCreate before the worker thread handles any intent, so
        // broadcastManager is set before any broadcast is sent.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an active load or save cancelled unless the recorded status is SAVING, so a save
        // that is underway is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // An expander still pending or running is cancelled, so its expand call can end early and
        // be reported as cancelled.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the worker thread, one intent at a time, in the order they were queued.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.brametix.ringtonesmotorola.Audio431504.PlaylistManager.action.LOAD".equals(action)) {
                // Load playlist action.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent
                        .getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME");
                // Falls back to 86400000 ms (one day) when the extra is absent; createLoadIntent
                // always sets it to 0.
                long maxAgeMillisecs = intent
                        .getLongExtra(
                                "com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                // A null or empty filename fails at once as ERROR_LOADING without creating a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation outranks the result: even a successfully loaded playlist is not
                // stored in currentPlaylist if any of these three checks holds.
                if (cancelRequested
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander
                        .isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // The status here is whatever loadPlaylist set: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    if (loadedPlaylist == null) {
                        // Loading was not cancelled, but failed to
                        // happen.
                        // Broadcast that the playlist could not be
                        // loaded.
                        final Intent loadIntent = new Intent();
                        // The STATUS extra tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND or ERROR_LOADING, or LOADING if the loader was cancelled
                        // without being marked so.
                        loadIntent
                                .setAction("com.brametix.ringtonesmotorola.Audio431504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loadIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        loadIntent.putExtra(
                                "com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS",
                                status.name());
                        loadIntent.putExtra(
                                "com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME",
                                filename);

                        broadcastManager.sendBroadcast(loadIntent);
                    } else {
                        final Intent loadIntent = new Intent();
                        loadIntent
                                .setAction("com.brametix.ringtonesmotorola.Audio431504.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast, so a receiver that calls getCurrentPlaylist
                        // gets the new playlist.
                        Audio431504_PlaylistManager.currentPlaylist = loadedPlaylist;
                        loadIntent
                                .putExtra(
                                        "com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME",
                                        filename);
                        loadIntent
                                .putExtra(
                                        "com.brametix.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID",
                                        loadedPlaylist.id);

                        broadcastManager.sendBroadcast(loadIntent);
                    }
                }
            } else if ("com.brametix.ringtonesmotorola.Audio431504.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist loadedPlaylist = null;
                String playlistId = null;

                // Without a current playlist the EXPAND fails further down with ERROR_EXPANDING
                // and an error broadcast that has neither filename nor id.
                Playlist playlist = Audio431504_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;

                    // All four resource ids must be supplied; a missing extra gives 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    int filesResId = intent
                            .getIntExtra(
                                    "com.brametix.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    int titlesResId = intent
                            .getIntExtra(
                                    "com.brametix.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    int descriptionsResId = intent
                            .getIntExtra(
                                    "com.brametix.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    int trackTypesResId = intent
                            .getIntExtra(
                                    "com.brametix.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    String filename = intent
                            .getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a non-empty filename; a null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent
                            .getBooleanExtra(
                                    "com.brametix.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false));

                    // A cancel that arrived before expansion began ends the intent here with
                    // CANCELLED_EXPANDING and no expand attempt.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        loadedPlaylist = null;
                        return;
                    } else if (playlist != null
                            && getResources() != null) {
                        // Kept in the field so onStartCommand or onDestroy can cancel the
                        // expansion while it runs.
                        expander = new Playlist.PlaylistExpander(
                                playlist.id,
                                playlist.folder);
                        if (expander != null) {
                            String[] files = getResources().getStringArray(
                                    filesResId);
                            String[] titles = getResources().getStringArray(
                                    titlesResId);
                            String[] descriptions = getResources()
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = getResources()
                                    .getStringArray(trackTypesResId);

                            // The expander is built from only the id and folder, so the remaining
                            // metadata is copied from the source playlist before expanding.
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.version = playlist.version;

                            loadedPlaylist = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }

                    // A cancellation during expand outranks any result, and currentPlaylist is
                    // left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (loadedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the source playlist, while currentPlaylist is
                            // replaced below by the newly built one.
                            AudioService.onPlaylistExpanded(playlist);

                            final Intent expandIntent = new Intent();
                            expandIntent
                                    .setAction("com.brametix.ringtonesmotorola.Audio431504.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast so receivers reading
                            // getCurrentPlaylist see the expanded playlist.
                            Audio431504_PlaylistManager.currentPlaylist = loadedPlaylist;
                            expandIntent
                                    .putExtra(
                                            "com.brametix.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID",
                                            loadedPlaylist.id);

                            broadcastManager.sendBroadcast(expandIntent);

                            // The save runs after the EXPANDED broadcast, so receivers get
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                            if (save) {
                                savePlaylist(loadedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.brametix.ringtonesmotorola.Audio431504.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist records
                // ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);

                String playlistFilename = intent
                        .getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME");

                savePlaylist(Audio431504_PlaylistManager.currentPlaylist,
                        playlistFilename);
            } else if ("com.brametix.ringtonesmotorola.Audio431504.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
        // instead of waiting behind the very work it is meant to stop.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.brametix.ringtonesmotorola.Audio431504.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    // Writing the loader's state directly is how a running load or save is marked
                    // cancelled; loadPlaylist and onHandleIntent check isCancelled afterwards.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which again cancels any loader or
                // expander that is still active.
                stopSelf();
            }
        }

        // The super call queues every intent, including CANCEL, for onHandleIntent, where a CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
