/*
 * Runs playlist jobs one queued intent at a time on the IntentService worker thread: LOAD reads a
 * saved playlist and checks its age, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each outcome goes out as
 * a local broadcast carrying a status name, a filename or a playlist id. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through the static readers. The static current playlist links the jobs: LOAD and EXPAND set it,
 * and EXPAND and SAVE read it, so those two need an earlier load. A CANCEL intent is acted on in
 * onStartCommand, on the main thread, by flagging the running loader or expander.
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

public class Audio431516_PlaylistManager extends IntentService {
    /**
     * Actions matched in onHandleIntent; CANCEL matches no branch there because onStartCommand has
     * already acted on it.
     */
    private static final String ACTION_LOAD = "com.brametix.ringtonesmotorola.Audio431516.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.brametix.ringtonesmotorola.Audio431516.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.brametix.ringtonesmotorola.Audio431516.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.brametix.ringtonesmotorola.Audio431516.PlaylistManager.action.CANCEL";

    /**
     * Sent only through LocalBroadcastManager, so receivers must register with it inside this app
     * process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.brametix.ringtonesmotorola.Audio431516.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brametix.ringtonesmotorola.Audio431516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brametix.ringtonesmotorola.Audio431516.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.brametix.ringtonesmotorola.Audio431516.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.brametix.ringtonesmotorola.Audio431516.PlaylistManager.broadcast.ERROR";

    /**
     * Extras use a shorter prefix without the Audio431516 segment, so getActionPrefix does not
     * cover them.
     */
    private static final String EXTRA_FILENAME = "com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brametix.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.brametix.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brametix.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brametix.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brametix.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brametix.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String SHARED_PREFS_NAME = "com.brametix.ringtonesmotorola.Audio431516.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";
    /**
     * 86,400,000 ms is 24 hours, and is used when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = 86400000L;

    /**
     * Last status passed to writeStatus; broadcastError reports it, and onDestroy reads it on the
     * main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Loader and expander of the job in progress, volatile because onStartCommand and onDestroy
     * cancel them from the main thread while onHandleIntent runs them on the worker.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so later LOAD or EXPAND intents
     * handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives each service instance and can be reached by other classes through the
     * static accessors.
     */
    private static Playlist currentPlaylist;

    public Audio431516_PlaylistManager() {
        super("Audio431516_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result path sends through broadcastManager, so it must exist before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the store is left untouched so a running save is not marked cancelled; an
        // expansion is cancelled in any status.
        if (status != PlaylistStatus.SAVING) {
            // Cancel loading
            if (store != null && (store.isLoading() || store.isSaving())) {
                store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Cancel expanding
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        boolean isLoading;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) { // Load playlist
            writeStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);

            // A missing or empty filename ends the job as ERROR_LOADING before any loader is
            // created.
            if (filename == null || "".equals(filename)) {
                writeStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation is checked before the null result, because a cancelled load also
            // returns null but should report CANCELLED_LOADING; an expander cancelled by an
            // earlier job counts as well.
            isLoading = store != null && store.isCancelled();
            if (cancelled || isLoading || (expander != null && expander.isCancelled())) { // Loading was cancelled
                writeStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The broadcast carries whatever status loadPlaylist left, such as NOT_FOUND, STALE or
            // ERROR_LOADING, so receivers can tell these cases apart.
            if (playlist == null) { // An error occurred while loading the playlist
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                final String errorStatus = status != null
                                         ? status.name()
                                         : PlaylistStatus.UNKNOWN.name();

                broadcastIntent.putExtra(EXTRA_STATUS, errorStatus);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                return;
            }

            // Broadcast message indicating that the playlist was successfully loaded
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Store this for future reference
                Audio431516_PlaylistManager.setCurrentPlaylist(playlist);

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) { // Expand playlist
            writeStatus(PlaylistStatus.EXPANDING);

            // Get playlist to expand from the internal cache
            Playlist playlist = Audio431516_PlaylistManager.getCurrentPlaylist();
            // With no current playlist there is nothing to expand, so a LOAD must have set one
            // first.
            if (playlist == null) { // Nothing to expand
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;

            // Extract extras from the intent
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The save flag is read unless the filename is empty; a null filename still reads it,
            // and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
                                             ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                                             : false;

            // Expand playlist
            Playlist newPlaylist = null;

            // Checking here stops a job that was cancelled before its expander existed, since
            // onStartCommand had nothing to cancel then.
            if (cancelled) { // Expanding was cancelled before it could start
                writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander is stored in the field before expand() runs, so a CANCEL that
                    // arrives during expansion can reach it.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                    if (expander != null) {
                        // Resource ids default to 0 when absent, and the four arrays go to
                        // expand() by position in this order.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Copies the source playlist's metadata so the built playlist keeps it.
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        expander.version = playlist.version;

                        // Get result as a new playlist
                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during expand() is checked before the null result, so it reports
            // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            isLoading = expander != null && expander.isCancelled();
            if (isLoading) { // Expanding was cancelled
                writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (newPlaylist == null) {
                // An error occurred while expanding the playlist
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            writeStatus(PlaylistStatus.EXPANDED);

            // Broadcast message indicating that the playlist was successfully expanded
            AudioService.onPlaylistExpanded(playlist);
            if (newPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Store this for future reference
                Audio431516_PlaylistManager.setCurrentPlaylist(newPlaylist);

                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            // Saves the expanded playlist, which is now also current; the status moves from
            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) { // Store the new playlist
                savePlaylist(newPlaylist, filename);
            }
        } else if (ACTION_SAVE.equals(action)) { // Save playlist
            // Writing SAVING first means onDestroy leaves the store alone during this job;
            // savePlaylist handles a null playlist or filename.
            writeStatus(PlaylistStatus.SAVING);

            Playlist playlist = Audio431516_PlaylistManager.getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            
            savePlaylist(playlist, filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a CANCEL reaches the
        // job in progress instead of waiting behind it in the worker queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // Cancel loading
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            // Cancel expanding
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf() asks the system to stop the service, which leads to onDestroy and its own
            // cancellation pass.
            stopSelf();
        }

        // The superclass still queues every intent, including CANCEL, which onHandleIntent then
        // passes over.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns UNKNOWN when the key was never written, and otherwise parses the stored enum name;
     * any ContextWrapper works, so callers outside the service can poll the status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus myStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences statusData = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if (statusData != null && statusData.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
            String statusString = statusData.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            myStatus = PlaylistStatus.valueOf(statusString);
        }

        return myStatus;
    }

    /**
     * Shared by the ACTION_ and BROADCAST_ names, but not by the EXTRA_ names.
     */
    public static String getActionPrefix() {
        return "com.brametix.ringtonesmotorola.Audio431516.PlaylistManager.";
    }

    /**
     * True only while an expansion is running, not after it reaches EXPANDED.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus myStatus = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSavingOrExpanding, so callers treat an
        // expand as busy in both senses.
        return myStatus == PlaylistStatus.LOADING || myStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus myStatus = readStatus(context);
        return myStatus == PlaylistStatus.SAVING || myStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is set first so broadcastError reports this status; commit() writes synchronously
     * on the worker, so a readStatus call made afterwards sees the new value.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences statusData = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if (statusData != null) {
            SharedPreferences.Editor editor = statusData.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the status last written, so each caller writes its specific status first; filename
     * and playlist id are added only when non-null, so expand errors carry only the id.
     */
    private void broadcastError(String filename, String playlistId)  {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        final String errorStatus = status != null
                                 ? status.name()
                                 : PlaylistStatus.UNKNOWN.name();

        broadcastIntent.putExtra(EXTRA_STATUS, errorStatus);

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once, without creating a loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            // Broadcast message indicating that an error occurred while trying to save the playlist
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Save playlist to local storage
        writeStatus(PlaylistStatus.SAVING);
        // Kept in the field so a CANCEL can reach the loader while it saves.
        store = new Playlist.PlaylistLoader(playlist);
        if (store == null) {
            return;
        }
        try {
            store.save(this, filename);
            writeStatus(PlaylistStatus.SAVED);

            // Broadcast message indicating that the playlist was successfully saved
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Broadcast message indicating that an error occurred while trying to save the playlist
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Holds the one playlist that LOAD, EXPAND and SAVE share; it stays null until a load or an
     * expansion sets it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio431516_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio431516_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns a playlist only when the load is neither cancelled nor failed and the data is fresh;
     * otherwise it returns null and leaves a status explaining why, except after a cancel, which
     * the caller detects.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before loading, so the time spent loading is not counted in
                // the age.
                final long currentTimeMillis = System.currentTimeMillis();

                // Load the data from local storage.
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Check if the data we loaded is still fresh
                    final long timeStamp = store.timestamp;
                    final long playlistAge = currentTimeMillis - timeStamp;

                    // A max age of 0 or less accepts any age; otherwise the age must lie between 0
                    // and maxAge. With 86,400,000 and a timestamp 3,600,000 ms ago, the age is
                    // 3,600,000 and the data is fresh; a timestamp 1,000 ms in the future gives
                    // -1,000 and counts as stale.
                    if (maxAgeMillis <= 0L || playlistAge >= 0L && playlistAge <= maxAgeMillis) {
                        // The playlist is still fresh, so return it
                        playlist = store.toPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        writeStatus(PlaylistStatus.STALE);
                    }

                    return playlist;
                } else if (store.hasFailed()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent for this service; the max age of 0 makes loadPlaylist skip the age
        // check.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio431516_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L); // Special case which means that playlists should be loaded regardless of how old they are

        return intent;
    }
}
