/*
 * Runs playlist work on the IntentService worker thread for three queued actions: LOAD reads a
 * playlist file and checks its age, EXPAND builds a larger playlist from the loaded one plus four
 * string-array resources, and SAVE writes the loaded playlist to a file. The static loadedPlaylist
 * carries data between these steps, so EXPAND and SAVE depend on an earlier successful LOAD or
 * EXPAND in the same process. Each step records its progress through setStatus, which keeps the
 * value both in a field and in private shared preferences, so the static status queries work
 * without a service instance. Outcomes go out as local broadcasts named from ACTION_PREFIX plus
 * "broadcast". A LOAD that yields no playlist sends PLAYLIST_NOT_LOADED, and other failures and
 * cancellations send a shared ERROR action carrying the status name. A CANCEL intent is acted on
 * in onStartCommand, which flags cancellation and cancels the current loader or expander.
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

public class Audio431508_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance: after stopSelf and a later restart, the playlist
   * that LOAD or EXPAND last produced is still here, and a SAVE with nothing loaded gets null and
   * reports ERROR_SAVING.
   */
  private static Playlist loadedPlaylist;

  /**
   * In-memory copy of the last status passed to setStatus; broadcasts read it for EXTRA_STATUS,
   * and onDestroy reads it to spare a save in progress.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Loader and expander are held in fields so onStartCommand and onDestroy, which run on the main
   * thread, can cancel work running on the worker thread; volatile makes each new object visible
   * across those threads.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Set in onCreate; every broadcast goes through it, so onCreate must have run before any intent
   * is handled.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Set only by a CANCEL intent and not cleared afterwards, so every later LOAD or EXPAND handled
   * by this same instance is reported as cancelled.
   */
  private volatile boolean cancelled;
  
  /**
   * Builds a LOAD intent for this service; the max age of 0 makes loadPlaylist accept the file
   * whatever its timestamp, because any value at or below zero skips the freshness check.
   */
  static Intent loadIntent(Context context, String fileName)
  {
  	Intent intent = new Intent(LOAD_ACTION, null, context, Audio431508_PlaylistManager.class);
  	intent.putExtra(EXTRA_FILENAME, fileName);
  	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
  	return intent;
  }
  
  public static String getActionPrefix()
  {
  	return ACTION_PREFIX;
  }
  
  /**
   * Replaces the playlist that the next EXPAND or SAVE works on.
   */
  static void setLoadedPlaylist(Playlist playlist)
  {
  	loadedPlaylist = playlist;
  }
  
  static Playlist getLoadedPlaylist()
  {
  	return loadedPlaylist;
  }
	
  /**
	 * @param context
	 * @return true if expanding; false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		boolean result = false;
		// Reads the persisted status rather than the field, so it reflects the last setStatus even
		// when called from another component; a status never written reads as UNKNOWN and gives
		// false.
		PlaylistStatus status = getStatus(context);
		result = ((status == PlaylistStatus.EXPANDING));
		return result;
	}
	
  /**
	 * @param context
	 * @return true if loading or expanding; false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		result = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
		return result;
	}
	
	/**
	 * Also true while an EXPAND with the save flag is writing its result, since savePlaylist sets
	 * SAVING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		result = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
		return result;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String prefsName = PREFS_NAME;
		SharedPreferences p = context.getSharedPreferences(prefsName, MODE_PRIVATE);
		// An absent key gives UNKNOWN; a stored name must match a PlaylistStatus constant, or
		// valueOf throws IllegalArgumentException. setStatus writes this key from name().
		if ((p != null) && (p.contains("STATUS")))
		{
			status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
  
  public Audio431508_PlaylistManager()
  {
  	// The name is given to the IntentService worker thread.
  	super("Audio431508_PlaylistManager");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
  	// Runs on the single worker thread, so queued intents are handled one at a time in arrival
  	// order; a null intent is ignored.
  	if (intent != null)
  	{
    	String action = intent.getAction();
    	if (LOAD_ACTION.equals(action))
    	{
    		// LOADING is persisted first so status queries see it for the whole file read.
    		setStatus(PlaylistStatus.LOADING);
    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// The value is used as milliseconds: a missing extra gives the 24-hour default, and
    		// loadIntent's 0 disables the age check.
    		final long maxAgeSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
    		if ((filename != null) && (!"".equals(filename)))
    		{
	    		Playlist playlist = null;
	    		playlist = loadPlaylist(filename, maxAgeSecs);
	    		// Cancellation is checked after loading finishes, from the flag and from both
	    		// workers; a cancelled loader makes loadPlaylist return null without changing the
	    		// status, so this check is what sets CANCELLED_LOADING.
	    		if ((!cancelled) && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
	    		{
		    		if (playlist != null)
		    		{
		    			if (playlist != null)
		    			{
			      		final Intent broadcastIntent = new Intent();
			      		broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PREFIX + ".PLAYLIST_LOADED");
			      		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			      		// Stored before the broadcast so a receiver calling getLoadedPlaylist gets
			      		// this playlist.
			      		loadedPlaylist = playlist;
			      		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			      		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			      		broadcastManager.sendBroadcast(broadcastIntent);
		    			}
		      	}
		    		else
		    		{
		      		// Reached when loadPlaylist returned null without cancellation; EXTRA_STATUS
		      		// then holds the reason, which is NOT_FOUND, STALE or ERROR_LOADING.
		      		final Intent broadcastIntent = new Intent();
		      		broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED");
		      		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		      		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		      		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		      		broadcastManager.sendBroadcast(broadcastIntent);
		    		}
	    		}
	    		else
	    		{
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
	    		}
    		}
    		else
    		{
    			// A null or empty filename never reaches the loader.
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    		}
    	}
    	else if (EXPAND_ACTION.equals(action))
    	{
    		setStatus(PlaylistStatus.EXPANDING);
    		
    		// EXPAND works on whatever LOAD or a previous EXPAND left here; with nothing loaded it
    		// ends as ERROR_EXPANDING with no filename or id extras.
    		Playlist inputPlaylist = loadedPlaylist;
    		if (inputPlaylist != null)
    		{
	    		Playlist resultPlaylist = null;
	    		String loadedPlaylistId = inputPlaylist.id;
	    		
	    		// The four IDs must name string-array resources; they are read only when expansion
	    		// actually runs.
	    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    		String saveFilename = null;
	    		boolean save = false;

	    		saveFilename  = intent.getStringExtra(EXTRA_FILENAME);
	    		// Example: filename "" gives save false whatever the flag, while filename
	    		// "out.pls" with the flag true gives save true.
	    		save = (!("".equals(saveFilename))) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A CANCEL that arrived before this intent started stops it here, before any
					// resources are read.
					if (cancelled)
					{
						resultPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					}
					else
					{
		    		if (inputPlaylist != null)
		    		{
			    		Resources res = getResources();
			    		if (res != null)
			    		{
			    			// Stored in the field before expanding so a concurrent CANCEL can call
			    			// cancel() on it.
			    			expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.folder);
				    		if (expander != null)
				    		{
				    			String[] files = res.getStringArray(filesResId);
				    			String[] titles = res.getStringArray(titlesResId);
				    			String[] descriptions = res.getStringArray(descriptionsResId);
				    			String[] trackTypes = res.getStringArray(trackTypesResId);
				    			// The expander gets the source playlist's id and folder through
				    			// its constructor, and its category, description, author and
				    			// version here.
				    			expander.category = inputPlaylist.category;
				    			expander.description = inputPlaylist.description;
				    			expander.author = inputPlaylist.author;
				    			expander.version = inputPlaylist.version;
								 resultPlaylist =
		      			    expander.expand(files, titles, descriptions, trackTypes).
								    build();
				    		}
			    		}
		    		}
					}
	    		
					// Checked after the build, so a cancel during expansion wins even when a
					// result was produced; the id from before expansion is reported.
					if ((expander != null) && (expander.isCancelled()))
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, loadedPlaylistId);
							return;
						}

		      if (resultPlaylist != null)
		    		{
		      		// Order matters: the status is persisted, AudioService gets the pre-expansion
		      		// playlist, then loadedPlaylist is replaced and PLAYLIST_EXPANDED sent, so a
		      		// later SAVE writes the expanded list.
		      		setStatus(PlaylistStatus.EXPANDED);
		      		
		      		AudioService.onPlaylistExpanded(inputPlaylist);
		      		if (resultPlaylist != null)
		      		{
		      			final Intent broadcastIntent = new Intent();
		      			broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PREFIX + ".PLAYLIST_EXPANDED");
		      			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			      		loadedPlaylist = resultPlaylist;
			      		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
			      		broadcastManager.sendBroadcast(broadcastIntent);
		      		}
			    		if (save)
			    		{
			    			// If "save" is true but the filename wasn't specified,
			    			// an error will be broadcasted by savePlaylist()
			    			savePlaylist(resultPlaylist, saveFilename);
			    		}
		    		}
		    		else
		    		{
		    			// Reached when no playlist was built, for example when resources were
		    			// unavailable.
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, loadedPlaylistId);
	    			}
    		}
    		else
    		{
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    		}
    	}
    	else if (SAVE_ACTION.equals(action))
    	{
    		// Saves the shared playlist, not one carried in the intent; with nothing loaded,
    		// savePlaylist reports ERROR_SAVING.
    		setStatus(PlaylistStatus.SAVING);
    		String filename = null;
    		filename =  intent.getStringExtra(EXTRA_FILENAME);
    		savePlaylist(loadedPlaylist, filename);
    	}
    	else if (CANCEL_ACTION.equals(action))
    	{
    		// Cancellation is handled in onStartCommand()
    	}
    	
  	}
  }

  /**
   * Writes the playlist through a new PlaylistLoader and sends PLAYLIST_SAVED on success; a null
   * playlist, a null or empty filename, or an IOException from save all end as ERROR_SAVING with
   * an ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
		boolean saved = false;
		
  		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
  		{
  			setStatus(PlaylistStatus.SAVING);
  			// Held in the field, where onDestroy leaves it alone while status is SAVING, though a
  			// CANCEL still marks it cancelled.
  			loader = new Playlist.PlaylistLoader(playlist);
  			if (loader != null)
  			{
  				try
  				{
  					loader.save(this, filename);
  					saved = true;
  				}
  				catch (IOException ioe)
  				{
  					ioe.printStackTrace();
  				}
  			}
  			if (saved)
  			{
  				setStatus(PlaylistStatus.SAVED);
      		final Intent broadcastIntent = new Intent();
      		broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PREFIX + ".PLAYLIST_SAVED");
      		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      		broadcastManager.sendBroadcast(broadcastIntent);
  			}
  			else
  			{
  	  		setStatus(PlaylistStatus.ERROR_SAVING);
  				broadcastError(filename, null);
  			}
  		}
  		else
  		{
  			setStatus(PlaylistStatus.ERROR_SAVING);
  			broadcastError(filename, null);
  		}
  }
  
  /**
   * Updates both the field and the shared preferences; commit writes synchronously, so the static
   * queries see the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus status)
  {
  	this.status = status;
  	String prefsName = PREFS_NAME;
		SharedPreferences p = getSharedPreferences(prefsName, MODE_PRIVATE);
		if (p != null)
		{
			SharedPreferences.Editor editor = p.edit();
			if (editor != null)
			{
				editor.putString("STATUS", this.status.name());
				editor.commit();
			}
		}
  }
  
  /**
   * Always carries the current status name; filename and playlist id are added only when non-null,
   * so receivers must check whether they are present.
   */
  private void broadcastError(String filename, String loadedPlaylistId)
  {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PREFIX + ".ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (loadedPlaylistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  @Override
  public void onCreate()
  {
  	super.onCreate();
  	// Created here because onHandleIntent and both broadcast paths rely on it.
  	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(
  		Audio431508_PlaylistManager.this);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
  	// Runs on the main thread before IntentService queues the intent, so a CANCEL takes effect
  	// while an earlier intent is still running on the worker thread instead of waiting behind it.
  	if ((intent != null) && (CANCEL_ACTION.equals(intent.getAction())))
  	{
  		cancelled = true;
    	if (loader != null)
    	{
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	if (expander != null)
    	{
    		expander.cancel();
    	}
    	stopSelf();
  	}
  	// The CANCEL intent is still passed on to IntentService, and its branch in onHandleIntent does
  	// nothing.
  	return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  public void onDestroy()
  {
  	// A loader that is loading or saving is cancelled unless status is SAVING, so a save started
  	// by SAVE or EXPAND is left to finish.
  	if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isLoading()) || (loader.isSaving())))
  	{
    	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
  	}
  	if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
  	{
  		expander.cancel();
  	}
  	super.onDestroy();
  }
  
  /**
   * Returns the parsed playlist only when the load neither failed nor was cancelled and the file
   * is fresh enough; otherwise it returns null and the status holds the reason.
   */
  private Playlist loadPlaylist(String filename, long maxAgeSecs)
  {
  	Playlist p = null;
  	long loadedDate = 0;
  	
  	long maxAgeMilliSecs = maxAgeSecs;
  	
  	loader = new Playlist.PlaylistLoader();
  	if (loader != null)
  	{
      try
      {
        loadedDate = System.currentTimeMillis(); // taken just before loading
        loader.load(this, filename);
        // A cancelled load returns null without touching the status, leaving onHandleIntent to set
        // CANCELLED_LOADING.
        if ((loader.isCancelled()) || (loader.hasFailed()))
        {
        	p = null;
        	if (loader.hasFailed())
        	{
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        else
        {
        	// Named file exists, but is it fresh enough?
        	long age = (loadedDate - loader.timestamp);
        	// Example: a max age of 86,400,000 and a timestamp 3,600,000 ms before loadedDate give
        	// age 3,600,000, so the file is FRESH; an age of 90,000,000, or a negative age from a
        	// future timestamp, is STALE.
        	if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs)))
        	{
        		p = loader.toPlaylist(this);
        		setStatus(PlaylistStatus.FRESH);
        		
        		// AudioService is told only about a fresh file, and before the caller broadcasts
        		// PLAYLIST_LOADED.
        		AudioService.onPlaylistLoaded(p);
        	}
        	else
        	{
        		setStatus(PlaylistStatus.STALE);
        	}
        }
      }
      catch (FileNotFoundException fnfe)
      {
  			// FileNotFoundException is a subclass of IOException, so it must be caught first to
  			// report NOT_FOUND rather than ERROR_LOADING.
  			setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
      	ioe.printStackTrace();
  			setStatus(PlaylistStatus.ERROR_LOADING);
      }
  	}
  	return p;
  }

  /**
   * Prefix for the four intent actions and also for the broadcast actions, which look like
   * ACTION_PREFIX + "broadcast.PLAYLIST_LOADED".
   */
  private static final String ACTION_PREFIX = "com.brametix.ringtonesmotorola.Audio431508.PlaylistManager.";

  /**
   * Name of the preferences file that setStatus writes and getStatus reads.
   */
  private static final String PREFS_NAME = "com.brametix.ringtonesmotorola.Audio431508.PlaylistManager";

  private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
  private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
  private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
  private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

  private static final String EXTRA_FILENAME = "com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.brametix.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.brametix.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brametix.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brametix.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brametix.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brametix.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String BROADCAST_PREFIX = "broadcast";

  /**
   * The product 86,400,000 fits in an int, so computing it in int arithmetic and widening to long
   * cannot overflow; it applies only when a LOAD intent lacks the max-age extra.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // i.e. 24 hours
}
