/*
 * A background service that loads, expands and saves one playlist, reporting each outcome through
 * LocalBroadcastManager. LOAD, EXPAND and SAVE intents are handled one at a time on the worker
 * thread in onHandleIntent. CANCEL is also caught earlier in onStartCommand on the main thread,
 * where it sets a flag, cancels the active loader or expander and stops the service. The loaded or
 * expanded playlist lives in a static field, so EXPAND and SAVE act on whatever the last
 * successful LOAD or EXPAND left there. Every status change also goes to private shared
 * preferences, where the static readStatus helpers read it.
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

public class Audio431500_PlaylistManager extends IntentService
{
	private static final String NAME_PREFIX = "com.brametix.ringtonesmotorola.Audio431500.PlaylistManager.";
	
	/**
	 * Private preferences file that holds the single STATUS key.
	 */
	private static final String PREFS_NAME = "com.brametix.ringtonesmotorola.Audio431500.PlaylistManager";
	
	// Extra keys
	private static final String EXTRA_FILENAME = "com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME";
	
	/**
	 * LOAD reads this with a default of one day when it is absent. createLoadIntent sets it to 0,
	 * which turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * EXPAND reads this and the other resource-id extras with a default of 0 and passes them to
	 * getStringArray.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.brametix.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brametix.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brametix.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brametix.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.brametix.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS";
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brametix.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		
	// Broadcast actions
	private static final String ACTION_PLAYLIST_SAVED = "com.brametix.ringtonesmotorola.Audio431500.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_LOADED = "com.brametix.ringtonesmotorola.Audio431500.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.brametix.ringtonesmotorola.Audio431500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.brametix.ringtonesmotorola.Audio431500.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
	private static final String ACTION_ERROR = "com.brametix.ringtonesmotorola.Audio431500.PlaylistManager.broadcast.ERROR";
	
	// Intent actions
	private static final String ACTION_LOAD = "com.brametix.ringtonesmotorola.Audio431500.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.brametix.ringtonesmotorola.Audio431500.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.brametix.ringtonesmotorola.Audio431500.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.brametix.ringtonesmotorola.Audio431500.PlaylistManager.action.CANCEL";
	
	/**
	 * Static, so it outlives each service instance. It is replaced only by a successful load or
	 * expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
		
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written by CANCEL on the main thread and read by the worker. Nothing in this class sets it
	 * back to false.
	 */
	private volatile boolean cancelled;
	
	public static String getNamePrefix()
	{
		return NAME_PREFIX;
	}
	
	/** Preferences key of the stored status */
	private static final String STATUS = "STATUS";
	
	/**
	 * Mirrors the last value given to setStatus. Error and not-loaded broadcasts carry its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio431500_PlaylistManager()
	{
		super("Audio431500_PlaylistManager");
	}
	/** 
	 * Creates an intent that makes this service load the given playlist
	 * file regardless of its age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio431500_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename );
		// A zero max age makes loadPlaylist skip the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}
	/**
	 * Saves the given playlist to the given file and broadcasts the result.
	 *
	 * @param playlist the playlist to be saved.
	 * 
	 * @param filename the path of the file to write.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		Intent result = null;

		// A null playlist or a null or empty filename leaves result null, which leads to the
		// ERROR_SAVING branch below.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
			
			// Kept in the field so that CANCEL or onDestroy can reach the loader while it saves.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null)
			{
				return;
			}
			
			try
			{
				// On IOException result stays null, so the error broadcast below follows. Other
				// exceptions propagate.
				this.playlistLoader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				
				result = new Intent();
				result.setAction(ACTION_PLAYLIST_SAVED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(result);
			}
			
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// result is non-null only after a successful save has been broadcast.
		if (result == null)
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	@Override
	public void onCreate() 
	{
        super.onCreate();

        // Set before any intent is handled, because onCreate runs before onStartCommand.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left alone, so a save underway is not marked
		// cancelled; loads are cancelled. A running or pending expander is cancelled in every
		// case.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isLoading() || playlistLoader.isSaving())
				{
					playlistLoader.state = 
							Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		if (playlistExpander != null)
		{
			if (playlistExpander.isRunning() || playlistExpander.isPending())
			{
				playlistExpander.cancel();
			}
		}		
		
        super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, one queued intent at a time, in arrival order.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24l * 3600l * 1000l);
				
				// FileName is required
				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
				
					// Any cancellation source outweighs the load result. Because the flag and the
					// expander field persist, a cancel seen earlier by this instance also marks
					// this load as cancelled.
					if (this.cancelled || 
							( this.playlistLoader != null && 
							playlistLoader.isCancelled()) ||
							( this.playlistExpander != null && 
							playlistExpander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					
					else
					{
						if (playlist != null)
						{
							Intent result = new Intent();
	
							result.setAction(ACTION_PLAYLIST_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before broadcasting, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							result.putExtra(EXTRA_FILENAME, filename);
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(result);
						}
						else
						{
							Intent result = new Intent();

							result.setAction(ACTION_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The status carries the reason loadPlaylist recorded, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							result.putExtra(
									EXTRA_STATUS, this.status.name());
							result.putExtra(EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(result);
						}
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the shared field, so a concurrent setCurrentPlaylist does not change
				// the playlist being expanded.
				final Playlist unexpandedPlaylist = currentPlaylist;
				
				String playlistId = null;
				Playlist expandedPlaylist = null;
				
				if (unexpandedPlaylist != null)
				{
					playlistId = unexpandedPlaylist.id;

					final int filesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					
					final int titlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			
					final int descriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					
					final int trackTypesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = 
							intent.getStringExtra(EXTRA_FILENAME);
					
					// Only the empty string turns saving off. A null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							( ( ! "".equals(filename) ) && intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false) );
					
					// A CANCEL already received stops the work before anything is expanded.
					if (cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else if (unexpandedPlaylist != null)
					{
						final Resources resources = getResources();
						
						if (resources != null)
						{
							this.playlistExpander = new 
									Playlist.PlaylistExpander(
											unexpandedPlaylist.id,
											unexpandedPlaylist.folder
											);
		
							if (playlistExpander != null)
							{
								final String[] files = resources.getStringArray(
										filesResId);
								
								final String[] titles = resources.getStringArray(
										titlesResId);
								
								final String[] descriptions = 
										resources.getStringArray(
												descriptionsResId);
								
								final String[] trackTypes = 
										resources.getStringArray(
												trackTypesResId);
								
								// Metadata from the unexpanded playlist is copied onto the
								// expander before expand and build.
								final Playlist.PlaylistExpander expander = this.playlistExpander;
								
								expander.author = unexpandedPlaylist.author;
								expander.description = unexpandedPlaylist.description;
								expander.category = unexpandedPlaylist.category;
								expander.version = unexpandedPlaylist.version;
								
								expandedPlaylist =
										expander.expand(
												files, titles, 
												descriptions, trackTypes)
												.build();
							}
						}
					}
					
					// A cancel that arrives during expand is reported as CANCELLED_EXPANDING, even
					// if a playlist was built.
					if (this.playlistExpander == null || !playlistExpander.isCancelled())
					{
						if (expandedPlaylist != null)
						{
							this.setStatus(PlaylistStatus.EXPANDED);
	
							// AudioService is told about the unexpanded playlist, before
							// currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(unexpandedPlaylist);
						}
	
						if (expandedPlaylist == null)
						{
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
						else
						{
							Intent result = new Intent();
							
							result.setAction(ACTION_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaced before broadcasting, so receivers read the expanded list.
							currentPlaylist = expandedPlaylist;
							result.putExtra(EXTRA_PLAYLIST_ID, 
									expandedPlaylist.id);
							
							broadcastManager.sendBroadcast(result);
							
							// The save runs after the EXPANDED broadcast, so listeners get that
							// broadcast before the SAVED or ERROR broadcast.
							if (saveAfterExpanding)
							{
								// Save the expanded list when requested
								this.savePlaylist(expandedPlaylist, filename);
							}
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);													
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself. A null currentPlaylist or filename ends
				// in ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				
				this.savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}		
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so cancelling takes effect while
		// the worker is still busy.
		if ( intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Store for later checks, if necessary
			this.cancelled = true;
			
			if (playlistLoader != null)
			{
				playlistLoader.state = 
						Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			
			// stopSelf with no start id stops the service whatever other requests are pending,
			// which leads to onDestroy.
			this.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Loads the specified playlist into memory, but does not actually expand
	 * the playlist.
	 *
	 * @param filename the path of the playlist file.
	 * 
	 * @param maxPlaylistAgeMillisecs the maximum number of milliseconds that
	 * the playlist may be old. If this is zero, then the age is not checked.
	 * 
	 * @return the loaded playlist, or null if it could not be loaded or
	 * is too old.
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxPlaylistAgeMillisecs)
	{
		
		// A fresh loader for each load, held in the field so onStartCommand can cancel it.
		this.playlistLoader = new Playlist.PlaylistLoader();
		
		Playlist playlist = null;
		PlaylistStatus status;
		
		if (playlistLoader != null)
		{
			try 
			{
				// Taken before loading, so the playlist's age is measured from when the request
				// started.
				final long currentTimeMillisecs = System.currentTimeMillis();
				
				// Load the playlist data from the file
				playlistLoader.load(this, filename);
				
				// A failed load sets ERROR_LOADING; a cancelled one leaves LOADING. The caller
				// then reports cancellation or PLAYLIST_NOT_LOADED.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					// Nothing usable was read
					if (playlistLoader.hasFailed())
					{
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				else // loaded the playlist ok
				{					
					// For example, a max age of 86,400,000 ms and a file timestamp 25 hours old
					// give an age of 90,000,000, which is over the limit, so the result is STALE.
					// A negative age means the timestamp is in the future.
					long maxPlaylistAge = currentTimeMillisecs -
							playlistLoader.timestamp;
					
					if ((maxPlaylistAgeMillisecs > 0) &&
							((maxPlaylistAge < 0) ||
							(maxPlaylistAge > maxPlaylistAgeMillisecs)))
					{
						// Too old or a clock is set back
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
					else
					{
						// Populate a new Playlist object from the loader
						playlist = playlistLoader.toPlaylist(this);
						
						this.setStatus(PlaylistStatus.FRESH);
						
						// Called only on a fresh load, after the status is set to FRESH.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			}
			catch (FileNotFoundException e) 
			{
				// Both catch branches fall through to setStatus below and return null.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			
			this.setStatus(status);
		}
		
		return playlist;
	}
	
	/**
	 * Stores the current status of the playlist manager in memory and in
	 * the shared preferences.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// commit writes synchronously, so readStatus in other components sees the value once this
		// returns.
		this.status = status;
		
		final SharedPreferences preferences = 
				this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
					
			if (editor != null)
			{
				// Stored as the enum name, which readStatus turns back with valueOf.
				editor.putString(STATUS, status.name());
				
				editor.commit();
			}
		}
	}

	/**
	 * Reads the current status for the playlist manager.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences preferences = 
				cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			// An absent key leaves the result as UNKNOWN.
			if (preferences.contains(STATUS))
			{
				result = PlaylistStatus.valueOf(preferences.getString(
						STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}

	
	
	private void broadcastError(final String filename, final String playlistId)
	{

		final Intent result = new Intent();
		
		result.setAction(ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status names the step that failed or was cancelled.
		result.putExtra(EXTRA_STATUS, this.status.name());	
		
		if (filename != null)
		{
			result.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(result);
	}
	
	/**
	 * Gets the current playlist.
	 *
	 * @return null if there is none
	 */
	static Playlist getCurrentPlaylist()
	{
		// Shared static state, read without synchronisation from any thread.
		return currentPlaylist;
	}
	
	/**
	 * Gets whether the playlist is being expanded.
	 *
	 * @return true if so. False if the playlist is being loaded or if
	 * it is done.
	 */
	static boolean isExpanding(ContextWrapper cw)
	{
		// Reads the stored preferences, not the in-memory field, so it works from any component of
		// the app.
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Gets whether the stored status says that a playlist is being loaded
	 * or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		final PlaylistStatus status = readStatus(cw);
		
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets whether the stored status says that a playlist is being saved
	 * or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		final PlaylistStatus status = readStatus(cw);
		
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
}
