package com.brametix.ringtonesmotorola;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving audio playlists in a background thread,
 * and then broadcasting an Intent with the result, so the caller that started this service can react to it.<br/>
 * Use {@link #getActionPrefix()} and concatenate it with the needed <i>action name</i>
 * (like {@code action.LOAD, action.EXPAND, action.SAVE or action.CANCEL}) before calling
 * {@link android.content.Context#startService(android.content.Intent)}.
 * Receive events for completed operations using a {@link android.content.BroadcastReceiver} registered with the
 * local broadcast manager and an <i>Intent filter</i> containing the matching {@code broadcast.*} action strings.
 */
public class Audio431511_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.brametix.ringtonesmotorola.Audio431511.PlaylistManager.";

    private static final String PREFS_NAME = "com.brametix.ringtonesmotorola.Audio431511.PlaylistManager";

    /**
     * Written by the worker thread and read from onDestroy and onStartCommand on the main thread,
     * hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread when a CANCEL intent arrives; once true it is never reset, so later
     * EXPAND intents handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /** Local Broadcast Manager */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The playlist most recently loaded or expanded.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an IntentService.
     */
    public Audio431511_PlaylistManager() {
        // The name is used for the worker thread; all intents are handled one at a time on that
        // thread.
        super(Audio431511_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent to load the playlist file with the provided name, regardless of its age.
     *
     * @param context  a context used to start this service
     * @param fileName the name of the playlist file to load
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent load = new Intent(ACTION_PREFIX + "action.LOAD",
                null, context, Audio431511_PlaylistManager.class);
        load.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", fileName);
        // Zero disables the age check in loadPlaylist, unlike the one-day default used when this
        // extra is absent.
        load.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return load;
    }

    /**
     * Gets status.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
        // constant.
        return settings != null && settings.contains("STATUS")
                ? PlaylistStatus.valueOf(settings.getString("STATUS", defaultStatus.name()))
                : defaultStatus;
    }

    /**
     * Returns the prefix of the action strings handled by this service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Load the playlist file with the given name; files older than the given maximum age are considered stale.
     *
     * @param fileName        the name of the playlist file
     * @param maxAgeMillisecs maximum age to be considered as valid (if <code>0</code>, load regardless of age)
     * @return the loaded playlist object, or <code>null</code> if it couldn't be loaded
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        PlaylistStatus errStatus;
        try {
            final long start = System.currentTimeMillis();
            // Reads the file; a missing file ends in NOT_FOUND and other I/O failures in
            // ERROR_LOADING.
            loader.load(this, fileName);
            // A cancelled loader yields null without touching the status, leaving whatever
            // onHandleIntent set before; a failed one sets ERROR_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Age is measured from the time reading started, so slow reads do not count against
            // the limit.
            final long age = start - loader.timestamp;
            // A modification time in the future (negative age) is also treated as stale. Example:
            // maxAge 86400000 and a file modified 90000000 ms before start gives STALE.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // The status becomes FRESH and the audio service receives the playlist only after a
            // successful build.
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (final FileNotFoundException e) {
            errStatus = PlaylistStatus.NOT_FOUND;
        } catch (final IOException e) {
            e.printStackTrace();
            errStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errStatus);
        return playlist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Retrieves and returns the cached currently loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Expand the given playlist using the string arrays from the given resource ids.
     *
     * @see Playlist.PlaylistExpander#expand(String[], String[], String[], String[])
     */
    private Playlist expandPlaylist(final Playlist currentPlaylist, final int filesResId, final int titlesResId,
            final int descriptionsResId, final int trackTypesResId) {
        Playlist expandedPlaylist = null;
        final Resources res = getResources();
        if (res == null) {
            return expandedPlaylist;
        }
        // The expanded playlist keeps the id and folder of the one passed in.
        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
        if (expander == null) {
            return expandedPlaylist;
        }
        final String[] files = res.getStringArray(filesResId);
        final String[] titles = res.getStringArray(titlesResId);
        final String[] descriptions = res.getStringArray(descriptionsResId);
        final String[] trackTypes = res.getStringArray(trackTypesResId);
        // Metadata is copied from the source playlist before expanding, so the built result
        // carries it.
        expander.author = currentPlaylist.author;
        expander.description = currentPlaylist.description;
        expander.source = currentPlaylist.source;
        expander.version = currentPlaylist.version;

        // The four arrays are handed over as read; their lengths are not compared here.
        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
        return expandedPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        // An empty or null name, or no playlist, is reported as a save error rather than
        // attempted.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcast error saving playlist
            sendError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left from loading, so a later CANCEL targets this save loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            final Intent savedIntent = new Intent();
            savedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(savedIntent);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcast error saving playlist
            sendError(fileName, null);
        }
    }

    /**
     * Sets status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings != null ? settings.edit() : null;
        if (editor != null) {
            editor.putString("STATUS", status.name());
            // commit writes synchronously so another component calling readStatus right after sees
            // the new value.
            editor.commit();
        }
    }

    /**
     * Broadcasts an error.
     */
    private void sendError(final String fileName, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status goes with every error so receivers can tell a cancel from a failure.
        errorIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            errorIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currStatus = readStatus(context);
        return currStatus == PlaylistStatus.LOADING || currStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currStatus = readStatus(context);
        return currStatus == PlaylistStatus.SAVING || currStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only loading is cancelled on destroy.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String playlistFile = intent.getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME");
            final long maxAge = intent.getLongExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L); // one day
            if (playlistFile == null || "".equals(playlistFile)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                // broadcast error loading playlist
                sendError(playlistFile, null);
                return;
            }
            final Playlist playlist = loadPlaylist(playlistFile, maxAge);
            // Cancellation is checked after loading so a CANCEL that arrived mid-load is reported
            // even if a playlist was built.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                // broadcast playlist loading cancelled
                sendError(playlistFile, null);
                return;
            }

            if (playlist != null) {
                // broadcast playlist loaded
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The cached playlist is replaced before the broadcast, so receivers reading
                // getCurrentPlaylist see the new one.
                setCurrentPlaylist(playlist);
                loadedIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", playlistFile);
                loadedIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            } else {
                // broadcast playlist not loaded
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries STALE, NOT_FOUND or ERROR_LOADING, whichever loadPlaylist recorded.
                notLoadedIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", playlistFile);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // broadcast error expanding playlist
                sendError(null, null);
                return;
            }
            final String playlistId = currentPlaylist.id;
            // Missing resource ids default to 0, which getStringArray rejects with
            // Resources.NotFoundException.
            final int filesResId = intent.getIntExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra(
                    "com.brametix.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra(
                    "com.brametix.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String fileName = intent.getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME");
            // A null file name passes this test; savePlaylist then rejects it with ERROR_SAVING.
            final boolean save = !"".equals(fileName)
                    && intent.getBooleanExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expandedPlaylist;
            // When already cancelled an error is broadcast here and nothing more is done.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // broadcast playlist expanding cancelled
                sendError(null, currentPlaylist.id);
                expandedPlaylist = null;
                return;
            } else {
                expandedPlaylist = expandPlaylist(currentPlaylist, filesResId, titlesResId, descriptionsResId,
                        trackTypesResId);
            }
            // An expander left from an earlier intent that was cancelled also makes this branch
            // return.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // broadcast playlist expanding cancelled
                sendError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The audio service is given the playlist as it was before expansion.
                AudioService.onPlaylistExpanded(currentPlaylist);
                if (expandedPlaylist != null) {
                    // broadcast playlist expanded
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The cache holds the expanded playlist only after a successful expand.
                    setCurrentPlaylist(expandedPlaylist);
                    expandedIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID",
                            expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                if (save) {
                    // Saving runs on the same worker thread, so the SAVED broadcast follows
                    // PLAYLIST_EXPANDED.
                    savePlaylist(expandedPlaylist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // broadcast error expanding playlist
                sendError(null, playlistId);
            }
        } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getCurrentPlaylist();
            final String playlistFile = intent.getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, playlistFile);
        } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String action = intent != null ? intent.getAction() : null;
        // CANCEL is acted on here, on the main thread, because onHandleIntent would only see it
        // after the queued work finishes.
        if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The CANCEL intent is still passed to super below and queued, where onHandleIntent
            // ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
