/*
 * Loads a playlist file, expands the loaded playlist from string-array resources and saves it,
 * handling one queued request at a time on the IntentService worker thread. onHandleIntent
 * dispatches on the LOAD, EXPAND and SAVE actions, and each step records a PlaylistStatus both in
 * a volatile field and in shared preferences through setStatus, so the static readStatus helpers
 * can query it from other components. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. The current playlist lives in a static field that is replaced before
 * each success broadcast. A CANCEL action is caught in onStartCommand on the main thread, which
 * flags the running loader and expander so the worker can check them after each step.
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

/*
 * Handling of the playlist loading, expanding and saving tasks
 */
public class Audio431509_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast string used below starts with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.brametix.ringtonesmotorola.Audio431509.PlaylistManager.";
	}	
			 
	/**
	 * Holds the last status given to setStatus; broadcastError and the not-loaded broadcast send
	 * its name, and onDestroy reads it to decide whether to cancel the loader.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// loader and expander are volatile so we can examine them from another thread
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a CANCEL request and read by the worker thread; nothing here
	 * clears it, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Obtained in onCreate, so every broadcast below stays inside the app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives this service instance and other classes can reach it
	 * through getCurrentPlaylist().
	 */
	private static Playlist loadedPlaylist;
	
	public Audio431509_PlaylistManager() {
		super("Audio431509_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Lets other classes replace the shared playlist; the service itself overwrites it after each
	 * successful load and expansion.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader is left alone, so the save in progress is not marked cancelled;
		// otherwise a load or save still running is flagged. The expander is cancelled whatever
		// the status.
		if (status != PlaylistStatus.SAVING) {		
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL can reach a loader
		// or expander the worker is using for an earlier request. The intent is still passed to
		// super, so it is queued too and later ignored by onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context context, String filename) {
	    Intent i = new Intent("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager.action.LOAD", null, context, Audio431509_PlaylistManager.class);
	    i.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
	    // A max age of 0 switches off the staleness check in loadPlaylist; without this extra the
	    // default of 86400000 ms (one day) applies.
	    i.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);  // no maximum age
	    return i;
	}
		 
	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent != null) {
		    final String action = intent.getAction();
		    if ("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager.action.LOAD".equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);
		    	final String filename = intent.getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME");
		    	final long maxAge = intent.getLongExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		    	// A null or empty filename fails at once with ERROR_LOADING, and no loader is
		    	// created.
		    	if (filename == null || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    	} else { 
		    		// the PlaylistStatus is saved by loadPlaylist()
		    		Playlist playlist = loadPlaylist(filename, maxAge);
			    	// Any of the three cancel signals discards the result. The expander checked
			    	// here may be left over from an earlier EXPAND request handled by this
			    	// instance.
			    	if (!cancelled && (loader == null || !loader.isCancelled()) &&
			    		(expander == null || !expander.isCancelled())) {
			    		// A null playlist that was not cancelled already carries STALE, NOT_FOUND
			    		// or ERROR_LOADING from loadPlaylist, and that name is sent in the
			    		// not-loaded broadcast.
			    		if (playlist != null) {
			    			if (playlist != null) {
			    		    	final Intent playlistLoadedIntent = new Intent();
			    				playlistLoadedIntent.setAction("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager.broadcast.PLAYLIST_LOADED");
			    				playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    				// The static playlist is replaced before the broadcast, so
			    				// receivers calling getCurrentPlaylist() see the new one.
			    				loadedPlaylist = playlist;
			    				playlistLoadedIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
			    				playlistLoadedIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", playlist.id);	    					
			    		    	broadcastManager.sendBroadcast(playlistLoadedIntent);		    			
			    			}
			    		} else {
			    	    	final Intent playlistNotLoadedIntent = new Intent();
			    			playlistNotLoadedIntent.setAction("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    			playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);	    			
			    			playlistNotLoadedIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());		    			
			    			playlistNotLoadedIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
			    	    	broadcastManager.sendBroadcast(playlistNotLoadedIntent);		    			    			
			    		}		    			    	
			    	} else {
			    		// Overrides whatever status loadPlaylist set, even FRESH.
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(filename, null);
			    	}
		    	}
		    } else if ("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager.action.EXPAND".equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	// Works on whatever the static field holds, from an earlier LOAD or
		    	// setCurrentPlaylist; if it is null, the error broadcast carries neither filename
		    	// nor id.
		    	final Playlist playlist = loadedPlaylist;		    	
		    	if (playlist != null) {
			    	final String playlistId = playlist.id;
			    	final int filesResId = intent.getIntExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", 0);
			    	final int titlesResId = intent.getIntExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", 0);
			    	final int descriptionsResId = intent.getIntExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			    	final int trackTypesResId = intent.getIntExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			    	final String filename = intent.getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME");
			    	// A null filename passes this test when the flag is true; savePlaylist then
			    	// rejects it with ERROR_SAVING.
			    	final boolean saveToFile = !"".equals(filename) && intent.getBooleanExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			    	Playlist expandedPlaylist;
		    		// A cancel that arrived before expansion returns early, without creating an
		    		// expander or touching the static playlist.
		    		if (cancelled) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlist.id);
				    	expandedPlaylist = null;
				    	return;
			    	} else {
			    		expandedPlaylist = expandPlaylist(playlist, 
			    	  		filesResId, titlesResId, descriptionsResId, trackTypesResId);
			    	}
			    	// Expander cancellation is checked first, so a playlist built just before the
			    	// cancel is dropped and the static field keeps the unexpanded playlist.
			    	if (expander != null && expander.isCancelled()) {	    	
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlistId);
			    	} else if (expandedPlaylist != null) {
				    	setStatus(PlaylistStatus.EXPANDED);
				    	// AudioService receives the source playlist, before the static field is
				    	// switched to the expanded one.
				    	AudioService.onPlaylistExpanded(playlist);
		    			if (expandedPlaylist != null) {
		    		    	final Intent playlistExpandedIntent = new Intent();
		    		    	playlistExpandedIntent.setAction("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    		    	playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				loadedPlaylist = expandedPlaylist;
		    		    	playlistExpandedIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		    		    	broadcastManager.sendBroadcast(playlistExpandedIntent);
		    			}
			    		// The save runs after the EXPANDED broadcast, so the status moves on to
			    		// SAVING and then SAVED or ERROR_SAVING.
			    		if (saveToFile) {
			    			savePlaylist(expandedPlaylist, filename);
			    		}	    		
			    	} else {
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, playlistId);				    	
			    	}
		    	} else {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);		    	
		    	}
		    } else if ("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager.action.SAVE".equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);
		  	    final String filename = intent.getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME");	  	    
		  	    // Saves whichever playlist is current; a null playlist or filename ends in
		  	    // ERROR_SAVING.
		  	    savePlaylist(loadedPlaylist, filename);
		    } else if ("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager.action.CANCEL".equals(action)) {
		    	// the cancel request is handled in onStartCommand()
		    }		    	
		}	
	}

	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable; status is set in every
	 * case except a cancelled open.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {		
		// The time is read before load, so slow reading counts toward the age. Example: with
		// maxAge 86400000 and a stored timestamp 90000000 ms earlier, age exceeds maxAge and the
		// result is STALE and null. A timestamp in the future gives a negative age and is also
		// stale, and maxAge 0 skips the check.
		Playlist playlist = null;
		try {
			// Stored in the volatile field before load starts, so onStartCommand and onDestroy can
			// flag it while it runs.
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A failure after cancellation sets no status here; onHandleIntent then sets
				// CANCELLED_LOADING.
				if (loader.hasFailed() && !loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentTimeMillis - loader.timestamp; 			
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);							
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller's cancel check, so it can see a
						// playlist that is later reported as cancelled.
						AudioService.onPlaylistLoaded(playlist);
					}
				}				
			}
		} catch (FileNotFoundException fnf) {
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ie) {
			ie.printStackTrace();
			playlist = null;
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	return playlist;
	}
	
	private Playlist expandPlaylist(final Playlist playlist, int filesResId, 
		int titlesResId, int descriptionsResId, int trackTypesResId) {	
		Playlist expandedPlaylist = null;
		Resources resources = this.getResources();
		if (resources != null) {
			// Stored in the field before expand runs, so a CANCEL can stop it. Author, version,
			// description and category are copied from the source playlist, and the four arrays
			// are passed in files, titles, descriptions, trackTypes order.
			this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
			if (expander != null) {
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);				
				expander.author = playlist.author;		
				expander.version = playlist.version;
				expander.description = playlist.description;
				expander.category = playlist.category;
				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			}			
		}
		return expandedPlaylist;
	}	
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			try {
				// Replaces the loader field with one wrapping the playlist; onDestroy leaves this
				// loader alone while the status is SAVING. PLAYLIST_SAVED is sent only when save
				// returns without an IOException.
				if ((loader = new Playlist.PlaylistLoader(playlist)) != null) {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
			    	final Intent fileSavedIntent = new Intent();
			    	fileSavedIntent.setAction("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager.broadcast.PLAYLIST_SAVED");
			    	fileSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	fileSavedIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
			    	broadcastManager.sendBroadcast(fileSavedIntent);				
				}
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}			
		}
	}
	
	/**
	 * The field is set first, then persisted with commit(), which writes synchronously, so other
	 * components calling readStatus see the new value before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences sharedPreferences = Audio431509_PlaylistManager.this.getSharedPreferences("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager", MODE_PRIVATE);
    	if (sharedPreferences != null) {
	    	SharedPreferences.Editor editor = sharedPreferences.edit(); 
	    	if (editor != null) {
	    		editor.putString("STATUS", status.name());
	    		editor.commit();
	    	}
	    }
	}
	
	/**
	 * Always sends the current status name, so callers set the status first; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
    	broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * A missing key yields UNKNOWN. Because the value persists in preferences, it reports the last
	 * status written, not whether a service is running now.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = null;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager", MODE_PRIVATE);
		status = (sharedPreferences != null && sharedPreferences.contains("STATUS")) 
				? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
		    	: PlaylistStatus.UNKNOWN;		
		return status;
	}
	
	/**
	 * True while a LOAD or EXPAND request has written its starting status and not yet a later one.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {		
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True only between the start of an EXPAND request and its outcome.
	 */
	static boolean isExpanding(ContextWrapper context) {		
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Lets callers avoid changing the playlist while it is being expanded or written to a file.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {		
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
}
