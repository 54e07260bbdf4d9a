/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step also records a status name in shared
 * preferences, so other components can poll it through readStatus and the is… helpers without a
 * service instance. Loads and saves go through a Playlist.PlaylistLoader. Expands build a
 * Playlist.PlaylistExpander from the static held playlist and four string-array resources, so an
 * expand or save needs a playlist that was loaded first or set with setCurrentPlaylist. Cancel
 * requests are caught in onStartCommand on the main thread and flag the running loader and
 * expander.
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

public class Audio431503_PlaylistManager extends IntentService
{
  /**
   * Command actions and broadcast actions both start with this prefix, and getActionPrefix exposes
   * it to callers.
   */
  private static final String ACTION_PREFIX =
    "com.brametix.ringtonesmotorola.Audio431503.PlaylistManager.";

  private static final String ACTION_CANCEL =
    ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_LOAD =
    ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND =
    ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE =
    ACTION_PREFIX + "action.SAVE";

  /**
   * These broadcasts go out through LocalBroadcastManager, so only receivers registered in the
   * same process get them.
   */
  static final String ACTION_PLAYLIST_LOADED =
    ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  static final String ACTION_PLAYLIST_NOT_LOADED =
    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  static final String ACTION_PLAYLIST_EXPANDED =
    ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  static final String ACTION_PLAYLIST_SAVED =
    ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  static final String ACTION_ERROR =
    ACTION_PREFIX + "broadcast.ERROR";

  private static final String EXTRA_PREFIX =
    "com.brametix.ringtonesmotorola.PlaylistManager.extra.";

  /**
   * EXTRA_FILENAME, EXTRA_PLAYLIST_ID and EXTRA_STATUS appear on outgoing broadcasts, and the
   * private keys appear only on incoming command intents.
   */
  static final String EXTRA_FILENAME =
    EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_FILES_RES_ID =
    EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  /**
   * A value of zero or less turns off the staleness check in loadPlaylist. When the extra is
   * absent, onHandleIntent uses one day (86400000 ms).
   */
  private static final String EXTRA_MAX_AGE_MILLISECS =
    EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  static final String EXTRA_PLAYLIST_ID =
    EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  static final String EXTRA_STATUS =
    EXTRA_PREFIX + "STATUS";

  /**
   * setStatus writes the status name under this file and key, and readStatus reads it back.
   */
  private static final String PREFS_NAME = "com.brametix.ringtonesmotorola.Audio431503.PlaylistManager";
  private static final String PREFS_KEY_STATUS = "STATUS";

  /**
   * Kept static so it outlives a service instance and can be reached by the static accessors.
   * Loading, expanding and setCurrentPlaylist replace it.
   */
  private static Playlist loadedPlaylist;

  private android.support.v4.content.LocalBroadcastManager
  broadcastManager;

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status =
    PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistIo;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;

  public Audio431503_PlaylistManager()
  {
    // The name is given to the worker thread that runs onHandleIntent.
    super("Audio431503_PlaylistManager");
  }

