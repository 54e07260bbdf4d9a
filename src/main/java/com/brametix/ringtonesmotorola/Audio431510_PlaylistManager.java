/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, reporting
 * progress as a status persisted in SharedPreferences and results as local broadcasts.
 * onStartCommand handles CANCEL on the main thread by setting a flag and marking the active loader
 * or expander cancelled, while onHandleIntent dispatches LOAD, EXPAND and SAVE one at a time. LOAD
 * and EXPAND replace the static currentPlaylist, and EXPAND and SAVE read it, so they need a prior
 * successful LOAD or a call to setCurrentPlaylist. Other components query progress through
 * getStatus and the is* helpers, which read the persisted status rather than this instance.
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

public class Audio431510_PlaylistManager
    extends IntentService
{
    /**
     * Key under which setStatus stores the enum name and getStatus reads it back.
     */
    private static final String PREF_KEY_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.brametix.ringtonesmotorola.Audio431510.PlaylistManager";
    /**
     * Actions and broadcasts are built from PREFIX, while extras use EXTRA_PREFIX, so callers and
     * receivers must use these constants rather than rebuilding the strings.
     */
    private static final String PREFIX = "com.brametix.ringtonesmotorola.Audio431510.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.brametix.ringtonesmotorola.PlaylistManager.";
    /**
     * Each constant is PREFIX plus a suffix, built once at class initialization, e.g. PREFIX +
     * "action.LOAD".
     */
    public static final String ACTION_LOAD = (new StringBuilder(String.valueOf(PREFIX))).append("action.LOAD").toString();
    public static final String ACTION_SAVE = (new StringBuilder(String.valueOf(PREFIX))).append("action.SAVE").toString();
    public static final String ACTION_EXPAND = (new StringBuilder(String.valueOf(PREFIX))).append("action.EXPAND").toString();
    public static final String ACTION_CANCEL = (new StringBuilder(String.valueOf(PREFIX))).append("action.CANCEL").toString();
    public static final String BROADCAST_ERROR = (new StringBuilder(String.valueOf(PREFIX))).append("broadcast.ERROR").toString();
    public static final String BROADCAST_PLAYLIST_LOADED = (new StringBuilder(String.valueOf(PREFIX))).append("broadcast.PLAYLIST_LOADED").toString();
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = (new StringBuilder(String.valueOf(PREFIX))).append("broadcast.PLAYLIST_NOT_LOADED").toString();
    public static final String BROADCAST_PLAYLIST_SAVED = (new StringBuilder(String.valueOf(PREFIX))).append("broadcast.PLAYLIST_SAVED").toString();
    public static final String BROADCAST_PLAYLIST_EXPANDED = (new StringBuilder(String.valueOf(PREFIX))).append("broadcast.PLAYLIST_EXPANDED").toString();
    public static final String EXTRA_STATUS = (new StringBuilder(String.valueOf(EXTRA_PREFIX))).append("extra.STATUS").toString();
    public static final String EXTRA_MAX_AGE_MILLISECS = (new StringBuilder(String.valueOf(EXTRA_PREFIX))).append("extra.MAX_AGE_MILLISECS").toString();
    public static final String EXTRA_FILENAME = (new StringBuilder(String.valueOf(EXTRA_PREFIX))).append("extra.FILENAME").toString();
    public static final String EXTRA_FILES_RES_ID = (new StringBuilder(String.valueOf(EXTRA_PREFIX))).append("extra.FILES_RES_ID").toString();
    public static final String EXTRA_TITLES_RES_ID = (new StringBuilder(String.valueOf(EXTRA_PREFIX))).append("extra.TITLES_RES_ID").toString();
    public static final String EXTRA_DESCRIPTIONS_RES_ID = (new StringBuilder(String.valueOf(EXTRA_PREFIX))).append("extra.DESCRIPTIONS_RES_ID").toString();
    public static final String EXTRA_TRACK_TYPES_RES_ID = (new StringBuilder(String.valueOf(EXTRA_PREFIX))).append("extra.TRACK_TYPES_RES_ID").toString();
    public static final String EXTRA_PLAYLIST_ID = (new StringBuilder(String.valueOf(EXTRA_PREFIX))).append("extra.PLAYLIST_ID").toString();
    public static final String EXTRA_SAVE_AFTER_EXPANDING = (new StringBuilder(String.valueOf(EXTRA_PREFIX))).append("extra.SAVE_AFTER_EXPANDING").toString();
    /**
     * Static, so it outlives any single service instance for as long as the process lives, and it
     * is shared by every intent the service handles.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader and expander so that cancellation and onDestroy can reach work
     * already in progress on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the NOT_LOADED
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio431510_PlaylistManager()
    {
        super("Audio431510_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio431510_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when loading fails, is cancelled, or finds a stale file. The reason is recorded
     * as a status for stale, missing, failed and I/O-error cases. A loader that reports cancelled
     * returns null and leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs)
    {
        // Replaces any previous loader so that cancellation reaches this load.
        loader = new Playlist.PlaylistLoader();
        if (null != loader)
        {
            Playlist result = null;
            try
            {
                // The time is taken before loading, so the duration of the load does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMs <= 0 || age >= 0 && age <= maxAgeMs)
                    {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it as currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    } else
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                } else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException t)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException t)
            {
                t.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return result;
        }
        return null;
    }

    /**
     * Reads only the persisted value, so it works without a running service; valueOf throws
     * IllegalArgumentException if the stored name matches no enum constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        PlaylistStatus result;
        result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings;
        settings = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != settings && settings.contains(PREF_KEY_STATUS))
            result = PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException during the save all fall
     * through to ERROR_SAVING and an error broadcast; only a completed save returns early after
     * broadcasting SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (null != playlist)
        {
            if (null != filename && !"".equals(filename))
            {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null)
                    return;
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException t)
                {
                    t.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first and the preference is then committed synchronously, so a status
     * query made right after this call already sees the new value, at the cost of blocking the
     * calling thread on disk.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != settings)
        {
            android.content.SharedPreferences.Editor e = settings.edit();
            if (null != e)
            {
                e.putString(PREF_KEY_STATUS, newStatus.name());
                e.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell cancellation from each kind of error;
     * the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        return getStatus(cw) == com.brametix.ringtonesmotorola.PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or expansion has started and not yet recorded a later status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        com.brametix.ringtonesmotorola.PlaylistStatus status = getStatus(cw);
        return status == com.brametix.ringtonesmotorola.PlaylistStatus.LOADING || status == com.brametix.ringtonesmotorola.PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        com.brametix.ringtonesmotorola.PlaylistStatus status = getStatus(cw);
        return status == com.brametix.ringtonesmotorola.PlaylistStatus.SAVING || status == com.brametix.ringtonesmotorola.PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast path depends on this; onCreate runs before onStartCommand and
        // onHandleIntent, so it is set by the time they use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled when the service is torn down.
        if (status != com.brametix.ringtonesmotorola.PlaylistStatus.SAVING && null != loader && (loader.isLoading() || loader.isSaving()))
            loader.state = com.brametix.ringtonesmotorola.Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (null != expander && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null != intent)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is recorded before anything else, so isLoadingOrExpanding reports true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; createLoadIntent always
                // supplies 0.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0x5265c00L);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Any of the three cancellation signals turns the outcome into
                    // CANCELLED_LOADING plus an error broadcast. This includes a loader that
                    // reported cancelled, after which loadPlaylist left the status at LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent intent1 = new Intent();
                                intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                                intent1.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = playlist;
                                intent1.putExtra(EXTRA_FILENAME, filename);
                                intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intent1);
                            }
                            return;
                        }
                        // The NOT_LOADED broadcast carries the status that loadPlaylist recorded,
                        // such as STALE or NOT_FOUND, so receivers can decide what to do next.
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent1.addCategory("android.intent.category.DEFAULT");
                        intent1.putExtra(EXTRA_STATUS, status.name());
                        intent1.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent1);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A missing or empty filename is reported as a loading error without trying to
                // load anything.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                Playlist base = currentPlaylist;
                if (null != base)
                {
                    // The id is kept separately so the error broadcasts below can name the
                    // playlist that was being expanded.
                    String oldId = base.id;
                    // A resource id missing from the intent defaults to 0, and that 0 is passed
                    // straight to getStringArray below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, so the save then depends on the flag
                    // alone, and savePlaylist reports ERROR_SAVING for the null name.
                    boolean performSave = !"".equals(filename);
                    if (performSave)
                        performSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The cancel flag is checked once, before building; a cancel that arrives
                    // during expansion is seen through expander.isCancelled below.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else
                    if (null != base)
                    {
                        Resources resources = getResources();
                        if (null != resources)
                        {
                            // The expanded playlist keeps the base playlist's id and folder, and the
                            // fields copied below carry its metadata forward.
                            expander = new Playlist.PlaylistExpander(base.id, base.folder);
                            if (null != expander)
                            {
                                String filesArray[] = resources.getStringArray(filesResId);
                                String titlesArrays[] = resources.getStringArray(titlesResId);
                                String descriptionsArrays[] = resources.getStringArray(descriptionsResId);
                                String trackTypesArrays[] = resources.getStringArray(trackTypesResId);
                                expander.version = base.version;
                                expander.category = base.category;
                                expander.description = base.description;
                                expander.author = base.author;
                                expanded = expander.expand(filesArray, titlesArrays, descriptionsArrays, trackTypesArrays).build();
                            }
                        }
                    }
                    // Cancellation takes precedence over any result that was built, and the error
                    // names the old id.
                    if (null != expander && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                    } else
                    if (null != expanded)
                    {
                        // The status moves to EXPANDED and currentPlaylist is replaced before the
                        // broadcast, so receivers reading getCurrentPlaylist see the new playlist.
                        // An optional save then moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(base);
                        if (expanded != null)
                        {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent1.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expanded;
                            intent1.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                        if (performSave)
                            savePlaylist(expanded, filename);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldId);
                    }
                } else
                {
                    // Expansion needs a current playlist, so without one it fails at once and
                    // neither id nor filename is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }
            if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds at this moment; savePlaylist sets SAVING
                // again and handles a null playlist or filename as a save error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            // Cancellation is handled in onStartCommand
            if (ACTION_CANCEL.equals(action));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as each intent arrives, before it is queued, so
        // cancellation reaches work already running on the worker thread. Nothing in this class
        // resets cancelled, so a LOAD still handled by this instance afterwards ends as
        // CANCELLED_LOADING.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = com.brametix.ringtonesmotorola.Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still enqueued by the superclass, but onHandleIntent takes no
        // action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
