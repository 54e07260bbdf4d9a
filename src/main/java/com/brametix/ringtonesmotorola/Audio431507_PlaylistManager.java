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
 * External API for loading Playlists asynchronously.
 */
public class Audio431507_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast names share the prefix returned by getActionPrefix(); keep the two in
     * step if the prefix changes.
     */
    static final String ACTION_LOAD = "com.brametix.ringtonesmotorola.Audio431507.PlaylistManager.action.LOAD" ;
    static final String ACTION_SAVE = "com.brametix.ringtonesmotorola.Audio431507.PlaylistManager.action.SAVE" ;
    static final String ACTION_EXPAND = "com.brametix.ringtonesmotorola.Audio431507.PlaylistManager.action.EXPAND" ;
    static final String ACTION_CANCEL = "com.brametix.ringtonesmotorola.Audio431507.PlaylistManager.action.CANCEL" ;
    static final String ACTION_PLAYLIST_LOADED = "com.brametix.ringtonesmotorola.Audio431507.PlaylistManager.broadcast.PLAYLIST_LOADED" ;
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.brametix.ringtonesmotorola.Audio431507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" ;
    static final String ACTION_PLAYLIST_EXPANDED = "com.brametix.ringtonesmotorola.Audio431507.PlaylistManager.broadcast.PLAYLIST_EXPANDED" ;
    static final String ACTION_PLAYLIST_SAVED = "com.brametix.ringtonesmotorola.Audio431507.PlaylistManager.broadcast.PLAYLIST_SAVED" ;
    static final String ACTION_PLAYLIST_ERROR = "com.brametix.ringtonesmotorola.Audio431507.PlaylistManager.broadcast.ERROR" ;

    /**
     * Extra keys use a shorter prefix without "Audio431507", so they differ from the action names
     * on purpose or not; receivers must use these exact strings.
     */
    static final String EXTRA_STATUS = "com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS" ;
    static final String EXTRA_PLAYLIST_ID = "com.brametix.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID" ;
    static final String EXTRA_FILENAME = "com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME" ;
    static final String EXTRA_MAX_AGE = "com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS" ;
    static final String EXTRA_FILES_RESID = "com.brametix.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID" ;
    static final String EXTRA_TITLES_RESID = "com.brametix.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID" ;
    static final String EXTRA_DESCRIPTIONS_RESID = "com.brametix.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ;
    static final String EXTRA_TRACK_TYPES_RESID = "com.brametix.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID" ;
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brametix.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING" ;

    /**
     * Static so the playlist outlives this service instance, which IntentService stops after each
     * queue of work; shared by every caller in the process.
     */
    private static Playlist currentPlaylist ;
    private static final String PREFSFILENAME = "com.brametix.ringtonesmotorola.Audio431507.PlaylistManager" ;
    static final String PREFS_STATUS = "STATUS" ;

    private android.support.v4.content.LocalBroadcastManager broadcastManager ;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
    private volatile Playlist.PlaylistExpander expander ;
    private volatile Playlist.PlaylistLoader loader ;
    /**
     * Set once by ACTION_CANCEL and never reset, so every later intent handled by this same
     * instance is treated as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Creates a PlaylistManager.
     */
    public Audio431507_PlaylistManager()
    {
        super("Audio431507_PlaylistManager") ;
    }

    /**
     * Creates an intent for loading a playlist from the specified filename.
     *
     * @param context
     *      Context used to create the intent.
     * @param filename
     *      Name of the file to open (previously saved playlist).
     * @return Intent that starts the manager with the specified filename to open.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit component plus action, so only this service receives it and onHandleIntent can
        // branch on the action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio431507_PlaylistManager.class) ;

        intent.putExtra(EXTRA_FILENAME, filename) ;
        // A max age of 0 disables the staleness check; without this extra, onHandleIntent falls
        // back to one day (86,400,000 ms).
        intent.putExtra(EXTRA_MAX_AGE, (long)0) ;

        return intent ;
    }

    /**
     * Loads the playlist with the specified filename.
     *
     * @param fileName
     *      Name of the file to load.
     * @param maxAge
     *      Maximum age of the file in milliseconds; 0 or less accepts any age.
     * @return The loaded playlist. null if it cannot be loaded.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        Playlist playlist = null ;

        loader = new Playlist.PlaylistLoader() ;

        if (loader != null)
        {
            try
            {
                // Open the playlist file.
                long currentTime = System.currentTimeMillis() ;
                loader.load(this, fileName) ;

                if ((loader.isCancelled()) || (loader.hasFailed()))
                {
                    // Cancelled or failed.
                    if (loader.hasFailed())
                    {
                        updateStatus(PlaylistStatus.ERROR_LOADING) ;
                    }
                }
                else
                {
                    // A negative delta means the file claims a future modification time; with
                    // maxAge > 0 that is treated as stale too. Example: maxAge 86,400,000 and a
                    // file 90,000,000 ms old gives STALE.
                    long deltaTime = currentTime - loader.timestamp ;

                    if ((maxAge > 0) && ((deltaTime < 0) || (deltaTime > maxAge)))
                    {
                        // Playlist is too old.
                        updateStatus(PlaylistStatus.STALE) ;
                    }
                    else
                    {
                        // Build the playlist from the loaded file.
                        playlist = loader.toPlaylist(this) ;
                        // Status is written before AudioService is notified, so a reader of the
                        // preferences sees FRESH by the time the callback runs.
                        updateStatus(PlaylistStatus.FRESH) ;

                        AudioService.onPlaylistLoaded(playlist) ;
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, letting
                // callers tell "never saved" from "unreadable".
                updateStatus(PlaylistStatus.NOT_FOUND) ;
            }
            catch (IOException e)
            {
                e.printStackTrace() ;
                updateStatus(PlaylistStatus.ERROR_LOADING) ;
            }
        }

        return playlist ;
    }

    /**
     * Reads the current status.
     *
     * @return Current status.
     */
    static PlaylistStatus readStatus(ContextWrapper aContext)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN ;

        // Status lives in preferences so other components can read it without binding to the
        // service; updateStatus writes it with commit, so it is on disk before the next step.
        SharedPreferences prefs = aContext.getSharedPreferences(PREFSFILENAME, MODE_PRIVATE) ;
        if (prefs != null)
        {
            if (prefs.contains(PREFS_STATUS))
            {
                String statusStr = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()) ;
                // valueOf throws if the stored name no longer matches a PlaylistStatus constant,
                // so renaming a constant breaks previously stored values.
                status = PlaylistStatus.valueOf(statusStr) ;
            }
        }

        return status ;
    }

    /**
     * Gets the prefix for manager-related actions/broadcasts.
     *
     * @return The prefix string.
     */
    public static String getActionPrefix()
    {
        return "com.brametix.ringtonesmotorola.Audio431507.PlaylistManager." ;
    }

    /**
     * Gets the current playlist.
     *
     * @return The current playlist, or null if no playlist has been loaded yet.
     */
    static Playlist getCurrentPlaylist()
    {
        return Audio431507_PlaylistManager.currentPlaylist ;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist list)
    {
        currentPlaylist = list ;
    }

    /**
     * Determines if the playlist represented by this object is currently expanding.
     *
     * @return True if the playlist is expanding. False if it is not. Note that this call can be
     * expensive, due to reading preferences.
     */
    static boolean isExpanding(ContextWrapper aContext)
    {
        return (readStatus(aContext) == PlaylistStatus.EXPANDING) ;
    }

    /**
     * Determines if the playlists are loading.
     *
     * @return True if the playlist is loading. False if it is not. Note that this call can be
     * expensive, due to reading preferences.
     */
    static boolean isLoadingOrExpanding(ContextWrapper aContext)
    {
        PlaylistStatus status = readStatus(aContext) ;
        // EXPANDING counts as loading and, below, as saving, because an expand can end in a save.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) ;
    }

    /**
     * Determines if the playlists are saving.
     *
     * @return True if the playlist is saving. False if it is not. Note that this call can be
     * expensive, due to reading preferences.
     */
    static boolean isSavingOrExpanding(ContextWrapper aContext)
    {
        PlaylistStatus status = readStatus(aContext) ;
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) ;
    }

    /**
     * Initializes the instance on creation.
     */
    @Override
    public void onCreate()
    {
        super.onCreate() ;

        // The local broadcast manager must exist before onHandleIntent runs, since every result is
        // sent through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this) ;
    }

    /**
     * Cleans up resources when the instance is destroyed.
     */
    @Override
    public void onDestroy()
    {
        // An in-progress save is left alone so a file being written is not cut off; loads and
        // expands are cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isSaving() || loader.isLoading())
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED ;
                }
            }
        }

        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel() ;
            }
        }

        super.onDestroy() ;
    }

    /**
     * Processes actions.
     *
     * @param intent
     *      Action to process.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction() ;
            if (ACTION_LOAD.equals(action))
            {
                updateStatus(PlaylistStatus.LOADING) ;

                final String fileName = intent.getStringExtra(EXTRA_FILENAME) ;
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 60 * 60 * 24) ;

                // LOADING was already stored, so this overwrites it to keep the stored status from
                // staying LOADING forever.
                if ((fileName == null) || ("".equals(fileName)))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING) ;
                    broadcastError(fileName, null) ;
                }
                else
                {
                    final Playlist list = loadPlaylist(fileName, maxAge) ;

                    // Any cancellation wins over a loaded result; the playlist is then discarded
                    // rather than made current.
                    if ((cancelled) || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled()))
                    {
                        // Cancelled.
                        updateStatus(PlaylistStatus.CANCELLED_LOADING) ;
                        broadcastError(fileName, null) ;
                    }
                    else if (list != null)
                    {
                        if (list != null)
                        {
                            Intent myIntent = new Intent() ;
                            myIntent.setAction(ACTION_PLAYLIST_LOADED) ;
                            myIntent.addCategory(Intent.CATEGORY_DEFAULT) ;

                            // The current playlist is replaced before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist see the new one.
                            currentPlaylist = list ;

                            myIntent.putExtra(EXTRA_FILENAME, fileName) ;
                            myIntent.putExtra(EXTRA_PLAYLIST_ID, list.id) ;

                            broadcastManager.sendBroadcast(myIntent) ;
                        }
                    }
                    else
                    {
                        // If we got here, the open of the playlist failed.
                        Intent intent2 = new Intent() ;
                        intent2.setAction(ACTION_PLAYLIST_NOT_LOADED) ;
                        intent2.addCategory(Intent.CATEGORY_DEFAULT) ;
                        // The status carries the reason (STALE, NOT_FOUND or ERROR_LOADING) set
                        // inside loadPlaylist.
                        intent2.putExtra(EXTRA_STATUS, status.name()) ;
                        intent2.putExtra(EXTRA_FILENAME, fileName) ;

                        broadcastManager.sendBroadcast(intent2) ;
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING) ;

                final Playlist fromList = currentPlaylist ;
                if (fromList == null)
                {
                    // No playlist to expand.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING) ;
                    broadcastError(null, null) ;
                }
                else
                {
                    Playlist expanded = null ;
                    String currentListID = fromList.id ;
                    // Resource IDs default to 0; getStringArray throws Resources.NotFoundException
                    // for 0, so all four extras must be supplied.
                    int filesID = intent.getIntExtra(EXTRA_FILES_RESID, 0) ;
                    int titlesID = intent.getIntExtra(EXTRA_TITLES_RESID, 0) ;
                    int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0) ;
                    int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0) ;
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME) ;
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = ((!"".equals(fileName)) &&
                            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) ;

                    if (cancelled)
                    {
                        // Cancelled.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
                        broadcastError(null, fromList.id) ;
                        return;
                    }
                    else if (fromList != null)
                    {
                        Resources res = getResources() ;
                        if (res != null)
                        {
                            // A new expander replaces any earlier one, so onDestroy and cancel act
                            // only on the latest expand.
                            expander = new Playlist.PlaylistExpander(fromList.id, fromList.folder) ;

                            if (expander != null)
                            {
                                // Load the resource arrays into java arrays.
                                String[] files = res.getStringArray(filesID) ;
                                String[] titles = res.getStringArray(titlesID) ;
                                String[] descriptions = res.getStringArray(descriptionsID) ;
                                String[] trackTypes = res.getStringArray(trackTypesID) ;

                                // Copy the settings of the current playlist to the expander.
                                expander.author = fromList.author ;
                                expander.description = fromList.description ;
                                expander.category = fromList.category ;
                                expander.version = fromList.version ;

                                // Create the playlist.
                                expanded = expander.expand(files, titles, descriptions, trackTypes)
                                        .build() ;
                            }
                        }
                    }

                    // Checked after expanding because cancel() can arrive from the main thread
                    // while expand is running.
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        // Cancelled.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
                        broadcastError(null, currentListID) ;
                    }
                    else if (expanded != null)
                    {
                        // Indicate update was successful.
                        updateStatus(PlaylistStatus.EXPANDED) ;

                        // AudioService receives the original playlist, while currentPlaylist is
                        // switched to the expanded one just below.
                        AudioService.onPlaylistExpanded(fromList) ;

                        if (expanded != null)
                        {
                            Intent intent2 = new Intent() ;
                            intent2.setAction(ACTION_PLAYLIST_EXPANDED) ;
                            intent2.addCategory(Intent.CATEGORY_DEFAULT) ;

                            currentPlaylist = expanded ;

                            intent2.putExtra(EXTRA_PLAYLIST_ID, expanded.id) ;

                            broadcastManager.sendBroadcast(intent2) ;
                        }

                        if (saveAfterExpanding)
                        {
                            // Saving runs on the same worker thread, so status moves EXPANDED,
                            // SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expanded, fileName) ;
                        }
                    }
                    else
                    {
                        // Update failed.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING) ;
                        broadcastError(null, currentListID) ;
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                updateStatus(PlaylistStatus.SAVING) ;

                // Save the indicated playlist to disk.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME)) ;
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles the starting of the manager service by processing the specified intent.
     *
     * @param intent
     *      Action to process.
     * @return Defaults to the value returned by the super class.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent would only see it
            // after the queued work finishes.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true ;
                if (loader != null)
                {
                    // Setting the state directly lets the loader stop mid-operation; the worker
                    // then reads isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf() ;
            }
        }

        // The cancel intent still goes to the super class and is queued; onHandleIntent ignores
        // it.
        return super.onStartCommand(intent, flags, startID);
    }

    /**
     * Saves the indicated playlist to the specified filename.
     *
     * @param playlist
     *      Playlist to save.
     * @param fileName
     *      Name of the file to save.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        // Starts true so every path that does not reach a successful save, including null or empty
        // input, reports an error.
        boolean saveFailed = true ;

        if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
        {
            updateStatus(PlaylistStatus.SAVING) ;

            // Save the current playlist to a file.
            loader = new Playlist.PlaylistLoader(playlist) ;
            if (loader == null)
            {
                return ;
            }

            try
            {
                loader.save(this, fileName) ;
                saveFailed = false ;

                updateStatus(PlaylistStatus.SAVED) ;

                // Indicate save was successful.
                Intent intent2 = new Intent() ;
                intent2.setAction(ACTION_PLAYLIST_SAVED) ;
                intent2.addCategory(Intent.CATEGORY_DEFAULT) ;
                intent2.putExtra(EXTRA_FILENAME, fileName) ;

                broadcastManager.sendBroadcast(intent2) ;
            }
            catch (IOException e)
            {
                e.printStackTrace() ;
            }
        }

        if (saveFailed)
        {
            updateStatus(PlaylistStatus.ERROR_SAVING) ;
            broadcastError(fileName, null) ;
        }
    }

    /**
     * Updates the current status.
     *
     * @param newStatus
     *      New status to save.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
        status = newStatus ;

        SharedPreferences prefs = getSharedPreferences(PREFSFILENAME, MODE_PRIVATE) ;
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit() ;
            if (editor != null)
            {
                editor.putString(PREFS_STATUS, newStatus.name()) ;
                // commit blocks until written, so readStatus in another component sees the new
                // value immediately after.
                editor.commit() ;
            }
        }
    }

    /**
     * Broadcasts an error.
     *
     * @param fileName
     *      Name of file causing the error, if any. Can be null.
     * @param currentListID
     *      ID of the playlist causing the error, if any. Can be null.
     */
    private void broadcastError(String fileName, String currentListID)
    {
        Intent intent2 = new Intent() ;
        intent2.setAction(ACTION_PLAYLIST_ERROR) ;
        intent2.addCategory(Intent.CATEGORY_DEFAULT) ;
        // Uses the field, so callers must call updateStatus before broadcastError to send the
        // right reason.
        intent2.putExtra(EXTRA_STATUS, status.name()) ;
        if (fileName != null)
        {
            intent2.putExtra(EXTRA_FILENAME, fileName) ;
        }
        if (currentListID != null)
        {
            intent2.putExtra(EXTRA_PLAYLIST_ID, currentListID) ;
        }

        broadcastManager.sendBroadcast(intent2) ;
    }
}