  // Builds an intent that loads the given playlist file.
  static Intent createLoadIntent (Context context,
      String fileName)
  {
    Intent intent = new Intent(ACTION_LOAD, null,
      context, Audio431503_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    // A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  // Loads a playlist from a file.  Returns null if the file is stale, could not
  // be read, or loading was cancelled or failed.
  private Playlist loadPlaylist (String fileName, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    playlistIo = new Playlist.PlaylistLoader();
    if (playlistIo != null)
    {
      try
      {
        // The time is taken before loading. For example, with a max age of 86400000 and a file
        // timestamp 90000000 ms before now, the age exceeds the limit and the result is STALE. A
        // timestamp in the future gives a negative age and is also STALE.
        long now = System.currentTimeMillis();
        playlistIo.load(this, fileName);
        // If the loader was cancelled without failing, no status is set here and null is returned.
        // onHandleIntent then reports the cancellation.
        if (! playlistIo.isCancelled() &&
            ! playlistIo.hasFailed())
        {
          long age = now - playlistIo.timestamp;
          if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = playlistIo.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist before onHandleIntent broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (playlistIo.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException xNotFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException xError)
      {
        xError.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Returns UNKNOWN when no status has been stored. PlaylistStatus.valueOf throws
   * IllegalArgumentException if the stored name matches no constant.
   */
  static PlaylistStatus readStatus (ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains(PREFS_KEY_STATUS))
      {
        String statusName = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusName);
      }
    }

    return status;
  }

  public static String getActionPrefix ()
  {
    return ACTION_PREFIX;
  }

  // Sets the current playlist.
  static void setCurrentPlaylist (Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  // Saves the given playlist to a file.
  private void savePlaylist (Playlist playlistToSave, String fileName)
  {
    boolean saved = false;

    // A null playlist or a null or empty file name skips the write and falls through to
    // ERROR_SAVING and an error broadcast.
    if (playlistToSave != null && fileName != null && ! "".equals(fileName))
    {
      setStatus(PlaylistStatus.SAVING);

      // Prepare to write the playlist to fileName.
      playlistIo = new Playlist.PlaylistLoader(playlistToSave);

      if (playlistIo != null)
      {
        try
        {
          playlistIo.save(this, fileName);

          // The flag is set only after save returns without an IOException, so a failed write ends
          // in ERROR_SAVING.
          saved = true;
          setStatus(PlaylistStatus.SAVED);

          // Notify listeners that the playlist has been saved.
          Intent intent = new Intent();
          intent.setAction(ACTION_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FILENAME, fileName);
          broadcastManager.sendBroadcast(intent);
        }
        catch (IOException xError)
        {
          xError.printStackTrace();
        }
      }
    }

    if (! saved)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * commit() writes synchronously, so a readStatus call made after this returns sees the new
   * value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;

    // Save the status in a place where others can check it.
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor prefsEdit = prefs.edit();
      if (prefsEdit != null)
      {
        prefsEdit.putString(PREFS_KEY_STATUS, status.name());
        prefsEdit.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status name, so receivers can tell a cancellation from a
   * failure. setStatus must therefore run before this call.
   */
  private void broadcastError (String fileName, String playlistId)
  {
    // Notify listeners about the error.
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null)
    {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  // Returns the current playlist.
  static Playlist getCurrentPlaylist ()
  {
    return loadedPlaylist;
  }

  /**
   * These helpers read the stored status, not the field, so they work from any context even when
   * no service instance exists.
   */
  static boolean isExpanding (ContextWrapper context)
  {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding (ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding (ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override public void onCreate()
  {
    super.onCreate();

    // Init the local broadcast manager.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override public void onDestroy()
  {
    // Cancel pending playlist loading or expanding tasks.
    if (status != PlaylistStatus.SAVING)
    {
      if (playlistIo != null && (playlistIo.isLoading() || playlistIo.isSaving()))
      {
        playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Intents arrive here on the worker thread one at a time, in the order they were started.
   */
  @Override protected void onHandleIntent (Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (fileName != null && ! "".equals(fileName))
        {
          // Load the playlist.
          Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

          // Cancellation is checked before the result. A cancel that arrives after a successful
          // load still yields CANCELLED_LOADING and no LOADED broadcast.
          if (cancelled || (playlistIo != null && playlistIo.isCancelled()) ||
              (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist != null)
          {
            // Keep the loaded playlist and notify listeners about it.
            if (playlist != null)
            {
              Intent intentAudioAvailable = new Intent();
              intentAudioAvailable.setAction(ACTION_PLAYLIST_LOADED);
              intentAudioAvailable.addCategory(Intent.CATEGORY_DEFAULT);
              // The held playlist is replaced before the broadcast, so receivers that call
              // getCurrentPlaylist see the new one.
              loadedPlaylist = playlist;
              intentAudioAvailable.putExtra(EXTRA_FILENAME, fileName);
              intentAudioAvailable.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(intentAudioAvailable);
            }
          }
          else
          {
            // Updated playlist is not available.
            Intent intentAudioNotAvailable = new Intent();
            intentAudioNotAvailable.setAction(ACTION_PLAYLIST_NOT_LOADED);
            intentAudioNotAvailable.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is the one loadPlaylist left behind, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            intentAudioNotAvailable.putExtra(EXTRA_STATUS, status.name());
            intentAudioNotAvailable.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(intentAudioNotAvailable);
          }
        }
        else
        {
          // Reached when the file name extra is missing or empty.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        Playlist playlist = null;
        String playlistId = null;

        setStatus(PlaylistStatus.EXPANDING);

        // Expand the already loaded playlist using the given tracks and re-build it.
        Playlist templatePlaylist = loadedPlaylist;
        if (templatePlaylist != null)
        {
          playlistId = templatePlaylist.id;

          // A missing extra becomes 0. Resources.getStringArray throws Resources.NotFoundException
          // for an id that names no array.
          int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // A null file name passes this check, and savePlaylist then turns it into ERROR_SAVING.
          boolean saveAfterExpanding = ! "".equals(fileName) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // Returns before creating an expander, so onDestroy finds only an expander left from an
          // earlier request, if any.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, templatePlaylist.id);
            playlist = null;
            return;
          }
          else if (templatePlaylist != null)
          {
            Resources res = getResources();

            if (res != null)
            {
              // The expander keeps the template's id and folder, and the next lines copy its
              // metadata onto it.
              expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.folder);

              if (expander != null)
              {
                String[] files = res.getStringArray(resIdFiles);
                String[] titles = res.getStringArray(resIdTitles);
                String[] descriptions = res.getStringArray(resIdDescriptions);
                String[] trackTypes = res.getStringArray(resIdTrackTypes);

                // The new playlist takes this metadata from the template so that the expanded
                // playlist carries it.
                expander.author = templatePlaylist.author;
                expander.description = templatePlaylist.description;
                expander.category = templatePlaylist.category;
                expander.version = templatePlaylist.version;

                // Expand the current playlist and build the expanded playlist.
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // A cancellation during expand is reported even if expand produced a playlist, and the
          // held playlist stays the template.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else
          {
            if (playlist != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService is given the template playlist, not the expanded one.
              AudioService.onPlaylistExpanded(templatePlaylist);

              if (playlist != null)
              {
                // Keep the expanded playlist and notify listeners about it.
                Intent intentAudioSource = new Intent();
                intentAudioSource.setAction(ACTION_PLAYLIST_EXPANDED);
                intentAudioSource.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = playlist;
                intentAudioSource.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(intentAudioSource);
              }

              // The save runs on the same worker thread after the EXPANDED broadcast, so listeners
              // get EXPANDED before SAVED.
              if (saveAfterExpanding)
              {
                savePlaylist(playlist, fileName);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // The held playlist is saved. If none is held or the file name is missing, savePlaylist
        // reports ERROR_SAVING.
        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand().
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect while earlier
   * work is still running. The cancel intent is still passed to super, so it is queued and later
   * ignored by onHandleIntent.
   */
  @Override public int onStartCommand (Intent intent, int flags, int startId)
  {
    // Handle the cancel action right away instead of queueing it behind
    // the other commands.
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (playlistIo != null)
        {
          playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

}
