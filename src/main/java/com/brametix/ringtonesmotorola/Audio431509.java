/*
 * Shows one audio playlist in a RecyclerView, drives playback through a bound AudioService and
 * offers per-track actions: play, download, share, track info, and setting a ringtone,
 * notification or alarm sound. The playlist is either built at once from resource arrays, or
 * loaded or expanded by Audio431509_PlaylistManager, whose results come back as local broadcasts;
 * PlaylistManagerReceiver then swaps in the new list, syncs it with the service and refreshes the
 * adapter. onStart binds the service and registers three local receivers, and onStop saves,
 * unbinds and unregisters them, so any code that uses audioService must allow it to be null.
 * Setting a sound runs a permission chain: write-settings access, then storage permission, then
 * SetRingtoneService. Shuffle and repeat modes are kept in a named preferences file, while list
 * position and playback state go to the activity's own preferences.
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
 * The activity is its own click listener for the music control buttons. It is also the adapter's
 * track-click and context-menu listener, so a row tap arrives in onTrackClick and a long press
 * builds its menu in onCreateTrackContextMenu. Most state lives in fields that lifecycle
 * callbacks, service callbacks and broadcast receivers all share on the UI thread. The exception
 * is CacheSyncTask, which reads playlist and the two service fields from its background thread.
 */
