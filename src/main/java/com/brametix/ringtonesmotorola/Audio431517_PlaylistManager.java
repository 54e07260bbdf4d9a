/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result through local broadcasts. Each step records a status both in the
 * volatile field and in private shared preferences, so the static helpers can read it from other
 * components. The loaded or expanded playlist is kept in a static field that EXPAND and SAVE read,
 * so a successful LOAD (or setCurrentPlaylist) must come first. CANCEL arrives through
 * onStartCommand on the main thread and flags the flag, loader and expander that onHandleIntent
 * checks after each long step.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio431517_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.brametix.ringtonesmotorola.Audio431517.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.brametix.ringtonesmotorola.PlaylistManager.";
    /**
     * The preferences file name is the action prefix without its trailing dot.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1);
    private static final String PREFS_KEY_STATUS = "STATUS";

    // default maximum playlist age: one day
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Request actions handled in onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
    /**
     * Read as a long in milliseconds; a value of 0 turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
    /**
     * String-array resource ids for EXPAND; a missing extra reads as 0.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";

    /**
     * Sent through LocalBroadcastManager, each with CATEGORY_DEFAULT, so they reach only receivers
     * in this app process.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

    /**
     * Every broadcast and request action starts with this prefix, so receivers can match on it.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Mirrors the last setStatus call; broadcastError and the NOT_LOADED broadcast read it, so
     * status must be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread and read on the worker thread, hence volatile; nothing here resets it
     * to false.
     */
    private volatile boolean cancelled;

    /**
     * Replaced on every load and every save, so cancellation always targets the most recent
     * operation.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives a single service instance; LOAD and EXPAND replace it, EXPAND and SAVE
     * read it.
     */
    private static Playlist lastPlaylist;
    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any context even
     * when the service is not running, and may see a status left by an earlier run.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio431517_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio431517_PlaylistManager.readStatus(contextWrapper);
        return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio431517_PlaylistManager.readStatus(contextWrapper);
        return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
    }

    public Audio431517_PlaylistManager() {
        super("Audio431517_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a LocalBroadcastManager for this service.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not flagged while status is SAVING, so destroying the service mid-save
        // does not mark the save's loader as cancelled.
        if ( (status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()) ) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ( (expander != null) && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind queued work. The intent still goes to super and
        // reaches onHandleIntent, where CANCEL does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an intent that starts this service to perform action LOAD for {@link Playlist},
     * without a maximum playlist age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio431517_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Max age 0 skips the staleness check; without this extra, onHandleIntent would default to
        // one day.
        intent.putExtra(EXTRA_MAX_AGE, 0l);

        return intent;
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                // commit writes synchronously, so a readStatus right after setStatus sees the new
                // value.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Intent brdIntent;
            String filename, playlistId;

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: with the default 86,400,000 ms, a playlist saved 90,000,000 ms ago is
                // rejected as STALE.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, PLAYLIST_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING; the error broadcast
                // omits the filename when it is null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after the load because onStartCommand or onDestroy can cancel while
                // loadPlaylist runs; the expander check also catches a cancel left from an earlier
                // EXPAND in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {

                    if (playlist != null) {
                        brdIntent = new Intent();
                        brdIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so a receiver calling getCurrentPlaylist gets
                        // the new playlist.
                        lastPlaylist = playlist;
                        brdIntent.putExtra(EXTRA_FILENAME, filename);
                        brdIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(brdIntent);
                    }

                } else {
                    brdIntent = new Intent();
                    brdIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    brdIntent.putExtra(EXTRA_STATUS, status.name());
                    brdIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(brdIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the current playlist; if none is set, it ends with
                // ERROR_EXPANDING and an error broadcast without filename or id.
                Playlist playlistToBeExpanded = lastPlaylist;
                if (playlistToBeExpanded != null) {
                    Playlist expandedPlaylist = null;
                    playlistId = playlistToBeExpanded.id;
                    // An id of 0 from a missing extra is not a valid resource, so the
                    // getStringArray calls below would throw.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename still honours the flag and
                    // savePlaylist later reports ERROR_SAVING; only an empty filename turns saving
                    // off.
                    boolean saveAfterExpanding = (!"".equals(saveToFilename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToBeExpanded.id);
                        return;
                    } else {

                        Resources resources = getResources();
                        if (resources != null) {

                            // The expander starts from the source id and folder, and the metadata
                            // copied below keeps description, author, category and version on the
                            // expanded playlist.
                            expander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.folder);
                            if (expander != null) {
                                String[] playlistSongs = resources.getStringArray(filesResId);
                                String[] playlistTitles = resources.getStringArray(titlesResId);
                                String[] playlistDescriptions = resources.getStringArray(descsResId);
                                String[] playlistTracksTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlistToBeExpanded.description;
                                expander.author = playlistToBeExpanded.author;
                                expander.category = playlistToBeExpanded.category;
                                expander.version = playlistToBeExpanded.version;
                                expandedPlaylist = expander
                                        .expand(playlistSongs, playlistTitles, playlistDescriptions, playlistTracksTypes)
                                        .build();

                            }

                        }

                    }

                    // Checked after expanding because the main thread can cancel the expander
                    // while expand runs.
                    if ( (expander != null) && (expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(playlistToBeExpanded);

                        if (expandedPlaylist != null) {
                            brdIntent = new Intent();
                            brdIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist means a later SAVE writes the
                            // expanded version.
                            lastPlaylist = expandedPlaylist;
                            brdIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(brdIntent);
                        }

                        // Saving runs in the same worker call, so status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveToFilename);
                        }

                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when it loads fresh; otherwise returns null and leaves a status
     * that explains why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loaded = null;
        long now;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // started.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAgeMillis = now - loader.timestamp;
                    // A negative age, meaning a timestamp in the future, also counts as stale;
                    // maxAgeMillis of 0 or less accepts any age.
                    if ((maxAgeMillis > 0) && ((playlistAgeMillis < 0) || (playlistAgeMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        loaded = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    // Stale playlists return earlier, so AudioService hears only about playlists
                    // accepted as fresh.
                    AudioService.onPlaylistLoaded(loaded);

                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException x) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded;
    }

    /**
     * Only a successful save returns early; a null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist being saved, so onStartCommand and onDestroy act
            // on this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent brdIntent = new Intent();
                    brdIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    brdIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(brdIntent);
                    return;
                } catch (IOException x) {
                    x.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the current status, so callers set the status first; filename and playlist id are
     * added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent brdIntent = new Intent();
        brdIntent.setAction(BROADCAST_ERROR);
        brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
        brdIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            brdIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            brdIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(brdIntent);
    }

}
