/*
 * Shows a list of audio tracks, plays them through a bound AudioService, and offers per-track
 * actions: setting a ringtone, notification or alarm sound, sharing, caching, and viewing tag or
 * stream details. The playlist is either built at once from parallel resource arrays or requested
 * from Audio431513_PlaylistManager. The manager's load, expand and save results return as local
 * broadcasts to receivers registered in onStart and removed in onStop. Playback changes come back
 * the same way and drive the seek bar, time labels, title and play/pause buttons. Shuffle and
 * repeat modes are kept in shared preferences and copied onto both the activity playlist and the
 * service playlist. Setting a sound passes a write-settings check and a storage permission
 * request, and two fields hold the pending action until the answer arrives.
 */
package com.brametix.ringtonesmotorola;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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
 * The activity is the click listener for the player buttons. It is also the track-click and
 * context-menu listener of the PlaylistAdapter built in refreshPlaylistAdapter, which receives
 * this instance in three argument slots.
 */
public class Audio431513 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean logEnabled = true;

	/**
	 * Static, so one checker is shared by every instance; isParentReachable hands it this activity
	 * and a fixed key to decide whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// accent color; loaded from AppLabels when -1
	int accentColor = -1;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio431513_activity_title); }
	/**
	 * Lower-casing the literal gives "audio", so the name returned is "audio_event".
	 */
	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

    // used to avoid garbled state when changing orientation
	private boolean retainingInstance;

	// datasource for adapter
	private Playlist playlist;

	// handle for cache service
	private PlaylistLoadTask serviceHolder;

	// views
    protected RecyclerView recyclerView;
    /**
     * Read by savePlaybackState for the first fully visible row, and by refreshPlaylistAdapter to
     * scroll back to the row saved under "listIndex".
     */
    protected LinearLayoutManager layoutManager;
	/**
	 * Its maximum is set to the track duration, so progress uses the same units as
	 * AudioService.getCurrentPosition. updatePlaybackUi looks it up again, and onStop clears it,
	 * which also ends the progressUpdater loop.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
    /**
     * updatePlayPauseButtons shows exactly one of the play and pause buttons. Both are looked up
     * lazily in case they were absent when onCreate ran.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
	/**
	 * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills its sections, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

    // broadcast manager and broadcast receivers
	private AudioServiceReceiver audioReceiver;
	/**
	 * Each of the three receivers is created and registered in onStart only when null, and is
	 * unregistered and nulled in onStop, so it is registered at most once per start.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Local broadcasts stay inside this app's process. The manager is obtained in onCreate, before
	 * onStart registers any receiver with it.
	 */
	private LocalBroadcastManager broadcastManager;

	// indicate what track type clicked for when returned from another activity to continue pending operation
	private int pendingPermissionRequest = -1;
	/**
	 * Together with pendingPermissionRequest it remembers which sound type (context-menu group 1,
	 * 2 or 3) and which track position are waiting for a permission answer. A value of -1 in both
	 * means nothing is pending; declines, cancels and finished results reset them.
	 */
	private int pendingTrackIndex = -1;

	// default, may be replaced by preference setting
	private PlayerType playerType = PlayerType.STREAM;

	// used for showing transient message
	private Toast toast = null;

	// button and seekbar tinting
	private int primaryColor = Color.WHITE - 0x20000000;
	/**
	 * Both tints start as Color.WHITE minus 0x20000000: 0xFFFFFFFF − 0x20000000 = 0xDFFFFFFF,
	 * white with alpha 0xDF. applyToolbarColors replaces them from the toolbar theme or the swatch
	 * text color.
	 */
	private int secondaryColor = Color.WHITE - 0x20000000;

	/**
	 * Set from the swatch color in onToolbarSwatchReady and painted as the background of the music
	 * controls.
	 */
	private int toolbarColor;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Most code paths check
     * it for null because the connection arrives asynchronously after bindService.
     */
    private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * serviceBinding stops onStart from calling bindService again while a bind is already in
	 * flight. onStop clears both flags after unbinding, so the next start binds again.
	 */
	private boolean serviceBinding = false;

	// cache service required for offline playback
	private AudioCacheService cacheService;
	/**
	 * cacheService and cacheBound are set by cacheConnection. The context-menu cache actions call
	 * the service directly when it is set, and otherwise send it start intents.
	 */
	private boolean cacheBound = false;

	// enable context menu items
	private boolean ringtoneEnabled = true;
	/**
	 * These flags decide which context-menu entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Decides whether onCreateOptionsMenu pins the toolbar share action or removes it.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Cancelled and dropped in onStop so a background pass over the cache does not outlive the
	 * visible activity.
	 */
	private CacheSyncTask cacheTask;

    // used to control "blinking" of track time when paused
	private boolean blinkVisible = false;

    // Handle used to reference the main thread
    private final Handler handler = new Handler();

	// track info shown in the track info dialog
	int trackInfoScrollY;
	/**
	 * The trackInfo fields hold the text of the track info dialog. applyShoutcastMetadata fills
	 * them, onPrepareDialog shows them, and they round-trip through the saved instance state so
	 * the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched. Non-null means progress dialog 3 is due or open,
	 * and onCreate treats a restored value as a fetch to restart.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running fetch (stream metadata, asset tags or loader). It is cancelled when the progress
	 * dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL whose stream metadata request last failed, so a second request for it shows empty info
	 * at once. It is volatile so a write from another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is open. Its OK button or a cancel clears it, and it is
	 * saved so recreation can reopen the dialog.
	 */
	boolean showingTrackInfo;

	// Runnable to show progress in the time indicator and SeekBar
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // onStop nulls seekBar, so a loop still posted from before stops here instead of
            // touching a detached view.
            if (audioService == null) return;
            if (seekBar == null) return;
            int position = audioService.getCurrentPosition();
            // A position of -1 means the service has none. The label shows 0:00, and the bar
            // receives -1, which the progress bar clamps to 0.
            if (position == -1) {
                seekBar.setProgress(position);
                setTimeCurrent("0:00");
            } else {
                seekBar.setProgress(position);
                setTimeCurrent(TimeFormatter.format(position));
            }
            // Re-posts itself every 1000 ms only while playing, so a pause or stop ends the loop;
            // updatePlaybackUi starts it again.
            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        }
    };

	/**
	 * Provide access to AudioService.
      */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			// The cast assumes the binder is a ServiceBinder; the reference it yields is checked
			// for null below before use.
			audioService = (AudioService) ((ServiceBinder) iservice).serviceRef.get();
			serviceBound = true;

            // Refreshes the controls before the playlists are synced, so the service state is
            // visible at once.
            updatePlaybackUi();

			// A service left paused on this playlist resumes the blinking time label.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlink();
				}
			}

			// sync service and activity playlists
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// An empty or absent service playlist receives the activity's playlist. When both
				// are the same list (isSameAs), the activity adopts the service's instance, so one
				// object holds the current index and state, and the adapter is pointed at it.
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					// playlist not loaded into service
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSameAs(svcPlaylist)) {
					playlist = svcPlaylist;
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(svcPlaylist);
				}

				// handle auto-play when started from notification or at app start, only when the
				// service is stopped, or paused on another playlist
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so auto-play is allowed when the service is stopped,
				// or when it is paused on a different playlist. A service paused on this playlist
				// gives false, so reopening the screen does not restart the track.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist;
				// autoPlayTrack comes from the starting intent. Both auto-play requests are
				// consumed here even when canAutoPlay is false, so neither fires twice.
				if (autoPlayTrack >= 0) {
					// called from notification; play track set in extra
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}

			// update shuffle/repeat indicators
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};

	/**
	 * Provide access to AudioCacheService
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			// Once connected, the cache service is told its current data file and asked to
			// prefetch this screen's cache file.
			cacheService = (AudioCacheService) ((ServiceBinder) iservice).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.prefetch("Audio431513_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Losing the cache service also drops the serviceHolder handle.
			serviceHolder = null;
		}
	};

	// track index passed by the starting intent; played once the service is connected
	private int autoPlayTrack = -1;

	// whether to start playing the first track once the service is connected
	private boolean autoPlayOnStart;

	// indicate whether current playlist can be updated automatically
	private boolean playlistExpandable;

	// whether refresh progress should be shown once the refresh menu item exists
	private boolean progressPending;

	// whether the refresh action is shown
	private boolean needRefresh;

	// text currently shown as track title or status
	private String statusText;

	/**
	 * Start playback of track clicked by user.
	 * @param trackIndex index of the track clicked
	 */
	@Override
	public void onTrackClick(int trackIndex) {
		// Negative indices are ignored; valid ones start playback through playTrackAt.
		if (trackIndex < 0) return;
		playTrackAt(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Start playback of track at specified index.
	 * @param trackIndex the index of the track to be played
     */
	private void playTrackAt(int trackIndex) {
		// The current index is set before the playlist is handed to the service, so the service
		// receives a list already pointing at the chosen track.
		if (playlist != null) playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		// The adapter's item serves only as an existence check. Without an adapter, an item or a
		// connected service, nothing is played.
		if (adapter != null) item = (AudioItem) adapter.getItem(trackIndex);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				// The play action name comes from the service itself. The track index travels as
				// an extra as well as being the playlist's current index.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// ensure refreshed from service no matter how we got here
				trackTitleView = null;
				// When not yet bound, the same play intent is used to bind, and onServiceConnected
				// refreshes the controls later; otherwise they are refreshed now.
				if (! serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}
	@Override
	public void onClick(View v) {
		// Each branch dispatches on the view id. The play, pause and stop branches return early
		// while the service is not connected.
		if (v == null) return;
		int id = v.getId();
		//noinspection ResourceType
		if (id == R.id.play) {
			if (audioService == null) return;
			// get current play item
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// Resumes the playlist's current track, or index 0 when there is no playlist.
			int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
			intent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", playIndex);
			intent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
			startService(intent);

			getEventName();
			getActivityTitleForAnalytics();
		}
		// PAUSE
		//noinspection ResourceType
		else if (id == R.id.pause) {
			if (audioService == null) return;
			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop) {
			if (audioService == null) return;
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		// PREV
		//noinspection ResourceType
		else if (id == R.id.prev) {
			// Only a service already playing this playlist moves to the previous track and plays
			// it. Otherwise the list's current index moves back without playback, and the list is
			// redrawn to show the new position.
			if (isPlayingThisPlaylist()) {
				// if playing this playlist, tell service to go to previous and start playing
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					// move to previous track
					playlist.previous();
					// refresh list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		// NEXT
		//noinspection ResourceType
		else if (id == R.id.next) {
			// Mirrors the previous-track branch; stepping the list without playback passes
			// AdvanceReason.MANUAL to the playlist.
			if (isPlayingThisPlaylist()) {
				// if playing this playlist, tell service to go to next and start playing
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					// move to next track
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					// refresh list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		// SHUFFLE CLICKED
		//noinspection ResourceType
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE. setShuffleMode updates both playlists, the
			// indicator and the stored mode, and shows the toast.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		// REPEAT CLICKED
		//noinspection ResourceType
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, one step per click.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Fires only once in activity life.
		super.onCreate(savedInstanceState);

		// Obtained here, before onStart registers the three receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio431513_activity_title);

		// The controls are inflated into a stub. An inflated id of -1 (View.NO_ID) leaves the
		// inflated root with whatever id its own layout gives it.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			View inflatedViews = viewStub.inflate();
			if (inflatedViews == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

        // get player buttons (hopefully the activity layout included these)
        if (playButton == null) {
            // The buttons may be missing from the layout, so each lookup and listener assignment
            // is guarded.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

		// shuffle and repeat onClick handling
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

        // get/create playlist recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // better perf when layout size doesn't change with data
        recyclerView.setHasFixedSize(true);
        // recyclerView is dereferenced without a null check here and in later methods, so the
        // layout must provide R.id.recycler.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // get accent color
        if (accentColor == -1) {
            // Filled only while still -1, and later handed to AppLabels.getLabel to build the
            // fallback share text.
            accentColor = AppLabels.getLabelId(this);
        }

        // whether track info is being shown or fetched
        boolean trackInfoPending = false;

        // restore state saved in onSaveInstanceState
		if (savedInstanceState != null) {
			// A saved true flag or a saved in-flight item both count as pending track info, which
			// makes the playlist load below use a maximum age of 0.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// An item saved mid-fetch means the progress dialog comes back with the activity; when
			// it is prepared again, onPrepareDialog restarts the fetch.
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// The default of 0 covers a state saved while the dialog was closed, when no offset
			// was stored.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // text for status line
            statusText = savedInstanceState.getString("StatusText");
            // The saved status line is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
			// These flags restore the refresh-action state: whether progress is waiting for the
			// menu, whether the refresh action exists, and whether the playlist goes through the
			// manager.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        boolean fromNotification = false;

        // get list data
        Intent intent = getIntent();
        if (intent != null) {
        	// track to play passed by the starting intent
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // With no saved state and no notification flag, the next statement enables auto-play
            // of the first track. A recreation or a notification launch leaves it off.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // auto-play on first start unless opened from the notification
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);


		// This path is the asset folder of the tracks; expandPlaylist uses the same literal.
		String playlistId = "Audio431513/playlist_858441_417767_431513";
		// When the manager is already loading or expanding, no second request is made, and the
		// outcome arrives later as a broadcast.
		if (! Audio431513_PlaylistManager.isLoadingOrExpanding(Audio431513.this)) {

			// if we're expandable but not yet loaded, expand and load after
			playlistExpandable =
					Playlist.isExpandable(
							Audio431513.this, R.array.Audio431513_track_types, R.array.Audio431513_track_files);
			// Expandability is decided from the track type and file arrays. An expandable list
			// gets the refresh action and is loaded from the manager's saved file.
			if (playlistExpandable) {
				// we're a list with dynamic data in it; show progress while expanding
				needRefresh = true;
				long maxPlaylistAge;

				// Normally a saved playlist up to 24 hours old is accepted: 3600 × 24 × 1000 =
				// 86,400,000 ms. While track info is shown or being fetched, the age limit is 0
				// instead.
				if (! (showingTrackInfo || trackInfoPending)) {
					// if not showing track info or getting track info, get the playlist data;
					// will refresh after load/expand complete
					maxPlaylistAge = 3600 * 24 * 1000;
				} else {
					// if we're returning from showing track info, just reload what we've already got
					maxPlaylistAge = 0;
				}
				loadPlaylistWithMaxAge(maxPlaylistAge);
			} else {
				// if not expandable, we're done when create playlist and refresh adapter
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = playlistId;
				// The four arrays are read in parallel, with entry i of each describing track i.
				Playlist.PlaylistExpander tracks = expander.fromResources(this         										   ,R.array.Audio431513_track_files
																						   ,R.array.Audio431513_track_titles
																								   , R.array.Audio431513_track_descriptions
																										   , R.array.Audio431513_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				// The id is the class's fully qualified name, the same value expandPlaylist sets,
				// so a built list and an expanded list carry equal ids.
				tracks.id = getClass().getName();
				playlist = tracks.build();
				// Creates the adapter on first use and restores the saved scroll row.
				refreshPlaylistAdapter();
			}
		} else {
			// Only a first creation recomputes expandability; on recreation the saved flags stay
			// in force.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable =
						Playlist.isExpandable(
								Audio431513.this, R.array.Audio431513_track_types, R.array.Audio431513_track_files);
			}
			if (Audio431513_PlaylistManager.isExpanding(Audio431513.this)) {
				// If the menu does not exist yet, showRefreshProgress only sets progressPending,
				// and onCreateOptionsMenu applies it later.
				showRefreshProgress();
			}
		}

        // ensure we play nice with hardware volume keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout bannerFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, bannerFrame);

		Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The display rotation is recorded once at creation.
		if (display != null) displayRotation = display.getRotation();

		// -1 selects the toolbar theme's text color for the control tints.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner into the same container once delayed ads are allowed.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels an unfinished fetch and forgets its item, so nothing remains to resume after
		// destruction.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// With sharing enabled, the share action is forced into the toolbar with its icon;
		// otherwise it is removed.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only for an expandable playlist. A progress request made before
		// the menu existed (progressPending) is applied now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			// if refresh progress was requested before the menu existed, show it now
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// track info dialog
			if (showingTrackInfo && trackInfoView != null) {
				// The title falls back to a fixed string when empty. Each other section (artist,
				// album, year, stream, description) shows its heading, divider and text only when
				// its value is non-empty, and hides all three otherwise.
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String titleToSet = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
						getString(R.string.track_has_no_title);
					textView.setText(titleToSet);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has laid out the
						// description; before layout the scroll view has no content height to
						// scroll into.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
			// track info progress dialog
            if (gettingTrackInfo != null) {
                // There are three fetch paths: live streams query stream metadata, asset tracks
                // read tags from an asset descriptor, and anything else goes to TrackInfoLoader
                // with its URI. Each path ends in showTrackInfo, which closes this dialog.
                final AudioItem track = gettingTrackInfo;
        		if (track.type.isLiveStream()) {
        			// A URL that failed before is not queried again. The dialog then shows the
        			// item's own title and description with empty metadata.
        			if (isNewTrackInfoUrl(track.uri)) {
        				gettingTrackInfo = track;
        				ShoutcastMetadataTask.Callback streamListener = new ShoutcastMetadataTask.DialogCallback() {
        					@Override
        					public void onMetadata(ShoutcastMetadata metadata) {
        						showTrackInfo(track, metadata, null);
        					}

        					@Override
        					public void onError(String url, int code) {
        						// Remembering the URL makes the next request for it skip the
        						// network.
        						lastBadHtml = url;
        					}
        				};
        				ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(streamListener);
        				trackInfoTask = shoutcastTask;
        				shoutcastTask.execute(new String[]{track.uri});
        				// Returns so the rest of the case is skipped; the callback completes the
        				// job.
        				return;
        			}
        			// previous failed attempt to get track info
        			showTrackInfo(track, ShoutcastMetadata.empty(), null);
        			return;
        		}
        		gettingTrackInfo = track;
        		TrackInfoCallback listener = new TrackInfoCallback() {
        			@Override
        			public void onTrackInfo(TrackInfo info) {
        				showTrackInfo(track, ShoutcastMetadata.empty(), info);
        			}
        		};
        		if (track.isAsset()) {
        			// track is in a folder in assets
        			AssetMetadataTask metaDataTask = new AssetMetadataTask(listener);
        			trackInfoTask = metaDataTask;
        			try {
        				String trackUri = track.uri;
        				String assetFolder = playlist != null ? playlist.folder : null;
        				// Asset paths are relative to the playlist folder: with folder "F" and uri
        				// "a.mp3" the descriptor opened is "F/a.mp3". A null or empty folder uses
        				// the uri as is.
        				if (assetFolder != null && ! "".equals(assetFolder)) {
        					trackUri = assetFolder + "/" + trackUri;
        				}
        				AssetFileDescriptor assetFileDescriptor = getAssets().openFd(trackUri);
        				metaDataTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
        			} catch (IOException e1) {
        				e1.printStackTrace();
        				// When the asset cannot be opened, the fetch state is cleared and empty
        				// info is shown, through a post for the same reason as in the missing-item
        				// case below.
        				trackInfoTask = null;
        				gettingTrackInfo = null;
        				if (handler != null) handler.post(new Runnable() {
        					@Override
        					public void run() {
        						showTrackInfo(track, ShoutcastMetadata.empty(), null);
        					}
        				});
        			}
        			return;
        		}
        		// Tracks that are neither live streams nor assets are read by TrackInfoLoader from
        		// their URI.
        		TrackInfoLoader loader = new TrackInfoLoader(listener);
        		trackInfoTask = loader;
        		loader.execute(new String[]{track.uri});
            } else {
        		// With no item to look up (e.g. state lost), the progress dialog closes itself and a
        		// toast says no track info could be read. It is posted because a dialog cannot be
        		// removed while it is being prepared.
        		if (handler != null) handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
						Toast.makeText(Audio431513.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
        		});
            }
            break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				// track info dialog
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
				// it.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

	            return new AlertDialog.Builder(this)
	                    .setTitle(R.string.track_info_dialog_title)
	                    .setView(trackInfoView)
	                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                        	// OK and cancel both clear the flag, so the dialog is not reopened
	                        	// after recreation.
	                        	showingTrackInfo = false;
	                        }
	                    })
	                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
                            	showingTrackInfo = false;
							}
						})
	                    .create();
			}
			case 3: {
				// progress dialog while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because the fetch reports completion but no progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
            		new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling stops the fetch, clears its item and removes the dialog
							// instance, so the next request builds a fresh one.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
		            			gettingTrackInfo = null;
								removeDialog(3);
							}
						}
            		});
            return progressDialog;
			}
		}
		// Other ids fall through to the base class.
		return super.onCreateDialog(id);
	}

	@Override
	protected void onStart() {
		// Fires sometime between onCreate and visible. At this point we can
		// begin to pass data to the UI and periodically query data sources.
		super.onStart();

		// The player type preference is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if it is not running; the START action and a player
		// type travel with the bind intent.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent =
					new Intent("com.brametix.ringtonesmotorola.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// The audio receiver listens for state, now-playing text, position, track-change and error
		// broadcasts. CATEGORY_DEFAULT is added to each filter here.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brametix.ringtonesmotorola.broadcast.STATE_CHANGED");
			filter.addAction("com.brametix.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brametix.ringtonesmotorola.broadcast.POSITION_CHANGED");
			filter.addAction("com.brametix.ringtonesmotorola.broadcast.TRACK_CHANGED");
			filter.addAction("com.brametix.ringtonesmotorola.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
		}

		// Receives ringtone results while the activity is started.
		if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brametix.ringtonesmotorola.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
		}

		// Receives this screen's playlist manager results: loaded, not loaded, saved, expanded and
		// error.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brametix.ringtonesmotorola.Audio431513.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brametix.ringtonesmotorola.Audio431513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brametix.ringtonesmotorola.Audio431513.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brametix.ringtonesmotorola.Audio431513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brametix.ringtonesmotorola.Audio431513.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
		}

        // May run before the service is connected. In that case it shows the idle no-track state
        // until onServiceConnected refreshes it.
        updatePlaybackUi();
	}

	@Override
	protected void onResume() {
		// Fires onStart or with next level down from top of stack being
		// destroyed. UI and media is started.
		super.onResume();

	}

	@Override
	protected void onRestart() {
		// Fires when user returns from launcher.
		super.onRestart();

		// Only a manager-backed playlist is refreshed on return. An EXPANDED status triggers a new
		// expansion, and a SAVED status triggers a load that accepts files up to 24 hours
		// (86,400,000 ms) old.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio431513_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// go get playlist if it hasn't been loaded yet and isn't too old
				long maxPlaylistAge = 3600 * 24 * 1000;
				loadPlaylistWithMaxAge(maxPlaylistAge);
			}
		}
	}

	@Override
	protected void onStop() {
		// Pretty much an "all bets are off" callback, so an obvious choice to
		// nil out pointers to external resources, save any persistent data,
		// etc.
		super.onStop();

		// Saves the manager-backed playlist unless the manager is busy saving or expanding.
		if (playlistExpandable && ! Audio431513_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// stop cache synchronization
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding leaves a started service running. Both flags are reset so onStart binds again.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregistering in onStop matches registration in onStart, so no broadcast reaches a
		// stopped activity.
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing the cached views ends the progress loop and makes the next title update look
		// the view up again.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh progress and clears progressPending.
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch. The controls keep their background but are still tinted with the
		// text color.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is under way; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();

        // Stores the list position and playback state on every pause.
        savePlaybackState();

		retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item being fetched is saved so a recreated activity restarts the fetch.
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read only while the dialog is open. Otherwise no offset is written,
		// and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // status text so it can be restored immediately at recreation
        outState.putString("StatusText", statusText);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the track position and its group id is the action;
		// onContextItemSelected decodes both. An invalid position adds no entries.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// group 6: track info
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs a phone radio, as reported by hasTelephony.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the stored shuffle mode.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem modeItem = shuffleMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) modeItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF has no case below; this initial value covers it.
				int selectedItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						selectedItemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS:
						selectedItemId = R.id.repeat_mode_all; break;
				}
				MenuItem modeItem = repeatMenu.findItem(selectedItemId);
				if (modeItem != null) modeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position set in onCreateTrackContextMenu; -1 marks an item
		// not built there.
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Groups: 6 is track info, 1–3 are the sound types, 4 is share, and 11–19 are download,
		// cache and playback actions.
		switch (groupId) {
		case 6:
			// track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					gettingTrackInfo = audioItem;
					// Showing the progress dialog starts the fetch in onPrepareDialog.
					showDialog(3);
				}
			}
			break;
		case 1:
			// ringtone
			if (ringtoneEnabled) {
				// Permission to write system settings is checked first, and saveWithPermission
				// then checks storage. The group number doubles as the sound type and as the
				// permission request code.
				if (canWriteSettings()) {
					saveWithPermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
				return true;
			}
			break;
		case 2:
			// notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					saveWithPermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
				return true;
			}
			break;
		case 3:
			// alarm sound
			if (alarmEnabled) {
				if (canWriteSettings()) {
					saveWithPermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
				return true;

			}
			break;
		case 4:
			// share
			if (shareEnabled) {
				Intent intent = null;

				String titleText = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Builds "listening to" text from the track's title, its tags and, for
						// remote tracks, its URI.
						String description = buildNowPlayingText(audioItem);
						if (description.length() == 0) {
							// if nothing currently playing, still say something
							description = getString(R.string.listening_to,
								AppLabels.getLabel(this, accentColor));
						}
						titleText = description;

						// A plain-text ACTION_SEND intent is started directly, without a chooser
						// wrapper.
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, titleText);
					} else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    				}
				} else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
				return true;
			}
			break;
        case 11:
            // download to cache and play
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                    // Each PendingIntent gets a fresh request code from IdGenerator. With flags 0,
                    // an equal intent under the same code would return the existing PendingIntent
                    // with its old extras.
                    int pendingIntentId = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent(
                            "com.brametix.ringtonesmotorola.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio431513_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.brametix.ringtonesmotorola.extra.TITLE", title);
                    }
                    // A nested PendingIntent lets the play intent reload the saved playlist file.
                    Intent loadIntent = Audio431513_PlaylistManager.createLoadIntent(this, "Audio431513_playlist.json");
                    playIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    // Handed to the cache service as the intent to fire for auto-play.
                    PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                    if (pendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // A bound cache service is called directly; otherwise a DOWNLOAD intent with
                    // AUTOPLAY true starts it.
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, true, pendingIntent);
                    } else {
                        // let the cache service download and then start playback
                        Intent intent = new Intent(
                                "com.brametix.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY", true);
                        intent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

    case 12:
				// download to cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Downloads without auto-play. Live streams and items that cannot be cached
					// are skipped.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.brametix.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13:
				// cancel download
				if (playlist != null) {
					// Cancelling needs a bound cache service; without one nothing happens.
					if (cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;

			case 19:
				// delete from cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Deletes the cached copy through the bound service or, if none is bound,
					// through a DELETE intent.
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.brametix.ringtonesmotorola.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			case 18:
				// reset playback position
				if (audioService != null && playlist != null) {
					boolean needUpdate = false;
					// For the track the service is currently on, playback seeks to 0 and the
					// stored progress is cleared. For other tracks only the cache service's stored
					// progress is reset, and only when that service is bound.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) cacheService.setItemProgress(playlist.getUri(position), 0);
						needUpdate = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
						needUpdate = true;
					}
					if (needUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;

			case 16:
				// pause current track
				if (audioService != null && playlist != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					// Pause applies only when the position is the service's current track on this
					// playlist.
					if (playlist.isSameAs(audioServicePlaylist) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				// stop current track
				if (audioService != null && playlist != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					// Stop applies under the same condition as pause.
					if (playlist.isSameAs(audioServicePlaylist) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case 14:
			case 15:
				// Both groups play the track at the position.
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

		default:
			return super.onContextItemSelected(item);
		}

		// Every listed group reports the item as handled, including the sound and share groups
		// whose feature flag was off.
		return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Items that leave handled false are passed on to the base class.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// Shows only a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.repeat_mode_off:
				// Repeat choices from the menu need a playlist and pass no toast text.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.refresh:
				// Saves the list position first, then asks the manager to rebuild the playlist.
				// Progress shows until PLAYLIST_EXPANDED or an expand error arrives.
				savePlaybackState();
				expandPlaylist();

		        getEventName();
		        getActivityTitleForAnalytics();
				break;
			case R.id.share: {
				String title = "";
				// Prefers the service's now-playing text unless it equals the no-track string, and
				// appends a remote item's URI after a space. Without a prepared service, the
				// playlist's current item is described instead.
				if (audioService != null && audioService.isPrepared()) {
					String titleText = audioService.getNowPlayingText();
					if (titleText != null && titleText.length() > 0 && ! titleText.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, titleText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (title.length() > 0) title = title + " ";
						title = title + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = buildNowPlayingText(playlist.getCurrentItem());
				}
				// Empty text falls back to the app label looked up with accentColor.
				if (title.length() == 0) {
					// if nothing currently playing, still say something
					title = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.shuffle_mode_off:
				// Shuffle choices set the mode without a toast and still pass the item to the base
				// class.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			default:
				handled = false;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// =============================================================================================

    /**
	 * Transfer data to views and start track animation (if not already started)
	 */
	private void updatePlaybackUi() {
        // Looked up anew on each call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service plays this same playlist.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // An unprepared track shows zero progress but leaves the labels as they are.
                if (! audioService.isPrepared()) {
                    seekBar.setProgress(0);
                } else {
                    // The title is refreshed only when no title view is cached, no status exists,
                    // or the status is the no-track text, so an error message stays visible.
                    seekBar.setMax(audioService.getDuration());
                    // when audio error occurs, we see this text instead of restoring good data
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    // -1 means no position, and the label shows 0:00.
                    if (position == -1) {
                        seekBar.setProgress(0);
                        time = "0:00";
                    } else {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    setTimeCurrent(time);
                    int duration = audioService.getDuration();
                    if (duration == -1) {
                        time = "0:00";
                    } else {
                        time = TimeFormatter.format(duration);
                    }
                    setTimeTotal(time);
                    // Starts the one-second progress loop while playing.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } 
                // A user drag seeks the service only when it plays this playlist; the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                		new SeekBar.OnSeekBarChangeListener() {
							@Override
				            public void onProgressChanged(
				            	SeekBar seekBar, int progress, boolean fromUser) {
								if (fromUser && audioService != null) {
				            		if (isPlayingThisPlaylist()) {
				            			audioService.seekTo(progress);
				            		}
				            		setTimeCurrent(TimeFormatter.format(progress));
				            	}
				            }
							@Override
				            public void onStartTrackingTouch(SeekBar seekBar) {
				            }
							@Override
				            public void onStopTrackingTouch(SeekBar seekBar) {
				            }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: a disabled bar, zero times, the no-track title, no blinking and a
                // redrawn list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
	}

	private void resetProgressDisplay() {
		// Used on Stopped; the seek bar is looked up again if onStop cleared it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) seekBar.setProgress(0);
		setTimeCurrent("0:00");
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playing this playlist; otherwise the play button shows.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	private void setTimeCurrent(String time) {
		// The view is looked up once and cached; a missing view is skipped silently.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTimeTotal(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the view is missing, so it is saved and restored with
		// the instance state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Tint the player controls using the given text color, or the toolbar theme's color when -1.
	 */
	private void applyToolbarColors(int color) {
		// -1 takes the text color of the toolbar theme. If no theme attribute resolves,
		// primaryColor keeps its previous value.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		// The secondary tint is derived from the primary one through the theme when one is
		// available; otherwise it equals the primary tint.
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		// Play, pause, previous, next and the time and title texts use the primary tint. Shuffle
		// and repeat use the secondary tint until updateModeIndicators retints them.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * When audio service is started or empty playlist is replaced, or as service starts
	 * tracks and activity is foregrounded, ensure both service and activity have same
	 * playlist.
	 * 
	 * @param activityPlaylist the playlist created by this activity
	 */
	private void syncPlaylistWithService(Playlist activityPlaylist) {
		// Without a service or a playlist there is nothing to sync.
		if (audioService == null || activityPlaylist == null) return;
		Playlist audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null) {
			// equals compares id and tracks in order with the activity's own field rather than with
			// the parameter, so a service playlist equal to the activity's field skips the index
			// remapping below and only has its playback state and service assignment refreshed.
			if (! audioServicePlaylist.equals(playlist)) {
				// A playlist other than this one stays in the service untouched.
				if (! audioServicePlaylist.isSameAs(activityPlaylist)) {
					// playlists don't match
					return;
				}
				int newTrackIndex = audioServicePlaylist.getCurrentIndex();
				// If the service's index is -1 or points at a different item than the one playing,
				// the playing item is looked up in the activity list, first by item and then by
				// URI. Example: the service plays an item at index 3 of its own order that sits at
				// index 5 in the freshly loaded list, so the activity's current index becomes 5.
				if (newTrackIndex == -1 || ! AudioItem.areSame(audioServicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack == null) {
						newTrackIndex = -1;
					}
					else {
						int oldIndex = activityPlaylist.indexOf(currentTrack);
						if (oldIndex == -1) oldIndex = activityPlaylist.indexOfUri(currentTrack.uri);
						newTrackIndex = oldIndex;
					}
				}
				// An index of -1 or out of range leaves the current index unchanged.
				if (activityPlaylist.isValidIndex(newTrackIndex)) activityPlaylist.setCurrentIndex(newTrackIndex);
			}
			// Copies the playback state so the list shows the right play state.
			activityPlaylist.playbackState = audioService.getState();
		}

		// The service then adopts the activity's instance, and its retry count is reset.
		audioService.setPlaylist(activityPlaylist);
		audioService.retryCount = 0;
	}

	/**
	 * Whether audio service is playing the same playlist as the activity
	 * 
	 * @return true if same
	 */
	private boolean isPlayingThisPlaylist() {
		// Returns false without a service or a playlist.
		if (audioService == null) return false;
		if (playlist == null) return false;
		Playlist svcPlaylist = audioService.getPlaylist();
		return playlist.isSameAs(svcPlaylist);
	}

	private boolean canWriteSettings() {
		// API 23 introduced a per-app grant for modifying system settings. On earlier versions the
		// manifest permission suffices, so true is returned.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Utility to get reference to the shared preferences holding shuffle and repeat modes.
	 * @return the preferences or null on failure
	 */
	private SharedPreferences getPrefs() {
		// A named file shared by every activity that uses the same name. getPreferences in
		// savePlaybackState, by contrast, is private to this activity.
		return getSharedPreferences("com.brametix.ringtonesmotorola.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Remember list position and playback state of this playlist.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row, or 0 when none is fully visible.
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == -1) {
				first = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);
					if (playlist != null) {
						// In this class only listIndex is read back, by refreshPlaylistAdapter.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Preference key for the shuffle mode.
	 */
	private final static String PLAYLIST_MODE = "PLAYLIST_MODE";

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			// A missing key reads as SEQUENTIAL; an unknown stored name makes valueOf throw
			// IllegalArgumentException.
			String savedMode = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		// Reached only when the preferences are unavailable; it falls back to the playlist, then
		// the service, then SEQUENTIAL.
		if (mode == null) {
			if (playlist != null) mode = playlist.shuffleMode;
			else {
				if (audioService != null) mode = audioService.getShuffleMode();
				else mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		int color;
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			// SEQUENTIAL restores the plain icon and dims it with the secondary tint. SHUFFLE
			// keeps the current icon and uses the primary tint.
			switch (mode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		Playlist currentPlaylist = playlist;
		if (currentPlaylist != null) {
			// The activity list is reshuffled right away.
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) currentPlaylist.shuffle();
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is shuffled only when its order differs, so a shared instance
				// that was just shuffled is not shuffled a second time.
				if (currentPlaylist == null || ! audioServicePlaylist.hasSameOrder(currentPlaylist)) audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// The stored mode is what getShuffleMode reads back at every later lookup.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
		  SharedPreferences.Editor editor = prefs.edit();
		  if (editor != null) {
			  editor.putString(PLAYLIST_MODE, mode.name());
			  editor.commit();
		  }
		}
		// Toasts appear only for indicator clicks; menu selections pass null.
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		int color;
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			// OFF uses the plain icon with the secondary tint. ONE_TRACK uses the repeat-one icon
			// and ALL_TRACKS the plain icon, both with the primary tint applied at the end.
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators() {
		// The indicators are redrawn from the stored modes.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Preference key for the repeat mode.
	 */
	private final static String REPEAT_MODE = "REPEAT_MODE";

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			// Follows the same lookup as shuffle: the default is OFF, unknown names throw, and the
			// fallbacks apply only without preferences.
			String savedMode = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(savedMode);
		}
		if (mode == null) {
			if (playlist != null) mode = playlist.repeatMode;
			else {
				if (audioService != null) mode = audioService.getRepeatMode();
				else mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		// The service receives the mode through its setter, the playlist through its field, and
		// the preference stores its name.
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
		  SharedPreferences.Editor editor = prefs.edit();
		  if (editor != null) {
			  editor.putString(REPEAT_MODE, mode.name());
			  editor.commit();
		  }
		}
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}

	// =============================================================================================
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so rapid toggles replace the text instead of queueing several
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
			if (toast != null) {
				toast.setText(message);
				toast.show();
	        }
		}
	}
	
	
	private void showConfirmDialog(
			String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by the which argument.
		// Dismissing by back press or an outside touch calls cancelListener instead.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// Starts blinking of the current time while paused.
	private void startBlink() {
		// Does nothing when no blinker exists.
		if (blinker != null) blinker.start();
	}

	// Stops Blinking.
	private void stopBlink() {
		// The label is left visible after stopping, whatever phase the blink was in.
		if (blinker == null) return;
		if (timeCurrentView == null) return;
		blinker.stop();
		timeCurrentView.setVisibility(View.VISIBLE);
	}

	private TitleBlinker blinker = new TitleBlinker(
			new Runnable() {
				@Override
				public void run() {
					// Each run flips the label between visible and invisible; blinkVisible holds
					// the state to apply next.
					if (timeCurrentView != null) {
						timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = ! blinkVisible;
					}
				}
			}
			);

	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;
		// The adapter is built once, with this activity as all three listeners; later calls only
		// swap its playlist.
		if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio431513);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		SharedPreferences _prefs = getPreferences(MODE_PRIVATE);
		if (_prefs != null) {
			// Scrolls back to the row saved by savePlaybackState.
			int first = _prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(first);
		}
		
		// after updating data, check for auto play track
        if (playlist != null && audioService != null) {
            // Uses the same auto-play rule as onServiceConnected. The flags are consumed only when
            // a service is present, so while it is not yet connected the request waits for
            // onServiceConnected.
            if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
            } else if (autoPlayOnStart){
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
					playTrackAt(0);
				}
            }
            autoPlayOnStart = false;
        }
	}

	/**
	 * Ask the playlist manager to expand the playlist from its track resources.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.brametix.ringtonesmotorola.Audio431513.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio431513_PlaylistManager.class);
		// A skeleton playlist with this folder, these modes and this id is handed to the manager
		// through a static setter before the service intent is sent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio431513/playlist_858441_417767_431513";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio431513_PlaylistManager.setCurrentPlaylist(expander.build());
		// The resource ids of the four parallel arrays travel as extras.
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio431513_track_files);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio431513_track_titles);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio431513_track_descriptions);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio431513_track_types);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio431513_playlist.json");
		// The manager saves after expanding, and the PLAYLIST_EXPANDED handler does not save on
		// its own.
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows progress until PLAYLIST_EXPANDED or an expand error arrives.
		showRefreshProgress();
	}

	/**
	 * Ask the playlist manager to load the saved playlist if not older than the given age.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		Intent intent = new Intent("com.brametix.ringtonesmotorola.Audio431513.PlaylistManager.action.LOAD", null,
				this, Audio431513_PlaylistManager.class);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio431513_playlist.json");
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
		// expandPlaylist.
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Ask the playlist manager to save the current playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.brametix.ringtonesmotorola.Audio431513.PlaylistManager.action.SAVE", null,
				this, Audio431513_PlaylistManager.class);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio431513_playlist.json");
		// The playlist is handed over through a static setter before the intent starts the
		// service.
		Audio431513_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// progress indicator and Action button
	private MenuItem refreshItem;

	/**
	 * Hide refresh action item and show progress item.
	 */
	private void showRefreshProgress() {
		// show progress when playlist begins expanding
		if (refreshItem != null) {
			// Expanding the action view shows the progress item. When the menu is not created yet,
			// progressPending remembers the request.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Show refresh action item and hide progress item.
	 */
	private void hideRefreshProgress() {
		// progressPending is cleared even without a menu item, so a later menu creation does not
		// show progress.
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressPending = false;
	}

    private int displayRotation = -1;

	/**
	 * Whether track info for this URL has not already failed.
	 */
	private boolean isNewTrackInfoUrl(String url) {
		// A null URL never counts as new.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Fill the track info fields from the track, its stream metadata and its tags (null when none were read).
	 */
	private void applyShoutcastMetadata(AudioItem item, ShoutcastMetadata metadata, TrackInfo tags) {
		String shoutcastText;
		// Compared by identity with the empty value. A real result appends the song title after
		// two line separators, e.g. "Station" + separator + separator + "Song".
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + separator + separator + metadata.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Missing tags become empty strings, which hide those sections in the dialog.
		trackInfoArtist = tags != null ? tags.artist : "";
		trackInfoAlbum = tags != null ? tags.album : "";
		trackInfoYear = tags != null ? tags.year : "";
		trackInfoDescription = item.description;
	}

	/**
	 * Replace the progress dialog with the track info dialog.
	 */
	private void showTrackInfo(final AudioItem track, final ShoutcastMetadata metadata, final TrackInfo tags) {
		// The fetch state is cleared at once. The dialog swap runs later through the handler,
		// after the current callback or dialog preparation has returned.
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removes the progress dialog instance, then opens the info dialog with its
					// scroll reset to the top.
					removeDialog(3);
					applyShoutcastMetadata(track, metadata, tags);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackInfoUrl(track.uri);
				}
			});
		}
	}

	private String buildNowPlayingText(AudioItem audioItem) {
		// Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", and a
		// remote item then gets a space and its URI appended. An empty title falls back to the URI
		// alone. The result is wrapped in the listening_to string in every case.
		String nowPlayingText = "";
		if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artistText = audioItem.artist;
                String albumText = audioItem.album;
                String yearText = audioItem.year;
                boolean hasArtistText = artistText != null && artistText.length() > 0;
                boolean hasAlbumText = albumText != null && albumText.length() > 0;
                boolean hasYearText = yearText != null && yearText.length() > 0;
                if (hasArtistText || hasAlbumText || hasYearText) {
                    // append available ID3 tags in parentheses
                    String id3 = title + " (";
                    if (hasArtistText) {
                        id3 += artistText;
                        if (hasAlbumText) {
                            id3 += ", " + albumText;
                        }
                        if (hasYearText) {
                            id3 += ", " + yearText;
                        }
                    } else if (hasAlbumText) {
                        id3 += albumText;
                        if (hasYearText) {
                            id3 += ", " + yearText;
                        }
                    } else if (hasYearText) {
                        id3 += yearText;
                    }
                    id3 += ")";
                    title = id3;
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) title = title + " ";
                    title = title + audioItem.uri;
                }
                nowPlayingText = title;
            } else {
				String trackUri = audioItem.uri;
				if (trackUri != null && trackUri.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
            }
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

    /**
     * Handle broadcasts of changes in playback state and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are dropped unless the service plays this playlist, so playback of
            // another list cannot change these controls.
            String action = intent.getAction();

			// ignore broadcasts while another playlist is playing
			if (! isPlayingThisPlaylist()) return;

			if ("com.brametix.ringtonesmotorola.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.STATE");
				intent.getIntExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
				// valueOf throws if the extra is missing or names an unknown state.
				switch (AudioService.PlaybackState.valueOf(playbackState)) {
					case Preparing:
						// waiting for Complete or Prepared
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						// While preparing, the pause button already shows, and progress resets to
						// zero.
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setTimeCurrent("0:00");
						break;
					case Playing:
						// Playing refreshes all controls, which also restarts the progress loop.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Paused makes the current time blink.
						startBlink();
						break;
					case Stopped:
						resetProgressDisplay();
						updatePlayPauseButtons(false);
						stopBlink();
						// Stopped clears the title unless it already shows the no-track text.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every state change redraws the list so the row states follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.brametix.ringtonesmotorola.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) return;
				// Position updates move the bar and the label directly.
				int seekPosition = intent.getIntExtra("com.brametix.ringtonesmotorola.extra.SEEK_POSITION", 0);
				seekBar.setProgress(seekPosition);
				setTimeCurrent(TimeFormatter.format(seekPosition));
			}
			else if ("com.brametix.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string. Non-empty text arriving while the service
				// is stopped and some status is shown clears the title instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& ! statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.brametix.ringtonesmotorola.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.brametix.ringtonesmotorola.broadcast.ERROR".equals(action)) {
				// An error message replaces the title until the next title update.
				String errorMessage = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
        }
    }

    /**
	 * Handle broadcasts of changes in the PlaylistManager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.brametix.ringtonesmotorola.Audio431513.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether to hand the new list to the service is decided before it replaces the
				// activity's list. The service must have no list, or the same list as the old
				// activity list.
				boolean updateService = true;
				AudioService audioService = Audio431513.this.audioService;
				if (audioService == null) {
					updateService = false;
				} else {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null && ! serviceList.isSameAs(playlist)) updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio431513_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The manager's list replaces the current one with the stored modes reapplied;
					// it is then synced, shown and saved back.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
					updateModeIndicators();

                    savePlaylist();

                    if (updateService) {
						AudioService service = Audio431513.this.audioService;
						// updateService is true only when the service field was non-null above.
						service.setPlaylist(playlist);
						service.retryCount = 0;
					}
					updatePlaybackUi();
					// Blinking resumes if the service is paused on this list.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlink();
						}
					}
				}
			} else if ("com.brametix.ringtonesmotorola.Audio431513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// no saved playlist, so expand it
				expandPlaylist();
			} else if ("com.brametix.ringtonesmotorola.Audio431513.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load but without saving, since the manager was asked to save
				// after expanding; progress is hidden afterwards.
				boolean updateService = true;
				AudioService audioService = Audio431513.this.audioService;
				if (audioService == null) {
					updateService = false;
				} else {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null && ! serviceList.isSameAs(playlist)) updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio431513_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
					updateModeIndicators();
					if (updateService) {
						AudioService service = Audio431513.this.audioService;
						service.setPlaylist(playlist);
						service.retryCount = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.brametix.ringtonesmotorola.Audio431513.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.brametix.ringtonesmotorola.Audio431513.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expand failure needs action, which hides the progress item; valueOf
				// throws on an unknown status.
				String status = intent.getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
						case ERROR_LOADING:
							break;
                    	case ERROR_EXPANDING:
                    		hideRefreshProgress();
                    		break;
                    	case ERROR_SAVING:
                		break;
                    }
                }
			}
		}
	}

	/**
	 * Handle broadcasts of changes in the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handle broadcasts of changes in the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.brametix.ringtonesmotorola.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    /**
     * Synchronizes the cache state of the playlist items with the cache service.
     */
	final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task runs, since every step reads the activity's state through
         * it.
         */
        Audio431513 owner;

		@Override
        protected final void onCancelled() {
        }

		@Override
        protected final Object doInBackground(Object[] _uriList) {
			boolean cacheModified = false;

			boolean playingThisPlaylist;
			AudioItem currentTrack;
			int size;
			String uri;
			boolean inPreferences;

            // Nothing happens without a playlist and a bound cache service.
            if (owner.playlist == null || owner.cacheService == null) {
				if (owner.playlist != null) {
					if (owner.cacheService != null) {
					}
				}
            } else {
				// The cache settings are read once per pass.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // With a service, each item's cache state is also aligned with what is
                    // playing.
                    playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    if (playingThisPlaylist) {
                        currentTrack = owner.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    size = owner.playlist.size();
                    for (int j = 0; j < size && ! isCancelled(); ++j) {
                        AudioItem item = owner.playlist.getItem(j);
                        if (item != null) {
                            uri = item.uri;
							// Compares each item with the playing item; when another playlist
							// plays, the comparison is with an empty item.
							boolean thisTrack = item.isSameAs(currentTrack);
							inPreferences = owner.cacheService.hasItem(uri);
                            // Only items the cache service knows are checked.
                            if (inPreferences) {
      					        CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
									// The cached flag is dropped when caching is off, the file
									// name is empty or the file no longer exists.
									boolean valid = cacheEnabled && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (! valid) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        cacheModified = true;
									}
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download sets the cached flag if its file exists,
									// and otherwise resets the state to NONE.
									boolean valid = cacheEnabled && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (valid) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheModified = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued item starts downloading if it
                                // can be cached and is not live. Otherwise a PLAYING or STREAMING
                                // state on a track that is not actually playing becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									boolean cacheable = item.isCacheable() && ! item.type.isLiveStream();
                                    if (cacheable) owner.cacheService.startDownload(item.uri);
                                } else {
                                    boolean playing = playingThisPlaylist && thisTrack;
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (! playing) {
                                            owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                            cacheModified = true;
                                        }
                                    }
                                }
                            }
							// The track actually playing is marked STREAMING or PLAYING, or PAUSED
							// while paused.
							if (playingThisPlaylist && thisTrack) {
								boolean playing = owner.audioService.isPlaying();
								if (playing) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
									cacheModified = true;
								} else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    cacheModified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run.
                    size = owner.playlist.size();
                    for (int j = 0; j < size && ! isCancelled(); ++j) {
                        AudioItem item = owner.playlist.getItem(j);
                        if (item != null) {
                            uri = item.uri;
							inPreferences = owner.cacheService.hasItem(uri);
                            if (inPreferences) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
									boolean valid = cacheEnabled && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (! valid) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        cacheModified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean valid = cacheEnabled && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (valid) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheModified = true;
                                }
                            }
                        }
                    }
                }
            }

			// The result tells onPostExecute whether the list needs redrawing.
			return new Boolean(cacheModified);
		}

		@Override
        protected final void onPostExecute(Object _isModified) {
			Boolean isModified = (Boolean)_isModified;
			// Nothing is redrawn after cancellation.
			if (! isCancelled() && isModified) {
        		if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// =============================================================================================
	// runtime permission handling for setting ringtones, notification and alarm sounds
    // =============================================================================================

	private void saveWithPermission(int fileType, int position) {
		// The fields are set before any dialog or request so the later callbacks know what to
		// resume.
		pendingPermissionRequest = fileType;
		pendingTrackIndex = position;
		// Without storage permission, either an explanation dialog comes before the request or the
		// request is made at once. The request code is the sound type, which
		// onRequestPermissionsResult matches.
		if (ContextCompat.checkSelfPermission(
				this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener dialogListener =
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							  case DialogInterface.BUTTON_POSITIVE:
								  // The request code comes from the stored field because this
								  // click arrives after the method has returned.
								  ActivityCompat.requestPermissions(
											  Audio431513.this,
											  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
								  pendingPermissionRequest);
								  break;
							  case DialogInterface.BUTTON_NEGATIVE:
								  pendingPermissionRequest = -1;
								  pendingTrackIndex = -1;
								  break;
							  default:
								  pendingPermissionRequest = -1;
								  pendingTrackIndex = -1;
								  break;
							}
						}
					};
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
						}
					};
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						dialogListener,
						cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
						this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						fileType);
				// callback: onRequestPermissionsResult
			}
		} else {
			// permission is already granted
			switch (fileType) {
				// The types map as 1 → ringtone, 2 → notification and 3 → alarm.
				case 1:
					startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared after a direct start.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Start the service that sets the track at the given position as ringtone, notification or alarm sound.
	 */
	private void startSetRingtone(int position, int ringtoneType) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED; any other state shows the
		// no-storage toast.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				// An invalid position leads to the could-not-get-item toast.
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					// Live streams cannot become sounds, and ringtones additionally need
					// telephony.
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The service receives the item, the playlist folder and the ringtone type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int nameRes;
		// Alarm is checked first, ringtone and notification come from the switch, and any other
		// value throws IllegalArgumentException.
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					nameRes = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameRes = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			nameRes = R.string.alarm_sound;
		}
		return getString(nameRes);
	}

	/**
	 * Activity results.
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the request code used for the write-settings screen in
		// requestWriteSettingsPermission.
		switch (requestCode) {
			case 50: {
				// returned from the write settings screen
				if (canWriteSettings()) {
					// If settings may now be written and a request is pending, it continues with
					// the storage check; otherwise the pending state is dropped.
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						saveWithPermission(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the sound types used as request codes, and an empty grant array means
		// the request was cancelled.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The stored track index is used because the result arrives in a later
					// callback.
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending state is cleared after every result, including unknown codes passed to the
		// base class.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(int fileType, int position) {
		// The pending state is stored before the dialog, since approving it leaves the app for the
		// settings screen.
		pendingPermissionRequest = fileType;
		pendingTrackIndex = position;
		DialogInterface.OnClickListener dialogListener =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the write-settings screen for this app's package; the answer
							// returns in onActivityResult with code 50.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.brametix.ringtonesmotorola"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			};
		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			dialogListener,
			cancelListener);
	}

}
