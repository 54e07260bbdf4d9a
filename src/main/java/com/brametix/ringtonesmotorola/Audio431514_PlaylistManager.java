/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. The result is shared through a static current playlist. setStatus keeps
 * the status in a volatile field and also writes it to SharedPreferences, so the static readers
 * such as isLoadingOrExpanding can check it from any context. Cancel intents are acted on in
 * onStartCommand on the main thread, which flags the live loader or expander while onHandleIntent
 * works through the queued load, expand and save intents one at a time. An expand works from
 * currentPlaylist, so a load or setCurrentPlaylist must come first.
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

public class Audio431514_PlaylistManager extends IntentService {
	/**
	 * Assigned in onCreate, and every broadcast is sent through it, so nothing may broadcast
	 * before onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;

	// loading and saving
	private volatile Playlist.PlaylistLoader loader;

	// expanding
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * broadcastError copies this into EXTRA_STATUS, so each error path sets the status before it
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent on the main thread; the load and expand branches check it after their
	 * work returns.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance. It is set by broadcastLoaded, by a successful
	 * expand or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio431514_PlaylistManager() {
		super(Audio431514_PlaylistManager.class.getSimpleName());
	}

	//
	// Creating Intents to call the service
	//

	static Intent createLoadIntent(Context context, String filename) {
		// Create the load intent
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio431514_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
		// maxAgeMillis > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system may pass a null intent when it restarts the service.
		if (null != intent) {
			String action = intent.getAction();
			// Cancel is handled here because the worker thread is busy with the current intent;
			// setting the flags here lets the running load or expand see them.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		// The superclass also queues the cancel intent for onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING, so a save that is under way is not
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (null != loader) &&
				(loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if ((null != expander) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips the load and falls through to ERROR_LOADING
				// below.
				if (null != filename && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename,maxAge);
					// A cancel from any source (the service flag, the loader or the expander)
					// takes priority over a returned playlist.
					if (cancelled || (null != loader) && loader.isCancelled() ||
							(null != expander) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
						return;
					} else {
						if (null != p) {
							broadcastLoaded(filename,p);
							return;
						} else {
							// In this case loadPlaylist has already set NOT_FOUND, STALE or
							// ERROR_LOADING, and that status is sent in a load-specific broadcast
							// instead of the generic error.
							Intent resultIntent = new Intent();
							resultIntent.setAction(COMPLETED_ACTION_LOAD_ERROR);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME,filename);
							broadcastManager.sendBroadcast(resultIntent);
							
							return;
						}
					}
				}
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// Expansion works on a snapshot of the current playlist; without one the branch
				// ends in ERROR_EXPANDING.
				Playlist oldPlaylist = currentPlaylist;
				if (null != oldPlaylist) {
					String playlistId = oldPlaylist.id;
					// A missing extra gives id 0, and Resources.getStringArray throws
					// NotFoundException for an id that does not exist.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty-string test, so saving can be
					// requested; savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) &&
					(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,oldPlaylist.id);
						return;
					} else if (null != oldPlaylist) {
						Resources r = getResources();
						if (null != r) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id,
							oldPlaylist.folder);
							if (null != expander) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] types = r.getStringArray(typesResId);
								
								// Copying the metadata makes the expanded playlist keep the old
								// playlist's category, author, description and version.
								expander.category = oldPlaylist.category;
								
								expander.author = oldPlaylist.author;
								
								expander.description = oldPlaylist.description;
								expander.version = oldPlaylist.version;
								newPlaylist = (expander.expand(files, titles, descriptions,
								types)).build();
							}
						}
					}
					
					if ((null != expander) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (null != newPlaylist) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the old playlist before currentPlaylist is
							// replaced.
							AudioService.onPlaylistExpanded(oldPlaylist);
							
							if (null != newPlaylist) {
								Intent resultIntent = new Intent();
								resultIntent.setAction(COMPLETED_ACTION_EXPAND_DONE);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								// currentPlaylist is set before the broadcast, so a receiver that
								// calls getCurrentPlaylist sees the expanded playlist.
								currentPlaylist = newPlaylist;
								broadcastManager.sendBroadcast(resultIntent);
							}
							
							// The save runs within this same intent and sends its own SAVE_DONE or
							// error broadcast after EXPAND_DONE.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist,filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if it is null, or the filename is missing,
				// the result is ERROR_SAVING.
				savePlaylist(currentPlaylist,filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null on every failure and leaves the reason in status: ERROR_LOADING, NOT_FOUND or
	 * STALE. A cancelled load returns null without changing the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		PlaylistStatus errorStatus = null;
		
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				long startMillis = System.currentTimeMillis();
				// The local copy keeps using the loader created here even while the main thread
				// can reach the field.
				Playlist.PlaylistLoader loader = this.loader;
				loader.load(this,filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// The age is the start time minus the loader's timestamp. For example, a timestamp
				// of 1000 and a start of 90001000 give 90000000, which is more than one day
				// (86400000), so the result is STALE. A negative age means the timestamp is later
				// than now, and it is also treated as stale.
				long elapsedMillis = startMillis - loader.timestamp;

				if ((maxAgeMillis > 0) && ((elapsedMillis < 0) ||
						(elapsedMillis > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				Playlist newPlaylist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the new playlist before broadcastLoaded makes it
				// current.
				AudioService.onPlaylistLoaded(newPlaylist);
				return newPlaylist;
			} catch (FileNotFoundException fnf) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// Only reached through one of the catch blocks.
			setStatus(errorStatus);
		}

		return null;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if ((null != playlistToSave) && (null != filename) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			
			// The new loader replaces the field, and onDestroy leaves it alone while status is
			// SAVING.
			this.loader = new Playlist.PlaylistLoader(playlistToSave);
			
			if (null != this.loader) {
				try {
					this.loader.save(this,filename);

					setStatus(PlaylistStatus.SAVED);
					
					Intent resultIntent = new Intent();
					
					resultIntent.setAction(COMPLETED_ACTION_SAVE_DONE);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_FILENAME,filename);
					
					this.broadcastManager.sendBroadcast(resultIntent);
					
					return;
				} catch (IOException e) {
			        e.printStackTrace();
				}
			}
		}
		
		// Reached when an argument is invalid or when the save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	private void broadcastLoaded(String filename, Playlist p) {
		if (null != p) {
			Intent resultIntent = new Intent();
			resultIntent.setAction(COMPLETED_ACTION_LOAD_DONE);
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Made current before the broadcast, so receivers can read it at once.
			currentPlaylist = p;
			resultIntent.putExtra(EXTRA_FILENAME,filename);
			resultIntent.putExtra(EXTRA_PLAYLIST_ID,p.id);
			broadcastManager.sendBroadcast(resultIntent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();

		resultIntent.setAction(COMPLETED_ACTION_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(resultIntent);
	}

	/**
	 * commit writes synchronously, so a readStatus in another component sees the new value as soon
	 * as this returns, and the value survives a restart of the service.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor ed = prefs.edit();
			if (null != ed) {
				ed.putString(PREFS_KEY_STATUS,newStatus.name());
				ed.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Only the EXPANDING status counts here; isLoadingOrExpanding and isSavingOrExpanding also count an expand as
		// busy.
		return ((PlaylistStatus.EXPANDING == status));
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((PlaylistStatus.LOADING == status) ||
				(PlaylistStatus.EXPANDING == status));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((PlaylistStatus.SAVING == status) ||
				(PlaylistStatus.EXPANDING == status));
	}

	/**
	 * Returns UNKNOWN when no status is stored. valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((null != prefs) && (prefs.contains(PREFS_KEY_STATUS))) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));			
		}
		
		return status;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		Audio431514_PlaylistManager.currentPlaylist = newPlaylist;
	}

	/**
	 * Gives the prefix shared by the action names and the completion broadcast names.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	private static final String ACTION_PREFIX = "com.brametix.ringtonesmotorola.Audio431514.PlaylistManager.";
	/**
	 * Extra keys use a different prefix from the actions.
	 */
	private static final String EXTRA_PREFIX = "com.brametix.ringtonesmotorola.PlaylistManager.";

	private static final String ACTION_LOAD 			= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE 			= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND 		= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL 		= ACTION_PREFIX + "action.CANCEL";
	
	public static final String COMPLETED_ACTION_LOAD_DONE		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String COMPLETED_ACTION_LOAD_ERROR		= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String COMPLETED_ACTION_SAVE_DONE		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String COMPLETED_ACTION_EXPAND_DONE		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String COMPLETED_ACTION_ERROR			= ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_STATUS 					= EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID 				= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME 					= EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID 				= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID 			= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID 		= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID 		= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING 		= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS 		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * Public so other components can open the same preferences file in which the status is kept.
	 */
	public static final String PREFS_NAME						= "com.brametix.ringtonesmotorola.Audio431514.PlaylistManager";
	private static final String PREFS_KEY_STATUS				= "STATUS";
}
