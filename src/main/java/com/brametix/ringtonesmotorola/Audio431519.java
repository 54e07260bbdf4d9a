/*
 * Implements the screen for one fixed audio playlist: a track list, a transport bar (play, pause,
 * previous, next, seek, shuffle and repeat), per-track context actions and a track-info dialog.
 * Playback runs in a bound AudioService. Local broadcasts from that service, from the playlist
 * manager service and from the ringtone service drive the UI. The activity's playlist field is the
 * shared state, and it is reconciled with the service's copy whenever the service connects or the
 * manager delivers a loaded or expanded list. onCreate builds or requests the playlist, onStart
 * binds and registers the receivers, and onStop saves, unbinds and unregisters.
 */
package com.brametix.ringtonesmotorola;

import android.Manifest;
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for every transport button and as PlaylistAdapter's row-click and
 * context-menu callback, so one instance serves the layout from setContentView and the adapter
 * built in refreshList.
 */
public class Audio431519 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * File name used for every load and save request to the playlist manager, and in the reload
	 * intent carried by download-and-play, so all of them read and write the same saved list.
	 */
	private static final String SAVED_PLAYLIST_FILENAME = "Audio431519_playlist.json";
	private static boolean initialized = true;
	/**
	 * Set only when onToolbarSwatchReady gets a background other than -1, and then used as the
	 * background of the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * The last text given to setTrackTitle, kept even when the view is missing. It is saved in the
	 * bundle and compared with the no_track string to decide whether later updates may overwrite
	 * it.
	 */
	private String statusText;

	/**
	 * Set when serviceConnection connects and cleared in onDestroy. While it is null, transport
	 * actions are skipped and the UI shows the idle state.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from cacheConnection's connect callback until its disconnect callback.
	 */
	private boolean cacheBound;
	/**
	 * When non-null, cache actions in the context menu call it directly; otherwise the same
	 * actions are sent to AudioCacheService as intents.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Stays -1 until onCreate resolves it through AppLabels. It picks the app label used as
	 * fallback share text.
	 */
	int appLabelIndex = -1;
	// Enable/disable the display and contents of options menu items
	private boolean ringtoneMenuEnabled = true;
	/**
	 * Notification, alarm and share entries are added to the track context menu, and acted on,
	 * only while their flag is true.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Chooses between pinning the share item as an always-visible action and removing it from the
	 * options menu.
	 */
	private boolean shareItemVisible = true;
	/**
	 * serviceBound follows the service connection callbacks. bindRequested stops onStart from
	 * calling bindService again while a bind is already pending. onStop resets both when it
	 * unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Ringtone type code (1 ringtone, 2 notification, 3 alarm) and track position kept across the
	 * permission dialogs and the system settings screen. -1 means nothing is pending, and every
	 * decline or cancel path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackPosition = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Tint for the shuffle and repeat indicators when their mode is off. applyColors recomputes it
	 * from the toolbar theme.
	 */
	private int indicatorColor = -536870913;
	/**
	 * Flipped on every blinker tick so the current-time view alternates between visible and
	 * invisible.
	 */
	private boolean titleVisible = false;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton pauseButton;
	/**
	 * Created with the activity on the main thread. Work posted to it runs on a later turn of the
	 * main loop, which the dialog code relies on.
	 */
	private final Handler handler = new Handler();
	/**
	 * A single reused Toast, so quick mode changes replace the message instead of queuing one
	 * toast each.
	 */
	private Toast toast = null;
	private ServiceConnection serviceConnection;
	private ServiceConnection cacheConnection;
	private Playlist playlist;
	/**
	 * Started when playback of this playlist pauses and stopped by stopTitleBlink; its runnable
	 * toggles currentTimeView.
	 */
	private TitleBlinker titleBlinker;

	// UI
	private SeekBar seekBar;

	/**
	 * Tint for the transport icons and texts and for active indicators. It is set from the toolbar
	 * swatch, or from the theme when there is no swatch.
	 */
	private int mainColor = -536870913;
	private ImageButton playButton;
	/**
	 * Display rotation recorded once in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of service
	 * connect or refreshList sees it first consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * True when the track resources need the playlist manager to expand them, instead of being
	 * built in place. It decides whether refresh, load and save to file happen at all.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification. It asks for track 0 to
	 * start once the service and playlist are both ready.
	 */
	private boolean autoPlay;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The menu's refresh item, or null before the menu exists or when refresh was removed. Spinner
	 * requests made while it is null are parked in startProgressWhenReady.
	 */
	private MenuItem refreshItem;
	/**
	 * A spinner request not yet shown because the menu did not exist. It is saved in the bundle
	 * and applied in onCreateOptionsMenu.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while track-info dialog 2 should show filled-in content. Both of the dialog's exits
	 * clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Texts copied into dialog 2 by onPrepareDialog and saved in the bundle, so a recreated
	 * activity can show the same info without fetching it again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view. It is captured on save and applied after the
	 * view lays out.
	 */
	int trackInfoScrollY;
	/* package */ TrackInfoTask trackInfoTask;
	/* package */ volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. It is parcelled on save, so
	 * a recreated activity can restart the fetch.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoadTask cacheHandle;
	/**
	 * Static, so every instance of this activity shares the same checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Maps each control to the service or the playlist. Play gives the whole playlist to the
	 * service and starts at its current index. Previous and next go through the service only when
	 * it holds this playlist; otherwise they just move the local selection and redraw the rows.
	 * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View v) {
		// A null view or an unknown id does nothing.
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				// Without a connected service, play does nothing and does not try to bind.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					// Starting from the playlist's current index with retryCount 0 resumes on the
					// selected track, not on the first one.
					audioService.retryCount = 0;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the request asks for track 0.
					int startTrackIndex = 0;
					if (playlist != null) {
						startTrackIndex = playlist.getCurrentIndex();
					}
					i.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", startTrackIndex);
					i.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
					startService(i);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When the service is on another playlist, or there is none, the selection is only
				// moved locally and no playback starts.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Reads the stored mode and sets the other one, for example SEQUENTIAL becomes
				// SHUFFLE and the on-toast is shown.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// A press while ONE_TRACK is active moves to ALL_TRACKS and shows the
				// repeating-all message.
				switch (mode) {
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
	}

	/**
	 * Inflates the controls, caches the buttons, defines the two service connections and the
	 * blinker, restores saved track-info state, then gets a playlist in one of three ways. If the
	 * manager is busy it waits, an expandable list is loaded from file, and any other list is
	 * built at once from resources. Binding itself happens in onStart, so nothing here touches
	 * audioService.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Toolbar
		setToolbarTitle(R.string.Audio431519_activity_title);

		// The controls come from a ViewStub. An inflated id of -1 (View.NO_ID) lets the inflated
		// root keep its own id, which the later lookups of R.id.music_controls depend on.
		View musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			ViewStub stub = (ViewStub) musicControlsStub;
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not cached yet. Missing buttons are allowed, and each
		// listener is attached only when the view exists.
		if (playButton == null) {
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
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Later code calls recyclerView without a null check in most places, so the layout must
		// contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// The list's size does not depend on its content, so adapter changes don't force the
		// RecyclerView to remeasure itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelIndex == -1) {
			appLabelIndex = AppLabels.getLabelId(this);
		}
		// ServiceConnection and BroadcastReceivers
		serviceConnection = new ServiceConnection() {
			// On connect, adopts the service and reconciles playlists. If the service has none, or
			// an empty one, it gets the activity's list. If it holds the same playlist, the
			// activity takes over the service's object so indexes and state match. A different
			// playlist is left alone on both sides. Then any pending auto-play runs and the
			// indicators are redrawn.
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder) {
				// The service comes from the binder's serviceRef. The result of get() can still be
				// null, which the later null checks allow for.
				audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				serviceBound = true;
				// Runs before the playlist reconciliation, so the seek bar and buttons reflect the
				// service's state at once.
				updateControls();
				if (audioService != null) {
					// Resuming a screen while this playlist is paused starts the time blink, as a
					// Paused broadcast would.
					if (isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
				if (playlist != null && audioService != null) {
					Playlist p = audioService.getPlaylist();

					// Compare current playlist to the one in the AudioService
					if (p == null || p.size() == 0) {
						// Copy the one in the activity to the service so synchronized in case activity gets killed
						audioService.setPlaylist(playlist);
						// Retry count is reset and auto-resume is turned off whenever the service
						// is handed a playlist from this screen.
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
					} else {
						// Only a playlist that isSameAs this one is adopted. Copying the service's
						// object keeps later index changes shared between the screen and the
						// service.
						boolean same = playlist.isSameAs(p);
						if (same) {
							// Take over the service's copy of the playlist and refresh list
							playlist = p;
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter myAdapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (myAdapter != null) {
								myAdapter.setPlaylist(p);
							}
						}
					}

					// A pending auto-play runs only once the service is connected. An explicit
					// track from the launching intent wins over plain auto-play of track 0, and
					// both flags are cleared so reconnects do not replay. It starts only when the
					// service is stopped, or paused on another playlist.
					boolean canAutoPlay = audioService.isStopped()
							|| (audioService.isPaused() && !isPlayingPlaylist());
					if (autoPlayTrack >= 0) {
						if (canAutoPlay) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlay = false;
					} else if (autoPlay) {
						if (canAutoPlay) {
							playTrack(0);
						}
						autoPlay = false;
					}
				}
				// Modes are read from preferences, so the indicators match what was last chosen,
				// whichever playlist won.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			// Only the flag is cleared; the audioService reference stays until onDestroy.
			@Override
			public final void onServiceDisconnected(ComponentName arg0) {
				serviceBound = false;
			}
		};

		// On connect, keeps the cache service and points it at the shared cache file name while
		// prefetching this screen's own cache file.
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheBound = true;
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.prefetch("Audio431519_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName arg0) {
				// Dropping cacheHandle on disconnect keeps a stale handle from outliving the
				// connection.
				cacheBound = false;
				cacheHandle = null;
			}
		};

		// Each tick shows the current-time view if titleVisible is true and hides it otherwise,
		// then flips the flag, so it blinks at whatever rate TitleBlinker runs.
		titleBlinker = new TitleBlinker(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					if (titleVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					titleVisible = !titleVisible;
				}
			}
		});

		// Restore track info state
		boolean showingTrackInfo = false;
		// The local showingTrackInfo also becomes true when a fetch was in progress, while the
		// field keeps only the saved flag. Both feed the max-age choice below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// These keys must match the ones written in onSaveInstanceState, including the
			// "LastBad7Html" spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved status text is shown again at once, before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Playlist
		Intent intent = getIntent();
		// autoPlay is true only when there is no saved state and the launch did not come from the
		// notification. A rotation or a notification tap never starts playback by itself.
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlay = savedInstanceState == null && !fromNotification;
		// When the manager is already loading or expanding, no second request is sent and its
		// broadcast is awaited. On a fresh launch the expandability flags are still computed, and
		// the spinner is shown only for an expansion.
		if (Audio431519_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio431519_track_types, R.array.Audio431519_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio431519_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			// Expandability depends on the track type and file resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio431519_track_types, R.array.Audio431519_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// With no info dialog showing and none being fetched, a saved file up to 86400000
				// ms (one day) old is accepted. Otherwise the max age is 0.
				loadPlaylistFile(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built at once from the four resource arrays under
				// the fixed asset folder, with the stored modes, and its id is this class name so
				// isSameAs can recognise it later.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Audio431519/playlist_858441_417767_431519";
				Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio431519_track_files, R.array.Audio431519_track_titles, R.array.Audio431519_track_descriptions, R.array.Audio431519_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads the banner into R.id.contentAdLayout; onDelayedAdLoad loads it into the same
		// layout again.
		AdManager.loadBanner(this, adLayout);

		// Set rotation
		WindowManager d = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Records the current display rotation.
		Display disp = d.getDefaultDisplay();
		if (disp != null) {
			rotation = disp.getRotation();
		}

		// Custom window color
		applyColors(-1);
	}

	/**
	 * Builds the two managed dialogs. Id 2 is the track-info dialog around an inflated view kept
	 * in trackInfoView, so onPrepareDialog can fill it. Id 3 is an indeterminate progress dialog
	 * shown while info is fetched. Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK and cancel both clear the flag, so a saved state taken afterwards
						// does not bring the dialog back.
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				result = builder.create();
				break;
			case 3:
				ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
				gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingTrackInfoDialog.setIndeterminate(true);
				gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling progress stops the running fetch and forgets the pending
						// item. removeDialog drops the managed instance, so it is not restored
						// after recreation.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				result = gettingTrackInfoDialog;
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	/**
	 * The share item is pinned as an action with its icon, or removed. The refresh item is kept
	 * only when needRefreshAction is true, and a spinner request made before the menu existed is
	 * applied here, now that refreshItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareItemVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * A delayed ad load fills the same banner layout used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

	/**
	 * The running info task is cancelled and the pending item cleared before the activity goes
	 * away. Dropping audioService makes any later callback take its no-service paths.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share text is built in this order: now-playing text from a prepared service plus the URI of
	 * a remote item, else the formatted current track of the local list, else "listening to" with
	 * the app label. For example, a prepared service playing remote item U with text S gives the
	 * listening_to string for S, a space, then U.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
			case R.id.share:
				String sendText = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						sendText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isRemote()) {
						if (sendText.length() > 0) {
							sendText += " ";
						}
						sendText += currentTrack.uri;
					}
				} else {
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							sendText = formatTrackText(playlist.getCurrentItem());
						}
					}
				}
				if (sendText.length() == 0) {
					String mediaName = AppLabels.getLabel(this, appLabelIndex);
					sendText = getString(R.string.listening_to, mediaName);
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, sendText);
				startActivity(i);
				processed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				processed = true;
				break;
			// Saves the scroll position first, then asks the manager to rebuild the playlist. The
			// spinner stays until PLAYLIST_EXPANDED or an expansion error arrives.
			case R.id.refresh:
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			// The shuffle entries leave processed false, so the base class also sees these items.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Each repeat entry changes the mode only when a playlist exists; without one the item
			// falls through to the base class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
		}
		// Items not handled here are returned as the base class reports them.
		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Scroll row, playback state and current track are stored on every pause, so they survive the
	 * process being killed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	/**
	 * Dialog 3 picks a fetch from gettingTrackInfo. A live stream asks for Shoutcast metadata
	 * unless its URL last failed. An asset is read through a file descriptor. Any other item is
	 * loaded by its URI. Every success path ends in showTrackInfo, which swaps dialog 3 for dialog
	 * 2. Dialog 2 shows each of artist, album, year, stream status and description with its
	 * heading and rule only when the text is non-empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 3:
				// gettingTrackInfo is set before showDialog(3) and also restored from the bundle,
				// so a recreated dialog restarts the same fetch.
				if (gettingTrackInfo != null) {
					final AudioItem item = gettingTrackInfo;
					if (item.type.isLiveStream()) {
						// Example: a stream whose first request failed leaves its URL in
						// lastBadHtml, so opening its info again skips the request and shows the
						// title and description only.
						if (isNewBadHtml(item.uri)) {
							gettingTrackInfo = item;
							ShoutcastMetadataTask.Callback listener = new ShoutcastMetadataTask.DialogCallback() {
								@Override
								public void onMetadata(ShoutcastMetadata metadata) {
									showTrackInfo(item, metadata, null);
								}

								@Override
								public void onError(String url, int code) {
									// Only the failing URL is recorded here.
									lastBadHtml = url;
								}
							};
							// The task is kept in trackInfoTask so cancelling dialog 3 or
							// onDestroy can stop it.
							ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
						} else {
							// The empty metadata instance is what showTrackInfo treats as no
							// stream data.
							showTrackInfo(item, ShoutcastMetadata.empty(), null);
						}
					} else if (item.isAsset()) {
						// Asset tags are read from an AssetFileDescriptor opened under the
						// playlist's folder.
						gettingTrackInfo = item;
						TrackInfoCallback listener = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								showTrackInfo(item, ShoutcastMetadata.empty(), info);
							}
						};
						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						try {
							String path = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Example: folder "F" and item uri "a.mp3" open the asset "F/a.mp3". A
							// null or empty folder uses the uri as is.
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor fd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException ex) {
							// When the asset cannot be opened, the fetch state is cleared and the
							// dialog still opens, with no stream data and no tags.
							ex.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, null, null);
									}
								});
							}
						}
					} else {
						// Other items, neither live streams nor assets, are read by URI through
						// TrackInfoLoader.
						gettingTrackInfo = item;
						TrackInfoCallback listener = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								showTrackInfo(item, ShoutcastMetadata.empty(), info);
							}
						};
						TrackInfoLoader task = new TrackInfoLoader(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				} else {
					// Dialog 3 restored with nothing to fetch is removed on the next loop turn,
					// because removing it during prepare is too early, and a toast says no track
					// info could be read.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
								Toast.makeText(Audio431519.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			case 2:
				// Fields are filled only while showingTrackInfo is set. Each group below hides all
				// three of its views when its text is null or empty, so no empty heading is left
				// in the dialog.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleView != null) {
							// An empty or missing title shows the track_has_no_title text.
							String displayedTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
							titleView.setText(displayedTitle);
						}
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
						// The artist text comes from the fetched tags and is an empty string when
						// none were read.
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistText != null) {
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistText != null) {
								artistText.setVisibility(View.GONE);
							}
						}
						// The album group follows the same rule as the artist group.
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumText != null) {
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumText != null) {
								albumText.setVisibility(View.GONE);
							}
						}
						// The year group follows the same rule.
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearText != null) {
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearText != null) {
								yearText.setVisibility(View.GONE);
							}
						}
						// The stream status block is non-empty only for a stream whose metadata
						// arrived.
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null) {
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastText != null) {
								shoutcastText.setVisibility(View.GONE);
							}
						}
						// The description comes from the playlist item itself, not from fetched
						// tags.
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);
								// The saved scroll offset is applied in a posted runnable, after
								// the newly set text has been laid out, so scrollTo has the full
								// content height to work with.
								ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (sv != null) {
									final ScrollView scrollView = sv;
									scrollView.post(new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionText != null) {
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * Ticks the shuffle and repeat submenu entries that match the modes stored in preferences,
	 * each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu smode = shuffleMode.getSubMenu();
			if (smode != null) {
				int id = R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				MenuItem item = smode.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu smode = repeatMode.getSubMenu();
			if (smode != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				// Any mode other than ONE_TRACK or ALL_TRACKS leaves the off entry ticked.
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = smode.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 are the pending request codes used by setWithPermission, and map to
	 * ringtone, notification and alarm. A denial, or an empty result array, does nothing. The
	 * pending code and position are cleared after every result, including codes passed on to the
	 * base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean handled = true;
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case 2:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case 3:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * Runs only for an expandable playlist, and acts on the manager's stored status. EXPANDED
	 * triggers another expansion, SAVED reloads the file with the one-day max age, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio431519_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated with retained state; onPause clears the mark
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes what onCreate reads back, under the same keys. The dialog's scroll offset is measured
	 * only while it is showing; otherwise no offset is stored and the restore uses 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null) {
					trackInfoScrollY = sv.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService with BIND_AUTO_CREATE, which creates the service when it is not
	 * running, and registers the three local receivers. Each step is guarded by a null or flag
	 * check, so a second onStart without onStop neither binds nor registers twice. onStop undoes
	 * each step and nulls the fields so the next onStart repeats them.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent i = new Intent("com.brametix.ringtonesmotorola.audio.action.START", null, this, AudioService.class);
				i.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
				bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioServiceReceiver == null) {
			// Filters carry CATEGORY_DEFAULT, so broadcasts must match both the action and the
			// category.
			IntentFilter filter = new IntentFilter("com.brametix.ringtonesmotorola.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brametix.ringtonesmotorola.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brametix.ringtonesmotorola.Audio431519.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brametix.ringtonesmotorola.Audio431519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brametix.ringtonesmotorola.Audio431519.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brametix.ringtonesmotorola.Audio431519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brametix.ringtonesmotorola.Audio431519.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update controls
		updateControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds and unregisters. It then drops the cached title and seek bar views, so
	 * they are looked up again, and collapses the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio431519_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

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

		// Reset UI elements
		trackTitleView = null;
		// With seekBar null, position broadcasts are ignored until updateControls looks the seek
		// bar up again.
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Fixed answers to AndromoActivity: window color is not handled here, and parent reachability
	 * is checked through the shared static checker.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Possible parent activities come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);

	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio431519_activity_title);
	}

	/**
	 * Analytics event name for this activity type: the lower-cased
	 * type name with "_event" appended.
	 * @return event name
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A background of -1 leaves the controls bar as it is. The swatch color goes to applyColors,
	 * where -1 falls back to the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int swatchColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(swatchColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Request 50 is the return from the system write-settings screen opened by
	 * setWithWritePermission. If writing is now allowed and a request is pending, it continues to
	 * the storage permission step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system "modify system settings" screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
					setWithPermission(pendingRequestCode, pendingTrackPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The item id is the track position given to menu.add, and the group id picks the action. An
	 * id of -1 and unknown groups go to the base class. Groups that break out of the switch still
	 * return true, even when nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			switch (item.getGroupId()) {
				case 4:
					if (shareMenuEnabled) {
						Intent i = null;
						if (playlist != null) {
							// An index that yields no item shows an error toast and nothing is
							// shared.
							AudioItem selected = playlist.getItem(id);
							if (selected != null) {
								String sendText = formatTrackText(selected);
								if (sendText.length() == 0) {
									String mediaName = AppLabels.getLabel(this, appLabelIndex);
									sendText = getString(R.string.listening_to, mediaName);
								}
								i = new Intent(Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(Intent.EXTRA_TEXT, sendText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (i != null) {
							startActivity(i);
							return true;
						}
					}
					break;
				case 6:
					if (playlist != null) {
						final AudioItem selected = playlist.getItem(id);
						if (selected != null) {
							selected.type.isLiveStream();
							// Only the item is stored; showDialog(3) leads to onPrepareDialog,
							// which starts the fetch.
							gettingTrackInfo = selected;
							showDialog(3);
						}
					}
					break;
				// Groups 14 and 15 both play the track at the chosen position.
				case 14:
				case 15:
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 1:
					if (ringtoneMenuEnabled) {
						// Below API 23, canWriteSettings is always true, so the flow goes straight
						// to the storage permission step. Otherwise the user is first sent to the
						// system write-settings screen.
						if (canWriteSettings()) {
							setWithPermission(1, id);
						} else {
							setWithWritePermission(1, id);
						}
						return true;
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setWithPermission(2, id);
						} else {
							setWithWritePermission(2, id);
						}
						return true;
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setWithPermission(3, id);
						} else {
							setWithWritePermission(3, id);
						}
						return true;
					}
					break;
				case 16:
					// Pause and stop act only when the service holds this playlist and the chosen
					// row is its current track. For any other row nothing is sent.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
						return true;
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
						return true;
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						// Rewinding the current track seeks the player to 0 and also resets its
						// stored cache progress. For another track only the stored progress is
						// reset, which needs the cache service. The list is redrawn so the
						// progress shown in the rows updates.
						boolean rewindToCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						if (rewindToCurrent || audioCacheService != null) {
							if (rewindToCurrent) {
								audioService.retryCount = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setItemProgress(playlist.getUri(id), 0);
								}
							} else {
								if (audioCacheService != null) {
									audioCacheService.setItemProgress(playlist.getUri(id), 0);
								}
							}
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(id);
						// Downloads are offered only for cacheable items that are not live
						// streams. A direct call is made when the cache service is known, else a
						// DOWNLOAD intent with autoplay off is sent.
						if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(selected.uri);
								return true;
							} else {
								Intent i = new Intent("com.brametix.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI", selected.uri);
								i.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY", false);
								startService(i);
								return true;
							}
						}
					}
					break;
				// Deletes the chosen item's cached copy, directly or through a DELETE intent to
				// AudioCacheService.
				case 19:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(id);
						if (selected != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(selected.uri);
								return true;
							} else {
								Intent i = new Intent("com.brametix.ringtonesmotorola.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI", selected.uri);
								startService(i);
								return true;
							}
						}
					}
					break;
				// Cancelling a download needs the cache service; without it the item falls through
				// to return true unhandled.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem selected = playlist.getItem(id);
						if (selected != null) {
							audioCacheService.cancelDownload(selected.uri);
							return true;
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(id);
						if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
							// Download-then-play wraps a PLAY request for AudioService in a
							// PendingIntent. The request carries track index, playlist id, manager
							// prefix, optional title and a reload of the saved playlist file. It
							// is handed to the cache service with the download as its autoplay
							// intent.
							int requestId = IdGenerator.next();

							Playlist pl = playlist;
							String title = selected.title;
							Intent i = new Intent("com.brametix.ringtonesmotorola.audio.action.PLAY", null, this, AudioService.class);
							i.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", id);
							i.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
							if (pl != null) {
								i.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_ID", pl.id);
							}
							i.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_MANAGER_PREFIX", Audio431519_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								i.putExtra("com.brametix.ringtonesmotorola.extra.TITLE", title);
							}
							Intent loadIntent = Audio431519_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_FILENAME);
							// Each PendingIntent gets a fresh request code from IdGenerator, so it
							// is not matched to, and replaced by, an earlier one with the same
							// intent.
							i.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent pi = PendingIntent.getService(this, requestId, i, 0);
							// If no PendingIntent could be created, no download starts and an
							// error toast is shown.
							if (pi != null) {
								if (audioCacheService != null) {
									audioCacheService.download(selected.uri, false, true, pi);
								} else {
									Intent intent = new Intent("com.brametix.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI", selected.uri);
									intent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY", true);
									intent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY_INTENT", pi);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Every entry uses the row position as its item id, which onContextItemSelected uses to find
	 * the track. An invalid position adds nothing at all. The ringtone entry also requires a
	 * device with a phone type, and the info entry needs a non-null item.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int pos) {
		if (playlist != null) {
			if (playlist.isValidIndex(pos)) {
				AudioItem item = playlist.getItem(pos);
				if (item != null) {
					menu.setHeaderTitle(item.title);

					menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled) {
					if (isPhoneSupported()) {
						menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationMenuEnabled) {
					menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, pos, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Negative positions, such as -1 for a row with no position, are ignored.
	 */
	@Override
	public void onTrackClick(int pos) {
		if (pos < 0) {
			return;
		}
		playTrack(pos);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The text is recorded even when the view is not found, so it is still saved and restored.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * The blink stops only once the time view has been found, and the view is left visible.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null) {
			if (currentTimeView != null) {
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * False when either the service or the playlist is missing; otherwise true only when isSameAs
	 * matches the service's playlist.
	 */
	private boolean isPlayingPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.isSameAs(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * The current index always moves when a playlist exists. Playback starts only if the adapter
	 * has an item at the position and the service is connected. Clearing trackTitleView lets
	 * updateControls write the new now-playing text. When not bound, the play intent is also used
	 * to bind, and the connect callback then updates the UI.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter myAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem startItem = null;
		if (myAdapter != null) {
			startItem = (AudioItem) myAdapter.getItem(position);
		}
		if (startItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", position);
				startService(playIntent);
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	/**
	 * Builds an empty playlist with this screen's folder, modes and id, and gives it to the
	 * manager as its current list. The manager gets the four resource array ids and is told to
	 * save after expanding. The result comes back as a PLAYLIST_EXPANDED broadcast, and the
	 * spinner shows until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.brametix.ringtonesmotorola.Audio431519.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio431519_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio431519/playlist_858441_417767_431519";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = this.getClass().getName();
		Playlist p = expander.build();
		Audio431519_PlaylistManager.setCurrentPlaylist(p);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", R.array.Audio431519_track_files);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio431519_track_titles);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio431519_track_descriptions);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio431519_track_types);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * The first call creates the adapter, later calls swap its playlist. The list then scrolls to
	 * the stored row and a pending auto-play runs, as in the connect callback. For example, a
	 * service paused on another playlist starts the track, while one paused on this playlist is
	 * left alone.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio431519));
		} else {
			PlaylistAdapter myAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (myAdapter != null) {
				myAdapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start the requested track, or the first one, when the service is idle or playing another playlist
		if (playlist != null && audioService != null) {
			// The explicit track is consumed, reset to -1, even when the service state stops it
			// from starting.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (autoPlay) {
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
						// Play first track
						playTrack(0);
					}
				} else {
					return;
				}
			}
			autoPlay = false;
		}
	}

	/**
	 * Second step of setting a sound: needs WRITE_EXTERNAL_STORAGE. When a rationale is due, a
	 * confirm dialog explains it before asking. Otherwise the permission is requested at once, and
	 * onRequestPermissionsResult continues. With the permission held, the code maps to a
	 * RingtoneManager type and the pending state is cleared.
	 */
	private void setWithPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingTrackPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						int buttonId = which;
						switch (buttonId) {
							case DialogInterface.BUTTON_POSITIVE:
								// The pending code is also the permission request code, which
								// onRequestPermissionsResult maps back to a ringtone type.
								ActivityCompat.requestPermissions(Audio431519.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
					}
				};

				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			int ringtoneType;
			switch (requestCode) {
				case 1:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setRingtone(position, ringtoneType);
					break;
				case 2:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setRingtone(position, ringtoneType);
					break;
				case 3:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setRingtone(position, ringtoneType);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by button id. The cancel listener
	 * covers back and outside touches.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Explains why system settings must be writable, then opens the manage-write-settings screen
	 * for this package with request code 50. Declining or cancelling clears the pending request.
	 */
	private void setWithWritePermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingTrackPosition = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.brametix.ringtonesmotorola"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		};

		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, listener, cancelListener);
	}

	/**
	 * Before API 23 there is no runtime check, so writing is treated as allowed.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Checks, in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and a phone-capable device when the type is ringtone. Each failure shows its own toast. On
	 * success the item, the playlist folder and the type go to SetRingtoneService, which does the
	 * work off this screen.
	 */
	private void setRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!isPhoneSupported() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM", item);
							i.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							i.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(i);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True when there is no TelephonyManager; false only when the reported phone type is
	 * PHONE_TYPE_NONE.
	 */
	private boolean isPhoneSupported() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Only the ringtone, notification and alarm types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		int stringRes = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringRes);
	}

	/**
	 * The max age tells the manager how old a saved file it may accept. The receiver handles
	 * PLAYLIST_LOADED by adopting the manager's playlist and PLAYLIST_NOT_LOADED by starting an
	 * expansion.
	 */
	private void loadPlaylistFile(long cacheThresholdMillisecs) {
		Intent intent = new Intent("com.brametix.ringtonesmotorola.Audio431519.PlaylistManager.action.LOAD", null, this, Audio431519_PlaylistManager.class);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheThresholdMillisecs);
		startService(intent);
	}

	/**
	 * The playlist itself is handed over through the manager's static setter before the intent is
	 * sent, because the intent carries only the file name.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.brametix.ringtonesmotorola.Audio431519.PlaylistManager.action.SAVE", null, this, Audio431519_PlaylistManager.class);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		Audio431519_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
	 * playback state and current track. commit writes synchronously, so the values are on disk
	 * before the activity can be killed.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Named preferences shared by every instance, unlike getPreferences, which keeps listIndex in
	 * this activity's own file.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences result = getSharedPreferences("com.brametix.ringtonesmotorola.AudioActivity", Context.MODE_PRIVATE);
		return result;
	}

	/**
	 * When preferences exist, valueOf either returns a mode or throws on an unknown name, so the
	 * playlist, service and SEQUENTIAL fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String temp = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(temp);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				// Final fall-back in case shuffle mode isn't
				// found in a different way.
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Same lookup as getShuffleMode with the REPEAT_MODE key and OFF as default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String temp = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(temp);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				// Final fall-back in case repeat mode isn't
				// found in a different way.
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator, and stores it
	 * so later reads return it. Menu callers pass a null message, so no toast appears for them.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Turning shuffle on reshuffles the local playlist. The service's playlist is reshuffled only
	 * when its order differs from the local one, so a list already shuffled in this call, such as
	 * the same object, is not shuffled twice. The mode is then stored.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean listsSame = false;
				if (playlist != null) {
					listsSame = serviceList.hasSameOrder(playlist);
				}
				if (!listsSame) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected when it is the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds an unrelated playlist, nothing changes. For the same playlist in a
		// new object, the service's index is kept when its item is the service's current item;
		// otherwise the current item is looked up in the new list by item, then by URI. Example:
		// current item not at the service index but at 6 in the new list, so 6 becomes current.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				if (!serviceList.equals(playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					int pos = serviceList.getCurrentIndex();
					if (pos == -1 || !AudioItem.areSame(serviceList.getItem(pos), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							pos = newPlaylist.indexOf(item);
							if (pos == -1) {
								pos = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							pos = -1;
						}
					}
					if (newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}
				// The playback state is copied whenever the service has a playlist, even when it
				// is the activity's own object.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * The seek bar is enabled only while the service plays this playlist. Its maximum is the
	 * duration, and a position of -1 shows 0:00. While playing, progressUpdater is scheduled after
	 * 1000 ms. In every other case the bar, times, buttons and title go back to idle and the rows
	 * are redrawn.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when its view was dropped, or it shows nothing
					// or no_track, so other text already on screen stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPos = audioService.getCurrentPosition();
					String timeString = "0:00";
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						timeString = TimeFormatter.format(currentPos);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(timeString);
					int totalTime = audioService.getDuration();
					timeString = "0:00";
					if (totalTime != -1) {
						timeString = TimeFormatter.format(totalTime);
					}
					setTotalTime(timeString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek. Progress set from code also fires this
						// callback with fromUser false, and is ignored.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekbar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service holds this playlist.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean actionTrue = playing;
		if (actionTrue && isPlayingPlaylist()) {
			actionTrue = true;
		} else {
			actionTrue = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (actionTrue) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (actionTrue) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shuffle on keeps the current drawable, tinted mainColor. Sequential, or any other value,
	 * resets the icon and uses indicatorColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			Drawable d = null;
			Resources r = getResources();
			int color = -1;
			switch (shuffleMode) {
				case SHUFFLE:
					color = mainColor;
					break;
				case SEQUENTIAL:
				default:
					d = r.getDrawable(R.drawable.ic_shuffle_black_24dp);
					color = indicatorColor;
					break;
			}
			if (d != null) {
				shuffleIndicator.setImageDrawable(d);
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * One-track repeat uses the repeat-one icon and all-tracks the plain repeat icon, both tinted
	 * mainColor. Off uses the plain icon with indicatorColor, and the tint set last is the one
	 * that applies.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			Drawable d = null;
			Resources r = getResources();
			int color = -1;
			switch (repeatMode) {
				case ONE_TRACK:
					color = mainColor;
					d = r.getDrawable(R.drawable.ic_repeat_one_black_24dp);
					break;
				case ALL_TRACKS:
					d = r.getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = mainColor;
					break;
				case OFF:
				default:
					d = r.getDrawable(R.drawable.ic_repeat_black_24dp);
					color = indicatorColor;
					break;
			}
			if (d != null) {
				repeatIndicator.setImageDrawable(d);
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * -1 means no toolbar swatch. The text color then comes from the toolbar theme. The indicators
	 * get the toolbar theme's secondary text color, or the main color when it has none.
	 */
	private void applyColors(int swatchColor) {
		int tempColor = -1;
		if (swatchColor == tempColor) {
			tempColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (tempColor != 0) {
				mainColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tempColor));
			}
		} else {
			mainColor = swatchColor;
		}
		// indicatorColor starts equal to mainColor and is replaced by the theme's secondary color
		// only when a toolbar theme is set.
		indicatorColor = mainColor;
		tempColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (tempColor != 0) {
			indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, tempColor), mainColor);
		}
		ImageView playIc = (ImageView) findViewById(R.id.play);
		if (playIc != null) {
			playIc.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIc = (ImageView) findViewById(R.id.pause);
		if (pauseIc != null) {
			pauseIc.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(mainColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(mainColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(mainColor);
		}
	}

	/**
	 * Example: title T, artist A and year Y give "T (A, Y)". Album B alone gives "T (B)". A remote
	 * item adds a space and its URI, and an item without a title uses its URI. Every result, even
	 * an empty one, is wrapped in the listening_to string.
	 */
	private String formatTrackText(AudioItem item) {
		String result = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String extra = trackTitle + " (";
					if (hasArtist) {
						extra += trackArtist;
						if (hasAlbum) {
							extra += ", " + trackAlbum;
						}
						if (hasYear) {
							extra += ", " + trackYear;
						}
					} else if (hasAlbum) {
						extra += trackAlbum;
						if (hasYear) {
							extra += ", " + trackYear;
						}
					} else {
						if (hasYear) {
							extra += trackYear;
						}
					}
					extra += ")";
					trackTitle = extra;
				}
				if (item.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
				result = trackTitle;
			} else {
				String trackUri = item.uri;
				if (trackUri != null && trackUri.length() > 0) {
					result = item.uri;
				}
			}
		}
		result = getString(R.string.listening_to, result);
		return result;
	}

	/**
	 * If the menu is not built yet, the request stays in startProgressWhenReady for
	 * onCreateOptionsMenu; otherwise it is shown and cleared.
	 */
	private void showRefreshProgress() {
		startProgressWhenReady = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
	}

	/**
	 * The parked request is always cleared, even when there is no item to collapse.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Null or empty messages are ignored. Others replace the text of the shared toast and show it
	 * again.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * A null URL is never new, so items without a URI do not start a metadata request.
	 */
	boolean isNewBadHtml(String html) {
		boolean result = false;
		if (html != null) {
			result = !html.equals(lastBadHtml);
		}
		return result;
	}

	/* package */void showTrackInfo(final AudioItem item, final ShoutcastMetadata shoutcastInfo, final TrackInfo tags) {
		// The task and pending item are cleared at once, so a recreated activity does not start
		// the fetch again. The tags a track-info task read (null for a stream or when none could
		// be read) give the artist, album and year.
		trackInfoTask = null;
		// Posting to the main-thread handler runs the dialog swap on a later loop turn, whichever
		// thread the callback came from.
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					String shoutcastText = "";
					removeDialog(3);
					// Only real metadata adds the song title and the status lines. Null, or the
					// shared empty instance, leaves just the item title.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						boolean hasMetadata = shoutcastInfo.getSongTitle().length() > 0;
						String trackText = item.title;
						if (hasMetadata) {
							trackText += newLine + newLine + shoutcastInfo.getSongTitle();
						}
						trackInfoTitle = trackText;
						// A non-zero status is shown as online.
						String onlineText = shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						// Stream details are joined with the platform line separator: status,
						// current and unique listeners, peak, maximum and bitrate.
						shoutcastText = onlineText + newLine + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = tags != null ? tags.artist : "";
					trackInfoAlbum = tags != null ? tags.album : "";
					trackInfoYear = tags != null ? tags.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this playlist, so another screen's
	 * playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.brametix.ringtonesmotorola.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.STATE");
				intent.getIntExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name, and valueOf turns it back into a
				// PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
				switch (state) {
					// While preparing, the title shows the new now-playing text, pause is shown
					// and position resets to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Playing refreshes everything through updateControls, which also restarts the
					// progress updater.
					case Playing:
						updateControls();
						updatePlayButtons(true);
						stopTitleBlink();
						break;
					// Pausing shows play and starts the blink of the time view.
					case Paused:
						updatePlayButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					// Stopping resets the position and buttons and blanks the title, unless it
					// already shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				// The rows are redrawn after each state change, so each row shows the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brametix.ringtonesmotorola.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only while a seek bar reference exists.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.brametix.ringtonesmotorola.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.brametix.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.NOW_PLAYING_TEXT");
				// Missing text shows no_track. Text that arrives after a stop is blanked when a
				// title is already showing, so a stopped player keeps an empty title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);

			} else if ("com.brametix.ringtonesmotorola.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.brametix.ringtonesmotorola.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves it unchanged.
				String errorMessage = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reschedules itself every 1000 ms only while the service is playing, so it stops on its own
	 * after a pause or stop, or when the service or seek bar reference is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPos = audioService.getCurrentPosition();
					String timeString = "0:00";
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						timeString = TimeFormatter.format(currentPos);
					} else {
						seekBar.setProgress(currentPos);
					}
					setCurrentTime(timeString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// ************************************************************************************************************************
	// Receivers
	// ************************************************************************************************************************

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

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
	 * Handles the manager's broadcasts. A loaded list is adopted with the stored modes, synced to
	 * the service, saved and shown. A list that could not be loaded is expanded instead. An
	 * expanded list is adopted the same way without saving, and the spinner is hidden. Of the
	 * errors, only an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brametix.ringtonesmotorola.Audio431519.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service should follow the new list when it has no playlist, or one matching
				// the activity's list before the swap. Example: the service plays another screen's
				// list, so the flag stays false and that playback is untouched.
				boolean playlistSyncNeeded = false;
				if (audioService != null) {
					playlistSyncNeeded = true;
					if (audioService.getPlaylist() != null) {
						if (!audioService.getPlaylist().isSameAs(playlist)) {
							playlistSyncNeeded = false;
						}
					}
				}
				// Modes are read before the swap, so the loaded list keeps the user's stored
				// choices rather than the values saved with it.
				Playlist.RepeatMode existingRepeatMode = getRepeatMode();
				Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
				Playlist p = Audio431519_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylistFile();
					if (playlistSyncNeeded) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateControls();
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (titleBlinker != null) {
									titleBlinker.start();
								}
							}
						}
					}
				}
			} else if ("com.brametix.ringtonesmotorola.Audio431519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too old file falls back to a full expansion.
				expandPlaylist();
			} else if ("com.brametix.ringtonesmotorola.Audio431519.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistSyncNeeded = false;
				if (audioService != null) {
					playlistSyncNeeded = true;
					if (audioService.getPlaylist() != null) {
						if (!audioService.getPlaylist().isSameAs(playlist)) {
							playlistSyncNeeded = false;
						}
					}
				}
				Playlist.RepeatMode existingRepeatMode = getRepeatMode();
				Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
				Playlist p = Audio431519_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playlistSyncNeeded) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Hidden even when the manager returned no playlist.
				hideRefreshProgress();
			} else if ("com.brametix.ringtonesmotorola.Audio431519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.brametix.ringtonesmotorola.Audio431519.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status names which manager step failed.
				String notExpandedStatus = intent.getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS");
				if (notExpandedStatus != null) {
					PlaylistStatus notExpanded = PlaylistStatus.valueOf(notExpandedStatus);
					switch (notExpanded) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache records of every playlist item with files on disk
	 * and with the player's state, and reports whether any record changed. The activity field must
	 * be set before execute, because doInBackground dereferences it at once.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio431519 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean result = false;
			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cache = activity.audioCacheService;
				}
				result = false;
			} else {
				// With caching disabled every file check fails, so items marked cached lose the
				// mark.
				boolean caching = CacheSettings.isCacheEnabled();
				boolean delayed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Without the service holding this playlist, the current item stays
					// AudioItem.empty(), so no row counts as current.
					boolean playlistLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = AudioItem.empty();
					if (playlistLoaded) {
						currentItem = activity.audioService.getCurrentItem();
					}
					int newSize = activity.playlist.size();
					for (int i = 0; i < newSize; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							// Items without a cache record skip the file checks but can still get
							// a playback state below.
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A cached mark without its file is cleared. A DOWNLOADED record
								// is marked cached when the file exists, otherwise reset to NONE.
								if (cacheItem.cached) {
									boolean fileExists = caching && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = caching && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
									if (fileExists) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when auto-download is on,
								// and only cacheable, non-live ones.
								if (delayed && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on a row that is no longer
									// current is changed to STOPPED.
									if (!playlistLoaded || !isCurrent) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current item gets STREAMING or PLAYING while playing, or PAUSED
							// while paused; other states leave its record as it was.
							if (playlistLoaded && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run. An item whose cached file
					// exists, or whose record is in another state, is skipped without counting as
					// a change.
					int newSize = activity.playlist.size();
					for (int i = 0; i < newSize; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean fileExists = caching && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
									if (fileExists) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = caching && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
									if (fileExists) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								result = true;
							}
						}
					}
				}
			}
			return new Boolean(result);
		}

		/**
		 * The list is redrawn only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object stateChanged) {
			boolean stateChanged_bool = (Boolean) stateChanged;
			if (!isCancelled() && stateChanged_bool) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
			return;
		}
	}
}
