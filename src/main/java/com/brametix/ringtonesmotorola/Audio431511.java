/*
 * Drives an audio playlist screen with a track list and play, pause, previous, next, shuffle and
 * repeat controls, and per-track commands to set a sound, share, show track info and manage
 * downloads. Playback runs in AudioService, which this activity binds in onStart and unbinds in
 * onStop. Commands go to the service as started-service intents, and its state comes back as local
 * broadcasts handled by AudioServiceReceiver. The playlist is either built at once from resource
 * arrays or loaded and expanded by Audio431511_PlaylistManager, whose results arrive through
 * PlaylistManagerReceiver and are passed to the service through the shared playlist field. Setting
 * a sound first needs write-settings access and then storage permission, and pendingType and
 * pendingIndex carry the request across the dialogs and activity results in between.
 */
package com.brametix.ringtonesmotorola;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click and context-menu listener interfaces of PlaylistAdapter, so the adapter
 * built in updateList reports row taps to onTrackClick and builds row menus through
 * onCreateTrackContextMenu.
 */
public class Audio431511
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	//==============================================
	// Constants
	//==============================================

	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Managed dialog ids passed to showDialog and removeDialog; showTrackInfo uses the literals 2
	 * and 3, which equal these constants, so renumbering them means changing those calls too.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Each code doubles as the pendingType value and as the permission request code, so
	 * onRequestPermissionsResult can tell from the request code which sound type to set; the three
	 * values must stay distinct.
	 */
	private static final int REQUEST_WRITE_STORAGE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_WRITE_STORAGE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_STORAGE_PERMISSION_ALARM = 3;

	/**
	 * Intent extra holding a track index to start on creation; onCreate reads -1 when it is
	 * absent, meaning no explicit track.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * The shuffle and repeat keys live in the named file from getPrefs and store enum names; the
	 * list index, player state and current track keys live in the activity's own getPreferences
	 * file, written by savePosition.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	//==============================================
	// Static variables
	//==============================================

	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker is shared by every instance of this activity and survives recreation.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	//==============================================
	// Member variables - non-Views
	//==============================================

	// Properties

	private int toolbarColor;
	/* track title or status message */
	private String statusText;

	// Services / receivers

	private AudioService audioService;
	/**
	 * Set when the cache service connects and cleared on disconnect; the cache code in this class
	 * tests cacheService for null rather than this flag.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	/**
	 * Each receiver is registered in onStart only while its field is null and is unregistered and
	 * nulled in onStop, so it is registered at most once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Fetched in onCreate; all three receivers register here, so they only hear broadcasts sent
	 * through LocalBroadcastManager in this process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Other helper objects

	private CacheSyncTask cacheSyncTask;

	// Track info dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, read from its ScrollView in onSaveInstanceState and
	 * reapplied in onPrepareDialog after the description text is set.
	 */
	int trackInfoScrollY;
	/**
	 * Fields shown by the track info dialog: setTrackInfo fills them, onSaveInstanceState and
	 * onCreate carry them across recreation, and onPrepareDialog hides each row whose value is
	 * null or empty.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	// Track info being fetched
	AudioItem pendingItem;
	/**
	 * Task fetching info for pendingItem; cancelling the progress dialog or destroying the
	 * activity cancels it.
	 */
	TrackInfoTask trackInfoTask;
	// Last stream info source seen; see isNewHtml()
	volatile String lastBad7Html;

	// Flags

	/* expandable playlist and can refresh */
	private boolean playlistIsExpandable;
	/* if set, start playing track or playlist once the list and service are ready */
	private boolean autoPlay;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retaining;

	// List and menu

	protected RecyclerView recyclerView;
	/**
	 * Kept so savePosition can read the first fully visible row and updateList can scroll back to
	 * it.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action from the options menu; null until onCreateOptionsMenu runs, and null when no
	 * refresh action is needed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation requested before refreshItem existed; onCreateOptionsMenu starts
	 * it once the item is found, and it is saved under StartProgressWhenActionReady.
	 */
	private boolean refreshSpinning;
	/**
	 * True for expandable playlists, which keeps the refresh item in the options menu.
	 */
	private boolean needRefreshAction;

	// Track info dialog

	boolean showingTrackInfo;
	/**
	 * App label id from AppLabels, looked up once in onCreate and used for the fallback share
	 * text.
	 */
	int labelId = -1;

	// Service interaction

	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoadTask playlistLoadTask;
	/**
	 * pendingType and pendingIndex remember which sound type and track index a permission flow is
	 * for; -1 in both means nothing is pending. They are set before any dialog or permission
	 * request and cleared on cancel, denial or completion.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/* player type (Stream or Media) */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast that showToast reuses, so later messages update the text of this one toast.
	 */
	private Toast toast = null;

	// Playlist and audio controls

	private int controlColor = Color.TRANSPARENT | 0xDFFFFFFF;
	/**
	 * Color.TRANSPARENT is 0, so the OR leaves 0xDFFFFFFF for both colors: white with alpha 0xDF,
	 * about 87% opaque, until applyToolbarColors replaces them.
	 */
	private int indicatorColor = Color.TRANSPARENT | 0xDFFFFFFF;
	/* true if service is bound */
	private boolean serviceBound = false;
	/* true if service bind request is pending */
	private boolean bindRequested = false;
	/* true if ringtone commands enabled */
	private boolean ringtoneEnabled = true;
	/* true if notification sound commands enabled */
	private boolean notificationEnabled = true;
	/* true if alarm commands enabled */
	private boolean alarmEnabled = true;
	/* true if share commands enabled */
	private boolean shareEnabled = true;
	/* true if share action button enabled */
	private boolean showShareAction = true;
	/* true if time "blinky" is currently hidden */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity; showTrackInfo and the track info error paths
	 * post their dialog work to it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read once in onCreate.
	 */
	private int rotation = -1;

	// Track to automatically start playing

	/* track number of track to autoplay or -1 */
	private int autoPlayTrack = -1;

	// Views

	private SeekBar seekBar;
	/* elapsed time */
	private TextView currentTimeView;
	/* track length */
	private TextView totalTimeView;
	/* title of currently-playing station or status message */
	private TextView trackTitleView;
	/* play button */
	private ImageButton playButton;
	/* pause button */
	private ImageButton pauseButton;

	//==============================================
	// Member variables - other
	//==============================================

	private ServiceConnection playlistConnection = new ServiceConnection() {

		// Runs each time the playback service binds: it stores the service, syncs the controls,
		// restarts the pause blink, hands over or adopts the playlist, and then consumes any
		// pending autoplay request.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {

			// Save service object
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			// serviceBound is set before updateControls and playTrack run, so playTrack below
			// takes its bound path and updates controls instead of binding a second time.
			serviceBound = true;

			// Update to be in sync with service
			updateControls();

			// Start blinking time if paused
			if (audioService != null) {
				// A paused service playing this playlist shows the elapsed time blinking, matching
				// what AudioServiceReceiver does on a Paused broadcast.
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			}

			// Pass playlist to service
			if (playlist != null && audioService != null) {
				// Three cases: the service has no tracks, so it takes this playlist; it already
				// holds the same playlist, so this screen adopts the service's object with its
				// current index; otherwise the service keeps its own playlist and nothing is
				// handed over.
				Playlist servicePlaylist = audioService.getPlaylist();
				// setAutoResume(false) and retryCount = 0 hand the playlist over without starting
				// playback. Playback starts only through playTrack below.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Reset retryCount to 0
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					// Use the service playlist instead (which may have a saved index)
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoResume(false);

					// Update adapter, if set
					PlaylistAdapter adapter = 
						(PlaylistAdapter)recyclerView.getAdapter();
					// The adapter may not exist yet; updateList creates it later from the adopted
					// playlist field.
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
				// An explicit autoplay track (the AutoPlayTrack extra) wins over plain autoplay,
				// which starts track 0. Both flags are consumed so a later rebind does not replay.
				// It starts only when the service is stopped, or paused on another playlist.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingCurrentPlaylist());
				// Example: launched with AutoPlayTrack 3 while the service is stopped, this plays
				// track 3 and both flags reset; if the service is already playing, nothing starts
				// but the flags still reset.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlay = false;
				}
				else if (autoPlay) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlay = false;
				}
			}

			// Update mode indicators
			updateShuffleIndicator(getShuffleMode());
			// Both modes are read from the preferences file through getShuffleMode and
			// getRepeatMode.
			updateRepeatIndicator(getRepeatMode());
		}

		// Only clears the flag; audioService keeps its reference until onDestroy nulls it.
		@Override
		public final void onServiceDisconnected(ComponentName name) {

			serviceBound = false;
		}

	};

	/**
	 * On connect it stores the cache service and points it at its data files; the download, delete
	 * and cache-sync code use cacheService when set and otherwise start AudioCacheService with an
	 * intent.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {

			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.prefetch("Audio431511_cache.dat");
		}

		// Drops playlistLoadTask together with the binding.
		@Override
		public final void onServiceDisconnected(ComponentName name) {

			cacheBound = false;
			playlistLoadTask = null;
		}

	};

	// Elapsed time blinker for when playback is paused
	private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
		// Each run flips the elapsed-time view between visible and invisible; TitleBlinker decides
		// how often it runs. When blinkVisible is false the view is hidden and the flag becomes
		// true, so the next run shows it again.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// Now toggle blink visibility
				blinkVisible = !blinkVisible;
			}
		}

	});

	// Progress bar and current track time updater for when playback is active
	
	private Runnable progressRunnable = new Runnable() {

		// Polls the service once a second while it plays: reads the position, moves the seek bar
		// and elapsed text, and reposts itself on the seek bar. It stops rescheduling once
		// isPlaying is false, and does nothing after onStop clears seekBar.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Get current position and update seek bar
					// and elapsed time view
					final int pos = audioService.getCurrentPosition();
					// -1 from getCurrentPosition means no position; the bar is given -1, which
					// ProgressBar clamps to 0, and the text shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					// If playing, schedule the next update
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}

	};

	//==============================================
	// Inner classes
	//==============================================

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Handles playback broadcasts from the service, but only while the service plays this
		 * screen's playlist, so events for another playlist never touch these controls.
		 */
		@Override
		public void onReceive(Context ctx, Intent intent) {

			final String action = intent.getAction();

			// Ignore broadcasts unless the service is playing this playlist
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			// The state extra must hold an exact PlaybackState name, since Enum.valueOf throws on
			// null or unknown text.
			if ("com.brametix.ringtonesmotorola.broadcast.STATE_CHANGED".equals(action)) {
				final String stateStr = intent.getStringExtra(
						"com.brametix.ringtonesmotorola.extra.STATE");
				intent.getIntExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
					// Preparing zeroes the bar and time, stops the blink and shows the pause
					// button while the new track loads.
					case Preparing:
						// Get info from service about stream and update title
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					// Paused keeps the position on screen and starts the elapsed-time blink; a
					// later Preparing, Playing or Stopped state stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					// Stopped blanks the title unless it already shows the no-track text.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null && (!statusText.equals(
								getString(R.string.no_track)))) {
							// clear display
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Redraws every row so the list reflects the new playback state.
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				// NOTE: This marks all items as dirty and reruns layout on
				// all views, which is a little heavy handed.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.brametix.ringtonesmotorola.broadcast.POSITION_CHANGED".equals(action)) {
				// POSITION_CHANGED sends a position in the same units the seek bar range uses,
				// formatted by TimeFormatter for the elapsed text.
				if (seekBar != null) {
					final int position = intent.getIntExtra(
							"com.brametix.ringtonesmotorola.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.brametix.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// A missing or empty text shows the no-track string; a non-empty text is replaced
				// with an empty one when the service is stopped and the title holds anything other
				// than the no-track string.
				String text = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && (!statusText.equals(
								getString(R.string.no_track)))) {
							// Prevent overwriting status message
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.brametix.ringtonesmotorola.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.brametix.ringtonesmotorola.broadcast.ERROR".equals(action)) {
				// ERROR shows the service's message in the title only when one is sent.
				String errMsg = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.ERROR_MESSAGE");
				if (errMsg != null) {
					setTrackTitle(errMsg);
				}
			}
		}

	}

	/**
	 * Receives the result broadcasts of SetRingtoneService; both actions are matched and need no
	 * further work here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {

			String action = intent.getAction();
			if ("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.brametix.ringtonesmotorola.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
		}

	}

	/**
	 * Handles results from Audio431511_PlaylistManager; the loaded or expanded playlist is not in
	 * the intent but is read from the manager's static getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {

			String action = intent.getAction();
			// serviceIsPlaying is computed from the old playlist before the field is replaced:
			// false with no service, true when the service has no playlist, otherwise whether the
			// service's playlist is the same as the one this screen showed. Only then does the new
			// playlist go to the service.
			if ("com.brametix.ringtonesmotorola.Audio431511.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service should receive the new playlist
				boolean serviceIsPlaying = 
					audioService == null
					? false : audioService.getPlaylist()==null
					? true : audioService.getPlaylist().isSameAs(playlist);
				// Get current repeat and shuffle modes
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist pl = Audio431511_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					// The saved shuffle and repeat modes override whatever the loaded playlist
					// carried, so a reload keeps the user's choice.
					playlist = pl;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					// syncPlaylist copies the service's current track index and state into the new
					// playlist before updateList draws it.
					syncPlaylist(playlist);
					updateList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded playlist is saved back through the manager; the expand
					// request already asks the manager to save after expanding.
					requestSavePlaylist();
					if (serviceIsPlaying) {
						audioService.setPlaylist(playlist);
						// Reset retryCount to 0
						audioService.retryCount = 0;
					}
					updateControls();
					// Update UI
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (titleBlinker != null) {
									titleBlinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.brametix.ringtonesmotorola.Audio431511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No playlist to load, so expand it
				expandPlaylist();
			}
			else if ("com.brametix.ringtonesmotorola.Audio431511.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Whether the service should receive the new playlist
				boolean serviceIsPlaying = 
					audioService == null
					? false : audioService.getPlaylist()==null
					? true : audioService.getPlaylist().isSameAs(playlist);
				// Get current repeat and shuffle modes
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist pl = Audio431511_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncPlaylist(playlist);
					updateList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (serviceIsPlaying) {
						audioService.setPlaylist(playlist);
						// Reset retryCount to 0
						audioService.retryCount = 0;
					}
				}
				// Runs whether or not a playlist came back, so the refresh spinner ends after
				// every expand result.
				stopRefreshAnimation();
			}
			else if ("com.brametix.ringtonesmotorola.Audio431511.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.brametix.ringtonesmotorola.Audio431511.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stat = intent.getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS");
				if (stat != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stat);
					switch (status) {
						// ERROR_EXPANDING stops the spinner and then falls into the ERROR_LOADING
						// case, which does nothing more; the status extra must name a
						// PlaylistStatus constant or valueOf throws.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							// ignored
							break;
						default:
							break;
					}
				}
			}
		}

	}

	/**
	 * Background pass that reconciles the cache service's per-track records with files on disk,
	 * the cache settings and the service's playback state, and returns whether any record changed.
	 * owner must be set before execute, since doInBackground reads everything through it.
	 */
	final class CacheSyncTask extends AsyncTask<Object,Object,Object> {

		Audio431511 owner;

		@Override
		protected final Object doInBackground(Object[] files) {

			final Playlist pl = owner.playlist;
			boolean changes = false;
			if (pl != null
					&& owner.cacheService != null) {
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
				// With a service, each track's cached flag and state are reconciled, queued
				// downloads may start, and the playing track's state is written from the service.
				if (owner.audioService != null) {
					// We have an audio service
					boolean playing = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// Get current song item
					AudioItem playItem = 
							playing ? owner.audioService.getCurrentItem() : AudioItem.empty();
					// playItem is the service's current item only when the service holds this same
					// playlist, otherwise AudioItem.empty(); the loop ends early if the task is
					// cancelled.
					final int n = owner.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						final AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							final boolean sameTrack = item.isSameAs(playItem);

							// Process downloaded and cached items
							if (owner.cacheService.hasItem(url)) {
								final CacheItem citem = owner.cacheService.getCacheItem(url);
								// A record marked cached loses the flag when caching is off or its
								// file is missing.
								if (citem.cached) {
									// Cached file missing or caching disabled
									if (!keepCached
											|| !owner.isCachedFile(citem.fileName)) {
										owner.cacheService.setItemFlag(url, false);
										changes = true;
									}
								}
								else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download not yet flagged becomes cached if
									// caching is on and the file exists, otherwise its state
									// resets to NONE; either way a change is recorded.
									if (keepCached
											&& owner.isCachedFile(citem.fileName)) {
										owner.cacheService.setItemFlag(url, true);
									}
									else {
										owner.cacheService.setItemState(
												url, CacheItem.CacheState.NONE);
									}
									changes = true;
								}
								// state is read after the updates above, from the same CacheItem
								// object.
								final CacheItem.CacheState state = citem.state;
								// With auto download on, queued tracks that are cacheable and not
								// live streams start downloading; a track marked playing or
								// streaming that the service is not playing becomes STOPPED.
								// Example: the service moved from track 2 to track 3, so track 2's
								// STREAMING record becomes STOPPED here and track 3 gets its state
								// below.
								if (queueDownloads
										&& state == CacheItem.CacheState.QUEUED) {
									// Start queued downloads automatically
									if (item.isCacheable()
											&& !item.type.isLiveStream()) {
										owner.cacheService.startDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!playing || !sameTrack)) {
									// Item is no longer playing
									owner.cacheService.setItemState(
											url, CacheItem.CacheState.STOPPED);
									changes = true;
								}
							}
							// Sync the playing item with the service
							if (playing && sameTrack) {
								// The service's current track is mirrored: playing becomes
								// STREAMING or PLAYING, paused becomes PAUSED, and any other state
								// leaves the record alone and moves to the next track.
								CacheItem.CacheState newState;
								if (owner.audioService.isPlaying()) {
									newState = owner.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
								}
								else if (owner.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								}
								else {
									continue;
								}
								owner.cacheService.setItemState(
										url, newState);
								changes = true;
							}
						}
					}
				}
				else {
					// No audio service
					final int n = owner.playlist.size();
					// Without a service only the cached flag and DOWNLOADED records are
					// reconciled; playback states are left as they are.
					for (int i = 0; i < n && !isCancelled(); i++) {
						final AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							if (owner.cacheService.hasItem(url)) {
								final CacheItem citem = owner.cacheService.getCacheItem(url);
								// A cached record that is still valid is skipped; otherwise its
								// flag is cleared and a change is counted.
								if (citem.cached) {
									if (keepCached
											&& owner.isCachedFile(citem.fileName)) {
										continue;
									}
									owner.cacheService.setItemFlag(url, false);
								}
								else {
									// Non-cached records are handled only in the DOWNLOADED state.
									if (citem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCached
											&& owner.isCachedFile(citem.fileName)) {
										owner.cacheService.setItemFlag(url, true);
									}
									else {
										owner.cacheService.setItemState(
												url, CacheItem.CacheState.NONE);
									}
								}
								changes = true;
							}
						}
					}
				}
			}
			// The Boolean tells onPostExecute whether the list needs redrawing.
			return new Boolean(changes);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread and redraws the whole list only when the task was not cancelled,
		 * something changed and the list still exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {

			final Boolean b = (Boolean)result;
			final boolean changes = b.booleanValue();
			if (isCancelled()
					|| !changes) {
				return;
			}
			// Update the current adapter directly
			if (owner.recyclerView == null) {
				return;
			}
			final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

	}

	//==============================================
	// Private methods
	//==============================================

	/**
	* Get a "Listening to" text with the track title and,
	* where available, artist, album, year and (for remote
	* items) the URL.
	*/
	private String getListeningToText(AudioItem item) {

		// Builds the name from the title plus a parenthesised list of artist, album and year,
		// joined by commas and skipping empty parts. Example: title Song, artist Band, no album
		// and a year gives Song (Band, year); a remote item then gets a space and its URI. With no
		// title the URI alone is the name, and a null item leaves an empty name inside the
		// listening_to string.
		String stationName = "";
		if (item != null) {
			String temp;
			temp = item.title;
			if (temp != null && temp.length() > 0) {
				stationName = temp;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Check for artist, album, year
				if (hasArtist || hasAlbum || hasYear) {
					stationName += " (";
					if (hasArtist) {
						stationName += artist;
						if (hasAlbum) {
							stationName += ", ";
							stationName += album;
						}
						if (hasYear) {
							stationName += ", ";
							stationName += year;
						}					
					}
					else {
						if (hasAlbum) {
							stationName += album;
							if (hasYear) {
								stationName += ", ";
								stationName += year;
							}
						}
						else if (hasYear) {
							stationName += year;
						}
					}
					stationName += ")";
				}
				// Only titled items get the URI appended; the untitled branch below already uses
				// it as the whole name.
				if (item.isRemote()) {
					if (stationName.length() > 0) {
						stationName += " ";
					}
					stationName += (item.uri);
				}
			}
			else {
				temp = item.uri;
				if (temp != null && temp.length() > 0) {
					stationName = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, stationName);
	}

	private void checkWriteStoragePermission(final int type, final int pos) {

		// The pending pair is stored first because the rationale dialog and the permission
		// callback run later and need the type and index. When permission is already granted, the
		// sound is set at once and the pair is cleared.
		pendingType = type;
		pendingIndex = pos;

		// Permission to write to external storage
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(
				this, permission) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

				// Show an explanation; the permission is requested
				// if the user confirms
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// OK requests the permission with pendingType as request code; Cancel
						// falls through to default and clears the pending pair.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Result arrives in onRequestPermissionsResult()
								final String[] perms = new String[] {
									Manifest.permission.WRITE_EXTERNAL_STORAGE };
								ActivityCompat.requestPermissions(
										Audio431511.this, perms, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Cancel and clear
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(final DialogInterface dlgIntf) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			}
			else {
				// No explanation needed; request the permission;
				// type is used as the request code
				final String[] perms = new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(
						this, perms, type);
			}
		}
		else {
			// type must be one of the three REQUEST_WRITE_STORAGE codes; any other value sets
			// nothing and only clears the pair.
			switch (type) {
				case REQUEST_WRITE_STORAGE_PERMISSION_RINGTONE:
					setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_STORAGE_PERMISSION_NOTIFICATION:
					setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_STORAGE_PERMISSION_ALARM:
					setAsSound(pos, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as its
	 * MAX_AGE_MILLISECS extra; onCreate passes 0 when a track info dialog is involved. The answer
	 * comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
	 * latter triggers expandPlaylist.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {

		// Send load request to playlist manager;
		// gets notified of result via receiver
		Intent pmi = new Intent("com.brametix.ringtonesmotorola.Audio431511.PlaylistManager.action.LOAD", null,
				this, Audio431511_PlaylistManager.class);
		pmi.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", 
				"Audio431511_playlist.json");
		pmi.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(pmi);		
	}

	/**
	 * Fills the dialog fields from an item and optional stream metadata. Non-empty metadata puts
	 * its song title under the item title after two line separators and builds a five-line stream
	 * block: online or offline, current and unique listeners, peak, maximum, and bitrate. Artist,
	 * album and year are set empty on every call, so onPrepareDialog hides those rows.
	 */
	private void setTrackInfo(final AudioItem item, final ShoutcastMetadata mdata) {

		// Format media info
		final String line = System.getProperty("line.separator");
		// Compared by reference with the shared empty instance, so only metadata other than that
		// instance builds the stream block.
		if (mdata != null && mdata != ShoutcastMetadata.empty()) {
			final StringBuilder bld = new StringBuilder();
			// Show title and separate Shoutcast metadata from the rest
			trackInfoTitle = mdata.getSongTitle().length() > 0
					? item.title + line + line + mdata.getSongTitle()
					: item.title;
			// Build format for Shoutcast stream info
			bld.append(mdata.status != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline));
			bld.append(line);
			bld.append(getString(R.string.metadata_current_listeners,
					new Integer(mdata.currentListeners),
					new Integer(mdata.uniqueListeners)));
			bld.append(line);
			bld.append(getString(R.string.metadata_peak_listeners,
					new Integer(mdata.peakListeners)));
			bld.append(line);
			bld.append(getString(R.string.metadata_max_listeners,
					new Integer(mdata.maxListeners)));
			bld.append(line);
			bld.append(getString(R.string.metadata_bitrate,
					new Integer(mdata.bitrate)));
			trackInfoShoutcast = bld.toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Show the track info dialog for the given item; the dialog
	 * work is posted to the handler.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata mdata) {

		// End current task and clear pending item
		trackInfoTask = null;
		// Called from the info task callbacks and from the same-source path in onPrepareDialog.
		// Clearing the task and pending item first makes the progress dialog's cancel listener a
		// no-op for a finished fetch.
		pendingItem = null;
		if (handler != null) {
			// The posted work removes the progress dialog (id 3), fills the fields, resets the
			// scroll to the top and shows the info dialog (id 2); showingTrackInfo is set before
			// showDialog because onPrepareDialog fills the view only while it is true.
			handler.post(new Runnable() {

				@Override
				public final void run() {

					// Dismiss Getting Track Info dialog
					removeDialog(3);

					// Set track info for dialog
					setTrackInfo(item, mdata);
					trackInfoScrollY = 0;

					// Show Track Info dialog
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}

			});
		}
	}

	/**
	 * SHUFFLE only retints the current icon with controlColor; every other mode resets the shuffle
	 * icon and tints it with indicatorColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

		final ImageButton shuffleIndicator = 
			(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(
							indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(
							controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(
							indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist, shuffling it when switching on, then to the
	 * service's playlist, which is shuffled only when isSameAs reports it differs from the local
	 * one. The mode is stored by name so getShuffleMode returns it after restarts, and a non-empty
	 * message is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, 
			String message) {

		// Save shuffle mode locally
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// Save shuffle mode in service
		final Playlist servicePlaylist = audioService != null
				? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// Shuffle if we need to and the playlists
			// don't have the same ID
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist != null ? !servicePlaylist.isSameAs(playlist) : true)) {
					servicePlaylist.shuffle();
				}
			}
		}
		// Update indicator
		updateShuffleIndicator(mode);
		// Save state
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so the mode is on disk before the toast appears.
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in indicatorColor, ONE_TRACK the repeat-one icon in
	 * controlColor, and ALL_TRACKS the plain icon whose final tint is controlColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		final ImageView repeatIndicator = 
			(ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(
							controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					final int color = ThemeUtils.getAttrColor(
							this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(color);
					repeatIndicator.setColorFilter(
							controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on the local playlist, then persists it by name in the same
	 * way as setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		// Save repeat mode in service and locally
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// Update indicator
		updateRepeatIndicator(mode);
		// Save state
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener receives both OK and Cancel taps, told apart by its which argument; the cancel
	 * listener covers dismissal without a button, such as back.
	 */
	private void showConfirmDialog(final String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this)
				 .setMessage(message)
				 // Shows the OK button
				 .setPositiveButton(android.R.string.ok, clickListener)
				 // Shows the Cancel button
				 .setNegativeButton(android.R.string.cancel, clickListener)
				 .setOnCancelListener(cancelListener)
				 .create().show();
	}

	/**
	 * Shows exactly one of play and pause: pause only when playing is true and the service holds
	 * this playlist. Example: the service plays another playlist, so updatePlayPauseButtons(true)
	 * still shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		boolean currentlyPlaying = 
			(playing && isPlayingCurrentPlaylist()) ? true : false;
		// Play button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(currentlyPlaying
					? View.GONE : View.VISIBLE);
		}
		// Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(currentlyPlaying
					? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Preference file for the shuffle and repeat modes, separate from the activity preferences
	 * savePosition uses.
	 */
	private SharedPreferences getPrefs() {

		return getSharedPreferences(
			"com.brametix.ringtonesmotorola.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored enum name, defaulting to OFF. valueOf never returns null, so the playlist
	 * and service fallback below runs only when getPrefs returns null; a stored name that is not a
	 * RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		final SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString(
						PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
		if (mode == null) {
			// playlist member var overrides service
			mode = playlist != null
					? playlist.repeatMode
					: audioService != null
					? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		final SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString(
						PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (mode == null) {
			// playlist member var overrides service
			mode = playlist != null
					? playlist.shuffleMode
					: audioService != null
					? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the list row, the playlist's playback state name and its current index; nothing is
	 * saved before layoutManager exists.
	 */
	private void savePosition() {

		// Save current track, playlist state,
		// and list position
		if (layoutManager != null) {
			final int index = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
			// which is saved as 0. Example: row 4 half visible and row 5 fully visible saves 5.
			final int posToSave = index != -1 ? index : 0;
			final SharedPreferences prefs =
				getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, posToSave);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, 
								playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, 
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The gate most UI updates use: true only when both the service and the local playlist exist
	 * and the service's playlist is the same as this one.
	 */
	private boolean isPlayingCurrentPlaylist() {

		return (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())) ? true : false;
	}

	/**
	 * Settings.System.canWrite exists from API 23 (Android 6.0); earlier versions skip the check
	 * and report true.
	 */
	private boolean canWriteSettings() {

		if (android.os.Build.VERSION.SDK_INT >=
				android.os.Build.VERSION_CODES.M) {

			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device without
	 * telephony, which blocks setting a ringtone and hides its menu entry.
	 */
	private boolean isPhoneDevice() {

		// Determine whether we're running on a phone or not
		TelephonyManager tm =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null
				|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Playlist and audio controls

	private void startRefreshAnimation() {

		// With the menu item present, expanding its action view starts the animation; without it,
		// refreshSpinning defers the start until onCreateOptionsMenu finds the item.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else {
			// Set flag to start animation after options menu is created
			refreshSpinning = true;
		}
	}

	/**
	 * The deferred flag is cleared even when there is no item to collapse.
	 */
	private void stopRefreshAnimation() {

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Looks the seek bar up again if onStop cleared it, then zeroes it and the elapsed text.
	 */
	private void resetProgress() {

		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Builds an empty playlist shell with this activity's folder, source, saved modes and
	 * class-name id, parks it in the manager's static holder, and starts the manager with the four
	 * resource array ids and the playlist file name; the result arrives as PLAYLIST_EXPANDED or an
	 * ERROR broadcast.
	 */
	private void expandPlaylist() {

		// Create a background intent to expand the playlist
		// independently; listen for a result via a receiver
		Intent pmi = new Intent("com.brametix.ringtonesmotorola.Audio431511.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio431511_PlaylistManager.class);
		// The expander gets no tracks here; the track resources go to the manager as array ids in
		// the extras below.
		Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
		exp.folder = "Audio431511/playlist_858441_417767_431511";
		exp.source = Playlist.PlaylistSource.AUTOMATIC;
		// Use current settings
		exp.shuffleMode = getShuffleMode();
		exp.repeatMode = getRepeatMode();
		// Sets owner class name to this Activity
		exp.id = getClass().getName();
		// Save playlist to be retrieved via PlaylistManager
		Audio431511_PlaylistManager.setCurrentPlaylist(exp.build());
		// Put expansion extras
		pmi.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio431511_track_files);
		pmi.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio431511_track_titles);
		pmi.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio431511_track_descriptions);
		pmi.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio431511_track_types);
		pmi.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", 
				"Audio431511_playlist.json");
		// Asks the manager to write the expanded playlist to the same file name that
		// requestPlaylistLoad reads.
		pmi.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(pmi);
		// Spin until the receiver reports the expanded playlist
		startRefreshAnimation();			
	}

	/**
	 * Brings every control in line with the service. When the service plays this playlist and is
	 * prepared, it sets the bar range to the duration, sets the position and both time texts, and
	 * starts progress polling if playing; unprepared, the bar sits at 0. Otherwise the bar is
	 * disabled, both times show 0:00, the title shows no_track and the blink stops.
	 */
	private void updateControls() {

		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null
					&& isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// Set title if there is no view or no track title yet
					if (trackTitleView == null
							|| statusText == null || statusText.equals(
								getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// -1 from getDuration shows 0:00 as the total.
					final int total = audioService.getDuration();
					setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");
					// If playing, update progress bar
					if (audioService.isPlaying()) {
						// Starts the self-repeating progress tick from progressRunnable.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each update; user drags seek the service only while it
				// plays this playlist, but the elapsed text follows the thumb whenever a service
				// is known.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(final SeekBar seekBar,
							final int progress, boolean fromUser) {
						if (!fromUser) {
							// Ignore programmatic seeks
							return;
						}
						if (audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist reaches the manager through its static setCurrentPlaylist rather than as an
	 * intent extra; only the file name goes in the intent.
	 */
	private void requestSavePlaylist() {

		// Send save request to playlist manager
		Intent pmi = new Intent("com.brametix.ringtonesmotorola.Audio431511.PlaylistManager.action.SAVE", null,
				this, Audio431511_PlaylistManager.class);
		pmi.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", 
				"Audio431511_playlist.json");
		Audio431511_PlaylistManager.setCurrentPlaylist(playlist);
		startService(pmi);
	}

	/**
	 * Looks the view up on first use and drops the text if the layout has no such view.
	 */
	private void setTotalTimeText(String text) {

		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Same lazy lookup for the elapsed-time view, which the blinker and stopTitleBlink also use.
	 */
	private void setCurrentTimeText(String text) {

		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Creates the PlaylistAdapter on the first call, with this activity as both click and
	 * context-menu listener, or gives the existing adapter the current playlist; then scrolls to
	 * the saved row and runs any pending autoplay, as onServiceConnected does when the service
	 * binds later.
	 */
	private void updateList() {

		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audio431511));
		}
		else {
			PlaylistAdapter adapter =
					(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scroll to saved list position
		final SharedPreferences prefs =
			getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null) {
			final int listSavedIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listSavedIndex);
			}
		}
		// Start autoplay if requested
		if (playlist != null && audioService != null) {
			// An explicit track wins; it plays only when the service is stopped or paused on
			// another playlist, and the request is consumed either way.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Nothing pending: return before the flag reset below.
				if (!autoPlay) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			// Note that we've autoplayed this activity
			autoPlay = false;
		}
	}

	/**
	 * Marks the index as current, then, if the adapter has an item there and a service is known,
	 * hands the playlist to the service and starts it with the index in TRACK_INDEX. With no
	 * service it only records the index.
	 */
	private void playTrack(int index) {

		// Save track index in playlist
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// Needs recyclerView, which onCreate sets up.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		Object temp = adapter != null ? adapter.getItem(index) : null;
		AudioItem item = temp != null ? (AudioItem)temp : null;
		if (item != null
				&& audioService != null) {
			// Set the service's playlist before starting playback
			audioService.setPlaylist(playlist);
			// retryCount 0 and setAutoResume(false) reset the service's retry state before the new
			// start, as the other playlist handovers in this class do.
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			// Start audio service with the selected track
			Intent playIntent = new Intent(audioService.getPlayAction(), 
					null, this, audioService.getClass());
			playIntent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clear cached title view
			trackTitleView = null;
			// When unbound, the play intent is also used to bind; onServiceConnected then updates
			// the controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateControls();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
	 * callers pass only the three sound types.
	 */
	private String getTypeLabel(int type) {

		String labelStr = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				labelStr = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelStr = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				labelStr = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException(
					"Invalid type: " + type);
		}
		return labelStr;
	}

	/**
	 * Returns audio_event, the lower-cased prefix joined with _event.
	 */
	private static String getEventPrefix() {

		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(final String message) {

		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * statusText keeps the text even when the view is missing; the receivers compare it with
	 * no_track to tell whether a status message is showing, and it is saved across recreation.
	 */
	private void setTrackTitle(final String text) {

		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Derives controlColor and indicatorColor and tints every control. Color.WHITE takes the text
	 * color of the toolbar theme when one resolves; any other color is used as given.
	 * indicatorColor is the theme's secondary color for controlColor, or controlColor when no
	 * toolbar theme resolves; onCreate passes WHITE and onToolbarSwatchReady passes the swatch
	 * text color.
	 */
	private void applyToolbarColors(final int color)
	{
		// -1 means: take the color from the toolbar theme
		if (color == Color.WHITE) {
			final int defaultThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (defaultThemeId != 0) {
				controlColor = ThemeUtils.getTextColor(ThemeUtils
						.getThemedContext(this, defaultThemeId));
			}
		}
		else {
			controlColor = color;
		}
		indicatorColor = controlColor;

		final int defaultThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (defaultThemeId != 0) {
			indicatorColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, defaultThemeId), controlColor);
		}

		final ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(controlColor, 
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(controlColor, 
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final TextView statusView = (TextView)findViewById(R.id.track_title);
		if (statusView != null) {
			statusView.setTextColor(controlColor);
		}
		final TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(controlColor);
		}
		final ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(controlColor, 
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(controlColor, 
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIndicator = (ImageView)findViewById(
				R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(indicatorColor, 
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicator = (ImageView)findViewById(
				R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(indicatorColor, 
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(controlColor);
		}
	}

	/**
	 * True for any non-null string that differs from lastBad7Html; while lastBad7Html is null,
	 * every non-null string counts as new.
	 */
	private boolean isNewHtml(final String html) {

		return (html != null && !html.equals(lastBad7Html));
	}

	/**
	 * True only with a cache service, a non-empty name, and an existing file at the path the
	 * service reports.
	 */
	private boolean isCachedFile(final String filename) {

		return (cacheService != null
				&& filename != null && filename.length() > 0
				&& new File(cacheService.getItemPath(filename)).exists());
	}

	/**
	 * Checks run in order and each failure shows a long toast and stops: external storage must be
	 * mounted, a playlist must exist, the index must be valid, the track must not be a live
	 * stream, and a ringtone needs a phone device. The work goes to SetRingtoneService, whose
	 * result broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int type) {

		// mounted is the value of Environment.MEDIA_MOUNTED.
		if (!"mounted".equals(Environment.getExternalStorageState())) {

			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, 
							getTypeLabel(type)), Toast.LENGTH_LONG)
					.show();
			return;
		}
		AudioItem item = null;
		if (playlist != null) {
			// An out-of-range index gives a null item and the could-not-get-item toast below.
			item = playlist.isValidIndex(index)
					? playlist.getItem(index)
					: null;
		}
		else {
			Toast.makeText(this,
					R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			return;
		}
		if (item != null) {
			// Prohibit live streams from being set as sounds
			if (item.type.isLiveStream()) {
				Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
								getTypeLabel(type)),
						Toast.LENGTH_LONG).show();
				return;
			}
			// Prohibit ringtones from being set on non-phones
			if ((!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)) {

				Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG)
						.show();
				return;
			}
			// Set ringtone, notification sound, or alarm sound
			final Intent setRingtoneIntent = 
					new Intent(this, SetRingtoneService.class);
			// AudioItem is Parcelable, as its use with putParcelable shows, so the whole item
			// travels in the intent along with the playlist folder and the type.
			setRingtoneIntent.putExtra(
				"com.brametix.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM", item);
			setRingtoneIntent.putExtra(
				"com.brametix.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER", 
					playlist.folder);
			setRingtoneIntent.putExtra(
				"com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE", type);
			startService(setRingtoneIntent);
		}
		else {
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG)
						.show();
			return;
		}
	}

	/**
	 * Copies the service's playback position into pl, then makes pl the service's playlist. When
	 * the service's playlist is a different object with the same content, its index is kept if it
	 * still points at the service's current item; otherwise the item is found in pl by object and
	 * then by URI. Example: the service list says 3 but its current item sits at index 4 of pl, so
	 * pl gets 4. Different content returns without handing anything over.
	 */
	private void syncPlaylist(Playlist pl) {

		if (audioService != null
				&& pl != null) {
			// Sync currently-playing index and state
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals((Object)playlist)) {
					// Do nothing unless we're referencing the same playlist content
					if (!servicePlaylist.isSameAs(pl)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// Index is not valid; try resolving via the current item
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							// Lookup by object first, then by URI, so a track is still found when
							// the two playlists hold different item objects for it.
							index = pl.indexOf(current);
							if (index == -1) {
								index = pl.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// Save current track
					if (pl.isValidIndex(index)) {
						pl.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service has a playlist, including when
				// the two objects are equal.
				pl.playbackState = audioService.getState();
			}
			// Also reached when the service has no playlist yet, so pl becomes its playlist.
			audioService.setPlaylist(pl);
			audioService.retryCount = 0;
		}	
	}

	/**
	 * Stores the pending pair, then offers to open the system write-settings screen; returning
	 * from it lands in onActivityResult with REQUEST_CODE_WRITE_SETTINGS_PERMISSION, which
	 * continues into checkWriteStoragePermission.
	 */
	private void showWriteSettingsDialog(final int type, final int pos) {

		pendingType = type;
		pendingIndex = pos;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Open the write settings screen for this app
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page for this app rather than the
						// general list.
						intent.setData(Uri.parse("package:com.brametix.ringtonesmotorola"));
						startActivityForResult(intent,
								REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// Cancel and clear
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		},

		new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(final DialogInterface dlgIntf) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	// This method is called when the user returns from the settings
	// screen opened in showWriteSettingsDialog()
	@Override
	protected void onActivityResult(int requestCode, int result, Intent intent) {

		// Check for write settings permission request result
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
			// The result code is not consulted; access is checked again directly, and when granted
			// the pending sound request continues, otherwise the pair is cleared.
			if (canWriteSettings()) {
				// Continue with the pending sound setting
				if (pendingType != -1 && pendingIndex != -1) {
					checkWriteStoragePermission(pendingType, pendingIndex);
				}
			}
			else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, result, intent);
	}

	private void stopTitleBlink() {

		// The blinker is stopped and the time shown only once currentTimeView has been looked up.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	//==============================================
	// Inherited methods
	//==============================================

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int textColor)
	{
		// Save color
		if (swatchColor != -1) {
			// -1 means no swatch: the controls background keeps its color, but the text color is
			// still applied below.
			toolbarColor = swatchColor;
			// Use it as the music controls background
			LinearLayout musicControlsBGLayout = (LinearLayout)findViewById(
					R.id.music_controls);
			if (musicControlsBGLayout != null) {
				musicControlsBGLayout.setBackgroundColor(toolbarColor);
			}
		}
		// Custom toolbar items
		applyToolbarColors(textColor);
	}

	/**
	 * Saves the info dialog state, the pending info item, the refresh flags and the status text;
	 * onCreate reads each back under the same key, so the keys must match there.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Preserve pending item (track getting info)
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		// Preserve track info dialog state
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog shows; otherwise no offset is saved and
		// onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Preserve current track info dialog fields
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Preserve progress bar state and need-refresh action
		outState.putBoolean("StartProgressWhenActionReady", 
				refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		// Playlist is expandable
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		// Status message
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {

		// NOP
	}

	/**
	 * Marks the instance as retained across the configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Note that this Activity instance is being retained
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Audio431511_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {

		return parentChecker.isReachable(this, "material") ? true : false;
	}

	/**
	 * Row menu items carry the track index as item id and the command as group id: 1 to 3 set
	 * sounds, 4 shares, 6 shows info, 11 to 19 handle downloads and playback. Groups whose enable
	 * flag or conditions fail break out and reach the final return true, so the event still counts
	 * as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// MENU: ACTIVITY CONTEXT MENUS
		int which = item.getItemId();
		// An item id of -1 is not a track row and goes to the superclass; track 0 passes because
		// only -1 is excluded.
		if (which != -1) {
			which = item.getGroupId();
			switch (which) {
				case 1:
					// Set as Ringtone
					if (ringtoneEnabled) {
						// Without write-settings access the user goes through
						// showWriteSettingsDialog first; with it, the storage permission check
						// follows at once.
						if (canWriteSettings()) {
							checkWriteStoragePermission(REQUEST_WRITE_STORAGE_PERMISSION_RINGTONE, item.getItemId());
						}
						else {
							showWriteSettingsDialog(REQUEST_WRITE_STORAGE_PERMISSION_RINGTONE, item.getItemId());
						}
						return true;
					}
					break;
				case 2:
					// Set Notification Sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkWriteStoragePermission(REQUEST_WRITE_STORAGE_PERMISSION_NOTIFICATION, item.getItemId());
						}
						else {
							showWriteSettingsDialog(REQUEST_WRITE_STORAGE_PERMISSION_NOTIFICATION, item.getItemId());
						}
						return true;
					}
					break;
				case 3:
					// Set Alarm Sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkWriteStoragePermission(REQUEST_WRITE_STORAGE_PERMISSION_ALARM, item.getItemId());
						}
						else {
							showWriteSettingsDialog(REQUEST_WRITE_STORAGE_PERMISSION_ALARM, item.getItemId());
						}
						return true;
					}
					break;
				// Shares the listening text for the row's track, falling back to the app label
				// when it is empty; a missing track or playlist shows a toast instead.
				case 4:
					// Share (Share Track)
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(
									item.getItemId());
							if (trackItem != null) {

								String textToShare =
										getListeningToText(trackItem);

								// If text is empty,
								// guard against this
								if (textToShare.length() == 0) {
									textToShare = getString(R.string.listening_to, 
											AppLabels.getLabel(this, labelId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(
										Intent.EXTRA_TEXT, textToShare);
							}
							else {
								Toast.makeText(this, 
										R.string.error_could_not_get_selected_item, 
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, 
									R.string.error_no_playlist, 
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				// Records the track as pendingItem and shows the progress dialog; onPrepareDialog
				// then starts the fetch for that item, so pendingItem must be set before
				// showDialog.
				case 6:
					// Track Info
					if (playlist != null) {
						final AudioItem item2 = playlist.getItem(item.getItemId());
						if (item2 != null) {
							item2.type.isLiveStream();
							// Get the track info and show
							// the dialog when we're done
							pendingItem = item2;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					return true;
				// Queues a download along with a PendingIntent that starts AudioService's PLAY
				// action for this track, carrying the playlist id, manager prefix, title and a
				// second PendingIntent that reloads the playlist file. Each PendingIntent gets its
				// own IdGenerator request code, so neither replaces the other.
				case 11:
					// Enqueue Download
					if (playlist != null) {
						final AudioItem item3 =
								playlist.getItem(item.getItemId());
						if (item3 != null
								&& item3.isCacheable()
								&& !item3.type.isLiveStream()) {
							final int requestCode = IdGenerator.next();
							final Playlist savePlaylist = playlist;
							final String trackTitle = item3.title;
							// Intent that plays the track once downloaded
							Intent activityIntent = new Intent(
								"com.brametix.ringtonesmotorola.audio.action.PLAY", null, this,
								AudioService.class);
							activityIntent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX",
									item.getItemId());
							activityIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE",
									0);
							if (savePlaylist != null) {
								activityIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_ID",
										savePlaylist.id);
							}
							activityIntent.putExtra(
									"com.brametix.ringtonesmotorola.extra.PLAYLIST_MANAGER_PREFIX",
									Audio431511_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								activityIntent.putExtra("com.brametix.ringtonesmotorola.extra.TITLE",
										trackTitle);
							}
							// Intent to reload the playlist
							Intent broadcastIntent = Audio431511_PlaylistManager.createLoadIntent(
									this, "Audio431511_playlist.json");
							final PendingIntent reloadIntent =
									PendingIntent.getService(
											this, IdGenerator.next(), broadcastIntent, 0);
							activityIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_LOAD_INTENT",
									reloadIntent);
							// Start download
							final PendingIntent pendingIntent =
									PendingIntent.getService(
											this, requestCode, activityIntent, 0);
							if (pendingIntent != null) {
								// A bound cache service takes the download directly; otherwise
								// AudioCacheService is started with the DOWNLOAD action, the URI,
								// autoplay on and the play PendingIntent.
								if (cacheService != null) {
									cacheService.download(item3.uri, false, true,
											pendingIntent);
								}
								else {	
									final Intent downloadIntent =
											new Intent("com.brametix.ringtonesmotorola.AudioCache.action.DOWNLOAD", 
													null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI",
											item3.uri);
									downloadIntent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY",
											true);
									downloadIntent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY_INTENT",
											pendingIntent);
									// Start service
									startService(downloadIntent);
								}
							}
							else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
							getEventPrefix();
							getActivityTitleForAnalytics();
						}
					}
					return true;
				// Starts a download with no play intent, through the bound service or a DOWNLOAD
				// intent with autoplay off.
				case 12:
					// Start Download
					if (playlist != null) {
						final AudioItem item4 =
								playlist.getItem(item.getItemId());
						if (item4 != null
								&& item4.isCacheable()
								&& !item4.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(item4.uri);
							}
							else {	
								final Intent downloadIntent =
										new Intent("com.brametix.ringtonesmotorola.AudioCache.action.DOWNLOAD", 
												null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI",
										item4.uri);
								downloadIntent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY",
										false);
								// Start service
								startService(downloadIntent);
							}
						}
					}
					return true;
				// Needs the bound cache service; without it nothing is cancelled and the event is
				// still consumed.
				case 13:
					// Cancel Download
					if (playlist != null && cacheService != null) {
						AudioItem item5 = playlist.getItem(item.getItemId());
						if (item5 != null) {
							cacheService.cancelDownload(item5.uri);
						}
					}
					return true;
				// Groups 14 and 15 both play the row's track.
				case 14:
				case 15:
					// Play Media File
					playTrack(item.getItemId());
					getEventPrefix();
					getActivityTitleForAnalytics();
					return true;
				// Pause and stop act only when the service plays this playlist and the row is its
				// current track; otherwise they fall through to the final return true.
				case 16:
					// Pause
					if (audioService != null) {
						if (playlist != null) {
							final boolean servicePlaylist =
									playlist.isSameAs(audioService.getPlaylist());
							final boolean sameTrack =
									servicePlaylist
										? playlist.isCurrentIndex(item.getItemId()) : false;
							if (servicePlaylist && sameTrack) {
								audioService.retryCount = 0;
								audioService.setAutoResume(false);
								final Intent stopIntent =
										new Intent(audioService.getPauseAction(), 
												null, this, audioService.getClass());
								startService(stopIntent);
								return true;
							}
						}
					}
					break;
				case 17:
					// Stop
					if (audioService != null) {
						if (playlist != null) {
							final boolean servicePlaylist =
									playlist.isSameAs(audioService.getPlaylist());
							final boolean sameTrack =
									servicePlaylist
										? playlist.isCurrentIndex(item.getItemId()) : false;
							if (servicePlaylist && sameTrack) {
								audioService.retryCount = 0;
								audioService.setAutoResume(false);
								final Intent stopIntent =
										new Intent(audioService.getStopAction(), 
												null, this, audioService.getClass());
								startService(stopIntent);
								return true;
							}
						}
					}
					break;
				// Restart seeks to 0 for the current track and resets the cache progress of the
				// row's URI; for other tracks it only resets cache progress, which needs the cache
				// service.
				case 18:
					// Restart
					if (audioService != null) {
						if (playlist != null) {
							final boolean servicePlaylist =
									playlist.isSameAs(audioService.getPlaylist());
							final boolean sameTrack =
									servicePlaylist
										? playlist.isCurrentIndex(item.getItemId()) : false;
							boolean refresh = false;
							if (servicePlaylist && sameTrack) {
								audioService.retryCount = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setItemProgress(
											playlist.getUri(item.getItemId()), 0);
								}
								refresh = true;
							}
							else if (cacheService != null) {
								// Reset progress for cache track
								cacheService.setItemProgress(
										playlist.getUri(item.getItemId()), 0);
								refresh = true;
							}
							// Refresh item
							if (refresh) {
								RecyclerView.Adapter adapter =
										recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
					}
					break;
				// Deletes the track's cache record, through the bound service or a DELETE intent
				// to AudioCacheService.
				case 19:
					// Delete
					if (playlist != null) {
						final AudioItem item6 = playlist.getItem(item.getItemId());
						if (item6 != null) {
							if (cacheService != null) {
								cacheService.deleteItem(item6.uri);
							}
							else {	
								final Intent deleteIntent =
										new Intent("com.brametix.ringtonesmotorola.AudioCache.action.DELETE", 
												null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI",
										item6.uri);
								startService(deleteIntent);
							}
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Inflates the menu, pins the share action when enabled, and keeps the refresh item only for
	 * expandable playlists; a refresh animation requested earlier starts here once refreshItem
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// MENU: ACTIVITY OPTIONS MENU
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Check for share action button
		if (showShareAction) {
			// Show share action on the action bar
			MenuItem shareItem = 
				menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Check for refresh item
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// Start a refresh animation requested before the menu existed
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		}
		else {
			// Nulling refreshItem sends later start requests down the deferred path.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the saved modes each time the menu opens; any shuffle
	 * mode other than SEQUENTIAL checks shuffle_mode_on, and any repeat mode other than ONE_TRACK
	 * or ALL_TRACKS checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Set checkmarks on repeat mode and shuffle options
		MenuItem temp = menu.findItem(R.id.shuffle_mode);
		if (temp != null) {
			SubMenu menu2 = temp.getSubMenu();
			if (menu2 != null) {
				temp = menu2.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (temp != null) {
					temp.setChecked(true);
				}
			}
		}
		temp = menu.findItem(R.id.repeat_mode);
		if (temp != null) {
			SubMenu menu2 = temp.getSubMenu();
			if (menu2 != null) {
				final Playlist.RepeatMode repeatMode =
						getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				temp = menu2.findItem(id);
				if (temp != null) {
					temp.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handled items leave result true and return true; result false hands the item to the
	 * superclass and returns its answer. The shuffle items set their mode and still pass through
	 * the superclass, as do repeat items when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		// MENU: ACTIVITY OPTIONS MENU SELECTIONS
		switch (item.getItemId()) {
			// Refresh button
			case R.id.refresh:
				// Save current track, playlist state, and list position
				savePosition();

				// Now start the background playlist expansion
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			// Go to current track
			case R.id.goto_current_track:
				Toast.makeText(this, 
						R.string.no_current_track, 
						Toast.LENGTH_LONG).show();
				break;
			// REPEAT MODE options
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					result = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					result = false;
				}
				break;
			// Stop
			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent =
							new Intent(audioService.getStopAction(), 
									null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			// Share
			case R.id.share:
				{
					String textToShare = "";
					// With a prepared service the text uses its now-playing text plus the URI for
					// remote items; otherwise the local playlist's current item through
					// getListeningToText, and finally the app label.
					if (audioService != null
							&& audioService.isPrepared()) {
						final String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0
								&& (!title.equals(getString(R.string.no_track)))) {
							// Add playing message
							textToShare = (getString(R.string.listening_to, title));
						}
						final AudioItem item2 = audioService.getCurrentItem();
						// Append URL for remote items
						if (item2 != null && item2.isRemote()) {
							if (textToShare.length() > 0) {
								textToShare += " ";
							}
							textToShare += item2.uri;
						}
					}
					else if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							final AudioItem item2 = playlist.getCurrentItem();
							textToShare = getListeningToText(item2);
						}
					}
					// If text to share is empty, just share app info
					if (textToShare.length() == 0) {
						textToShare = getString(R.string.listening_to,
								AppLabels.getLabel(this, labelId));
					}

					final Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
					startActivity(shareIntent);
				}
				break;
			// SHUFFLE MODE options
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			default:
				result = false;
				break;
		}
		if (result) {
			// Handled selection - nothing more to do
		}
		else if (super.onOptionsItemSelected(item)) {
			return true;
		}
		else {
			return false;
		}
		return true;
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it copies the fields into the
	 * view, hiding each heading, divider and text trio whose value is empty; for the progress
	 * dialog it starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Update dialog data
				if (showingTrackInfo && trackInfoView != null) {
					if (trackInfoView != null) {
						// Set title
						TextView titleView = (TextView)trackInfoView.findViewById(
										R.id.title_text);
						if (titleView != null) {
							// An empty title falls back to track_has_no_title.
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								titleView.setText(trackInfoTitle);
							}
							else {
								titleView.setText(R.string.track_has_no_title);
							}
						}
						// Hide artist, album, year, shoutcast fields/headings if data not available
						final View artistHeading =
								trackInfoView.findViewById(R.id.artist_heading);
						final View artistLine =
								trackInfoView.findViewById(R.id.artist_line);
						final TextView artistView =
								(TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistView != null) {
								artistView.setVisibility(View.GONE);
							}
						}
						else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistView != null) {
								artistView.setText(trackInfoArtist);
								artistView.setVisibility(View.VISIBLE);
							}
						}
						final View albumHeading =
								trackInfoView.findViewById(R.id.album_heading);
						final View albumLine =
								trackInfoView.findViewById(R.id.album_line);
						final TextView albumView =
								(TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumView != null) {
								albumView.setVisibility(View.GONE);
							}
						}
						else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumView != null) {
								albumView.setText(trackInfoAlbum);
								albumView.setVisibility(View.VISIBLE);
							}
						}
						final View yearHeading =
								trackInfoView.findViewById(R.id.year_heading);
						final View yearLine =
								trackInfoView.findViewById(R.id.year_line);
						final TextView yearView =
								(TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear == null || trackInfoYear.length() == 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearView != null) {
								yearView.setVisibility(View.GONE);
							}
						}
						else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearView != null) {
								yearView.setText(trackInfoYear);
								yearView.setVisibility(View.VISIBLE);
							}
						}
						final View shoutcastHeading =
								trackInfoView.findViewById(R.id.shoutcast_heading);
						final View shoutcastLine =
								trackInfoView.findViewById(R.id.shoutcast_line);
						final TextView shoutcastView =
								(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastView != null) {
								shoutcastView.setVisibility(View.GONE);
							}
						}
						else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastView != null) {
								shoutcastView.setText(trackInfoShoutcast);
								shoutcastView.setVisibility(View.VISIBLE);
							}
						}
						final View descHeading =
								trackInfoView.findViewById(R.id.description_heading);
						final View descLine =
								trackInfoView.findViewById(R.id.description_line);
						final TextView descView =
								(TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
							if (descHeading != null) {
								descHeading.setVisibility(View.GONE);
							}
							if (descLine != null) {
								descLine.setVisibility(View.GONE);
							}
							if (descView != null) {
								descView.setVisibility(View.GONE);
							}
						}
						else {
							if (descHeading != null) {
								descHeading.setVisibility(View.VISIBLE);
							}
							if (descLine != null) {
								descLine.setVisibility(View.VISIBLE);
							}
							if (descView != null) {
								descView.setText(trackInfoDescription);
								descView.setVisibility(View.VISIBLE);
								// Make sure that scroll position is restored
								final ScrollView scroll = (ScrollView)trackInfoView
										.findViewById(R.id.scrollview);
								if (scroll != null) {
									// The scroll is posted so it runs after the new description
									// text has been laid out.
									scroll.post(new Runnable() {
										@Override
										public void run() {
											scroll.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
					}
				}
				break;
			// Show "Getting Track Info"
			case DIALOG_GETTING_TRACK_INFO:
				// Live streams go online only when isNewHtml reports a new URI, otherwise
				// showTrackInfo runs with empty metadata. Other items use AssetMetadataTask for
				// assets and TrackInfoLoader for the rest, each reporting through a callback that
				// holds this activity and the item.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							// Fetch the stream info online
							pendingItem = item;
							Audio431511_DialogCallback callback =
									new Audio431511_DialogCallback(this, item);
							ShoutcastMetadataTask shoutcastMetadataTask = new ShoutcastMetadataTask(callback);
							trackInfoTask = shoutcastMetadataTask;
							shoutcastMetadataTask.execute(new String[] { item.uri });
						}
						else {
							// Same source as before: do not go online
							showTrackInfo(item, ShoutcastMetadata.empty());
						}
						break;
					}
					else {
						pendingItem = item;
						final Audio431511_TrackInfoCallback callback = new Audio431511_TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(callback);
							trackInfoTask = assetTask;
							try {
								String url = item.uri;
								// Asset paths are relative to the playlist folder when one is set:
								// folder f and URI a.mp3 open f/a.mp3.
								final String folder = (playlist != null) ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									url = folder + "/" + url;
								}
								assetTask.execute(new AssetFileDescriptor[] {
										getAssets().openFd(url) });
							}
							catch (IOException e) {
								// A failed openFd clears the task and item as showTrackInfo does,
								// then posts the error display task.
								e.printStackTrace();

								// End current task and clear pending item
								trackInfoTask = null;
								pendingItem = null;
								// Show error message
								if (handler != null) {
									handler.post(
											new Audio431511_ShowTrackInfoTask(this, item));
								}
							}
						}
						else {
							TrackInfoLoader loader = new TrackInfoLoader(
									callback);
							trackInfoTask = loader;
							loader.execute(new String[] { item.uri });
						}
						break;
					}
				}
				// No item to get info for
				if (handler != null) {
					// Reached only when pendingItem is null, since every item branch ends with
					// break.
					handler.post(new Audio431511_ToastTask(this));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Builds each managed dialog once; its content is filled later in onPrepareDialog. The info
	 * view is kept in trackInfoView for that step and for saving the scroll offset.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		AlertDialog.Builder builder = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Create track info dialog
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(
						R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
						// Set up OK button
						.setPositiveButton(android.R.string.ok, new 
							DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Closing by OK or cancel clears showingTrackInfo, so a later
									// recreation does not reopen the dialog.
									showingTrackInfo = false;
								}
						})
						// Set up on-cancel listener
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dlgIntf) {
								showingTrackInfo = false;
							}
						});
				// Create and return the dialog
				dialog = builder.create();
				break;
			// Show "Getting Track Info"
			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progress =
						new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dlgIntf) {
							// Cancelling during a fetch cancels the task and removes the dialog,
							// so the next showDialog builds a fresh one; once showTrackInfo has
							// nulled the task, cancelling does nothing here.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The request code is the pendingType set in checkWriteStoragePermission; a grant sets the
	 * sound for pendingIndex, while a denial or empty results array does nothing. The pending pair
	 * is cleared for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissionStrs, int[] results) {

		switch (requestCode) {
			case REQUEST_WRITE_STORAGE_PERMISSION_RINGTONE:
				{
					if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				}
			case REQUEST_WRITE_STORAGE_PERMISSION_NOTIFICATION:
				{
					if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				}
			case REQUEST_WRITE_STORAGE_PERMISSION_ALARM:
				{
					if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
				}
			default:
				{
					super.onRequestPermissionsResult(requestCode, permissionStrs, results);
					break;
				}
		}
		// Clear the pending request
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Loads the banner into contentAdLayout after the base delayed load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	//==============================================
	// Event handlers and listener callbacks
	//==============================================

	@Override
	public void onClick(View view) {

		// Dispatches the control bar buttons. Play, pause and stop go to the service as
		// started-service intents; previous and next do too while it plays this playlist, and
		// otherwise only move the local current index and redraw the list. Shuffle and repeat
		// toggle their modes with a toast.
		if (view != null) {
			int viewId = view.getId();

			// Play
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					// Start audio service with the current track
					Intent playIntent= new Intent(audioService.getPlayAction(), 
							null, this, audioService.getClass());
					final int trackIndex = playlist != null
							? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 
							0);
					startService(playIntent);

					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			}
			// Pause
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					final Intent pauseIntent =
							new Intent(audioService.getPauseAction(), 
									null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			// Stop
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					// Send stop intent to service
					final Intent stopIntent =
							new Intent(audioService.getStopAction(), 
									null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			// Previous
			else if (viewId == R.id.prev) {
				// Without service playback of this playlist, the buttons only change which row is
				// current and nothing plays.
				if (isPlayingCurrentPlaylist()) {
					final Intent stopIntent =
							new Intent(audioService.getPreviousAction(), 
									null, this, audioService.getClass());
					startService(stopIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			// Next
			else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					final Intent nextIntent =
							new Intent(audioService.getNextAction(), 
									null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Toggle shuffle mode
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Switch to the next repeat mode
				Playlist.RepeatMode repeatMode =
						getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (repeatMode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Wires the controls and list, restores saved dialog and refresh state, decides autoplay, then
	 * obtains the playlist: expandable playlists are loaded through the manager unless it is
	 * already loading or expanding, and other playlists are built at once from the resource
	 * arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Get local broadcast manager instance
		localBroadcastManager = 
				LocalBroadcastManager.getInstance(this);

		// Set custom action bar title
		setToolbarTitle(R.string.Audio431511_activity_title);

		//****************************************************************************
		// START Playlist and audio controls
		//****************************************************************************

		// Handle view stub if present
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is replaced by music_controls; setInflatedId(NO_ID) keeps the inflated layout's
		// own id instead of giving it one.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View view = stub.inflate();
			if (view == null) {
				// Failed to inflate; just hide the stub
				stub.setVisibility(View.GONE);
			}
		}

		// Button listeners

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		final ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		final ImageButton shuffleIndicator = 
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		final ImageButton repeatIndicator =
				(ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		//****************************************************************************
		// END playlist and audio controls
		//****************************************************************************

		// Create and configure the RecyclerView
		recyclerView =
				(RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (labelId == -1) {
			labelId = AppLabels.getLabelId(this);
		}

		// Check for saved instance state and restore GUI
		boolean trackInfoPending;
		// trackInfoPending becomes true when an info dialog was showing or a fetch was in
		// progress; it later forces a load with age 0.
		if (savedInstanceState != null) {
			// Restore track info dialog state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			// Recreate "getting track info" item
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			// Recreate track info
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// Preserve track info dialog scroll position
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Recreate status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restore progress bar state and need-refresh action
			refreshSpinning = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			// Restore whether playlist is expandable or not
			playlistIsExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		// Get autoplay settings from the intent
		Intent intent = getIntent();
		boolean autoPlayFallback;
		if (intent != null) {
			// Get track index to start playing automatically
			autoPlayTrack = intent.getIntExtra(
					EXTRA_AUTO_PLAY_TRACK, -1);
			// fromNotification blocks plain autoplay only; AutoPlayTrack is read either way, and
			// onServiceConnected and updateList still honour it. Example: a first launch from the
			// launcher sets autoPlay true, while recreation after rotation has saved state and
			// leaves it false.
			autoPlayFallback = intent.getBooleanExtra("fromNotification", false);
		}
		else {
			autoPlayFallback = false;
		}
		// Autoplay on first creation unless launched from a notification
		autoPlay = (savedInstanceState == null && !autoPlayFallback)
				? true : false;

		// Check whether the playlist manager is already busy
		final boolean playlistLoaded =
				Audio431511_PlaylistManager.isLoadingOrExpanding(this);
		// playlistLoaded holds isLoadingOrExpanding; when true no new request is sent and only the
		// flags and spinner are set.
		if (!playlistLoaded) {
			// The assignment inside the condition stores whether the resource arrays describe an
			// expandable playlist and branches on that value.
			if (playlistIsExpandable = 
					Playlist.isExpandable(this,
							R.array.Audio431511_track_types,
							R.array.Audio431511_track_files)) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; with a track info dialog showing or pending, 0 is
				// passed instead.
				long maxAgeMillis = 86400000L;
				requestPlaylistLoad((!showingTrackInfo && !trackInfoPending)
						? maxAgeMillis : 0L);
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the same folder, source, modes and id that expandPlaylist uses, and shown
				// at once.
				Playlist.PlaylistExpander exp =
						new Playlist.PlaylistExpander(this);
				exp.folder = "Audio431511/playlist_858441_417767_431511";
				// Add resources
				exp = exp.fromResources(this,
						R.array.Audio431511_track_files, 
						R.array.Audio431511_track_titles, 
						R.array.Audio431511_track_descriptions,
						R.array.Audio431511_track_types);
				exp.source = Playlist.PlaylistSource.AUTOMATIC;
				exp.shuffleMode = getShuffleMode();
				exp.repeatMode = getRepeatMode();
				exp.id = getClass().getName();
				playlist = exp.build();
				updateList();
			}
		}
		else {
			// After recreation these flags come from saved state, so they are recomputed only on a
			// first creation.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = 
						Playlist.isExpandable(this,
								R.array.Audio431511_track_types,
								R.array.Audio431511_track_files);
			}
			// Show refresh animation while expanding
			if (Audio431511_PlaylistManager.isExpanding(this)) {
				// If the manager is mid-expansion the spinner starts now, and the
				// PLAYLIST_EXPANDED or ERROR broadcast stops it.
				startRefreshAnimation();
			}
		}

		// Set volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(
				R.id.contentAdLayout));

		// Check starting screen orientation
		final Display defaultDisplay =
				((WindowManager)getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
		if (defaultDisplay != null) {

			rotation = defaultDisplay.getRotation();
		}

		// Apply toolbar colors immediately
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * Binds the playback service with a START intent unless bound or already binding, registers
	 * the three local receivers, then updates the controls; onStop undoes each step.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		// Get player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service unless bound or a bind is pending
		if (!serviceBound && !bindRequested) {

			// bindRequested keeps a repeated onStart from binding again while the first bind is in
			// flight.
			bindRequested = true;
			Intent intent = new Intent("com.brametix.ringtonesmotorola.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 
					0);
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receivers
		if (audioServiceReceiver == null) {

			final IntentFilter filter =
				new IntentFilter("com.brametix.ringtonesmotorola.broadcast.STATE_CHANGED");
			filter.addAction("com.brametix.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brametix.ringtonesmotorola.broadcast.POSITION_CHANGED");
			filter.addAction("com.brametix.ringtonesmotorola.broadcast.TRACK_CHANGED");
			filter.addAction("com.brametix.ringtonesmotorola.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {

			final IntentFilter filter =
				new IntentFilter("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brametix.ringtonesmotorola.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {

			final IntentFilter filter =
					new IntentFilter("com.brametix.ringtonesmotorola.Audio431511.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brametix.ringtonesmotorola.Audio431511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brametix.ringtonesmotorola.Audio431511.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brametix.ringtonesmotorola.Audio431511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brametix.ringtonesmotorola.Audio431511.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs with whatever service reference is held now; onServiceConnected updates the
		// controls again when the bind completes.
		updateControls();
	}

	/**
	 * For expandable playlists, reads the manager's saved status on return: EXPANDED expands
	 * again, SAVED reloads the file with the one-day age, and other states do nothing.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		// If playlist is expandable, do an immediate update
		if (playlistIsExpandable) {
			AdManager.resume();

			final PlaylistStatus playlistStatus =
				Audio431511_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
					// Load the saved playlist before refreshing the list
					long maxAgeMillis = 86400000L;
					requestPlaylistLoad(maxAgeMillis);
			}
		}
	}

	/**
	 * Saves the row and track position on every pause, so updateList can scroll back after
	 * recreation.
	 */
	@Override
	protected void onPause() {

		super.onPause();

		// Save current track, playlist state, and list position
		savePosition();
		// Cleared after savePosition; a configuration change sets it again in
		// onRetainCustomNonConfigurationInstance.
		retaining = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters the receivers and drops view references that updateControls
	 * and setTrackTitle look up again.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		// Save the playlist unless the manager is busy
		if (playlistIsExpandable
				&& !Audio431511_PlaylistManager.isSavingOrExpanding(this)) {
			requestSavePlaylist();
		}
		// Cancelling makes the task's onPostExecute skip the list refresh.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind from the service
		if (serviceBound) {
			// Both flags reset so the next onStart binds again.
			unbindService(playlistConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// Unregister broadcast receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear views and stop refresh animation
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels any info fetch before the activity goes away, and nulls audioService so code that
	 * checks it afterwards finds no service.
	 */
	@Override
	protected void onDestroy() {

		// End any running tasks
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// Clear pending data
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * audio_main supplies the recycler, control views and ad layout that onCreate looks up.
	 */
	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	//==============================================
	// Interface methods
	//==============================================

	// PlaylistAdapter.TrackClickListener implementation
	
	@Override
	public final void onTrackClick(final int index) {

		// Negative indexes are ignored; any other index goes to playTrack, which looks it up in
		// the adapter.
		if (index < 0) {
			return;
		}
		// Start playing
		playTrack(index);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	// PlaylistAdapter.ContextMenuListener implementation

	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int index) {

		// If playlist is null or index is invalid, do
		// *not* show the context menu
		if (playlist == null || !playlist.isValidIndex(index)) {
			// No items are added for a missing playlist or invalid index. Each item uses the
			// command as group id and the track index as item id, which onContextItemSelected
			// reads back.
			return;
		}
		else {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists; the sound and share entries
				// follow either way.
				menu.add(6, index, 0,
					R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		}

		// Hide set as ringtone command on non-phone devices
		if (ringtoneEnabled && isPhoneDevice()) {
			// The ringtone entry also needs a phone device, the same check setAsSound makes.
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

}
