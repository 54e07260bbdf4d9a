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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Activity that lists and plays the audio tracks.
 */
public class Audio431517 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	// period after which to re-download the playlist, in milliseconds or zero
	private static final long DAILY_PLAYLIST_REFRESH_INTERVAL = 24 * 60 * 60 * 1000;

	// dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism. DIALOG_PROGRESS is
	 * shown while track info is fetched, and the fetch itself starts in onPrepareDialog; the
	 * result then replaces it with DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_PROGRESS = 3;

	// context menu groups
	private static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * Each context menu entry carries one of these constants as its group id and the track
	 * position as its item id; onContextItemSelected switches on the group and uses the item id as
	 * the playlist index.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	/**
	 * The values 1, 2 and 3 of the ringtone, notification and alarm groups are also used as
	 * permission request codes. requestItemAs and onRequestPermissionsResult map them to ringtone
	 * types 1, 2 and 4, the values getTypeLabel and SetRingtoneService receive.
	 */
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_CACHED = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESTART = 18;
	private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

	// static values
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	// app label
	int appLabelId = -1;

	// pending request code for ringtone permission
	private int pendingRequestCode = -1;
	/**
	 * pendingRequestCode holds the context menu group (1 to 3) and pendingRingtoneType holds the
	 * track position taken from the menu item id, which setItemAs later uses as the playlist
	 * index. Both stay -1 when nothing is pending. They carry the request across the settings
	 * screen or the permission dialog round trip, and every exit path resets them to -1.
	 */
	private int pendingRingtoneType = -1;

	// which player to use
	private PlayerType playerType = PlayerType.STREAM;

	// toast
	private Toast toast = null;

	// handler
	private final Handler handler = new Handler();

	// theme and color
	private int toolbarColor;
	/**
	 * Starting colors, used only until applyThemeColors replaces them from the toolbar theme or
	 * from the swatch given to onToolbarSwatchReady; dimColor tints the shuffle and repeat
	 * indicators when a mode is off.
	 */
	private int accentColor = -536870913;
	private int dimColor = -536870913;

	// audio service
	private AudioService audioService;
	/**
	 * bound becomes true only in onServiceConnected. binding is set before each bindService call
	 * so that onStart does not issue a second bind while one is in flight. onStop resets both, but
	 * only after an established binding.
	 */
	private boolean bound = false;
	private boolean binding = false;
	/**
	 * Receives the playback service once bound and reconciles it with this activity. It adopts or
	 * supplies a playlist, replays any pending auto-play request and refreshes the UI and mode
	 * icons.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder is expected to be a ServiceBinder whose serviceRef yields the service;
			// the checks that follow allow the result to be null.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			bound = true;
			updatePlaybackUi();
			// When the service is already paused on this list, the current-time label starts
			// blinking at once, just as a Paused broadcast would make it do.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}
			// If the service has no playlist or an empty one, it is handed this one. If it holds a
			// playlist that isSameAs this one, the activity adopts the service's instance instead.
			// In both cases the retry counter is reset and auto-resume is turned off.
			if (playlist != null) {
				if (audioService != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist == null || svcPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
					} else if (playlist.isSameAs(svcPlaylist)) {
						// Taking the service's instance means the adapter, the activity and the
						// service all work on one Playlist object, so the current index and
						// playback state the service keeps are what the list shows.
						playlist = svcPlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
					// A track requested through the launching intent wins over the default
					// auto-play of track 0; both flags are cleared so this runs once. It starts
					// only when the service is stopped, or paused on another playlist.
					boolean canAutoPlay = audioService.isStopped()
							|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
					if (pendingAutoPlayTrack >= 0) {
						if (canAutoPlay) {
							playTrack(pendingAutoPlayTrack);
						}
						pendingAutoPlayTrack = -1;
						autoPlayOnStart = false;
					} else if (autoPlayOnStart) {
						if (canAutoPlay) {
							playTrack(0);
						}
						autoPlayOnStart = false;
					}
				}
			}
			// The icons are refreshed here as well as at creation, because getSaved* modes may
			// fall back to the service's values once it is bound.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null, and binding is left as it was.
			bound = false;
		}
	};

	// cache service
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Same binder pattern as the playback connection; from here on, the download, delete
			// and progress calls in onContextItemSelected go straight to this instance instead of
			// through startService intents.
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;

			// The cache service is given its current file before being asked to prefetch this
			// activity's own cache file.
			audioCacheService.setCurrentFile("audio_cache.dat");

			audioCacheService.prefetch("Audio431517_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// A disconnect also drops the playlistLoadTask reference held by the activity.
			cacheBound = false;
			playlistLoadTask = null;
		}
	};

	// UI views
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// background playlist
	private Playlist playlist;
	/**
	 * The playlist shown in the list. It is replaced when the playlist manager broadcasts a loaded
	 * or expanded list, and it may be the same object the playback service holds.
	 */
	private PlaylistLoadTask playlistLoadTask;

	// flags
	private boolean needRefreshAction;

	// refresh
	private MenuItem refreshItem;

	// status text shown in the track title
	private String statusText;

	// cache sync task
	private CacheSyncTask cacheSyncTask;

	// media receivers
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// local broadcast manager
	private LocalBroadcastManager localBroadcast;

	// context menu options
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;

	// offer share in options menu?
	private boolean showShareAction = true;

	// track info dialog state
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the last stream URL whose metadata request reported an error; isNewMetadataUrl
	 * compares against it so a failing URL is not requested again and its info dialog opens with
	 * empty metadata. Volatile, so a value written by the metadata task's error callback is seen
	 * where onPrepareDialog reads it.
	 */
	volatile String lastMetadataUrl;

	// can expand the playlist
	private boolean playlistExpandable;

	// for use when we need to start playing after onServiceConnected
	private boolean autoPlayOnStart;

	// set while retaining across a configuration change
	private boolean retaining;

	// list and adapter
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Track index requested by the launching intent's "AutoPlayTrack" extra, or -1. It is consumed
	 * once, either in onServiceConnected or in refreshList, whichever first finds both a playlist
	 * and a service.
	 */
	private int pendingAutoPlayTrack = -1;
	/**
	 * Set when a refresh animation was requested before the options menu existed;
	 * onCreateOptionsMenu replays the request once refreshItem is known. It is saved across
	 * recreation.
	 */
	private boolean startProgressWhenReady;

	// blink state of the current time
	private boolean titleVisible = false;

	// display rotation
	private int rotation = -1;

	// progress updater
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs on the seek bar's thread and reposts itself every 1000 ms only while the
			// service reports playing, so a pause or stop ends the chain without explicit removal.
			// A position of -1 means the service has none, and the label then shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String timeString = TimeFormatter.format(position);
						setCurrentTime(timeString);
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts and their commas. For example,
	 * title "Bell" with only album "Tones" gives "Bell (Tones)". Remote items also get their URI
	 * appended after a space, an item without a title falls back to its URI alone, and a null item
	 * gives an empty string. The result is always wrapped in the listening_to string resource.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean haveArtist = (artist != null && artist.length() > 0);
			boolean haveAlbum = (album != null && album.length() > 0);
			boolean haveYear = (year != null && year.length() > 0);
			if (haveArtist || haveAlbum || haveYear) {
				title += " (";
				if (haveArtist) {
					title += artist;
					if (haveAlbum) {
						title += ", " + album;
					}
					if (haveYear) {
						title += ", " + year;
					}
				} else if (haveAlbum) {
					title += album;
					if (haveYear) {
						title += ", " + year;
					}
				} else if (haveYear) {
					title += year;
				}
				title += ")";
			}

			nowPlayingText = title;

			if (item.isRemote()) {
				if (nowPlayingText.length() > 0) {
					nowPlayingText += " ";
				}
				nowPlayingText += item.uri;
			}
		} else {
			if (item != null) {
				if (item.uri != null && item.uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * First stage of the set-as flow when the app may not write system settings. After
	 * confirmation it opens the system write-settings screen for this package with request code
	 * 50. onActivityResult then resumes with requestItemAs; a negative answer or a cancel clears
	 * the pending request.
	 */
	private void requestWriteSettingsAs(int type, int ringtoneType) {
		pendingRequestCode = type;
		pendingRingtoneType = ringtoneType;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen show this app's own toggle; it
						// must match the application id.
						intent.setData(Uri.parse("package:com.brametix.ringtonesmotorola"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Second stage of the set-as flow: it needs external storage write permission. If the
	 * permission is missing, it either shows a rationale dialog first or asks directly; the
	 * request code is the menu group, so onRequestPermissionsResult can finish the job. If the
	 * permission is already granted, it calls setItemAs immediately and clears the pending
	 * request.
	 */
	private void requestItemAs(int type, int ringtoneType) {
		pendingRequestCode = type;
		pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingRequestCode, which still equals type here
								// because only the dialog's negative and cancel paths clear it.
								ActivityCompat.requestPermissions(Audio431517.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				// Request code equals the menu group (1, 2 or 3), which is what
				// onRequestPermissionsResult switches on.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// Maps menu groups to ringtone types. For example, CONTEXT_MENU_ALARM (3) becomes
			// setItemAs(position, 4), which getTypeLabel names as the alarm sound. Any other type
			// value does nothing here.
			switch (type) {
				case 1:
					setItemAs(ringtoneType, 1);
					break;
				case 2:
					setItemAs(ringtoneType, 2);
					break;
				case 3:
					setItemAs(ringtoneType, 4);
					break;
			}

			// these intent extras are no longer needed
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
	 * milliseconds. The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * which PlaylistManagerReceiver handles.
	 */
	private void requestPlaylistLoad(long maxAgeInMilliseconds) {
		Intent intent = new Intent("com.brametix.ringtonesmotorola.Audio431517.PlaylistManager.action.LOAD", null, this, Audio431517_PlaylistManager.class);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio431517_playlist.json");
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * Completion path for live streams. Clears the task references at once, then does the UI work
	 * through handler, whose Looper is the one current when the activity object was constructed.
	 * It removes the progress dialog, fills the track info fields and shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastMetadata shoutcastMetadata) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					String sTitle;
					String sShoutcast = "";
					// The != test compares references, so only the exact instance returned by
					// ShoutcastMetadata.empty() counts as no metadata. With real metadata the song
					// title goes under the stream title after a blank line, and status, listener
					// and bitrate lines fill the shoutcast section.
					if (shoutcastMetadata != null && shoutcastMetadata != ShoutcastMetadata.empty()) {
						String lineSep = System.getProperty("line.separator");
						if (shoutcastMetadata.getSongTitle().length() > 0) {
							sTitle = item.title + lineSep + lineSep + shoutcastMetadata.getSongTitle();
						} else {
							sTitle = item.title;
						}
						sShoutcast = getString(shoutcastMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								lineSep + getString(R.string.metadata_current_listeners, shoutcastMetadata.currentListeners, shoutcastMetadata.uniqueListeners) +
								lineSep + getString(R.string.metadata_peak_listeners, shoutcastMetadata.peakListeners) +
								lineSep + getString(R.string.metadata_max_listeners, shoutcastMetadata.maxListeners) +
								lineSep + getString(R.string.metadata_bitrate, shoutcastMetadata.bitrate);
					} else {
						sTitle = item.title;
					}
					trackTitle = sTitle;
					trackShoutcast = sShoutcast;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewMetadataUrl(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable is set and only tints it with the accent color; every other
	 * mode resets the shuffle drawable and dims it. It does nothing if the indicator is not in the
	 * layout.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					// default icon
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist, shuffling it when turning shuffle on, then to the
	 * service's playlist. After that it updates the icon, persists the mode and shows an optional
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service's playlist is reshuffled only when hasSameOrder reports an order different
		// from the local list, or when there is no local list. Either way the shuffle mode field
		// is still copied onto it.
		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!svcPlaylist.hasSameOrder(playlist)) {
						svcPlaylist.shuffle();
					}
				} else {
					svcPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		// commit writes synchronously, so getSavedShuffleMode called right after (for example from
		// onPrepareOptionsMenu) reads the new value.
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());

				// persist the update
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Repeat all and repeat one use the accent tint, and off uses the dim tint. In the ALL_TRACKS
	 * case the second setColorFilter replaces the first, so the accent color is what shows.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (mode) {
				case ALL_TRACKS:
					// repeat all icon, with color accent
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					// repeat 1 icon, with color accent
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					// repeat icon, with color dim
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					// default icon
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Order: the service first, so playback follows the new mode immediately, then the local
	 * playlist, the icon and the persisted REPEAT_MODE value read by getSavedRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());

				// persist the update
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The same click listener serves both buttons, so callers tell OK from Cancel by the which
	 * argument; back or an outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows pause only when the service is playing and the playlist it plays is this one; playing
	 * another list still shows play here. Button references are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean validPlayer = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (validPlayer) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (validPlayer) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only for a non-null URL that differs from the last URL whose metadata fetch reported an
	 * error; onPrepareDialog uses it to decide whether to start a new metadata request.
	 */
	private boolean isNewMetadataUrl(String metadataUrl) {
		return (metadataUrl != null) && (!metadataUrl.equals(lastMetadataUrl));
	}

	/**
	 * Reuses a single Toast instance, created on first use with empty text; null or empty text
	 * shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * An accent of -1 means derive it: the text color of the toolbar theme becomes the accent, and
	 * without a toolbar theme the current accent is kept. dimColor starts as the accent and
	 * becomes the theme's secondary color for it when a toolbar theme exists. Both are then
	 * applied to the transport buttons, labels and indicators.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
				accentColor = ThemeUtils.getTextColor(toolbarThemeContext);
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = accentColor;
		}
		// Without a toolbar theme, the indicators end up tinted exactly like the active controls.
		dimColor = this.accentColor;
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
			dimColor = ThemeUtils.getSecondaryColor(toolbarThemeContext, this.accentColor);
		}

		// Views that are missing from the inflated layout are skipped one by one, so a reduced
		// controls layout does not break theming.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
	}

	// set an item as the ringtone (or notification sound, or alarm)
	private void setItemAs(int which, int type) {
		// check to see if we have external storage
		if (! ("mounted".equals(Environment.getExternalStorageState())) ) {
			// setItemAs(which, type) takes which as a playlist index and type as 1 (ringtone), 2
			// (notification) or 4 (alarm). Each check below stops with a toast. The first requires
			// external storage to be in the "mounted" state exactly, so read-only media also
			// fails.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// check to see if we have a playlist
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// check to see if we have an item
		AudioItem item = playlist != null && playlist.isValidIndex(which) ? playlist.getItem(which) : null;
		// Out-of-range indexes and null items share this message, since isValidIndex is checked
		// before getItem.
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// we can't set a ringtone from a live stream
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Only the ringtone type needs telephony. Notification and alarm sounds can still be set
		// on devices that report no phone type.
		if (!hasPhone() && type == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// the ringtone is set by SetRingtoneService
		Intent intent = new Intent(this, SetRingtoneService.class);
		// SetRingtoneService does the work from the item, the playlist folder and the type; its
		// outcome comes back as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
		intent.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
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
	 * Marks the index current, then, only if the adapter has an item there and the service exists,
	 * hands the playlist to the service and sends a PLAY intent with the index through
	 * startService, so playback is a started command rather than tied to the binding. Without a
	 * service only the current index changes. The adapter is read through recyclerView, which
	 * onCreate must have set.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Drops the cached title view so the next setTrackTitle looks it up again.
			trackTitleView = null; // reset cached view

			if (!bound) {
				binding = true;
				bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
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

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	// get the label appropriate to the ringtone type
	private String getTypeLabel(int type) {
		// Only types 1, 2 and 4 are valid; any other value throws, so every caller of setItemAs
		// must pass one of those.
		switch (type) {
			case 1: return getString(R.string.ringtone);
			case 2: return getString(R.string.notification_sound);
			case 4: return getString(R.string.alarm_sound);
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * statusText is recorded even when the view cannot be found. It is saved in
	 * onSaveInstanceState and compared against no_track by updatePlaybackUi and the broadcast
	 * handlers.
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
	 * Rebuilds the playlist from the resource arrays through the playlist manager. A playlist is
	 * built from an expander given only the folder, source, saved modes and class-name id, and is
	 * registered as the manager's current playlist. An EXPAND intent then names the four resource
	 * arrays and asks for the result to be saved to the JSON file. The refresh animation runs
	 * until PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void expandPlaylist() {
		// ask the playlist manager to expand the playlist
		Intent expandIntent = new Intent("com.brametix.ringtonesmotorola.Audio431517.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio431517_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio431517/playlist_858441_417767_431517";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		// Uses the same id and folder as the playlist onCreate builds directly from resources.
		expander.id = getClass().getName();
		Audio431517_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", R.array.Audio431517_track_files);
		expandIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio431517_track_titles);
		expandIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio431517_track_descriptions);
		expandIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio431517_track_types);
		expandIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio431517_playlist.json");
		expandIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use or gives the existing one the current playlist, then
	 * scrolls to the position savePosition stored. Finally it consumes a pending auto-play request
	 * once both a playlist and a service exist; with no request pending it returns early.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio431517));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// "listIndex" lives in the per-activity preferences written by savePosition; a first run
		// defaults to the top of the list.
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// An explicit track from the launch intent wins over auto-playing track 0.
		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play only starts when the service is stopped or paused on a different
				// playlist, so ongoing playback of this list is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
					playTrack(0);
				}
			} else {
				return;
			}
			// Reached after either auto-play branch, so both requests are consumed whether or not
			// playback actually started.
			autoPlayOnStart = false;
		}
	}

	// shared preferences holding the shuffle and repeat modes
	private SharedPreferences getAppPreferences() {
		// A named preferences file, unlike the per-activity getPreferences used for the list
		// position; any component opening the same name reads the same shuffle and repeat modes.
		return getSharedPreferences("com.brametix.ringtonesmotorola.AudioActivity", Activity.MODE_PRIVATE);
	}

	// get the persisted repeat mode, falling back to the playlist, the service, then OFF
	private Playlist.RepeatMode getSavedRepeatMode() {
		// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
		// The fallbacks to the playlist, the service and OFF apply only when getAppPreferences
		// returns null.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			String mode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				// default values
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	// get the persisted shuffle mode, falling back to the playlist, the service, then SEQUENTIAL
	private Playlist.ShuffleMode getSavedShuffleMode() {
		// Same pattern for the shuffle mode, stored under PLAYLIST_MODE with SEQUENTIAL as the
		// default; an unknown stored name also makes valueOf throw.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			String mode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				// default values
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// record the list index and play state
	private void savePosition() {
		// Records the first fully visible row, or 0 when no row is fully visible, as
		// findFirstCompletelyVisibleItemPosition returns -1 then. It also records the playlist's
		// playback state name and current index. Called from onPause and before a manual refresh.
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// determine if the audio service is playing the current playlist
	private boolean isPlayingCurrentPlaylist() {
		// The test most UI paths use to decide whether service state belongs to this screen; it is
		// false while the service is unbound or plays another list.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below Android 6.0 (M) no runtime grant is needed to write system settings, so it reports
	 * true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	// return false only if the device reports no phone type
	private boolean hasPhone() {
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no
		// phone.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean hasPhone = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasPhone;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it remembers the
	 * request in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean needStartProgress = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			needStartProgress = false;
		}
		startProgressWhenReady = needStartProgress;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Rebuilds the player controls from the service. The seek bar is looked up again on each call,
	 * since onStop clears it. When the service plays this playlist, the bar is enabled, and once
	 * the service is prepared its max, position, times and title come from the service. Otherwise
	 * everything is reset to zero and no_track, blinking stops and the list is redrawn.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when nothing meaningful is shown, so error text
					// or a status set by broadcasts is not overwritten on every refresh.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					String timeString;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						timeString = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
					int duration = audioService.getDuration();
					if (duration != -1) {
						timeString = TimeFormatter.format(duration);
					} else {
						timeString = "0:00";
					}
					setTotalTime(timeString);
					if (audioService.isPlaying()) {
						// Starts the self-rescheduling progressUpdater chain; each call of this
						// method while playing adds another posted run.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service plays this playlist; otherwise
				// the drag just moves the time label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progressValue);
							}
							setCurrentTime(TimeFormatter.format(progressValue));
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
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.brametix.ringtonesmotorola.Audio431517.PlaylistManager.action.SAVE", null, this, Audio431517_PlaylistManager.class);
		saveIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio431517_playlist.json");
		Audio431517_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// hand a newly loaded playlist to the audio service, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Gives a newly loaded playlist to the service without losing its place. If the service
		// plays a different list (not isSameAs), nothing changes. If it plays the same list under
		// another instance, the current index is kept when the service's old list still points at
		// the playing item; otherwise the item is looked up in the new list, first as an item and
		// then by URI. The service's playback state is copied before the swap.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				// When the service already holds the activity's current playlist object, the index
				// search is skipped and only the state is copied across.
				if (!svcPlaylist.equals(playlist)) {
					if (!svcPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// the service has the same playlist, but the item list may have
					// changed - find the current item in the new list
					int index = svcPlaylist.getCurrentIndex();
					// For example, if the service's list has index -1 but the playing item's URI
					// sits at position 5 of the new list, indexOfUri returns 5 and that becomes
					// the new current index. If the item is not found at all, the new list keeps
					// its own index.
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem lastItem = audioService.getCurrentItem();
						if (lastItem != null) {
							index = newPlaylist.indexOf(lastItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(lastItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's state onto the new list so the adapter draws the playing
				// track correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	// blink handler
	private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
		// Each tick flips the current-time label between visible and invisible, and titleVisible
		// holds the state for the next tick. It is started when playback pauses on this list and
		// stopped by resetTitleBlink.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	// stop blinking
	private void resetTitleBlink() {
		// Stops blinking only if the label has been looked up, and leaves it visible.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// click handler
	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION (-1) for a row being removed, are
		// ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// context menu handler
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Track info is offered only when the item exists, and the ringtone entry only on devices
		// with telephony. The remaining entries depend on the allowed flags. Every entry's item id
		// is the track position.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhone()) {
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// AndromoActivity overrides
	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent activities come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio431517_activity_title); }

	// activity lifecycle methods
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 returns from the write-settings screen opened by requestWriteSettingsAs.
		// If permission is now granted and a request is still pending, the flow continues with the
		// storage permission stage; otherwise the pending request is dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// user gave permission
					if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
						requestItemAs(pendingRequestCode, pendingRingtoneType);
					}
				} else {
					// user denied permission
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
			default:
				break;
		}
		// The base class receives every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// click handler
	@Override
	public void onClick(View view) {
		// Handles the transport buttons and mode indicators; view ids that match none of them are
		// ignored.
		if (view != null) {
			int viewId = view.getId();
			// Play always hands the activity's playlist to the service first, so pressing play on
			// this screen switches the service to this list. It starts at the playlist's current
			// index, or 0 without a playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this list, previous and next are service commands.
				// Otherwise only the local current index moves and the list is redrawn, so no
				// playback starts.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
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
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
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
				// Reads the persisted mode rather than the playlist's, so the toggle works before
				// a playlist is loaded.
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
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
	}

	// context menu handler
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// if the item id is -1, defer to base class
		int itemId = item.getItemId();
		// Track entries always carry a position of 0 or more as their id, so -1 marks an item that
		// does not belong to the track menu.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		// For the set-as groups, the write-settings check comes first and requestItemAs handles
		// the storage permission. Cases that break instead of returning still reach the final
		// return true, so only unknown groups go to the base class.
		int groupId = item.getGroupId();
		switch (groupId) {
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestItemAs(CONTEXT_MENU_RINGTONE, itemId);
					} else {
						requestWriteSettingsAs(CONTEXT_MENU_RINGTONE, itemId);
					}
					return true;
				}
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestItemAs(CONTEXT_MENU_NOTIFICATION, itemId);
					} else {
						requestWriteSettingsAs(CONTEXT_MENU_NOTIFICATION, itemId);
					}
					return true;
				}
				break;
			case CONTEXT_MENU_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestItemAs(CONTEXT_MENU_ALARM, itemId);
					} else {
						requestWriteSettingsAs(CONTEXT_MENU_ALARM, itemId);
					}
					return true;
				}
				break;
			case CONTEXT_MENU_SHARE:
				// Share builds the text with getNowPlayingText and opens a plain-text ACTION_SEND
				// chooser; a missing item or playlist shows a toast instead.
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String nowPlayingText = getNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case CONTEXT_MENU_TRACK_INFO:
				// Only stores the item and shows the progress dialog; onPrepareDialog starts the
				// lookup each time that dialog is shown. The entry is reported as handled even
				// without a playlist.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						boolean isLiveStream = audioItem.type.isLiveStream();
						gettingTrackInfo = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				return true;
			// Works only for cacheable items that are not live streams. A PLAY intent for
			// AudioService carries the index, playlist id, manager action prefix, optional title
			// and a PendingIntent that reloads the playlist. It is then wrapped in a PendingIntent
			// for the cache service to fire after the download, so playback can start even if this
			// activity is gone.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator. With
						// flags 0, a PendingIntent whose request code and intent match an existing
						// one, extras aside, would reuse it and keep its old extras.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.brametix.ringtonesmotorola.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_MANAGER_PREFIX", Audio431517_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.brametix.ringtonesmotorola.extra.TITLE", title);
						}
						Intent loadIntent = Audio431517_PlaylistManager.createLoadIntent(this, "Audio431517_playlist.json");
						playIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								// The bound cache service is called directly; before binding
								// completes, the same request goes out as a DOWNLOAD start intent
								// with the autoplay flag and intent.
								audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.brametix.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			// Download-only uses the same eligibility rule as download-and-play, but asks for no
			// autoplay.
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.brametix.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; without it the entry falls through to
				// return true with no effect.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			// Playing a cached copy and playing normally take the same path, and playTrack leaves
			// the choice of source to the service.
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_CACHED:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case CONTEXT_MENU_PAUSE:
				// Pause and stop act only when the chosen row is the current track of the list the
				// service is playing; other rows do nothing.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;
			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;
			// Restart rewinds the service when the row is the current track of the playing list,
			// and resets the saved cache progress whenever the cache service is bound. The list is
			// redrawn only when one of these happened.
			case CONTEXT_MENU_RESTART:
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletion goes to the bound cache service, or otherwise to a DELETE start intent with
			// the item URI.
			case CONTEXT_MENU_DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.brametix.ringtonesmotorola.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order: music controls and button listeners, then the list views, restored state, launch
		// extras and the playlist source decision, then the volume stream, ad banner, display
		// rotation and theme colors.
		super.onCreate(savedInstanceState);

		// register with LocalBroadcastManager
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio431517_activity_title);
		// inflate the music controls
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id the inflated layout's root already has, instead of giving it the
			// stub's id.
			musicControls.setInflatedId(ViewStub.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// transport button handlers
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
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// R.id.recycler must exist in the layout; recyclerView is used without null checks
		// throughout the activity.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// set app label, if necessary
		if (appLabelId == -1) {
			appLabelId = AppLabels.getLabelId(this);
		}

		// true when the track info dialog is shown or being prepared
		boolean trackInfoPending = false;
		// Restores the values onSaveInstanceState wrote. A shown or in-progress track info dialog
		// sets trackInfoPending, which later disables the periodic playlist refresh.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			// Key names must match onSaveInstanceState exactly, including "LastBad7Html" for
			// lastMetadataUrl.
			lastMetadataUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				trackInfoPending = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction", false);
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
		}

		// handle Intent extras, if they are present
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of track 0 applies only to a fresh launch that did not come from the
		// notification; recreation and notification taps leave playback alone.
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);

		// If the playlist manager is idle, an expandable playlist is loaded through it (answer by
		// broadcast) and the refresh action is offered; a fixed playlist is built straight from
		// the four resource arrays and shown at once. If the manager is busy, no new request is
		// made, and the refresh animation resumes when it is expanding.
		if (!Audio431517_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio431517_track_types, R.array.Audio431517_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: after 24 * 60 * 60 * 1000 = 86,400,000 ms a saved playlist counts as
				// stale; while track info is involved the age passed is 0 instead.
				long maxAge = DAILY_PLAYLIST_REFRESH_INTERVAL;
				if (showingTrackInfo || trackInfoPending) {
					// no periodic playlist refresh while track info is shown or pending
					maxAge = 0;
				}
				requestPlaylistLoad(maxAge);
			} else {
				// build the playlist from the resource arrays
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio431517/playlist_858441_417767_431517";
				Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio431517_track_files, R.array.Audio431517_track_titles, R.array.Audio431517_track_descriptions, R.array.Audio431517_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getSavedShuffleMode();
				tracksExpander.repeatMode = getSavedRepeatMode();
				tracksExpander.id = getClass().getName();
				playlist = tracksExpander.build();
				refreshList();
			}
		} else {
			// On recreation the expandable and refresh flags restored from the bundle are kept;
			// only a fresh start computes them again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio431517_track_types, R.array.Audio431517_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio431517_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC); // arrange for volume keys to control stream music

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColors derive the accent from the toolbar theme until
		// onToolbarSwatchReady supplies a real one.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog is created once per id and cached by the activity; the content is filled in
		// onPrepareDialog, which runs on every showDialog.
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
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

			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops a running lookup. removeDialog discards the
				// cached dialog, so the next showDialog builds and prepares a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is pinned to the toolbar with its own icon, or removed when sharing is
		// off.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is only kept when a refresh action is needed; a refresh requested earlier
		// starts animating now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls a base-class overload that takes the inflater and a flag; its result is returned
		// as this method's.
		return super.onCreateOptionsMenu(inflater, menu, false); // defer to base class
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancelling the info task and clearing audioService stop later callbacks from acting on a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled decides whether the base class is consulted; only cases that set it return
		// early.
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved first, so refreshList can scroll back to it after the
				// expanded playlist arrives.
				savePosition(); // record our position before refreshing
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String text = "";
				// With a prepared service the text comes from its now-playing text, with the
				// stream URI added for remote items. Otherwise the playlist's current item is
				// used, and the app label is the last fallback.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem streamItem = audioService.getCurrentItem();
					if (streamItem != null && streamItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += streamItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = getNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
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
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// The shuffle cases leave handled false, so the base class also sees these items.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}

		// return from here if we handled it, otherwise defer to the superclass
		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item) ? true : false;
	}

	@Override
	protected void onPause() {
		// Saving here covers every way of leaving the screen, including a refresh that recreates
		// the list.
		super.onPause();

		// persist the list position and play state
		savePosition();

		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again during a
		// configuration change.
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Starts the lookup for the item stored in gettingTrackInfo. There are three paths: stream
		// metadata for live streams, embedded tags for bundled assets and a remote loader for
		// anything else. Each result hops to the main thread through handler, removes the progress
		// dialog, fills the track fields and shows the track info dialog.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_PROGRESS: {
				final AudioItem infoItem = gettingTrackInfo;
				if (infoItem != null) {
					if (infoItem.type.isLiveStream()) {
						// A live stream whose URL has not failed before gets a metadata request;
						// one that already failed opens straight away with empty metadata.
						if (isNewMetadataUrl(infoItem.uri)) {
							gettingTrackInfo = infoItem;
							ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(new ShoutcastMetadataTask.DialogCallback() {
								@Override
								public void onMetadata(ShoutcastMetadata metadata) {
									showTrackInfo(infoItem, metadata);
								}

								@Override
								public void onError(String url, int code) {
									lastMetadataUrl = url;
								}
							});
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[] { infoItem.uri });
							return;
						}
						// Live streams never reach the tag readers below.
						showTrackInfo(infoItem, ShoutcastMetadata.empty());
						return;
					}
					gettingTrackInfo = infoItem;
					// Shared by the asset and remote paths. The task references are cleared as
					// soon as a result arrives, so a later cancel of the progress dialog finds no
					// task.
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS);
										// The tag title wins when present and non-empty; otherwise
										// the playlist title is shown. A null result leaves album,
										// artist and year empty.
										trackTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : infoItem.title;
										trackAlbum = info != null ? info.album : "";
										trackArtist = info != null ? info.artist : "";
										trackYear = info != null ? info.year : "";
										trackShoutcast = "";
										trackDescription = infoItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					// Assets are read through a file descriptor from getAssets().openFd, which
					// needs the asset to be stored uncompressed.
					if (infoItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						trackInfoTask = assetTask;
						try {
							String uri = infoItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Example: folder "Audio431517/playlist_858441_417767_431517" and URI
							// "t1.mp3" give "Audio431517/playlist_858441_417767_431517/t1.mp3";
							// with a null or empty folder the URI is used alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							return;
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// show what the item itself provides
										removeDialog(DIALOG_PROGRESS);
										trackTitle = infoItem.title;
										trackAlbum = "";
										trackArtist = "";
										trackYear = "";
										trackShoutcast = "";
										trackDescription = infoItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
							return;
						}
					}
					// Every other item (not a live stream, not an asset) is handed to the remote
					// tag loader by URI.
					TrackInfoLoader remoteTask = new TrackInfoLoader(listener);
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[] { infoItem.uri });
					return;
				}
				// With no item to look up, the progress dialog is removed on the next main loop
				// pass, and a toast says no track info could be read.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
							Toast.makeText(Audio431517.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
			}
			case DIALOG_TRACK_INFO:
				// Fills the dialog from the fields set by the lookup paths or restored in
				// onCreate. Each section's heading, divider and text are shown together only when
				// the text is non-empty, and hidden together otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView trackInfoTitleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (trackInfoTitleText != null) {
						// Empty or null titles show the track_has_no_title string.
						String s = trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title);
						trackInfoTitleText.setText(s);
					}
					View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView trackInfoArtistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (trackInfoArtistHeading != null) {
							trackInfoArtistHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoArtistLine != null) {
							trackInfoArtistLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoArtistText != null) {
							trackInfoArtistText.setText(trackArtist);
							trackInfoArtistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoArtistHeading != null) {
							trackInfoArtistHeading.setVisibility(View.GONE);
						}
						if (trackInfoArtistLine != null) {
							trackInfoArtistLine.setVisibility(View.GONE);
						}
						if (trackInfoArtistText != null) {
							trackInfoArtistText.setVisibility(View.GONE);
						}
					}
					View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
					View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
					TextView trackInfoAlbumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (trackInfoAlbumHeading != null) {
							trackInfoAlbumHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoAlbumLine != null) {
							trackInfoAlbumLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoAlbumText != null) {
							trackInfoAlbumText.setText(trackAlbum);
							trackInfoAlbumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoAlbumHeading != null) {
							trackInfoAlbumHeading.setVisibility(View.GONE);
						}
						if (trackInfoAlbumLine != null) {
							trackInfoAlbumLine.setVisibility(View.GONE);
						}
						if (trackInfoAlbumText != null) {
							trackInfoAlbumText.setVisibility(View.GONE);
						}
					}
					View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
					View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
					TextView trackInfoYearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (trackInfoYearHeading != null) {
							trackInfoYearHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoYearLine != null) {
							trackInfoYearLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoYearText != null) {
							trackInfoYearText.setText(trackYear);
							trackInfoYearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoYearHeading != null) {
							trackInfoYearHeading.setVisibility(View.GONE);
						}
						if (trackInfoYearLine != null) {
							trackInfoYearLine.setVisibility(View.GONE);
						}
						if (trackInfoYearText != null) {
							trackInfoYearText.setVisibility(View.GONE);
						}
					}
					View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView trackInfoShoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (trackInfoShoutcastHeading != null) {
							trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoShoutcastLine != null) {
							trackInfoShoutcastLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoShoutcastText != null) {
							trackInfoShoutcastText.setText(trackShoutcast);
							trackInfoShoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoShoutcastHeading != null) {
							trackInfoShoutcastHeading.setVisibility(View.GONE);
						}
						if (trackInfoShoutcastLine != null) {
							trackInfoShoutcastLine.setVisibility(View.GONE);
						}
						if (trackInfoShoutcastText != null) {
							trackInfoShoutcastText.setVisibility(View.GONE);
						}
					}
					View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView trackInfoDescriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (trackInfoDescriptionHeading != null) {
							trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoDescriptionLine != null) {
							trackInfoDescriptionLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoDescriptionText != null) {
							trackInfoDescriptionText.setText(trackDescription);
							trackInfoDescriptionText.setVisibility(View.VISIBLE);
							// restore scrollview position, but only if we have the
							// description text to show in the dialog
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// the description; scrolling before layout would have no content
								// height to scroll into.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (trackInfoDescriptionHeading != null) {
							trackInfoDescriptionHeading.setVisibility(View.GONE);
						}
						if (trackInfoDescriptionLine != null) {
							trackInfoDescriptionLine.setVisibility(View.GONE);
						}
						if (trackInfoDescriptionText != null) {
							trackInfoDescriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// check the shuffle radio button based on the saved shuffle mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		// Runs each time the menu opens, so the checked radio items always match the persisted
		// modes, including changes made through the indicator buttons.
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				MenuItem submenuItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		// check the repeat radio button based on the saved repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int itemId = R.id.repeat_mode_off;
				// A repeat mode outside these three leaves "off" checked.
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem submenuItem = submenu.findItem(itemId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		// defer to base class
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 come from requestItemAs and map to ringtone types 1, 2 and 4.
		// pendingRingtoneType supplies the track index. A denied or empty result sets nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAs(pendingRingtoneType, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAs(pendingRingtoneType, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAs(pendingRingtoneType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared for every request code, including ones passed to the base
		// class.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// continue with the playlist according to its last status
		if (playlistExpandable) {
			// Only an expandable playlist resumes after a restart. An EXPANDED status expands
			// again, a SAVED status reloads with the daily maximum age, and other statuses do
			// nothing here.
			AdManager.resume();
			PlaylistStatus status = Audio431517_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DAILY_PLAYLIST_REFRESH_INTERVAL);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is under way; onPause clears it.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys mirror the reads in onCreate. The info dialog's scroll position is read from the
		// live view so a rotation keeps the reader's place.
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastMetadataUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Without a visible dialog the previous trackInfoScrollY is not written, and onCreate then
		// falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// read the podcast player preference
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only when neither bound nor already binding. onServiceConnected finishes the
		// setup, and the START action intent is used for binding, not delivered as a start
		// command.
		if (!bound && !binding) {
			binding = true;
			Intent startIntent = new Intent("com.brametix.ringtonesmotorola.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
		}

		// register receivers with LocalBroadcastManager
		if (audioReceiver == null) {
			// Each receiver is created and registered once, with a null check pairing it with the
			// unregister in onStop. The audio receiver takes state, text, position, track and
			// error broadcasts.
			IntentFilter filter = new IntentFilter("com.brametix.ringtonesmotorola.broadcast.STATE_CHANGED");
			filter.addAction("com.brametix.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brametix.ringtonesmotorola.broadcast.POSITION_CHANGED");
			filter.addAction("com.brametix.ringtonesmotorola.broadcast.TRACK_CHANGED");
			filter.addAction("com.brametix.ringtonesmotorola.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brametix.ringtonesmotorola.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brametix.ringtonesmotorola.Audio431517.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brametix.ringtonesmotorola.Audio431517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brametix.ringtonesmotorola.Audio431517.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brametix.ringtonesmotorola.Audio431517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brametix.ringtonesmotorola.Audio431517.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}

		// update the playback UI
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		// Teardown mirrors onStart: save an expandable playlist when the manager is idle, cancel
		// the cache sync, unbind, unregister the receivers, drop cached views and stop the refresh
		// animation.
		super.onStop();

		// save the playlist if we expanded it
		if (playlistExpandable && !Audio431517_PlaylistManager.isSavingOrExpanding(this)) {
			// Saving registers the current playlist with the manager, so the shuffled order and
			// current index persist to the JSON file.
			savePlaylist();
		}

		// stop the CacheSyncTask, if it is running
		if (cacheSyncTask != null) {
			// cancel(true) also makes the task's loops stop at their next isCancelled check.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbind from the audio service
		if (bound) {
			// Only an established binding is released; a bind still in flight leaves binding set.
			unbindService(serviceConnection);
			bound = false;
			binding = false;
		}

		// unregister LocalBroadcastManager receivers
		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// clear cached data
		trackTitleView = null;
		// seekBar is cleared so the receiver and progressUpdater stop touching views until
		// updatePlaybackUi finds them again.
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int accent) {
		// A primary of -1 means no swatch color, so the controls keep their background. The accent
		// is always passed on, and -1 again means derive it from the toolbar theme.
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// setContentView()
	@Override
	protected void setContentView() {
		// Supplies the activity layout, which must contain the music_controls stub and the
		// recycler view that onCreate expects.
		setContentView(R.layout.audio_main);
	}

	// media receivers
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.brametix.ringtonesmotorola.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts about a playlist other than this one are ignored, so another screen's
			// playback does not change these controls.
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.brametix.ringtonesmotorola.broadcast.STATE_CHANGED".equals(action)) { // update the UI
				String stateName = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.STATE");
				int playerType = intent.getIntExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to name a PlaybackState constant; a missing name
				// throws NullPointerException and an unknown one IllegalArgumentException.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the new title and the pause button early and resets position
					// and time, before the track has a duration.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					// Paused swaps to the play button and starts the blinking current time;
					// Playing refreshes everything and stops the blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;
					}
					// Stopped looks up the seek bar if needed, then resets position, time, buttons
					// and blinking.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetTitleBlink();
						// After a stop the title is blanked, unless it already shows no_track,
						// which stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brametix.ringtonesmotorola.broadcast.POSITION_CHANGED".equals(action)) { // update the audio position
				// Position updates are ignored while the seek bar is not cached, for example after
				// onStop.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.brametix.ringtonesmotorola.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.brametix.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { // update the track title
				// Empty text shows no_track. While the service is stopped, new text is blanked
				// unless no_track is already displayed.
				String titleText = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.NOW_PLAYING_TEXT");
				if (titleText == null || titleText.length() == 0) {
					titleText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						titleText = "";
					}
				}
				setTrackTitle(titleText);
			} else if ("com.brametix.ringtonesmotorola.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.brametix.ringtonesmotorola.broadcast.ERROR".equals(action)) {
				// Error messages take over the title line until the next state or text broadcast
				// replaces them.
				String errorMessage = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the playlist manager's answers. A loaded or expanded list gets the saved
			// modes, is synchronised with the service and shown; a list that could not be loaded
			// is rebuilt by expansion.
			String action = intent.getAction();
			if ("com.brametix.ringtonesmotorola.Audio431517.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service against the
				// previous list. It is true when the service has no playlist, and only then, or on
				// a match, does the service get the new instance below.
				boolean matchedService = true;
				if (audioService == null) {
					matchedService = false;
				} else if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					matchedService = false;
				}

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// The local variable hides the field of the same name, so field access in this
				// branch goes through Audio431517.this.
				Playlist playlist = Audio431517_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio431517.this.playlist = playlist;
					Audio431517.this.playlist.repeatMode = repeatMode;
					Audio431517.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio431517.this.playlist);
					refreshList();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// A freshly loaded list is saved back at once, together with its applied
					// modes.
					savePlaylist();
					if (matchedService) {
						audioService.setPlaylist(Audio431517.this.playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi(); // also calls RecyclerView.Adapter.notifyDataSetChanged()
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.brametix.ringtonesmotorola.Audio431517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, or one the manager did not load, leads to an expansion from
				// the resource arrays.
				expandPlaylist();
			} else if ("com.brametix.ringtonesmotorola.Audio431517.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption steps as a load, without the save or UI refresh. The refresh
				// animation stops even when the manager returned no playlist.
				boolean matchedService = true;
				if (audioService == null) {
					matchedService = false;
				} else if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					matchedService = false;
				}

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist playlist = Audio431517_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio431517.this.playlist = playlist;
					Audio431517.this.playlist.repeatMode = repeatMode;
					Audio431517.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio431517.this.playlist);
					refreshList();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (matchedService) {
						audioService.setPlaylist(Audio431517.this.playlist);
						audioService.retryCount = 0;
					}
				}
				// Stops the animation started by expandPlaylist or onCreate.
				stopRefreshAnimation();
			} else if ("com.brametix.ringtonesmotorola.Audio431517.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.brametix.ringtonesmotorola.Audio431517.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant. Only an expanding error stops
				// the refresh animation; load and save errors leave the UI as it is.
				String status = intent.getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus value = PlaylistStatus.valueOf(status);
					switch (value) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's records with the files on disk and with
	 * what the playback service is doing, then redraws the list if it changed anything.
	 * doInBackground dereferences activity, so the field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio431517 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			CacheItem cacheItem;
			boolean updateMade = false;

			// There are two loops. With a bound playback service, the pass also starts queued
			// downloads (when auto-download is on), marks stale PLAYING or STREAMING entries
			// STOPPED and mirrors the current item's state. Without the service, only the file
			// checks run.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepCache = CacheSettings.isCacheEnabled();
				boolean startQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					AudioItem streamItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// isCancelled is checked before each item, so cancel(true) from onStop ends
					// the pass after the current item.
					for (int index = 0, count = activity.playlist.size(); index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String itemUri = item.uri;
							boolean itemIsCurrent = item.isSameAs(streamItem);
							if (activity.audioCacheService.hasItem(itemUri)) {
								cacheItem = activity.audioCacheService.getCacheItem(itemUri);
								CacheItem.CacheState itemState = cacheItem.state;
								// The labeled block lets "break needFlags" skip the flag clear.
								// For example, with caching enabled and the file present the flag
								// stays set; with caching disabled, no file name or the file gone,
								// the cached flag is cleared and a redraw is requested.
								if (cacheItem.cached) {
									// clear the flag if the cached file is gone
									needFlags:
									{
										if (keepCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file;
											file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
											if (file.exists()) {
												break needFlags;
											}
										}
										activity.audioCacheService.setItemFlag(itemUri, false);
										updateMade = true;
									}
								} else if (itemState == CacheItem.CacheState.DOWNLOADED) {
									// check whether the downloaded file still exists
									if (keepCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file;
										file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
										if (file.exists()) {
											activity.audioCacheService.setItemFlag(itemUri, true);
										} else {
											// the downloaded file is gone, reset the state
											activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
										}
									} else {
										// the downloaded file is gone, reset the state
										activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
									}
									// updateMade is set in both outcomes, so any DOWNLOADED entry
									// leads to a list redraw after the pass.
									updateMade = true;
								}
								itemState = cacheItem.state;
								if (startQueued && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								} else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
									// Entries still marked PLAYING or STREAMING that are not the
									// service's current item of this playlist are set to STOPPED.
									if (!playingCurrent || !itemIsCurrent) {
										activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
										updateMade = true;
									}
								}
							}
							// The current item's cache state follows the service: STREAMING when
							// it plays from the network, PLAYING when it plays otherwise, PAUSED
							// when paused; other service states leave the entry unchanged.
							if (playingCurrent && itemIsCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
										updateMade = true;
									} else {
										activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
										updateMade = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
									updateMade = true;
								}
							}
						}
					}
				} else {
					// Without the playback service only file existence is checked; download starts
					// and playing states are left alone.
					for (int index = 0, count = activity.playlist.size(); index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String itemUri = item.uri;
							if (activity.audioCacheService.hasItem(itemUri)) {
								cacheItem = activity.audioCacheService.getCacheItem(itemUri);
								CacheItem.CacheState itemState = cacheItem.state;
								if (cacheItem.cached) {
									// clear the flag if the cached file is gone
									needFlags:
									{
										if (keepCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file;
											file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
											if (file.exists()) {
												break needFlags;
											}
										}
										activity.audioCacheService.setItemFlag(itemUri, false);
										updateMade = true;
									}
								} else if (itemState == CacheItem.CacheState.DOWNLOADED) {
									// check whether the downloaded file still exists
									if (keepCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file;
										file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
										if (file.exists()) {
											activity.audioCacheService.setItemFlag(itemUri, true);
										} else {
											// the downloaded file is gone, reset the state
											activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
										}
									} else {
										// the downloaded file is gone, reset the state
										activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
									}
									updateMade = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			// The result is boxed because this raw AsyncTask returns Object; onPostExecute unboxes
			// it.
			return new Boolean(updateMade);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean updateMade = (Boolean) result;
			// A cancelled pass or one with no changes does not redraw; the list is also skipped
			// when the activity has no recycler view.
			if (!isCancelled() && updateMade.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
