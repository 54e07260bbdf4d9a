/*
 * Drives a playlist screen for bundled audio tracks: it shows the tracks in a RecyclerView, binds
 * to AudioService for playback, and lets the user set any non-live track as ringtone, notification
 * or alarm sound through SetRingtoneService. The playlist either comes from
 * Audio431514_PlaylistManager, which loads a cached JSON copy or expands it from resource arrays,
 * or is built in memory from the same arrays. Results from the services come back as local
 * broadcasts handled by the three inner receivers. Those receivers keep the `playlist` field and
 * the bound `audioService` in step and refresh the controls. onStart binds the service and
 * registers the receivers, and onStop undoes both, so every broadcast and service callback lands
 * between those two calls. Track info is fetched by background tasks started from onPrepareDialog,
 * and their results are shown through showTrackInfo.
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
import android.widget.AdapterView;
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
 * Acts as its own click handler for the transport buttons and as the PlaylistAdapter's track-click
 * and context-menu listener, which is why refreshPlaylistView passes `this` to the adapter three
 * times. Most UI updates are gated by isPlayingCurrentPlaylist, so controls only mirror the
 * service while it plays this screen's playlist.
 */
public class Audio431514 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Reacts to playback broadcasts from AudioService and keeps the seek bar, time labels, title
	 * and play/pause buttons in step with the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			// Every action is dropped while the service plays some other playlist, or before the
			// service is bound, because isPlayingCurrentPlaylist is false whenever `audioService`
			// or `playlist` is null.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.brametix.ringtonesmotorola.broadcast.STATE_CHANGED".equals(action)) {

				String stateStr = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.STATE");

				int playerType = intent.getIntExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState constant, and NullPointerException when the STATE extra is absent,
				// so the sender must always include a valid state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {

					case Playing:
						updateServiceState();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;

					// A new track is starting, so the bar and current time go back to zero and the
					// title is taken from the service before any position broadcast arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Pausing starts the blinker, whose runnable flips the current-time label
					// between visible and invisible on each run. The Playing and Stopped cases
					// call resetTitleBlink to stop it and leave the label visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;

					// The title is blanked on stop, but a title that already shows the no-track
					// text is left alone so that placeholder stays on screen.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetTitleBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

				}

				// Every state change rebinds all rows so they can reflect the new playback state
				// of the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brametix.ringtonesmotorola.broadcast.POSITION_CHANGED".equals(action)) {

				// The position uses the same units as AudioService.getDuration, which
				// updateServiceState sets as the bar maximum, so setProgress can take it as is.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.brametix.ringtonesmotorola.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);

					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}

			} else if ("com.brametix.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing title becomes the no-track text. A non-empty title is
				// blanked when the service is already stopped, unless the screen currently shows
				// the no-track text.
				String title = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}

				setTrackTitle(title);

			} else if ("com.brametix.ringtonesmotorola.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.brametix.ringtonesmotorola.broadcast.ERROR".equals(action)) {

				// A null message is ignored, so the previous title stays visible.
				String errorMsg = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}

			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.brametix.ringtonesmotorola.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Receives results from the playlist manager service and installs the playlist that service
	 * placed in its shared current-playlist slot.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.brametix.ringtonesmotorola.Audio431514.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before `playlist` is replaced. It is true when the service has no
				// playlist yet or holds one that isSameAs the old list, and false when the service
				// is not bound.
				boolean playlistWasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// The modes are read from preferences before the swap, so the user's stored
				// choices overwrite whatever modes the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist playlistToSave = Audio431514_PlaylistManager.getCurrentPlaylist();
				if (playlistToSave != null) {
					playlist = playlistToSave;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist moves the service's current track and playback state
					// into the new object before the adapter and indicators are refreshed.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is written back at once, so the saved file carries the
					// current repeat and shuffle modes.
					savePlaylist();
					// The flag can only be true when `audioService` is non-null, so the calls
					// below never run against an unbound service.
					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateServiceState();
					// If the service was paused on this playlist, the blinker is restarted,
					// because updateServiceState just above resets it through resetTitleBlink.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}

			} else if ("com.brametix.ringtonesmotorola.Audio431514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No usable cached copy exists, so the playlist is rebuilt from the resource
				// arrays. Its result returns as PLAYLIST_EXPANDED.
				expandPlaylist();

			} else if ("com.brametix.ringtonesmotorola.Audio431514.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// This follows the same steps as PLAYLIST_LOADED, except that nothing is saved
				// here, because expandPlaylist already asked the manager to save after expanding.
				boolean playlistWasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist playlistToSave  = Audio431514_PlaylistManager.getCurrentPlaylist();
				if (playlistToSave != null) {
					playlist = playlistToSave;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The refresh spinner is collapsed even when the manager produced no playlist, so
				// a failed expansion does not leave it spinning.
				hideRefreshProgress();

			} else if ("com.brametix.ringtonesmotorola.Audio431514.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.brametix.ringtonesmotorola.Audio431514.PlaylistManager.broadcast.ERROR".equals(action)) {

				// The status extra uses the PlaylistManager extra prefix, not the broadcast
				// prefix. PlaylistStatus.valueOf throws for any name outside the enum.
				String stateStr = intent.getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS");
				if (stateStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stateStr);
					switch (status) {

						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						// Only an expansion failure needs the spinner hidden, because only
						// expandPlaylist and an expansion already in progress in onCreate show it.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

					}
				}
			}
		}
	}

	/**
	 * Static, so one checker instance serves every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

	/**
	 * The three permission request codes double as the pending-action code that
	 * onRequestPermissionsResult and setRingtoneWithPermission switch on to pick the
	 * RingtoneManager type.
	 */
	private static final int SET_RINGTONE_REQUEST = 1;
	private static final int SET_NOTIFICATION_SOUND_REQUEST = 2;
	private static final int SET_ALARM_SOUND_REQUEST = 3;
	/**
	 * Dialog ids are used only with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 * They form a separate space from request codes, so sharing the value 2 with
	 * SET_NOTIFICATION_SOUND_REQUEST does not clash.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int METADATA_DIALOG_ID = 3;
	/**
	 * Passed to startActivityForResult for the system write-settings screen and matched in
	 * onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * -1 means not yet resolved. onCreate fills it from AppLabels, and it supplies the fallback
	 * share text.
	 */
	int listeningToStringId = -1;

	/**
	 * The track whose info is being fetched. It is saved under "GettingTrackInfo" so a recreated
	 * activity can restore it.
	 */
	AudioItem pendingTrack;

	/**
	 * -1 means no ringtone action is pending. It holds the action across the permission rationale
	 * dialog, the runtime permission request and the system settings screen, and each of those
	 * paths resets it to -1 when it finishes.
	 */
	private int pendingRequestCode = -1;

	/**
	 * The playlist index of the track awaiting a ringtone action. It is paired with
	 * pendingRequestCode and likewise -1 when idle.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Runs the storage-permission step of a ringtone action. If WRITE_EXTERNAL_STORAGE is granted,
	 * the action runs at once; otherwise a rationale dialog or a direct runtime request is shown,
	 * and the action resumes in onRequestPermissionsResult.
	 */
	private void setRingtoneWithPermission(int requestCode, int itemIndex) {

		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// Three paths follow: a rationale dialog when the system says one is due, a direct request
		// otherwise, and immediate execution when permission is already held.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int choice) {
								switch (choice) {

									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode was set to requestCode above, so the
										// result comes back to onRequestPermissionsResult with the
										// same code that selects the sound type.
										ActivityCompat.requestPermissions(Audio431514.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									case DialogInterface.BUTTON_NEUTRAL:
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						}
				);

			} else {

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);

			}

		} else {

			// A request code outside the three constants does nothing here, but the pending fields
			// are still cleared below.
			switch (requestCode) {

				case SET_RINGTONE_REQUEST:
					setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case SET_NOTIFICATION_SOUND_REQUEST:
					setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case SET_ALARM_SOUND_REQUEST:
					setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;

		}

	}

	/**
	 * Finishes a ringtone action after the runtime permission prompt, using the item index
	 * remembered in pendingItemIndex. A denial, or an empty result array from an interrupted
	 * request, performs nothing, and the pending fields are cleared for every code, including
	 * those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {

			case SET_RINGTONE_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case SET_NOTIFICATION_SOUND_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case SET_ALARM_SOUND_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks the manager service to read the playlist JSON, accepting a cached copy no older than
	 * the given age (0 rejects any cached copy). The outcome arrives at PlaylistManagerReceiver as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long cacheValidityMillisecs) {
		Intent intent = new Intent("com.brametix.ringtonesmotorola.Audio431514.PlaylistManager.action.LOAD",
				null, this, Audio431514_PlaylistManager.class);

		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio431514_playlist.json");

		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheValidityMillisecs);

		startService(intent);
	}

	/**
	 * Delivers a fetched track's info to the UI. It clears the task and pending-track fields and
	 * then posts the dialog work to `handler`, which was created on the activity's thread, so the
	 * dialog calls run there whatever thread the result came from.
	 */
	void showTrackInfo(final AudioItem selectedItem, final ShoutcastMetadata metadata) {

		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null) {

			handler.post(new Runnable() {

				@Override
				public void run() {

					// The indeterminate progress dialog shown while fetching is removed before the
					// info dialog appears.
					removeDialog(METADATA_DIALOG_ID);

					// ShoutcastMetadata.empty() is compared by identity, so only that exact
					// sentinel counts as having no metadata.
					boolean gotMetadata = (metadata != null && metadata != ShoutcastMetadata.empty());
					if (gotMetadata) {
						String lineSep = System.getProperty("line.separator");
						String title = metadata.getSongTitle();
						// A non-empty song title is appended after a blank line. For example, item
						// "Radio X" with song "Tune" gives "Radio X", an empty line, then "Tune".
						if (title.length() > 0) {
							trackInfoTitle = selectedItem.title + lineSep + lineSep + metadata.getSongTitle();
						} else {
							trackInfoTitle = selectedItem.title;
						}
						StringBuilder shoutcastInfo = new StringBuilder();
						// A non-zero status reads as online; zero reads as offline.
						int statusStringId = (metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
						shoutcastInfo.append(getString(statusStringId))
								.append(lineSep)
								.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
								.append(lineSep)
								.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
								.append(lineSep)
								.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
								.append(lineSep)
								.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = shoutcastInfo.toString();
					} else {
						trackInfoTitle = selectedItem.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those three rows for tracks shown this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = selectedItem.description;

					// A fresh dialog opens scrolled to the top. Only a dialog restored after
					// recreation uses a saved offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					// showDialog builds the dialog through onCreateDialog only the first time;
					// onPrepareDialog then fills it from the trackInfo fields on every show.
					showDialog(TRACK_INFO_DIALOG_ID);

					isNewBadHtml(selectedItem.uri);

				}

			});

		}
	}

	/**
	 * Returns true only for a non-null URL that differs from lastBadHtml. onPrepareDialog uses a
	 * false result to skip the network fetch and show empty metadata instead.
	 */
	private boolean isNewBadHtml(String metaDataUrl) {

		boolean isNew = false;

		if (metaDataUrl != null) {
			isNew = !metaDataUrl.equals(lastBadHtml);

		}

		return isNew;
	}

	/**
	 * The central test for whether the service is playing this screen's list. It is false whenever
	 * either side is null, and isSameAs decides identity, so a different object describing the
	 * same list can still match.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * True when the track list goes through the playlist manager. It then controls saving in
	 * onStop, reloading in onRestart and whether the refresh item exists. It is kept in instance
	 * state.
	 */
	private boolean playlistExpandable;

	/**
	 * Requests playback of the first track once both the playlist and the service are ready. It is
	 * consumed by whichever of onServiceConnected or refreshPlaylistView sees both first.
	 */
	private boolean autoPlayPending;

	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	/**
	 * True when a refresh spinner was requested before the menu item existed. onCreateOptionsMenu
	 * replays it, and it is saved in instance state under "StartProgressWhenActionReady".
	 */
	private boolean refreshProgressShown;

	/**
	 * Keeps the refresh menu item. When false, onCreateOptionsMenu removes the item.
	 */
	private boolean needRefresh;

	/**
	 * True while the track info dialog should be on screen. It is cleared by the dialog's OK and
	 * cancel handlers and kept in instance state.
	 */
	boolean showingTrackInfo;

	/**
	 * The list this screen shows. After onServiceConnected it can be the same object the service
	 * plays, in which case current index and order are shared.
	 */
	private Playlist playlist;

	private PlaylistLoadTask cacheBinding;

	private PlayerType playerType = PlayerType.STREAM;

	private View trackInfoView;

	private PlaylistManagerReceiver playlistReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioReceiver;

	/**
	 * Mirrors the text last passed to setTrackTitle. Several checks compare it to the no-track
	 * string to decide whether a real title may be replaced.
	 */
	private String statusText;

	private boolean cacheBound;

	/**
	 * Null until cacheConnection connects. Every use in this class checks it first, and the cache
	 * actions fall back to intents sent to AudioCacheService.
	 */
	private AudioCacheService cacheService;

	/**
	 * One Toast is reused, so quick repeated toggles replace the message instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

	/**
	 * The display rotation at creation time, or -1 if no display was returned.
	 */
	private int displayRotation = -1;

	private int toolbarColor;

	/**
	 * Placeholder tint until applyColorTheme derives real colours from the toolbar theme or the
	 * swatch callback.
	 */
	private int accentColor = -536870913;

	private int secondaryColor = -536870913;

	/**
	 * True between onServiceConnected and onStop (or a disconnect). It decides whether playTrackAt
	 * binds again or just refreshes the controls.
	 */
	private boolean serviceBound = false;

	/**
	 * Set when a bind has been requested, so onStart does not issue a second bindService before
	 * the connection arrives. onStop resets it together with serviceBound.
	 */
	private boolean serviceBinding = false;

	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;

	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;

	private AudioService audioService;

	private boolean timeBlinkOn = false;

	/**
	 * Created with the no-argument constructor during activity construction, so it posts to the
	 * main looper.
	 */
	private final Handler handler = new Handler();

	/**
	 * An index requested through the "AutoPlayTrack" intent extra, or -1. It takes precedence over
	 * autoPlayPending and is consumed at most once.
	 */
	private int autoPlayTrack = -1;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Each run flips the current-time label between visible and invisible, so repeated runs make
	 * it blink. The label is skipped until setCurrentTimeText has looked it up.
	 */
	private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView == null) {
				return;
			}
			currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
			timeBlinkOn = !timeBlinkOn;
		}
	});

	/**
	 * Receives the bound AudioService and reconciles its playlist with this screen's playlist.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// The binder carries a reference to the service, and the result is null-checked before
			// use below.
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;

			updateServiceState();

			// A service found already paused on this playlist restarts the blinker, which
			// updateServiceState just reset.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An idle service with no tracks is given this screen's list, with retries reset
				// and auto-resume turned off.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else {
					// When both describe the same list, the activity adopts the service's
					// instance, so index, order and playback state are shared from now on and the
					// adapter shows that instance.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Auto-play may start only when the service is stopped, or paused on a different
				// playlist, so it never interrupts playback of this list.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// Both auto-play flags are cleared whether or not playback started, so a request
				// is tried once. For example, with autoPlayTrack 3 and the service playing,
				// nothing starts and 3 is discarded.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}

			}
			// The indicators are refreshed even without a playlist, because the modes come from
			// preferences.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Connection for the audio cache service. On connect it sets the cache file name and starts a
	 * prefetch from this screen's cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");

			cacheService.prefetch("Audio431514_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Updates the bar and time once, then re-posts itself every 1000 ms only while the service is
	 * playing, so it stops on its own after a pause or stop. updateServiceState starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {

			if (audioService == null || seekBar == null) {
				return;
			}

			int newPosition = audioService.getCurrentPosition();
			// A position of -1 means no position is known, so the time text shows "0:00".
			if (newPosition != -1) {
				seekBar.setProgress(newPosition);
				setCurrentTimeText(TimeFormatter.format(newPosition));
			} else {
				seekBar.setProgress(newPosition);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Builds the share text for an item. For title "Song" with album "Alb" and artist "Art", the
	 * text inside the listening_to string is "Song (Alb, Art)". A remote item also gets its URI
	 * appended after a space. An item with no title uses its URI, and a null item gives an empty
	 * title.
	 */
	private String getListeningToText(AudioItem selectedItem) {
		String title = "";
		if (selectedItem != null) {
			title = selectedItem.title;
			if (title != null && title.length() > 0) {

				String album = selectedItem.album;
				String artist = selectedItem.artist;
				String year = selectedItem.year;

				boolean gotAlbum = (album != null && album.length() > 0);
				boolean gotArtist = (artist != null && artist.length() > 0);
				boolean gotYear = (year != null && year.length() > 0);

				// Parentheses are added only when at least one of album, artist or year is
				// present. The present parts are joined with ", " in that order.
				if (gotAlbum || gotArtist || gotYear) {

					StringBuilder sb = new StringBuilder(title);

					sb.append(" (");

					if (gotAlbum) {
						sb.append(album);
						if (gotArtist) {
							sb.append(", ").append(artist);
						}
						if (gotYear) {
							sb.append(", ").append(year);
						}
					} else if (gotArtist) {
						sb.append(artist);
						if (gotYear) {
							sb.append(", ").append(year);
						}
					} else if (gotYear) {
						sb.append(year);
					}

					sb.append(")");

					title = sb.toString();
				}

				if (selectedItem.isRemote()) {

					if (title.length() > 0) {
						title += " ";
					}

					title += selectedItem.uri;
				}

			} else {
				String subTitle = selectedItem.uri;
				if (subTitle != null && subTitle.length() > 0) {
					title = selectedItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Attaches the adapter on first use and later swaps in the current playlist. It then restores
	 * the saved scroll row and runs the same once-only auto-play check as onServiceConnected,
	 * because either the playlist or the service may become ready last.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio431514));
		} else {

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences savedState = getPreferences(Activity.MODE_PRIVATE);
		if (savedState != null) {

			// "listIndex" is written by savePlaybackState from the first fully visible row. It
			// defaults to 0 on first launch.
			int firstVisiblePositionIndex = savedState.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisiblePositionIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playListIsSame = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || (audioService.isPaused() && !playListIsSame)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean playListIsSame = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || (audioService.isPaused() && !playListIsSame)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}

		}
	}

	/**
	 * Always returns "audio_event", since the type string is fixed.
	 */
	private static String getEventName() {

		String activityType = "Audio";

		activityType = activityType.toLowerCase();

		return activityType + "_event";
	}

	/**
	 * Marks the track current in the playlist, hands the playlist to the service and sends a play
	 * request for that index. The index is looked up through the adapter, so a null adapter or
	 * null item skips playback, although the current index has already changed.
	 */
	private void playTrackAt(int selectedItemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(selectedItemIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(selectedItemIndex) : null;
		if (selectedItem != null &&  audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", selectedItemIndex);

			startService(intent);

			// Clearing the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			// If the service is not bound yet, the same play intent is used to bind.
			// onServiceConnected then updates the controls; otherwise they are updated right away.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				updateServiceState();
			}
		}
	}

	/**
	 * The view lookup is cached in a field, which onStop leaves intact; only trackTitleView and
	 * seekBar are cleared there.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {

		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Shows pause and hides play only when asked to and when the service plays this playlist.
	 * Exactly one of the two buttons stays visible.
	 */
	private void updatePlayPauseButtons(boolean showPause) {

		boolean showPauseBtn = (showPause && isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseBtn) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseBtn) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. The built
	 * playlist is placed in the manager's shared slot before the request, and the receiver later
	 * reads the expanded result back from that slot.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.brametix.ringtonesmotorola.Audio431514.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio431514_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio431514/playlist_858441_417767_431514";

		expander.source = Playlist.PlaylistSource.AUTOMATIC;

		expander.shuffleMode = getPlaylistMode();

		expander.repeatMode = getRepeatMode();

		expander.id = getClass().getName();

		Audio431514_PlaylistManager.setCurrentPlaylist(expander.build());

		// Resource array ids are passed instead of their contents, so the service reads files,
		// titles, descriptions and types itself.
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", R.array.Audio431514_track_files);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio431514_track_titles);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio431514_track_descriptions);

		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio431514_track_types);

		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio431514_playlist.json");

		// Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
		// does not call savePlaylist.
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Hands `playlist` to the manager through the shared slot and asks it to write the JSON file.
	 * The result arrives as PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.brametix.ringtonesmotorola.Audio431514.PlaylistManager.action.SAVE",
				null, this, Audio431514_PlaylistManager.class);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio431514_playlist.json");

		Audio431514_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Repeat and shuffle modes live in this named file. The scroll row and playback state go to
	 * getPreferences, which is a separate store private to the activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.brametix.ringtonesmotorola.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins, defaulting to OFF when unset. The playlist, service and OFF
	 * fallbacks apply only when no preferences object is returned. A stored name that is not a
	 * RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode repeat = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String prefValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeat = Playlist.RepeatMode.valueOf(prefValue);
		}

		if (repeat == null) {

			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}

		return repeat;
	}

	/**
	 * Applies the mode to the service and the playlist, updates the indicator, then persists the
	 * mode with a synchronous commit. A toast appears only for a non-empty message; the options
	 * menu passes null to stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}

		updateRepeatIndicator(repeat);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());

				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the same repeat icon and differ by tint (secondary versus accent).
	 * ONE_TRACK uses the repeat-one icon in the accent colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat) {

		int resId;
		int tintColor;

		ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img == null) {
			return;
		}

		switch (repeat) {

			case OFF:
				resId = R.drawable.ic_repeat_black_24dp;
				tintColor = secondaryColor;
				break;

			case ONE_TRACK:
				resId = R.drawable.ic_repeat_one_black_24dp;
				tintColor = accentColor;
				break;

			case ALL_TRACKS:
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;

			default:
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		Drawable drawable = getResources().getDrawable(resId);

		img.setImageDrawable(drawable);

		img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Works like getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {

		Playlist.ShuffleMode shuffle = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String prefValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffle = Playlist.ShuffleMode.valueOf(prefValue);
		}

		if (shuffle == null) {

			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	/**
	 * Sets the mode on both the activity and service playlists, reshuffling when switching to
	 * SHUFFLE. Switching to SEQUENTIAL only sets the field and does not reorder either list.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

				// The service copy is not reshuffled when hasSameOrder reports it already matches
				// the activity playlist shuffled just above.
				boolean doShuffle = true;
				if (playlist != null) {

					if (servicePlaylist.hasSameOrder(playlist)) {
						doShuffle = false;
					}
				}
				if (doShuffle) {
					servicePlaylist.shuffle();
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

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE only changes the tint and keeps the current drawable. The other modes also reset the
	 * icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {

		ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (img == null) {
			return;
		}

		switch (shuffle) {

			case SEQUENTIAL:
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Looks up the seek bar again on each call, because onStop clears it. When the service is not
	 * playing this playlist, every control is reset to the idle state. Otherwise it copies
	 * duration, position and title from a prepared service, schedules progress updates and
	 * attaches the seek listener.
	 */
	private void updateServiceState() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);

				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {

				seekBar.setMax(audioService.getDuration());

				// A title that already shows real text, such as an error message, is kept; only an
				// unset or no-track title is replaced with the service's now-playing text.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int newPosition = audioService.getCurrentPosition();
				if (newPosition != -1) {
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int totalTimeMSecs = audioService.getDuration();
				if (totalTimeMSecs != -1) {
					setTotalTimeText(TimeFormatter.format(totalTimeMSecs));
				} else {
					setTotalTimeText("0:00");
				}

				// Progress polling starts only while playing. progressRunnable then keeps
				// re-posting itself.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// Only user drags seek, and only while this playlist is playing, but the time label
			// follows the drag in either case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
											  boolean fromUser) {
					if (!fromUser) {
						return;
					}

					if (audioService == null) {
						return;
					}

					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Records the first fully visible row, using 0 when no row is fully visible and
	 * findFirstCompletelyVisibleItemPosition returns -1, for refreshPlaylistView to restore.
	 * Playback state and current track index are stored when a playlist exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {

			int firstVisiblePositionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePositionIndex == -1) {

				firstVisiblePositionIndex = 0;
			}

			SharedPreferences savedState = getPreferences(Activity.MODE_PRIVATE);
			if (savedState != null) {
				SharedPreferences.Editor editor = savedState.edit();
				if (editor != null) {

					editor.putInt("listIndex", firstVisiblePositionIndex);

					if (playlist != null) {

						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {

		// Does nothing without a bound service or a new list.
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			// At both call sites `playlist` already refers to newPlaylist, so this is true when
			// the service holds some other object. A service list that is not isSameAs the new one
			// is left in place and the method returns without handing anything over.
			if (!servicePlaylist.equals(playlist)) {
				if (!servicePlaylist.isSameAs(newPlaylist)) {
					return;
				}
				// The service's index is kept if it still points at the service's current item.
				// Otherwise the item is searched in the new list, first as an item and then by
				// URI. For example, if the current item moved from index 3 to index 5 in the
				// reloaded list, index 5 is selected.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1) {
							index = newPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The playback state is copied whenever the service has a playlist, so the adapter
			// sees the live state on the new object.
			newPlaylist.playbackState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.retryCount = 0;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * False for a null or empty name or without a bound cache service. Otherwise it checks that
	 * the cache service's path for the name exists on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Does nothing until the current-time label has been looked up, because making it visible
	 * again needs the view.
	 */
	private void resetTitleBlink() {

		if (titleBlinker == null || currentTimeView == null) {
			return;
		}

		titleBlinker.stop();

		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and a ringtone is only set on a device with telephony. Each
	 * failed check shows a long toast and stops. On success, the item, folder and type go to
	 * SetRingtoneService, which answers through SetRingtoneReceiver.
	 */
	private void setRingtoneOrSound(int selectedItemIndex, int type) {

		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {

			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();

			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem selectedItem = (playlist.isValidIndex(selectedItemIndex)) ? playlist.getItem(selectedItemIndex) : null;
		if (selectedItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();

			return;
		}

		if (selectedItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();

			return;
		}

		// Only the ringtone type needs telephony; notification and alarm sounds are still allowed.
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {

			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM", selectedItem);
		intent.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Below API 23 there is no runtime write-settings permission, so true is returned.
	 */
	private boolean canWriteSettings() {

		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Only the three RingtoneManager types have labels. Any other value throws
	 * IllegalArgumentException, and setRingtoneOrSound only passes those three.
	 */
	private String getRingtoneTypeName(int type) {
		int messageResId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				messageResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				messageResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				messageResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}

		return getString(messageResId);
	}

	/**
	 * Remembers the action and asks the user to open the system write-settings screen for this
	 * package. The screen's result reaches onActivityResult under WRITE_SETTINGS_REQUEST, which
	 * continues with the storage-permission step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int choice) {
						switch (choice) {

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + "com.brametix.ringtonesmotorola"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							case DialogInterface.BUTTON_NEUTRAL:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				}
		);
	}

	/**
	 * Compared against by isNewBadHtml and carried across recreation under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	/**
	 * The running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * These fields hold the info dialog's content, so onPrepareDialog can fill it again after
	 * recreation. Each one is saved in onSaveInstanceState and restored in onCreate.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * If the menu item does not exist yet, the flag stays true, and onCreateOptionsMenu expands
	 * the item once it is created.
	 */
	private void showRefreshProgress() {
		refreshProgressShown = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressShown = false;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressShown = false;
	}

	/**
	 * The same click handler serves OK and Cancel and tells them apart by the button constant.
	 * Dismissing with back or an outside tap reaches cancelHandler instead.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener okHandler,
									  DialogInterface.OnCancelListener cancelHandler) {

		AlertDialog alert  = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okHandler)
				.setNegativeButton(android.R.string.cancel, okHandler)
				.setOnCancelListener(cancelHandler)
				.create();

		alert.show();

	}

	/**
	 * The group id encodes the action and the item id carries the track index, which
	 * onContextItemSelected reads back. The track-info entry (group 6) is added only when the item
	 * exists, and the ringtone entry also requires telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		AudioItem clickedItem =  playlist.getItem(index);
		if (clickedItem != null) {
			menu.setHeaderTitle(clickedItem.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onTrackClick(int index) {

		// Negative indices, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0) {

			return;
		}

		playTrackAt(index);

		String event = getEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}

	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(String message) {

		if (message == null || message.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * -1 asks for the accent to be taken from the toolbar theme's text colour. If no such theme
	 * exists, accentColor keeps its previous value. The secondary colour starts as the accent and
	 * is then derived from it through the theme. Transport controls and times take the accent, and
	 * the shuffle and repeat indicators take the secondary colour.
	 */
	private void applyColorTheme(int desiredAccentColor) {

		if (desiredAccentColor == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				desiredAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				accentColor = desiredAccentColor;
			}
		} else {
			accentColor = desiredAccentColor;
		}
		secondaryColor = accentColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
		}

		ImageView playBtn = (ImageView) findViewById(R.id.play);
		if (playBtn != null) {
			playBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
		if (pauseBtn != null) {
			pauseBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView status = (TextView) findViewById(R.id.track_title);
		if (status != null) {

			status.setTextColor(accentColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {

			timeCurrent.setTextColor(accentColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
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

			timeTotal.setTextColor(accentColor);
		}
	}

	/**
	 * Returns false only when a TelephonyManager is available and reports PHONE_TYPE_NONE, as on a
	 * Wi-Fi-only device.
	 */
	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr == null || (telMgr != null && telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
			return true;
		}
		return false;
	}

	/**
	 * After the settings screen, a granted write-settings permission resumes the pending action at
	 * the storage-permission step; a refusal drops it. super runs for every request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case (WRITE_SETTINGS_REQUEST) : {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;

				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	/**
	 * Play resumes the playlist's current index (0 without a playlist). When this playlist is not
	 * the one playing, prev and next only move the selection locally. Shuffle toggles, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int viewId = view.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
				startService(intent);

				String event = getEventName();
				String activityTitle = getActivityTitleForAnalytics();

			}

		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (viewId == R.id.prev) {

			if (!isPlayingCurrentPlaylist()) {

				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				return;
			}

			// Reaching this line means isPlayingCurrentPlaylist was true, so `audioService` is
			// bound and the playlist matches.
			Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			startService(intent);

		} else if (viewId == R.id.next) {

			if (!isPlayingCurrentPlaylist()) {

				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				return;
			}

			Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			startService(intent);

		} else if (viewId == R.id.indicator_shuffle) {

			Playlist.ShuffleMode usePlaylistMode = getPlaylistMode();
			if  (usePlaylistMode == Playlist.ShuffleMode.SEQUENTIAL) {

				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {

				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (viewId == R.id.indicator_repeat) {

			Playlist.RepeatMode repeat = getRepeatMode();

			switch (repeat) {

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

	/**
	 * The item id is the track index set in onCreateTrackContextMenu, and -1 is passed to super.
	 * Groups 1 to 3 first need write-settings access and then storage permission. A recognised
	 * group that performs nothing falls through to the final return and still consumes the event.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int index = item.getItemId();
		if (index == AdapterView.INVALID_POSITION) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {

			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(SET_RINGTONE_REQUEST, index);
					} else {
						requestWriteSettingsPermission(SET_RINGTONE_REQUEST, index);
					}
					return true;
				}
				break;

			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(SET_NOTIFICATION_SOUND_REQUEST, index);
					} else {
						requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST, index);
					}
					return true;
				}
				break;

			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(SET_ALARM_SOUND_REQUEST, index);
					} else {
						requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST, index);
					}
					return true;
				}
				break;

			case 4:

				if (shareMenuEnabled) {
					Intent sharingIntent = null;

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String streamInfo = getListeningToText(selectedItem);
							// getListeningToText always wraps its result in the listening_to
							// string, so this fallback to the app label applies only when that
							// string itself yields empty text.
							if (streamInfo.length() == 0) {
								streamInfo = getString(R.string.listening_to, AppLabels.getLabel(this, listeningToStringId));
							}

							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, streamInfo);

						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {

						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (sharingIntent != null) {
						startActivity(sharingIntent);
						return true;
					}
				}
				break;

			// Only the progress dialog is shown here. onPrepareDialog reads pendingTrack and
			// starts the fetch that fits the track type.
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						pendingTrack = selectedItem;
						showDialog(METADATA_DIALOG_ID);
					}
				}
				return true;

			// Downloads a cacheable, non-live track and plays it when the download completes. The
			// play request is wrapped in a PendingIntent that the cache service fires after
			// downloading.
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						String playlistIdentifier = null;
						// Distinct request codes keep PendingIntents apart, because the system
						// treats two PendingIntents as equal when their request codes and intents
						// match, ignoring extras. Shared codes would reuse one download's play
						// intent for another.
						int pendingId = IdGenerator.next();
						Playlist playlistToUse = playlist;
						String itemDescr = selectedItem.title;

						Intent playIntent = new Intent("com.brametix.ringtonesmotorola.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
						if (playlistToUse != null) {
							playlistIdentifier = playlistToUse.id;
							playIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_ID", playlistIdentifier);
						}
						playIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_MANAGER_PREFIX",
								Audio431514_PlaylistManager.getActionPrefix());

						if (itemDescr != null && !itemDescr.isEmpty()) {
							playIntent.putExtra("com.brametix.ringtonesmotorola.extra.TITLE", itemDescr);
						}

						// The same object as playIntent, so the playlist-load PendingIntent is
						// added to the play request itself.
						Intent downloadAndplayIntent = playIntent;

						Intent loadPlaylistIntent = Audio431514_PlaylistManager.createLoadIntent(this, "Audio431514_playlist.json");
						PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);

						downloadAndplayIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

						PendingIntent completionIntent = PendingIntent.getService(this, pendingId, downloadAndplayIntent, 0);
						if (completionIntent != null) {
							// A bound cache service is called directly. Otherwise a DOWNLOAD
							// intent carries the URI, the AUTOPLAY flag and the completion intent.
							if (cacheService != null) {
								cacheService.download(selectedItem.uri, false, true, completionIntent);
							} else {
								Intent cacheIntent = new Intent("com.brametix.ringtonesmotorola.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI", selectedItem.uri);
								cacheIntent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY_INTENT", completionIntent);
								startService(cacheIntent);

							}

							String event = getEventName();
							String activityTitle = getActivityTitleForAnalytics();

						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
						return true;
					}
				}
				break;

			// Downloads without playing afterwards, with the same eligibility test as group 11.
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {

						if (cacheService != null) {
							cacheService.startDownload(selectedItem.uri);
							return true;
						}

						Intent downloadIntent = new Intent("com.brametix.ringtonesmotorola.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY", false);
						startService(downloadIntent);

						return true;
					}
				}
				break;

			// Cancelling needs a bound cache service; without one, the event falls through as
			// handled but nothing happens.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
						return true;
					}
				}
				break;

			case 14:
			case 15:

				playTrackAt(index);

				String event = getEventName();
				String activityTitle = getActivityTitleForAnalytics();

				return true;

			// Pauses only when the clicked row is the current track of the playlist the service is
			// playing.
			case 16:
				if (audioService != null && playlist != null) {
					boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
					if (playingCurrent && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);

						return true;
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
					if (playingCurrent && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);

						return true;
					}
				}
				break;

			// Restarts a track. The current playing track seeks to 0, and the stored cache
			// progress is reset to 0 for any track while the cache service is bound. Rows are
			// redrawn only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
					boolean doNotify = false;
					if (playingCurrent && playlist.isCurrentIndex(index)) {

						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(index), 0);
						}

						doNotify = true;

					} else if (cacheService != null) {

						cacheService.setItemProgress(playlist.getUri(index), 0);

						doNotify = true;
					}
					if (doNotify) {

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			// Deletes the cached copy through the bound service or, failing that, a DELETE intent
			// to AudioCacheService.
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {

						if (cacheService != null) {
							cacheService.deleteItem(selectedItem.uri);
							return true;
						}

						Intent deleteIntent = new Intent("com.brametix.ringtonesmotorola.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI", selectedItem.uri);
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

	/**
	 * Builds the screen in order: controls from the view stub, button listeners, the list,
	 * restored instance state, the auto-play decision, then loading or building the playlist,
	 * volume stream, banner, rotation and theme. The playlist step waits if the manager is already
	 * busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio431514_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			View inflatedView = viewStub.inflate();

			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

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

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (listeningToStringId == -1) {
			listeningToStringId = AppLabels.getLabelId(this);
		}

		boolean restoredTrackInfo = false;

		// Restores the track-info dialog content, title and refresh flags saved by
		// onSaveInstanceState.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				restoredTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		// Auto-play happens only on a fresh launch that did not come from a notification. For
		// example, a rotation recreates the activity with saved state and does not start the first
		// track again.
		boolean autoPlay = true;
		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		if (savedInstanceState != null) {
			autoPlay = false;
		} else if (fromNotification) {
			autoPlay = false;
		}

		autoPlayPending = autoPlay;

		// If the manager is already loading or expanding, a new request is not started; the
		// pending broadcast will deliver the playlist.
		boolean forceExpansion = !Audio431514_PlaylistManager.isLoadingOrExpanding(this);
		if (forceExpansion) {

			// An expandable list is loaded through the manager. Otherwise the playlist is built
			// synchronously from the four resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio431514_track_types, R.array.Audio431514_track_files);
			if (playlistExpandable) {

				needRefresh = true;

				// A cached playlist is accepted for up to one day unless track info is being restored.
				long maxAgeMillis = (showingTrackInfo  || restoredTrackInfo) ? 0L : 86400000L;
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio431514/playlist_858441_417767_431514";
				expander = expander.fromResources(this,
						R.array.Audio431514_track_files,
						R.array.Audio431514_track_titles,
						R.array.Audio431514_track_descriptions,
						R.array.Audio431514_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			}
		} else {
			// When the manager is busy on a fresh launch, the flags are recomputed here; after
			// recreation the restored values are kept.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio431514_track_types, R.array.Audio431514_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio431514_PlaylistManager.isExpanding(this)) {

				showRefreshProgress();
			}

		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyColorTheme(-1);

	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio431514_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		String[] classNamesArray = resources.getStringArray(R.array.activity_000_classes);
		return classNamesArray;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The track-info dialog's view is kept in trackInfoView for onPrepareDialog to fill.
	 * Cancelling the metadata progress dialog cancels the running task and removes the dialog, so
	 * the next request builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch(id) {

			case TRACK_INFO_DIALOG_ID:
				LayoutInflater inflater = LayoutInflater.from(this);

				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog trackInfoDialog  = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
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

				dialog = trackInfoDialog;
				break;

			case METADATA_DIALOG_ID:
				ProgressDialog metaDataDialog = new ProgressDialog(this);
				metaDataDialog.setMessage(getString(R.string.getting_track_info));
				metaDataDialog.setIndeterminate(true);
				metaDataDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;

							removeDialog(METADATA_DIALOG_ID);
						}

					}
				});
				dialog = metaDataDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Unbinding and receiver removal happen in onStop. Here the running info task is cancelled and
	 * references are dropped.
	 */
	@Override
	protected void onDestroy() {

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Share is forced into the action bar. The refresh item exists only when needRefresh is set,
	 * and a spinner requested before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (!shareActionVisible) {

			menu.removeItem(R.id.share);
		} else {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressShown) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes. Any repeat mode other than ONE_TRACK
	 * or ALL_TRACKS checks the "off" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu =  shuffleMenuItem.getSubMenu();
			if (subMenu != null) {

				Playlist.ShuffleMode mode = getPlaylistMode();
				int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = subMenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu =  repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeat) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeItem = subMenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The repeat entries act only when a playlist exists. Refresh saves the scroll row before
	 * expanding, so the list returns to it afterwards.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		int itemId = item.getItemId();
		if (itemId == R.id.goto_current_track) {

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (itemId == R.id.shuffle_mode_on) {

			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(shuffleMode, null);
		} else if (itemId == R.id.shuffle_mode_off) {

			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(shuffleMode, null);
		} else if (itemId == R.id.repeat_mode_off) {

			if (playlist != null) {

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {

			if (playlist != null) {

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {

			if (playlist != null) {

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		} else if (itemId == R.id.refresh) {

			savePlaybackState();

			expandPlaylist();

			String event = getEventName();
			String activityTitle = getActivityTitleForAnalytics();

			handled = true;
		} else if (itemId == R.id.share) {
			String shareText = "";

			// A prepared service supplies the now-playing text (skipped when it equals the
			// no-track string) plus the remote URI. Otherwise the playlist's current item is used.
			// If both give nothing, the app label is shared.
			boolean isPlaying = (audioService != null && audioService.isPrepared());
			if (isPlaying) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle  != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					trackTitle = getString(R.string.listening_to, trackTitle);
					shareText = trackTitle;
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			} else {

				if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = getListeningToText(playlist.getCurrentItem());
				}
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppLabels.getLabel(this, listeningToStringId));
			}

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(sharingIntent);

			handled = true;
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}

		if (handled) {
			return true;
		}

		if (!super.onOptionsItemSelected(item)) {
			return false;
		}

		return true;
	}

	/**
	 * Saves the scroll row and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {

		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * For track info, each row group (heading, divider line, text) is shown only when its field is
	 * non-empty. For the metadata dialog, the fetch that fits the track is started: stream
	 * metadata for live streams, file-descriptor metadata for assets, and a URI loader otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO_DIALOG_ID:

				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackTitle != null) {

					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackTitle.setText(trackInfoTitle);
					} else {
						trackTitle.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);

				View artistLineView = trackInfoView.findViewById(R.id.artist_line);

				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);

				View albumLineView = trackInfoView.findViewById(R.id.album_line);

				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);

				View yearLineView = trackInfoView.findViewById(R.id.year_line);

				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);

				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);

				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);

				View descriptionView = trackInfoView.findViewById(R.id.description_line);

				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has been laid out, when
							// the saved offset can be reached.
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
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}

				break;

			case METADATA_DIALOG_ID:

				final AudioItem selectedItem = pendingTrack;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						// A live stream whose URL equals lastBadHtml is not fetched again, and
						// empty metadata is shown instead.
						if (isNewBadHtml(selectedItem.uri)) {
							pendingTrack = selectedItem;
							Audio431514_DialogCallback callback = new Audio431514_DialogCallback(this, selectedItem);
							ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
							trackInfoTask = task;
							task.execute(selectedItem.uri);
						} else {

							showTrackInfo(selectedItem, ShoutcastMetadata.empty());
						}
						break;
					}

					pendingTrack = selectedItem;
					Audio431514_TrackInfoCallback callback = new Audio431514_TrackInfoCallback(this, selectedItem);
					if (selectedItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;
						try {
							String fileName = selectedItem.uri;
							String assetFolder = (playlist != null) ? playlist.folder : null;
							// Assets live under the playlist folder. For example, folder "F" and
							// URI "a.mp3" open "F/a.mp3".
							if (assetFolder != null && !"".equals(assetFolder)) {
								fileName = assetFolder + "/" + fileName;
							}
							task.execute(getAssets().openFd(fileName));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Audio431514_ShowTrackInfoTask(this, selectedItem));
							}
						}
					} else {
						TrackInfoLoader task = new TrackInfoLoader(callback);
						trackInfoTask = task;
						task.execute(selectedItem.uri);
					}
				} else {
					// Without a pending track there is nothing to fetch, so Audio431514_ToastTask
					// is posted.
					if (handler != null) {
						handler.post(new Audio431514_ToastTask(this));
					}
				}
				break;

		}
	}

	/**
	 * Saves the dialog content and UI flags that onCreate reads back. The dialog's scroll offset
	 * is captured only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);

		outState.putBoolean("NeedRefreshAction", needRefresh);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// onPause sets this back to false, and this call comes after onPause, so the flag stays
		// true through a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	/**
	 * Binds to AudioService with the START action unless a bind is already in progress, and
	 * registers each receiver once. The final updateServiceState shows the idle controls until
	 * onServiceConnected refreshes them.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.brametix.ringtonesmotorola.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brametix.ringtonesmotorola.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.brametix.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.brametix.ringtonesmotorola.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.brametix.ringtonesmotorola.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.brametix.ringtonesmotorola.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.brametix.ringtonesmotorola.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brametix.ringtonesmotorola.Audio431514.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.brametix.ringtonesmotorola.Audio431514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.brametix.ringtonesmotorola.Audio431514.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.brametix.ringtonesmotorola.Audio431514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.brametix.ringtonesmotorola.Audio431514.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updateServiceState();
	}

	/**
	 * When returning to an expandable list, the manager's saved status decides the next step: an
	 * EXPANDED status expands again, and a SAVED status loads the file with a one-day cache limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			AdManager.resume();

			PlaylistStatus status = Audio431514_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {

				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {

				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Undoes onStart: it saves if the manager is free, cancels the cache sync, unbinds, and
	 * unregisters all three receivers. It then drops the title and seek-bar views so the next
	 * start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop only when the manager is not busy saving or expanding.
		if (playlistExpandable && !Audio431514_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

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

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A vibrant colour of -1 leaves the control background unchanged. foreColor goes to
	 * applyColorTheme, where -1 also means derive from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int foreColor) {

		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;

			LinearLayout controlContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (controlContainer != null) {
				controlContainer.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(foreColor);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with the live playback
	 * state. The `activity` field must be set before execute, because doInBackground reads it
	 * directly.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

		Audio431514 activity;

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean cacheChanged = false;

			if (activity.playlist != null && activity.cacheService != null) {

				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				// With a bound service, each item's play state is also updated. Without one, the
				// second loop below only repairs cached-file flags.
				if (activity.audioService != null) {

					boolean playingCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					AudioItem currentItem = (playingCurrentList) ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {

						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String downloadUri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);

						if (activity.cacheService.hasItem(downloadUri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(downloadUri);

							// A flagged item whose file is missing, or whose cache is disabled,
							// loses its flag. An unflagged DOWNLOADED item gains the flag if the
							// file exists, or is reset to NONE if it does not.
							if (cacheItem.cached) {

								boolean fileExists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);

								if (!fileExists) {
									activity.cacheService.setItemFlag(downloadUri, false);
									cacheChanged = true;
								}
							} else {

								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									boolean fileExists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);

									if (fileExists) {

										activity.cacheService.setItemFlag(downloadUri, true);
									} else {

										activity.cacheService.setItemState(downloadUri, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
							}
							CacheItem.CacheState cacheState = cacheItem.state;

							// Queued cacheable, non-live items start downloading when
							// auto-download is on.
							if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.startDownload(item.uri);

								}

							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								if (!(playingCurrentList && isCurrentItem)) {
									activity.cacheService.setItemState(downloadUri, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
						}

						// The current track's record follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. In any other state the record is
						// left as it was.
						if (playingCurrentList && isCurrentItem) {

							AudioCacheService serviceToUse = null;
							CacheItem.CacheState newState = CacheItem.CacheState.NONE;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									serviceToUse = activity.cacheService;
									newState = CacheItem.CacheState.STREAMING;
								} else {
									serviceToUse = activity.cacheService;
									newState = CacheItem.CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								serviceToUse = activity.cacheService;
								newState =  CacheItem.CacheState.PAUSED;
							}
							if (serviceToUse != null) {
								serviceToUse.setItemState(downloadUri, newState);
								cacheChanged = true;
							}
						}
					}
				} else {

					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {

						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String downloadUri = item.uri;

						if (activity.cacheService.hasItem(downloadUri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(downloadUri);
							if (cacheItem.cached) {

								boolean fileExists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
								if (!fileExists) {
									activity.cacheService.setItemFlag(downloadUri, false);
								} else {
									// Items with a valid flag, or in states other than DOWNLOADED,
									// skip the change marker below.
									continue;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									boolean fileExists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);

									if (fileExists) {

										activity.cacheService.setItemFlag(downloadUri, true);
									} else {

										activity.cacheService.setItemState(downloadUri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
							}
							cacheChanged = true;
						}
					}

				}
			}

			// Tells onPostExecute whether the rows need redrawing.
			return new Boolean(cacheChanged);
		}

		@Override
		protected void onCancelled() {

		}

		/**
		 * Runs on the main thread and redraws all rows only when a record changed and the task was
		 * not cancelled.
		 */
		@Override
		protected void onPostExecute(Boolean cacheChanged) {
			if (!isCancelled()) {
				if (cacheChanged && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

}