public class Audio431509 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	// Whether default custom window color is enabled
	private static boolean defaultEnabled = true;

	// Parent activity checker (used by andromo framework)
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Set true when the instance is retained across a configuration change
	private boolean retainedInstance;

	// URL of the last stream page that gave no metadata
	volatile String lastBadHtml;

	// Playlist for audio
	private Playlist playlist;

	// Task that is reset when the cache service disconnects
	private PlaylistLoadTask cacheTracker;

	// Currently active audio service
	private AudioService audioService;

	// Currently active audio cache service
	private AudioCacheService cacheService;

	// Whether or not cache service is bound
	private boolean cacheBound;

	// Recycler view used to show list
	protected RecyclerView recyclerView;

	// Layout manager used by recycler view
	protected LinearLayoutManager layoutManager;

	// Whether or not the playlist has to be expanded by the playlist manager
	private boolean playlistExpandable;

	// Track to play automatically (eg, from notification)
	private int autoPlayTrack = -1;

	// Whether playback should begin once the playlist and service are ready
	private boolean autoPlayPending;

	// Player id used for the share label fallback
	int fallbackPlayerId = -1;

	// Display rotation at creation time
	private int rotation = -1;

	// Background color taken from the toolbar swatch
	private int toolbarColor;

	// Player type read from preferences
	private PlayerType playerType = PlayerType.STREAM;

	// Request codes for the permission flow
	private static final int WRITE_STORAGE_PERMISSION_REQUEST_RINGTONE = 1;
	/**
	 * Codes 1 to 3 double as the sound-type selector, both in onRequestPermissionsResult and in
	 * the branch of requestStoragePermission where permission is already held. They must stay
	 * distinct from each other and from 50, which is used for the write-settings screen.
	 */
	private static final int WRITE_STORAGE_PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int WRITE_STORAGE_PERMISSION_REQUEST_ALARM = 3;
	/**
	 * onActivityResult matches this code when the user comes back from the system write-settings
	 * page, and then resumes the pending storage request.
	 */
	private static final int WRITE_SYSTEM_SETTINGS_PERMISSION_REQUEST = 50;

	// Convenience function for setting ringtone which incorporates error checking
	private void setRingtoneFromItem(int middleIndex, int type) {

		// The external-storage check comes first. Any state other than MEDIA_MOUNTED, read-only
		// mounting included, shows a message that names the sound type instead of starting the
		// service.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			// Validate playlist
			if (playlist != null) {

				// Get AudioItem
				AudioItem item = null;
				// middleIndex is the context-menu item id, which onCreateTrackContextMenu sets to
				// the adapter position. An index outside the playlist leaves item null, and the
				// code falls through to the "could not get selected item" toast.
				if (playlist.isValidIndex(middleIndex)) {
					item = playlist.getItem(middleIndex);
				}

				// Start service if track is not null
				if (item != null) {

					// Live-stream items are refused with a message. getSetTypeName(type) puts the
					// matching sound name into that message, so type must be one of the three
					// RingtoneManager constants, or the call throws.
					if (item.type.isLiveStream()) {
						String text = getString(R.string.unable_to_set_live_stream, getSetTypeName(type));
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					} else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						// Devices with no cellular radios (eg, Android TV and tablets) cannot set a ringtone
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {

						// Start service to download to ringtones folder and set as ringtone
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The playlist folder is sent along with the item. The track-info path
						// likewise joins playlist.folder and item.uri to find an asset, so an item
						// alone does not carry its full location.
						intent.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);

					}

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			String text = getString(R.string.unable_to_set_no_external_storage, getSetTypeName(type));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	// Get name of type (used by state messages)
	private String getSetTypeName(final int type) {

		// Only the three RingtoneManager types used in this class are mapped. Any other value
		// throws IllegalArgumentException, so every caller must pass TYPE_RINGTONE,
		// TYPE_NOTIFICATION or TYPE_ALARM.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	// Keep track of whether or not we're bound to the service
	private boolean serviceBound = false;

	// Keep track of whether or not we've started the binding process
	private boolean bindingStarted = false;

	// Show dialog with specified message and positive/negative buttons
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {

		// Both buttons share one click listener, which tells them apart by its which argument
		// (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing the dialog with back or an outside tap
		// calls cancelListener instead, so both listeners must clear any pending state.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();

	}

	// Refresh menu item (used to show refresh progress)
	private MenuItem refreshMenuItem;

	// Whether or not theme allows ringtone menu
	private boolean ringtoneEnabled = true;

	// Whether or not theme allows notification menu
	private boolean notificationEnabled = true;

	// Whether or not theme allows alarm menu
	private boolean alarmEnabled = true;

	// Whether or not theme allows share menu
	private boolean shareEnabled = true;

	// If true, share menu item should be shown in toolbar
	private boolean shareMenuVisible = true;

	// Receiver used to listen for new audio service events
	// NOTE: Will be null when activity inactive
	private AudioServiceReceiver audioReceiver;

	// Receiver used to listen for save ringtone service events
	// NOTE: Will be null when activity inactive
	private SetRingtoneReceiver ringtoneReceiver;

	// Receiver used to listen for new audio playlist manager events
	// NOTE: Will be null when activity inactive
	private PlaylistManagerReceiver playlistReceiver;

	// Local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// Cache sync task
	private CacheSyncTask cacheSyncTask;

	// Whether the current time is visible in the next blink step
	private boolean blinkVisible = false;

	// Handler used to post UI work
	private final Handler handler = new Handler();

	// Blinks the current time while paused
	private TitleBlinker blinkController = new TitleBlinker(new Runnable() {

		// Each run flips the current-time view between visible and invisible, so repeated runs
		// make it blink; how often it runs is up to TitleBlinker. Nothing happens until
		// setCurrentTime has looked up currentTimeView. stopBlinking makes the view visible again,
		// whatever the last flip left.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}

	});

	// Handler runnable for current time
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {

			// Polls the service once per run. The runnable reposts itself after 1000 ms only while
			// the service reports playing, so the loop ends on its own after a pause or stop, and
			// updatePlaybackUi must start it again. A position of -1 shows "0:00" instead of a
			// formatted time.
			if (audioService != null && seekBar != null) {
				int progress = audioService.getCurrentPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(progress);
					setCurrentTime("0:00");
				}
				boolean isPlaying = audioService.isPlaying();
				if (isPlaying) {
					// Posting through the seek bar ties the loop to that view. After onStop nulls
					// seekBar, the next run skips everything and does not repost, which ends the
					// loop.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}

		}

	};

	// Play/pause buttons
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Whether or not the refresh action is shown
	private boolean needRefresh;

	// Whether refresh progress should be shown once the menu is ready
	private boolean progressRunning;

	// Seek bar and time/title views
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	// Resource IDs for playlist arrays
	private static final int TRACK_FILES_ID = R.array.Audio431509_track_files;
	private static final int TRACK_TITLES_ID = R.array.Audio431509_track_titles;
	private static final int TRACK_DESCRIPTIONS_ID = R.array.Audio431509_track_descriptions;
	private static final int TRACK_TYPES_ID = R.array.Audio431509_track_types;

	/**
	 * Sets up the controls, restores dialog and track-info state, and then either asks the manager
	 * service to load the playlist or builds it directly from resource arrays. Binding happens in
	 * onStart, not here. So any refreshAdapter call made from here finds audioService null and
	 * skips auto-play, which leaves that work to onServiceConnected.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Call parent
		super.onCreate(savedInstanceState);

		// Get local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title
		setToolbarTitle(R.string.Audio431509_activity_title);

		// Set layout for stub view (used to show music controls)
		ViewStub stub = findViewById(R.id.music_controls);
		// The stub replaces itself with the music_controls layout. setInflatedId(View.NO_ID)
		// leaves the inflated root with whatever id its own layout gives it, instead of setting
		// one here.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play button
		if (playButton == null) {
			// The buttons are looked up lazily here and again in updatePlayPauseButtons, which
			// also fills them in when they are null. The null checks let a layout leave out any of
			// these controls.
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Pause button
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Set up click listeners for previous/next/shuffle/repeat buttons
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Initialize recycler view
		recyclerView = findViewById(R.id.recycler);
		// recyclerView is used without a null check here and in several handlers, so the
		// audio_main layout must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get default player ID (if necessary)
		if (fallbackPlayerId == -1) {
			// The label id is used only as a fallback when share text would otherwise be empty. It
			// is fetched once, because the field starts at -1 and keeps the value from then on.
			fallbackPlayerId = AppLabels.getLabelId(this);
		}

		// Check for cached state
		boolean cachedIsShowingTrackInfo = false;
		// Saved state brings back the track-info fields and the refresh flags. A saved pendingItem
		// means an info lookup was still running, so it counts as showing track info. That forces
		// the playlist load further down to use a max age of 0 instead of one day.
		if (savedInstanceState != null) {

			cachedIsShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = cachedIsShowingTrackInfo;

			// Every key read here must match, character for character, the key written in
			// onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				cachedIsShowingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// Restoring through setTrackTitle sets statusText again and shows the text if the
			// title view can be found at this point.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// These flags decide whether onCreateOptionsMenu keeps the refresh item and replays
			// its progress. The menu is built after onCreate, so the values must be in place by
			// now.
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		// Check intent for auto-play requests (eg, notification tap)
		Intent intent = getIntent();
		boolean isFromNotification = false;
		if (intent != null) {
			// An AutoPlayTrack of -1 means no track was asked for. A fromNotification launch turns
			// off the default auto-play of track 0 further down, but an explicit AutoPlayTrack
			// index still plays.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			isFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Check if we should auto-play or not (eg., configuration change or not)
		autoPlayPending = savedInstanceState == null && !isFromNotification;

		// Load or start initial expand of playlist
		boolean isLoadingOrExpanding = Audio431509_PlaylistManager.isLoadingOrExpanding(this);
		// There are three start paths. If the manager is idle and the list is expandable, it is
		// asked to load the saved JSON file. If the manager is idle and the list is not
		// expandable, the list is built from resources now. If the manager is busy, the activity
		// waits for its broadcast, working out expandability again only on a fresh start, since
		// saved state already holds it.
		if (!isLoadingOrExpanding) {
			playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_ID, TRACK_FILES_ID);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAge = 0;
				if (showingTrackInfo || cachedIsShowingTrackInfo) {
					maxAge = 0;
				} else {
					// 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day. That still fits in an
					// int before it widens to the long. A dialog that is showing, or was being
					// fetched, switches to 0 instead.
					maxAge = 1000 * 60 * 60 * 24; // 24+ hours old
				}
				loadPlaylistFromService(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio431509/playlist_858441_417767_431509";
				// The four array ids are handed over together. The source, the modes and the id
				// are set on the expander that fromResources returns, and that object's build()
				// becomes the playlist.
				Playlist.PlaylistExpander withResources = expander.fromResources(this, TRACK_FILES_ID, TRACK_TITLES_ID, TRACK_DESCRIPTIONS_ID, TRACK_TYPES_ID);
				withResources.source = Playlist.PlaylistSource.AUTOMATIC;
				withResources.shuffleMode = getSavedShuffleMode();
				withResources.repeatMode = getSavedRepeatMode();
				// The class name is the playlist id. expandPlaylist uses the same id, and PLAY NOW
				// sends it as PLAYLIST_ID, so every list this activity builds carries one
				// consistent id.
				withResources.id = getClass().getName();
				playlist = withResources.build();
				// At this point the service is not yet bound, so refreshAdapter only installs the
				// adapter and scrolls to the saved position. autoPlayPending stays set for
				// onServiceConnected.
				refreshAdapter();
			}
		} else {

			// Only work out expandability again on a fresh start
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_ID, TRACK_FILES_ID);
				needRefresh = playlistExpandable;
			}

			// Show progress if we were expanding so it's not confusing
			if (Audio431509_PlaylistManager.isExpanding(this)) {
				// The options menu does not exist yet, so this only sets progressRunning.
				// onCreateOptionsMenu then shows the progress on the refresh item when it is
				// built.
				showRefreshProgress();
			}

		}

		// Set volume so it's always audio stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load banner ad
		LinearLayout adfView = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adfView);

		// Get display
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Apply theme colors (use default if themes do not override)
		applyThemeColors(-1);

	}

	/**
	 * The player type is read again on every start. Two flags guard the bind: bindingStarted
	 * blocks a second bindService while the first is still pending, and serviceBound blocks it
	 * once connected. onStop clears both after unbinding.
	 */
	@Override
	protected void onStart() {

		// Call parent
		super.onStart();

		// Store player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Start service and bind to it (if not already bound)
		if (!serviceBound && !bindingStarted) {

			// The flag is set before bindService so that playTrack, which checks only
			// serviceBound, is the only other place that can start a bind.
			bindingStarted = true;

			// bindService does not pass this intent to onStartCommand. The service only sees the
			// action and extras through onBind, and BIND_AUTO_CREATE creates the service if it is
			// not running.
			Intent serviceIntent = new Intent("com.brametix.ringtonesmotorola.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);

			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Create and register receiver for audio service events
		if (audioReceiver == null) {

			// Each receiver is created only while its field is null, and onStop sets the field
			// back to null after unregistering. Repeated start and stop cycles therefore never
			// register the same receiver twice.
			IntentFilter filter = new IntentFilter("com.brametix.ringtonesmotorola.broadcast.STATE_CHANGED");
			filter.addAction("com.brametix.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brametix.ringtonesmotorola.broadcast.POSITION_CHANGED");
			filter.addAction("com.brametix.ringtonesmotorola.broadcast.TRACK_CHANGED");
			filter.addAction("com.brametix.ringtonesmotorola.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}

		}

		// Register receiver for ringtone service events
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brametix.ringtonesmotorola.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register receiver for playlist manager events
		if (playlistReceiver == null) {
			// The five manager actions below are all handled by PlaylistManagerReceiver. These
			// strings must match the ones the manager broadcasts, or the load and expand results
			// never reach the activity.
			IntentFilter filter = new IntentFilter("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update play/pause button visibility and controls
		updatePlaybackUi();

	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset of the track-info dialog is
	 * written only while the dialog is showing. Otherwise the key is absent, and onCreate's
	 * default of 0 applies.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// Call parent first
		super.onSaveInstanceState(savedInstanceState);

		// If getting track info, save it
		if (pendingItem != null) {
			// Saving the item lets a lookup that was cut off by recreation count as showing track
			// info after restore. This needs AudioItem to be Parcelable.
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Call parent
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onResume() {

		// Call parent first
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * savePlaybackState runs on every pause, so the saved list position and current track reflect
	 * the most recent time the activity left the foreground.
	 */
	@Override
	protected void onPause() {

		// Call parent first
		super.onPause();

		// Save list position and playlist state
		savePlaybackState();

		retainedInstance = false;

	}

	/**
	 * The order matters here. The playlist is handed to the manager for saving while it is still
	 * held, then the cache sync is cancelled, the service unbound and the receivers removed.
	 * Broadcasts sent after this point, including the manager's PLAYLIST_SAVED for this very save,
	 * are not received while the activity is stopped.
	 */
	@Override
	protected void onStop() {

		// Call parent first
		super.onStop();

		// Save playlist if it's expandable and the manager is not busy with it
		if (playlistExpandable && !Audio431509_PlaylistManager.isSavingOrExpanding(this)) {
			// The save is skipped while the manager is already saving or expanding, so the
			// activity does not send a second request for the same list while the manager is busy
			// with it.
			savePlaylist();
		}

		// Stop cache sync if running
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind if bound
		if (serviceBound) {
			// Unbinding happens only once connected. A bind still pending at this point leaves
			// bindingStarted true, so onStart does not bind again, and the connection that arrives
			// later sets serviceBound.
			unbindService(serviceConnection);
			serviceBound = false;
			bindingStarted = false;
		}

		// Unregister audio receiver
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unregister ringtone receiver
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister playlist manager receiver
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Null references so they aren't used later
		titleView = null;
		// A null seekBar also stops progressRunnable at its next run, because the runnable checks
		// the field. updatePlaybackUi looks the view up again.
		seekBar = null;

		// This collapses the refresh action view if it exists and clears progressRunning, so a
		// progress request made earlier is not replayed when the menu is rebuilt later.
		hideRefreshProgress();

	}

	@Override
	protected void onDestroy() {

		// Stop task if running
		if (currentTask != null) {
			// The running track-info task is cancelled, with interruption allowed, and both the
			// task and its item are cleared before super.onDestroy. The service reference is also
			// dropped, because no later callback should use it.
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;

		// Null services
		audioService = null;

		// Call parent last
		super.onDestroy();

	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarBgColor, int customWindowColor) {

		// Set music controls background if we have color
		if (toolbarBgColor != -1) {
			// -1 means that no toolbar swatch color is available. customWindowColor is passed on
			// to applyThemeColors either way, and there -1 again means "take the color from the
			// toolbar theme".
			toolbarColor = toolbarBgColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(customWindowColor);

	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio431509_activity_title);
	}

	// Name of the analytics event for this activity type
	private static String getAnalyticsEventName() {
		// This gives "audio_event", the lowercased activity type plus a suffix.
		return "Audio".toLowerCase() + "_event";
	}

	// Handle context menu item selection
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Get menu ID and whether or not it's valid
		int menuId = item.getItemId();
		// Context items carry the track position as their item id and the action as their group
		// id; see onCreateTrackContextMenu. groupId chooses the action and menuId chooses the
		// track. An id of -1 goes straight to the parent.
		if (menuId != -1) {

			// Get group ID and take action if necessary
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1: // RINGTONE
					if (ringtoneEnabled) {
						// Write-settings access is checked first. When it is allowed, the storage
						// request runs at once. Otherwise a dialog offers the system settings
						// page, and onActivityResult continues with the storage step. Both paths
						// first store the request code and the position in the pending fields.
						if (canWriteSettings()) {
							requestStoragePermission(WRITE_STORAGE_PERMISSION_REQUEST_RINGTONE, menuId);
						} else {
							requestWriteSettings(WRITE_STORAGE_PERMISSION_REQUEST_RINGTONE, menuId);
						}
					}
					break;
				case 2: // NOTIFICATION
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(WRITE_STORAGE_PERMISSION_REQUEST_NOTIFICATION, menuId);
						} else {
							requestWriteSettings(WRITE_STORAGE_PERMISSION_REQUEST_NOTIFICATION, menuId);
						}
					}
					break;
				case 3: // ALARM
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(WRITE_STORAGE_PERMISSION_REQUEST_ALARM, menuId);
						} else {
							requestWriteSettings(WRITE_STORAGE_PERMISSION_REQUEST_ALARM, menuId);
						}
					}
					break;
				case 4: // SHARE
					if (shareEnabled) {

						// Get info
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(menuId);
							if (audioItem != null) {
								// describeTrack builds the "listening to" text from the title,
								// album, artist and year, and adds the uri for remote items.
								String shareText = describeTrack(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackPlayerId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						// Share if we have intent
						if (intent != null) {
							startActivity(intent);
						}

					}
					break;
				case 6: // TRACK INFO
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuId);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// Only the item is stored here. showDialog(PROGRESS_DIALOG_ID) leads
							// to onPrepareDialog, which reads pendingItem and starts the matching
							// lookup.
							pendingItem = audioItem;
							showDialog(PROGRESS_DIALOG_ID);
						}
					}
					break;
				case 11: // PLAY NOW
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(menuId);
						if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
							// Only cacheable items that are not live streams can be queued. The
							// track is downloaded first, and the PLAY intent is wrapped as a
							// PendingIntent for the download to fire. A fresh request code from
							// IdGenerator keeps this PendingIntent from being matched to an
							// earlier one with an equal intent, whose old extras would otherwise
							// be reused under flags 0.
							int requestCode = IdGenerator.next();

							Playlist currentPlaylist = playlist;
							String title = item2.title;

							// Create intent for service
							Intent serviceIntent = new Intent("com.brametix.ringtonesmotorola.audio.action.PLAY", null, this, AudioService.class);
							serviceIntent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", menuId);
							serviceIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								serviceIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							serviceIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_MANAGER_PREFIX", Audio431509_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								serviceIntent.putExtra("com.brametix.ringtonesmotorola.extra.TITLE", title);
							}

							// Create intent for Audio 431509 playlist
							Intent playlistIntent = Audio431509_PlaylistManager.createLoadIntent(this, "Audio431509_playlist.json");
							// A second PendingIntent, also with a fresh request code, wraps the
							// manager's load intent for the saved JSON file and travels inside the
							// PLAY intent.
							serviceIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

							// Create pending intent for autoplay once cached
							PendingIntent pending = PendingIntent.getService(this, requestCode, serviceIntent, 0);
							if (pending == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							// When the cache service is bound, the download is requested directly.
							// Otherwise the same request goes out as a DOWNLOAD intent, with the
							// uri, the autoplay flag and the PendingIntent as extras.
							if (cacheService != null) {
								cacheService.download(item2.uri, false, true, pending);
							} else {
								Intent cacheIntent = new Intent("com.brametix.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI", item2.uri);
								cacheIntent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY_INTENT", pending);
								startService(cacheIntent);
							}

							// Fire analytics event
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12: // DOWNLOAD
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(menuId);
						// This follows the same path as PLAY NOW but without a PendingIntent. In
						// the intent form AUTOPLAY is false, so the file is only fetched.
						if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(item2.uri);
							} else {
								Intent cacheIntent = new Intent("com.brametix.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI", item2.uri);
								cacheIntent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				case 13: // CANCEL DOWNLOAD
					// Cancelling needs the bound cache service. When it is absent, the menu choice
					// has no effect and still returns true.
					if (playlist != null && cacheService != null) {
						AudioItem item2 = playlist.getItem(menuId);
						if (item2 != null) {
							cacheService.cancelDownload(item2.uri);
						}
					}
					break;
				case 14: // PLAY
				// Groups 14 and 15 both play the chosen track through playTrack.
				case 15:
					playTrack(menuId);

					// Fire analytics event
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // PAUSE
					// Pause and stop act only when the service holds this same playlist and the
					// chosen row is its current track. retryCount is reset and auto-resume turned
					// off first. Then the service's own action string is sent through
					// startService.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				case 17: // STOP
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				case 18: // RESET

					// Validate audio service and playlist
					if (audioService != null && playlist != null) {

						// Flag indicating whether change has been made and UI should be updated
						boolean doUpdate = false;

						// Reset position if it's the current track
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
							// For the current track, the player seeks to 0 and, if the cache
							// service is bound, the stored progress for that uri is set to 0. For
							// any other track only the stored progress is reset, which needs the
							// cache service. Without it nothing changes.
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(menuId), 0);
							}
							doUpdate = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(menuId), 0);
							doUpdate = true;
						}

						// Update UI if we have adapter and something to update
						if (doUpdate) {
							// The list is redrawn so that rows showing progress pick up the reset
							// value.
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}

					}
					break;
				case 19: // DELETE
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(menuId);
						if (item2 != null) {
							if (cacheService != null) {
								cacheService.deleteItem(item2.uri);
							} else {
								Intent cacheIntent = new Intent("com.brametix.ringtonesmotorola.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI", item2.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		// Item ids from onCreateTrackContextMenu are positions of 0 or more, so -1 only comes from
		// items this class did not add.
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Get inflater and inflate standard menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show share in toolbar or remove it
		if (shareMenuVisible) {
			// When shareMenuVisible is set, share is pinned to the toolbar with a fixed icon;
			// otherwise it is removed from the inflated menu.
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

		// Get refresh menu item which controls refresh state
		if (needRefresh) {
			// refreshMenuItem is kept only while the refresh action is wanted. A progress request
			// made before the menu existed, recorded in progressRunning, is replayed now through
			// showRefreshProgress.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Call through to parent
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Update shuffle mode submenu selection (if any)
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// The check marks come from saved preferences, not from the live playlist, so they
				// show the last mode chosen even when no playlist exists yet. Any mode other than
				// SEQUENTIAL checks the "on" item.
				int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = shuffleMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Update repeat mode submenu selection (if any)
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// OFF, and any mode not listed below, checks repeat_mode_off.
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = repeatMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Call through
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Flag indicating whether MenuItem was handled here
		boolean handled = false;

		// Handle item selection
		switch (item.getItemId()) {
			// This item only shows a "no current track" message and does not scroll the list.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Save scroll position, then expand list again from resources
				savePlaybackState();
				// Saving first stores the list position. refreshAdapter restores it when the
				// expanded list arrives through PLAYLIST_EXPANDED.
				expandPlaylist();

				// Fire analytics event
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			// The repeat items are handled here only when a playlist exists. Otherwise handled
			// stays false and the parent gets the item.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				// If service is running we can get the title/URL
				String nowPlayingText = "";
				// With a prepared service, the text is listening_to with the now-playing title,
				// unless that title is the no_track placeholder, followed by the uri for remote
				// items. For example, title T and remote uri U give listening_to(T) + " " + U.
				// Without a prepared service, the playlist's current item is described. Empty text
				// falls back to the app label.
				if (audioService != null && audioService.isPrepared()) {

					// Get now playing text
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}

					// Append URL if track is shareable
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText = nowPlayingText + " ";
						}
						nowPlayingText = nowPlayingText + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = describeTrack(playlist.getCurrentItem());
				}

				// Fall back to app label if text is empty
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackPlayerId));
				}

				// Share
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			default:
				break;
		}

		// Call through to parent activity if we didn't handle
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * On return from a stop, an expandable list is brought back in line with the manager. Status
	 * EXPANDED asks for a new expand, and SAVED reloads with a one-day max age. Any other status,
	 * and any list that is not expandable, does nothing here.
	 */
	@Override
	protected void onRestart() {

		// Call parent first
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio431509_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 1000 * 60 * 60 * 24; // 24+ hours old
				loadPlaylistFromService(maxAge);
			}
		}
	}

	/**
	 * Only sends the LOAD request. The answer arrives as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which makes the receiver expand from resources instead.
	 */
	private void loadPlaylistFromService(final long maxAge) {

		// Load from service
		Intent intent = new Intent("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager.action.LOAD", null, this, Audio431509_PlaylistManager.class);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio431509_playlist.json");
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);

	}

	private View trackInfoView;
	/**
	 * These are managed dialog ids for showDialog and removeDialog. Unknown ids go to
	 * super.onCreateDialog, so they must not clash with ids the parent class uses.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int PROGRESS_DIALOG_ID = 3;

	// Track info shown in the info dialog
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track-info dialog, saved across recreation. New info resets it to 0,
	 * and onPrepareDialog reapplies it once the description is shown.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * The track-info dialog is created once and reused by showDialog. Its content is filled each
	 * time in onPrepareDialog from the track fields. Both OK and cancel clear showingTrackInfo, so
	 * it stops being saved as open.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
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
			case PROGRESS_DIALOG_ID:
				// Cancelling with back stops a running lookup and removes the dialog, so the next
				// showDialog builds a new one. With no task set, the dialog is only dismissed.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(PROGRESS_DIALOG_ID);
						}
					}
				});
				return dialog;
			default:
				// Call through to parent
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The item whose info is being fetched. It is set before showDialog(PROGRESS_DIALOG_ID), read
	 * in onPrepareDialog, saved across recreation, and cleared once a result or failure is shown.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task. It is kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask currentTask;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// Call through
		super.onPrepareDialog(id, dialog);

		// Prepare appearance if necessary
		switch (id) {
			// The title always shows, using a placeholder when it is empty. Each optional field
			// (artist, album, year, stream data, description) is shown together with its heading
			// and divider when it is non-empty, and all three are hidden otherwise.
			case TRACK_INFO_DIALOG_ID: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View shoutCastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutCastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutCastHeadingView != null) {
							shoutCastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutCastLineView != null) {
							shoutCastLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutCastHeadingView != null) {
							shoutCastHeadingView.setVisibility(View.GONE);
						}
						if (shoutCastLineView != null) {
							shoutCastLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the restored
								// offset can take effect on the filled-in text.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}

						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

				}
				break;
			}
			case PROGRESS_DIALOG_ID: {
				// The lookup starts from onPrepareDialog, so it runs each time the progress dialog
				// is shown. There are three routes: live streams fetch stream metadata from their
				// uri, assets are read from the APK, and anything else is loaded from its uri with
				// TrackInfoLoader.
				final AudioItem item = pendingItem;
				if (item != null) {

					// Handle live stream
					if (item.type.isLiveStream()) {

						// A stream uri recorded in lastBadHtml as giving no metadata is not
						// fetched again. The dialog shows the item with empty metadata instead. A
						// null uri also takes this path.
						if (isNewHtml(item.uri)) {

							pendingItem = item;

							ShoutcastMetadataTask.Callback listener = new ShoutcastMetadataTask.Callback() {

								@Override
								public void onMetadata(ShoutcastMetadata metadata) {

									// Remember the page if it gave no metadata
									if (metadata == null || metadata == ShoutcastMetadata.empty()) {
										lastBadHtml = item.uri;
									}
									showShoutcastInfo(item, metadata);

								}

							};
							ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
							currentTask = task;
							task.execute(new String[]{item.uri});
							break;
						}

						showShoutcastInfo(item, ShoutcastMetadata.empty());
						break;
					}

					pendingItem = item;

					// Create callback to get results (to call on UI thread)
					TrackInfoCallback listener = new TrackInfoCallback() {

						@Override
						public void onTrackInfo(final TrackInfo metadata) {

							// Task done; null reference
							currentTask = null;
							// The task fields are cleared as soon as the result arrives. The
							// dialog work is posted to handler, which was created on the main
							// thread together with the activity.
							pendingItem = null;

							// Show track info
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(PROGRESS_DIALOG_ID);
										// The title falls back to the item's title when the
										// metadata has none. Album, artist and year become empty
										// strings when the metadata is null. The stream field is
										// always empty, and the description always comes from the
										// item.
										trackTitle = metadata != null && metadata.title != null && metadata.title.length() > 0 ? metadata.title : item.title;
										trackAlbum = metadata != null ? metadata.album : "";
										trackArtist = metadata != null ? metadata.artist : "";
										trackYear = metadata != null ? metadata.year : "";
										trackShoutcast = "";
										trackDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG_ID);
									}
								});
							}

						}

					};

					// Read metadata from asset or from URL
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						currentTask = task;
						try {

							// Get folder if applicable
							String path = item.uri;
							// Asset paths are relative to the playlist folder. For example, folder
							// "a/b" and uri "c.mp3" open "a/b/c.mp3". With a null or empty folder,
							// the uri is used as it is.
							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}

							// Note: Don't close AssetFileDescriptor (task handles)
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							// When the asset cannot be opened, the dialog still shows what the
							// item itself holds, through fillTrackInfo with no metadata.
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;

							// Show what we know about the item on UI thread
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(PROGRESS_DIALOG_ID);
										fillTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG_ID);
									}
								});
							}

						}
						break;
					}

					TrackInfoLoader task = new TrackInfoLoader(listener);
					currentTask = task;
					// Remote and other non-asset items are read by uri. The listener above handles
					// the result on the UI thread through handler.
					task.execute(new String[]{item.uri});

				} else {

					// Handle on UI thread: no item, so no track info can be read
					if (handler != null) {
						// With no pending item there is nothing to look up, so the progress dialog
						// is removed and a message is shown.
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(PROGRESS_DIALOG_ID);
								Toast.makeText(Audio431509.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}

				}
				break;
			}
		}
	}

	// Show stream metadata in the track info dialog
	private void showShoutcastInfo(final AudioItem item, final ShoutcastMetadata metadata) {

		// Clears the task and the item at once, then on the UI thread replaces the progress dialog
		// with the info dialog. Stream-specific text comes from fillTrackInfo.
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					// Close progress dialog (if open)
					removeDialog(PROGRESS_DIALOG_ID);

					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;

					// Show dialog
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);

					isNewHtml(item.uri);
				}
			});
		}

	}

	// Fill track info fields from item and optional stream metadata
	private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		String shoutcastText;
		// With real metadata, the song title goes after a blank line; for example, item "Radio"
		// and song "S" give "Radio", an empty line, then "S". The stream text stacks status
		// (online when status is non-zero), listeners, peak, maximum and bitrate, one per line.
		// Without metadata, only the item title and description remain.
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			String newLine = System.getProperty("line.separator");
			trackTitle = metadata.getSongTitle().length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
			shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
				getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
				getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
				getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
				getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackTitle = item.title;
			shoutcastText = "";
		}
		trackShoutcast = shoutcastText;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	// True if the URL is not the last one that gave no metadata
	private boolean isNewHtml(String url) {
		// A null uri counts as not new, so such items never start a stream fetch.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * This handles the return from the write-settings screen. If access is now granted, the saved
	 * request continues with the storage step; otherwise the pending pair is cleared. Both pending
	 * values must still be set, since cancelling the earlier dialog resets them to -1.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Determine whether or not this was write settings request
		if (requestCode == WRITE_SYSTEM_SETTINGS_PERMISSION_REQUEST) {

			// If we can write system settings, continue with pending action
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionAction != -1) {
					requestStoragePermission(pendingPermissionRequest, pendingPermissionAction);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionAction = -1;
			}

		}

		// Call through no matter what (could be other handlers)
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Pending action and permission
	private int pendingPermissionRequest = -1;
	/**
	 * -1 means nothing is pending. The request holds one of the codes 1 to 3, and the action holds
	 * the track position that setRingtoneFromItem uses once permission arrives.
	 */
	private int pendingPermissionAction = -1;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Handle various permission requests
		switch (requestCode) {
			case WRITE_STORAGE_PERMISSION_REQUEST_RINGTONE:
				// A denied or empty result does nothing. In every case, including codes passed to
				// the parent, the pending pair is cleared after the switch.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case WRITE_STORAGE_PERMISSION_REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case WRITE_STORAGE_PERMISSION_REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear pending action and permission
		pendingPermissionRequest = -1;
		pendingPermissionAction = -1;
	}

	/**
	 * Records the request so the asynchronous result can find the track. There are three outcomes:
	 * permission already held means act now and clear; a rationale due means a confirm dialog
	 * first, then the request; otherwise the request is made directly. The answer arrives in
	 * onRequestPermissionsResult with the same request code.
	 */
	private void requestStoragePermission(int requestCode, int item) {

		// Save for callback
		pendingPermissionRequest = requestCode;
		pendingPermissionAction = item;

		int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale) {

				// Create and show dialog (fires action on positive click)
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored pendingPermissionRequest is used here. It equals
								// requestCode unless a newer request has replaced it while the
								// dialog was open.
								ActivityCompat.requestPermissions(Audio431509.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionAction = -1;
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionAction = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionAction = -1;
					}
				};

				// Show dialog
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, clickListener, cancelListener);

			} else {

				// We are free to request permission at any time if we're not showing rationale
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

			}
		} else {

			// Already have permission; fire pending action
			switch (requestCode) {
				case WRITE_STORAGE_PERMISSION_REQUEST_RINGTONE:
					setRingtoneFromItem(item, RingtoneManager.TYPE_RINGTONE);
					break;
				case WRITE_STORAGE_PERMISSION_REQUEST_NOTIFICATION:
					setRingtoneFromItem(item, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case WRITE_STORAGE_PERMISSION_REQUEST_ALARM:
					setRingtoneFromItem(item, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// Clear pending action and permission
			pendingPermissionRequest = -1;
			pendingPermissionAction = -1;
		}
	}

	/**
	 * After the user confirms, this opens the system page for this package's write-settings
	 * access. The answer returns through onActivityResult with code 50. Declining or cancelling
	 * clears the pending pair.
	 */
	private void requestWriteSettings(int requestCode, int item) {

		// Save for callback
		pendingPermissionRequest = requestCode;
		pendingPermissionAction = item;

		// Create and show dialog (fires action on positive click)
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:

						// Fire intent to go write settings
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package in this uri must match the app's own package, or the
						// settings page opens for a different app.
						intent.setData(Uri.parse("package:com.brametix.ringtonesmotorola"));
						startActivityForResult(intent, WRITE_SYSTEM_SETTINGS_PERMISSION_REQUEST);

						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingPermissionAction = -1;
						break;
					default:
						pendingPermissionRequest = -1;
						pendingPermissionAction = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionAction = -1;
			}
		};

		// Show dialog
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, clickListener, cancelListener);

	}

	@Override
	public void onClick(View v) {

		if (v != null) {

			// Handle button clicks
			if (v.getId() == R.id.play) {

				if (audioService != null) {

					// Play hands the activity's playlist to the service each time, so pressing
					// play moves the service onto this list. With no playlist, index 0 is sent.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					// Create intent to start service and play
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
					startService(intent);

					// Fire analytics event
					getAnalyticsEventName();
					getActivityTitleForAnalytics();

				}

			} else if (v.getId() == R.id.pause) {

				if (audioService != null) {

					// Create intent to start service and pause
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);

				}

			} else if (v.getId() == R.id.stop) {

				if (audioService != null) {

					// Create intent to start service and stop
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);

				}

			} else if (v.getId() == R.id.prev) {

				// While the service holds this list, previous and next go through the service.
				// Otherwise only the local current index moves and the list is redrawn, without
				// starting playback.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio431509.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (v.getId() == R.id.next) {

				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio431509.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (v.getId() == R.id.indicator_shuffle) {

				// Toggle shuffle mode
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					// The toggle reads the saved mode, not the playlist field, so it flips
					// whatever the preferences last recorded.
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (v.getId() == R.id.indicator_repeat) {

				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
				// message for each new mode.
				Playlist.RepeatMode mode = getSavedRepeatMode();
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
					default:
						break;
				}

			}

		}

	}

	/**
	 * Stores the first fully visible row (0 when no row is fully visible) under listIndex. When a
	 * playlist exists it also stores the playback state name and the current index. Everything
	 * goes to the activity's private preferences, and commit writes synchronously.
	 */
	private void savePlaybackState() {

		if (layoutManager != null) {

			// Save visible list offset
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * This named file holds the shuffle and repeat modes and is kept apart from getPreferences,
	 * which holds the list position.
	 */
	private SharedPreferences getPreferences2() {
		return getSharedPreferences("com.brametix.ringtonesmotorola.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored name, with OFF as the default. valueOf throws for a stored name that is not
	 * a RepeatMode constant, so only setRepeatMode should write this key.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode uniqueId = null;
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			uniqueId = Playlist.ShuffleMode.valueOf(value);
		}
		if (uniqueId == null) {
			if (playlist != null) {
				uniqueId = playlist.shuffleMode;
			} else if (audioService != null) {
				uniqueId = audioService.getShuffleMode();
			} else {
				uniqueId = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return uniqueId;
	}

	/**
	 * Applies the mode to both the activity's list and the service's list. Turning shuffle on
	 * shuffles the activity's list. The service list is shuffled too, unless it already has the
	 * same order as the local one. The mode is then saved under PLAYLIST_MODE, the key
	 * getSavedShuffleMode reads.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toast) {

		// Set mode and shuffle playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Set state in service, update UI, store and display toast
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// hasSameOrder compares against the list just shuffled above.
				if (playlist != null && audioServicePlaylist.hasSameOrder(playlist)) {
					// don't reshuffle
				} else {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}

	}


	/**
	 * Repeat mode is set on the service and on the activity's list, the icon is updated, and the
	 * mode is saved under REPEAT_MODE. A null or empty toast shows no message.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast) {

		// Set state in service, update UI, store and display toast
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}

	}

	/**
	 * One Toast is reused, so quick mode changes replace its text instead of queueing new toasts.
	 */
	private void showToast(final String toast) {
		if (toast != null && toast.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(toast);
				this.toast.show();
			}
		}
	}

	private Toast toast = null;
	/**
	 * Both colors start at the same default until applyThemeColors replaces them.
	 */
	private int normalColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;

	/**
	 * -1 means the toolbar theme's text color is used, or the current value is kept when no theme
	 * is found; any other value is used as given. tintColor is the theme's secondary color derived
	 * from normalColor, or normalColor itself without a theme. Controls and times get normalColor,
	 * and the shuffle and repeat indicators get tintColor.
	 */
	private void applyThemeColors(int newColor) {

		// Set main tint color from parameter or toolbar
		if (newColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			normalColor = newColor;
		}

		// Set tint color from theme (if it has one)
		tintColor = normalColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), normalColor);
		}

		// Update all UI elements
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}

	}

	// Update shuffle button appearance
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

		// The active mode is drawn in normalColor and the inactive one in tintColor. For SHUFFLE
		// the current drawable is kept and only the color changes.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}

	}

	// Update repeat button appearance
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

		// ONE_TRACK swaps in its own icon. OFF, ALL_TRACKS and any other value use the plain
		// repeat icon, and only ONE_TRACK and ALL_TRACKS get normalColor.
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}

	}

	// Refresh both mode indicators from saved preferences
	private void updateModeIcons() {
		// Both icons follow the saved preferences. This is called after a list is loaded or the
		// service connects, since either could leave the icons out of date.
		updateShuffleIcon(getSavedShuffleMode());
		updateRepeatIcon(getSavedRepeatMode());
	}

	/**
	 * The manager receives the bare expander's playlist before the intent is sent, then builds the
	 * tracks from the resource ids in the extras. SAVE_AFTER_EXPANDING asks it to write the JSON
	 * file as well. The answer is PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING; both
	 * hide the refresh progress.
	 */
	private void expandPlaylist() {

		// Send expand event for service which will notify us when playlist is expanded
		Intent intent = new Intent("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio431509_PlaylistManager.class);

		// Build expander and hand the playlist to the manager
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio431509/playlist_858441_417767_431509";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.id = getClass().getName();
		// setCurrentPlaylist must run before startService, because the manager works on the list
		// it holds.
		Audio431509_PlaylistManager.setCurrentPlaylist(expander.build());

		// Pass other params
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", TRACK_FILES_ID);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLES_ID);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", TRACK_DESCRIPTIONS_ID);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_ID);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio431509_playlist.json");
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start service
		startService(intent);

		// Show refresh progress
		showRefreshProgress();

	}

	@Override
	public void onDelayedAdLoad() {

		// Call through
		super.onDelayedAdLoad();

		// Handle delayed load event (reload ad)
		LinearLayout adfView = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adfView);

	}

	/**
	 * Creates the adapter on first use; otherwise it swaps the adapter's playlist. It then
	 * restores the saved list position. Auto-play needs both a playlist and a bound service. A
	 * track index from the intent plays once and is cleared; otherwise the pending default plays
	 * track 0. Without a service, autoPlayPending stays set for onServiceConnected.
	 */
	private void refreshAdapter() {

		// Check for assumed errors
		if (recyclerView == null) {
			return;
		}

		// Set adapter or update its playlist
		if (recyclerView.getAdapter() == null) {

			// Create and assign the track adapter (include playlist even if null)
			PlaylistAdapter treeAdapter = new PlaylistAdapter(Audio431509.this, this, this, playlist, R.layout.audio_list_row_audio431509);
			recyclerView.setAdapter(treeAdapter);

		} else {

			// Refresh contents
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}

		}

		// Apply saved scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {

			// Set list position
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}

		}

		// Start playing if we have auto-play data or we're supposed to play
		if (playlist != null && audioService != null) {
			// Example: the service is paused on another playlist and autoPlayTrack is 4, so track
			// 4 plays and the index is reset to -1. If the service were paused on this same list,
			// the index would still be reset, but nothing would play.
			if (autoPlayTrack >= 0) {

				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Playback is started only while the service is stopped, or while it is paused
				// on some other playlist. This keeps a paused track on this playlist from being
				// restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;

			} else if (autoPlayPending) {

				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}

			} else {
				return;
			}
		} else {
			return;
		}

		// Auto-play handled
		autoPlayPending = false;

	}

	/**
	 * Sets the local current index, then takes the item from the adapter at that position. A
	 * missing item or service means nothing happens. Otherwise the playlist goes to the service
	 * and the PLAY action is sent with the index.
	 */
	private void playTrack(final int selectedItem) {

		// Set index and get item
		if (playlist != null) {
			playlist.setCurrentIndex(selectedItem);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(selectedItem) : null;

		// Start if item is not null
		if (audioItem != null && audioService != null) {

			// Set the playlist and reset retryCount
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			// Create intent and start service to play
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", selectedItem);
			startService(intent);

			// Null title view; we'll get new one when UI is updated
			titleView = null;

			// Bind if necessary, otherwise update UI
			if (!serviceBound) {
				// If not yet bound, the service is bound with the same PLAY intent, and the UI is
				// updated from onServiceConnected instead of here.
				bindingStarted = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}

		}

	}

	/**
	 * The seek bar is looked up each time, because onStop drops it. When the service holds this
	 * list, the bar is enabled. Before preparation only the progress is zeroed. Once prepared, the
	 * maximum is set to the duration, both times are formatted, and polling restarts while
	 * playing. Otherwise everything resets to "0:00" and no_track, and blinking stops.
	 */
	private void updatePlaybackUi() {

		// Seekbar setup
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {

			if (audioService != null && isPlayingCurrentPlaylist()) {

				seekBar.setEnabled(true);
				if (!audioService.isPrepared()) {
					seekBar.setProgress(0);
				} else {

					seekBar.setMax(audioService.getDuration());

					// The title is refreshed from the service only when no title view is cached or
					// the shown text is missing or the placeholder, so error text set by the
					// receiver is not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String time = null;
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						time = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);

					progress = audioService.getDuration();
					if (progress != -1) {
						time = TimeFormatter.format(progress);
					} else {
						time = "0:00";
					}
					setTotalTime(time);
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressRunnable, 1000);
					}

				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service holds this list. The
						// time label follows the thumb in either case.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});

				// Update play/pause button visibility
				updatePlayPauseButtons(audioService.isPlaying());

			} else {

				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
		}

	}

	// Show pause while playing this playlist, otherwise play
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while playing and while the service holds this list. When both buttons
		// exist, exactly one of them is visible.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True if the service is playing this activity's playlist
	private boolean isPlayingCurrentPlaylist() {
		// True whenever the service holds a playlist that isSameAs this one, whatever the playback
		// state; false if either side is null.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The manager saves the playlist handed to it through setCurrentPlaylist, so that call must
	 * come before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager.action.SAVE", null, this, Audio431509_PlaylistManager.class);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio431509_playlist.json");
		Audio431509_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setTrackTitle(String title) {
		// statusText is kept even when the view is missing, so onSaveInstanceState and the
		// placeholder checks elsewhere still see it.
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private String statusText;

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	// Reset seek bar and current time
	private void resetProgress() {
		// Used when playback stops; this puts the bar and the current time back to zero without
		// touching the total time.
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// Hand the playlist to the service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds a different object that isSameAs the new list, the service's
		// current track is located in the new list. First the service list's own index is trusted
		// if its item matches the playing item; otherwise the new list is searched by item, then
		// by uri. A valid index becomes current. The new list then takes the service's state and
		// is set on the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Try to track using service's current track index
					int currentIndex = servicePlaylist.getCurrentIndex();
					// Example: the service list's index is 3, but the playing item is A while row
					// 3 holds B. The new list is then searched and finds A at row 5, so 5 becomes
					// current.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

						// Try to track by finding same track
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							currentIndex = newPlaylist.indexOf(serviceItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// Set current index if tracked by valid index
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	// True if the cached file exists on storage
	private boolean isCachedFilePresent(String fileName) {
		// True only with a bound cache service, a non-empty file name and a file that exists at
		// the path the service gives for it.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Receives audio service updates (state, position, title and errors).
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is dropped unless the service holds this playlist, so playback of
		 * another list does not move these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			// Get action
			String action = intent.getAction();

			// If this isn't our playlist, ignore it
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			// Handle state change
			if ("com.brametix.ringtonesmotorola.broadcast.STATE_CHANGED".equals(action)) {

				// Get state
				String state = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.STATE");
				intent.getIntExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);

				// Update appropriate play/pause button visibility
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stop clears the title, unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Update adapter so it refreshes for state changes
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.brametix.ringtonesmotorola.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.brametix.ringtonesmotorola.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}

			} else if ("com.brametix.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, any other text becomes an empty title,
				// unless the placeholder is already shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {

					// Clear text once stopped
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}

				}
				setTrackTitle(text);
			} else if ("com.brametix.ringtonesmotorola.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.brametix.ringtonesmotorola.broadcast.ERROR".equals(action)) {

				// An error message replaces the title. Without a message the title is left as it
				// is.
				String message = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}

			}

		}
	}

	/**
	 * Receives ringtone service results.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Get action
			String action = intent.getAction();

			// Handle state change
			if ("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.brametix.ringtonesmotorola.SetRingtoneService.ERROR".equals(action)) {
			}

		}
	}

	/**
	 * Receives playlist manager results (loaded, expanded, saved, errors).
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Get action
			String action = intent.getAction();

			// Handle playlist load
			if ("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Determine if we need to update player with new data
				boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Preserve repeat/shuffle flags when updating
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// updatePlayer, computed just above, was decided before playlist is replaced, so
				// it compares the service's list with the old one. The saved modes are read now
				// and applied to whichever list arrives.
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				// Take the list loaded by service and update the view
				Playlist loadedPlaylist = Audio431509_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {

					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateModeIcons();

					// The loaded list is handed back to the manager for saving with the modes just
					// applied.
					savePlaylist();

					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlaybackUi();

					// Blink if paused on this playlist
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}

			}

			// Expand list if it could not be loaded
			else if ("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// A failed load falls back to building the list from resources, which also shows
				// refresh progress.
				expandPlaylist();

			}

			// Update view after expand
			else if ("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Determine if we need to update player with new data
				boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Preserve repeat/shuffle flags when updating
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				// Take the list expanded by service and update the view
				Playlist loadedPlaylist = Audio431509_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {

					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					// Restore repeat/shuffle indicators
					updateModeIcons();

					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

				}

				// The progress is hidden even when the manager returned no playlist.
				hideRefreshProgress();

			}

			// Handle save
			else if ("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}

			// Handle failure
			else if ("com.brametix.ringtonesmotorola.Audio431509.PlaylistManager.broadcast.ERROR".equals(action)) {

				String text = intent.getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS");
				if (text != null) {
					// The status must name a PlaylistStatus constant. Only ERROR_EXPANDING changes
					// the UI, by hiding the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}

			}

		}
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void stopBlinking() {
		// If the time view has not been looked up yet, the blinker is not stopped and the view's
		// visibility is not restored.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Receives audio cache updates.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * A negative position, as a row has when it is not bound to the adapter, is ignored.
	 */
	@Override
	public void onTrackClick(final int adapterPosition) {

		// Get item position
		int position = adapterPosition;
		if (position < 0) {
			return;
		}

		// Play track
		playTrack(position);

		// Fire analytics event
		getAnalyticsEventName();
		getActivityTitleForAnalytics();

	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The group ids here (6, 1, 2, 3, 4) match the cases in onContextItemSelected, and every
		// item id is the row position. Track info is offered only when the item exists.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {

				// Get track and create menu
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Actions
				if (ringtoneEnabled && hasCellularRadio()) {
					// The ringtone choice is offered only on devices with a cellular radio, in
					// line with the check in setRingtoneFromItem.
					menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Example: title T, artist A, year Y and no album give "T (A, Y)". A remote item then gets " "
	 * and its uri added. Without a title the uri alone is used, and empty when that is empty. The
	 * result is always wrapped in listening_to.
	 */
	private String describeTrack(final AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					description = title + " (";
					if (hasAlbum) {
						description = description + album;
						if (hasArtist) {
							description = description + ", " + artist;
						}
						if (hasYear) {
							description = description + ", " + year;
						}
					} else if (hasArtist) {
						description = description + artist;
						if (hasYear) {
							description = description + ", " + year;
						}
					} else if (hasYear) {
						description = description + year;
					}
					description = description + ")";
				} else {
					description = title;
				}
				// The uri is added only for remote items.
				if (item.isRemote()) {
					description = description.length() > 0 ? description + " " : description;
					String url = item.uri;
					description = description + url;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	// Check for cellular radios on device (eg., tablets, TV boxes, etc.)
	private boolean hasCellularRadio() {

		// Wifi-only devices return "0" for getPhoneType()
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			// Any phone type other than PHONE_TYPE_NONE counts as a radio.
			return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}

		return true; // can't get manager

	}

	// Check whether app can modify system settings on Marshmallow+ devices
	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Settings.System.canWrite exists only from API 23. Earlier versions have no such per-app
		// setting, so the answer stays true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	// Show refresh progress, or remember to show it once the menu exists
	private void showRefreshProgress() {

		// Expanding the refresh item's action view shows the progress. Without the item,
		// progressRunning defers the request to onCreateOptionsMenu, and the flag is cleared once
		// the progress is shown so it is not replayed.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		} else {
			progressRunning = true;
		}

	}

	// Hide refresh progress meter
	private void hideRefreshProgress() {
		// progressRunning is cleared even when no menu item exists, which cancels any deferred
		// request.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	/**
	 * ServiceConnection used to bind to AudioService.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		// The binder's serviceRef gives the service. After the controls are updated, the activity
		// adopts the service's playlist object when it is non-empty and isSameAs its own, so both
		// share one object. A missing or empty service list is replaced with the activity's list.
		// Auto-play then runs as in refreshAdapter, except that both flags are cleared whether or
		// not playback started.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {

			// Get service reference from binder
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// Show blinking indicator if paused when we return to app
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			// Sync service and playlist (if necessary)
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service list with no items is treated like no list at all and is replaced.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Use the service's playlist if it is the same one
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {

					// Set to service for the first time
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);

				}

				// Start playing if we have auto-play data or we're supposed to play
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Playback may start only when the service is stopped, or paused on a different
				// list. A track paused on this list is not restarted.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
				if (autoPlayTrack >= 0) {

					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;

				} else if (autoPlayPending) {

					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;

				}

			}

			// Update shuffle/repeat indicators in case service changed them
			updateModeIcons();

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Cache service connection.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// On connect, the cache service is given its data file name and asked to prefetch this
		// activity's cache file.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {

			// Get service reference from binder
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.prefetch("Audio431509_cache.dat");

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheTracker = null;
		}
	};

	/**
	 * A background pass over the playlist that corrects each cache entry against the files on disk
	 * and the cache settings, and marks the service's current track with its live state.
	 * onPostExecute redraws the list if anything changed. It reads activity's fields directly, so
	 * activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio431509 activity;

		@Override
		protected final Object doInBackground(Object[] array) {

			// Update playlist cache status
			Playlist currentList = activity.playlist;
			boolean updateList = false;
			if (currentList != null && activity.cacheService != null) {

				boolean keepFiles = CacheSettings.isCacheEnabled();
				boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();

				// If service is present we'll check against current track as well
				if (activity.audioService != null) {

					boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int cacheItemCount = activity.playlist.size();
					// isCancelled is checked on every pass, so the cancel in onStop ends the loop
					// early.
					for (int i = 0; i < cacheItemCount && !isCancelled(); i++) {

						// Get track
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// A cached flag is kept only when caching is on and the file
								// exists. A DOWNLOADED entry without the flag gets the flag when
								// its file is there, or drops to NONE otherwise.
								if (cacheItem.cached) {
									if (!(keepFiles && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(url, false);
										updateList = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									updateList = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED entries restart when auto-download is on, but only for
								// cacheable items that are not live streams. PLAYING or STREAMING
								// entries that are not the service's current item become STOPPED.
								if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.startDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !isCurrent)) {
									activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									updateList = true;
								}
							}
							// The current item gets STREAMING or PLAYING while playing, and PAUSED
							// while paused. In any other state it is left as it is.
							if (currentPlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemState(url, newState);
								updateList = true;
							}
						}

					}
				} else {

					// Without a service, only the cached flag and the DOWNLOADED state are
					// reconciled with the files. Playback states are not touched.
					int cacheItemCount = activity.playlist.size();
					for (int i = 0; i < cacheItemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.cached) {
									if (keepFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								updateList = true;
							}
						}
					}

				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(updateList);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {

			Boolean updateList = (Boolean) result;
			// A cancelled task, or a pass with no changes, makes no UI change.
			if (!isCancelled() && updateList && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}

	}


}
