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
 * Implements the click listener for the transport buttons, plus the track-click and context-menu
 * callbacks that PlaylistAdapter makes for each row.
 */
public class Audio431516 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ContextMenuListener {


	/**
	 * Request code for startActivityForResult on the system write-settings screen;
	 * onActivityResult only acts on this value.
	 */
	private static final int RESULT_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids for the managed dialogs. Showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog
	 * start the metadata lookup, and the lookup's callback then shows DIALOG_TRACK_INFO with the
	 * gathered fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context-menu group ids. The menu item id always carries the playlist position, so
	 * onContextItemSelected switches on the group to choose the action and uses the item id as the
	 * track index. onCreateTrackContextMenu adds the track info, ringtone, notification, alarm and
	 * share groups.
	 */
	private static final int GROUP_SET_RINGTONE = 1;
	private static final int GROUP_SET_NOTIFICATION = 2;
	private static final int GROUP_SET_ALARM = 3;
	private static final int GROUP_SHARE_TITLE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_PLAY_FROM_CACHE = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_CLICK = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_REMOVE_MARK = 18;
	private static final int GROUP_DELETE_CACHE = 19;

	/**
	 * Keys in the getPrefs file. The stored values are enum names written with name() and read
	 * back with valueOf, so renaming an enum constant would make an older saved value fail to
	 * parse.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Extras put on play intents: EXTRA_TRACK_INDEX carries the zero-based playlist position to
	 * start at, and EXTRA_PLAYER_TYPE is sent as 0.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.brametix.ringtonesmotorola.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.brametix.ringtonesmotorola.extra.PLAYER_TYPE";


	/**
	 * Builds the text shared for one item, in the form title followed by an optional parenthesised
	 * album/artist/year part. For example, title "T" with empty album, artist "A" and year "Y"
	 * gives "T (A, Y)". A remote item also gets its uri appended after a space. With a null item
	 * the inner text stays empty.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String albumTitle = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbumTitle = albumTitle != null
						&& albumTitle.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses appear only when at least one of album, artist or year is
				// non-empty. The parts keep the order album, artist, year, joined by ", ", so
				// album "B" with year "Y" gives "T (B, Y)".
				if (hasAlbumTitle || hasArtist || hasYear) {
					text = title + " (";
					if (hasAlbumTitle) {
						text += albumTitle;
						if (hasArtist) {
							text += (", " + artist);
						}
						if (hasYear) {
							text += (", " + year);
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += (", " + year);
						}
					} else if (hasYear) {
						text += year;
					}

					text += ")";
				} else {
					text = title;
				}

				// Remote items get their uri appended, so the shared text contains the address a
				// recipient could open.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}

		}

		// The assembled text is passed into the listening_to format string, so even an empty text
		// yields that string's fixed wording.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Starts or finishes a set-sound request that needs WRITE_EXTERNAL_STORAGE. The type and item
	 * index are stored first because onRequestPermissionsResult only gets the request code back,
	 * and the type doubles as that code. When permission is already held, the sound is set at once
	 * and the pending pair is cleared, since no callback will follow.
	 */
	private void requestStoragePermissionAndSet(int type, int itemId) {
		pendingRequestType = type;
		pendingRequestIndex = itemId;
		if (ContextCompat
				.checkSelfPermission(Audio431516.this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale is due, the confirm dialog explains it first.
			// Only the positive button issues the request, using pendingRequestType as the code.
			// The negative button and cancel both reset the pending pair, so nothing is applied
			// later.
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							Audio431516.this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio431516.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestType = -1;
									pendingRequestIndex = -1;
									break;
								}

							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingRequestIndex = -1;
							}
						});

			} else {
				// No rationale needed, so the request goes out directly. The type is the request
				// code, which is why onRequestPermissionsResult can switch on the same
				// REQUEST_WRITE_PERMISSION_FOR_* constants.
				ActivityCompat
						.requestPermissions(
								Audio431516.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								type);

			}
		} else {
			// permission has already been granted
			switch (type) {
			// Maps each request code to its RingtoneManager type. An unknown type does nothing
			// beyond clearing the pending pair below.
			case REQUEST_WRITE_PERMISSION_FOR_RINGTONE:
				setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION_SOUND:
				setRingtoneFromItem(itemId,
						RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_WRITE_PERMISSION_FOR_ALARM_SOUND:
				setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;

			}

			// The direct path has no later callback, so the pending pair is reset here, which
			// keeps it at -1 while no request is outstanding.
			pendingRequestType = -1;
			pendingRequestIndex = -1;

		}
	}

	private static boolean enabled = true;

	/**
	 * A single ParentChecker shared by every instance of this activity, used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Asks the playlist manager service to load the saved playlist file PLAYLIST_FILENAME, passing
	 * maxAgeMillis as an extra. The outcome arrives later as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, which expands the playlist in the
	 * second case.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent intent = new Intent(
				"com.brametix.ringtonesmotorola.Audio431516.PlaylistManager.action.LOAD", null,
				Audio431516.this, Audio431516_PlaylistManager.class);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the track-info fields for a live-stream item and shows the info dialog. It clears
	 * pendingTask and pendingItem first, so onSaveInstanceState no longer records a lookup in
	 * progress. The dialog work is posted to `handler`, which was created with the activity, so it
	 * runs on that thread's message queue rather than the caller's.
	 */
	private void showTrackInfo(final AudioItem item,
			final ShoutcastMetadata metadata) {
		pendingTask = null;
		pendingItem = null;
		if (handler == null) {
			return;
		}

		// Removing the progress dialog before showing the info dialog means the spinner closes
		// whether the lookup found metadata or not.
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				String shoutcast = "";
				// Uses the metadata only when it is non-null and is not the shared empty instance;
				// the check compares references with ShoutcastMetadata.empty(). Otherwise only the
				// item title is shown.
				if (metadata != null && metadata != ShoutcastMetadata.empty()) {
					final String lineSep = System
							.getProperty("line.separator");
					// A non-empty song title goes under the item title after two line separators,
					// for example "Station", blank line, "Song".
					if (metadata.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + lineSep + lineSep
								+ metadata.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}

					// A status of 0 selects the offline string and any other value selects the
					// online string. Listener counts, peak, maximum and bitrate follow on separate
					// lines.
					int resId = (metadata.status == 0 ? R.string.metadata_status_offline
							: R.string.metadata_status_online);
					shoutcast = getString(resId)
							+ lineSep
							+ getString(R.string.metadata_current_listeners,
									metadata.currentListeners, metadata.uniqueListeners)
							+ lineSep
							+ getString(R.string.metadata_peak_listeners,
									metadata.peakListeners)
							+ lineSep
							+ getString(R.string.metadata_max_listeners,
									metadata.maxListeners)
							+ lineSep
							+ getString(R.string.metadata_bitrate,
									metadata.bitrate);

				} else {
					trackInfoTitle = item.title;
				}

				// Artist, album and year are blanked because this path has no tags for them, so
				// onPrepareDialog hides those sections. The scroll offset resets so the dialog
				// opens at the top.
				trackInfoShoutcast = shoutcast;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				// The flag is set before showDialog because onPrepareDialog fills the view only
				// while it is true, and onSaveInstanceState stores it so a recreated activity
				// knows the dialog was open.
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);

				isNewHtml(item.uri);

			}
		});
	}

	/**
	 * Tints the shuffle button by mode: SHUFFLE uses normalColor and leaves the current drawable
	 * in place, while SEQUENTIAL and any other mode reset the drawable and use the dimmer
	 * tintColor. The view may be absent, in which case nothing changes.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(tintColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleIndicator.setColorFilter(normalColor,
						PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(tintColor,
						PorterDuff.Mode.SRC_IN);
				break;

			}
		}

	}

	/**
	 * Applies a shuffle mode to both the activity's list and the service's list, then updates the
	 * icon, stores the mode and optionally shows a toast. Choosing SHUFFLE reorders the activity's
	 * list first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}

		}

		Playlist serviceList = null;
		if (playerService != null) {
			serviceList = playerService.getPlaylist();
		}

		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle = true;
				if (playlist != null) {
					// The service's list is reshuffled only when its order differs from the
					// activity's. When both fields point at the same object, which
					// onServiceConnected can arrange, the one shuffle above already reordered it
					// and a second shuffle is skipped.
					if (serviceList.hasSameOrder(playlist)) {
						shuffle = false;
					}

				}

				if (shuffle) {
					serviceList.shuffle();

				}

			}
		}

		updateShuffleIcon(mode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				// commit() writes synchronously, so a getSavedShuffleMode call right after, such
				// as in onPrepareOptionsMenu, reads the new value.
				editor.commit();

			}

		}

		// Menu selections pass null to stay silent, while the toolbar button passes a message such
		// as audio_shuffle_is_on.
		if (text != null && text.length() > 0) {
			showToast(text);
		}

	}

	/**
	 * Picks the repeat icon and tint per mode: OFF shows the plain icon in tintColor, ONE_TRACK
	 * the repeat-one icon in normalColor, and ALL_TRACKS the plain icon in normalColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(tintColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(normalColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				// This filter is replaced by the setColorFilter call right after it, so ALL_TRACKS
				// ends up drawn in normalColor.
				repeatIndicator
						.setColorFilter(ThemeUtils.getAttrColor(Audio431516.this,
								R.attr.colorPrimary));
				repeatIndicator.setColorFilter(normalColor,
						PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(tintColor,
						PorterDuff.Mode.SRC_IN);
				break;

			}
		}

	}

	/**
	 * Pushes the repeat mode to the service first, then to the activity's list, the icon and the
	 * preferences file, in the same order and with the same toast rule as setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		if (playerService != null) {
			playerService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();

			}

		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}

	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the `which` argument. The
	 * cancel listener covers dismissing by back press or an outside tap, which reports neither
	 * button.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(Audio431516.this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows exactly one of the play and pause buttons. Playback counts only when the service holds
	 * this activity's playlist, so while another list plays this screen still offers play. Both
	 * buttons are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean playing = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}

		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * lastHtml is written by ShoutcastInfoCallback.onError and kept across recreation under
	 * "LastBad7Html", so a stream whose lookup last failed goes straight to the basic info instead
	 * of another metadata request.
	 */
	private boolean isNewHtml(String url) {
		// false if url is null or the same as last time
		return url != null && !url.equals(lastHtml);
	}

	/**
	 * Reuses one Toast instance, so a new message replaces the text of the visible one instead of
	 * queueing behind it. Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text == null || text.length() <= 0) {
			return;
		}

		// The Toast is created lazily with empty text, and the real text is set just below on
		// every call.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(text);
			toast.show();
		}

	}

	/**
	 * Request codes shared by the permission request and the set-sound type. Their values 1 to 3
	 * line up with the GROUP_SET_* constants only by coincidence, since the code never converts
	 * one into the other. Codes outside these three fall to the base class in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_PERMISSION_FOR_RINGTONE = 1;
	private static final int REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_PERMISSION_FOR_ALARM_SOUND = 3;

	/**
	 * Used when the app may not yet write system settings. After confirmation it opens the system
	 * page for this package, and onActivityResult with RESULT_WRITE_SETTINGS continues the chain
	 * through requestStoragePermissionAndSet, using the pending pair stored here.
	 */
	private void requestWriteSettingsAndSet(int type, int itemId) {
		pendingRequestType = type;
		pendingRequestIndex = itemId;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: scheme makes the settings screen open on this app's own
							// entry instead of a list of apps.
							intent.setData(Uri
									.parse("package:com.brametix.ringtonesmotorola"));
							startActivityForResult(intent,
									RESULT_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingRequestIndex = -1;
							break;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestIndex = -1;
					}
				});
	}

	/**
	 * Only the write-settings result is handled. The grant is re-read with canWriteSettings
	 * because the screen gives no useful result code. With a grant and a pending request, the
	 * chain continues to the storage permission step; without one, the pending pair is dropped.
	 * The base class always sees the result too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == RESULT_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestIndex != -1) {
					requestStoragePermissionAndSet(pendingRequestType,
							pendingRequestIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Finishes a storage-permission request. Only the first grant result counts, and an empty
	 * array (the request was interrupted) counts as refused. The track index comes from
	 * pendingRequestIndex because the result carries none.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_WRITE_PERMISSION_FOR_RINGTONE:
			// On a grant, setRingtoneFromItem uses the index stored when the request began, so the
			// row chosen in the context menu is the one set even if the list scrolled meanwhile.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRequestIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRequestIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_WRITE_PERMISSION_FOR_ALARM_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRequestIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		// Reset after every outcome, including codes passed to the base class, so a stale index
		// can never be applied by a later result.
		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}

	/**
	 * Looks up the total-time label once and caches it. Calls made before the controls exist
	 * change nothing.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}

	}

	/**
	 * Derives the control colours and applies them. An rgb of -1 takes the text colour of the
	 * toolbar theme; if no toolbar theme exists, normalColor keeps its previous value. tintColor
	 * is the theme's secondary shade of normalColor, or equal to it without a toolbar theme.
	 * Buttons and labels get normalColor and both mode indicators get tintColor, until
	 * updateShuffleIcon and updateRepeatIcon reapply their per-mode tint.
	 */
	private void applyThemeColors(int rgb) {
		// -1 means the color is taken from the toolbar theme
		if (rgb == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				rgb = ThemeUtils.getTextColor(ThemeUtils
						.getThemedContext(this, toolbarTheme));
				normalColor = rgb;
			}

		} else {
			normalColor = rgb;
		}

		tintColor = normalColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, toolbarTheme),
					normalColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(normalColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(normalColor);
		}

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(normalColor);
		}

	}

	/**
	 * Validates and then hands a set-sound request to SetRingtoneService. The checks run in this
	 * order: external storage mounted, playlist present, index valid, not a live stream, and
	 * telephony present for the ringtone type. Each failure shows a long toast and stops. The
	 * service receives the item, the playlist's asset folder and the RingtoneManager type.
	 */
	private void setRingtoneFromItem(int itemId, int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSetTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(itemId)) {
				audioItem = playlist.getItem(itemId);
			}

			if (audioItem != null) {
				// A live stream has no finite file, so it can't serve as any of the three sounds.
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
									getSetTypeName(type)), Toast.LENGTH_LONG)
							.show();
					return;
				}

				// Without a phone radio the device never rings for calls, so only the ringtone
				// type is refused; notification and alarm sounds still go through.
				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra(
						"com.brametix.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM",
						audioItem);
				intent.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				intent.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		}

	}

	/**
	 * Turns a RingtoneManager type into the display name used in the error toasts. Callers pass
	 * only the three constants, and any other value throws IllegalArgumentException.
	 */
	private String getSetTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Registered in onStart and unregistered in onStop for the RINGTONE_SET and ERROR actions sent
	 * by SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.brametix.ringtonesmotorola.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}

	}

	/**
	 * Looks up the current-time label once and caches it. It is the same view the blink runnable
	 * toggles, so blinking only starts to show once this label has been found.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}

	}

	
		/**
		 * Re-read in updatePlayerControls and set to null in onStop. Its max is the service's
		 * duration, and its progress uses the same units as getCurrentPosition, which
		 * TimeFormatter also formats.
		 */
		private SeekBar seekBar;
		/**
		 * serviceBindPending blocks a second bindService call between the call in onStart (or
		 * playTrackAt) and onServiceConnected. onStop resets both flags only when the service was
		 * actually bound.
		 */
		private boolean serviceBound = false;
		private AudioService playerService;
		private TextView currentTimeView;
		private TextView totalTimeView;
		private TextView trackTitleView;
		private boolean serviceBindPending = false;
		private Toast toast = null;

		/**
		 * Default colours used until applyThemeColors replaces them. normalColor marks active
		 * controls and tintColor marks inactive mode indicators.
		 */
		private int normalColor = 0xdfffffff;
		private int tintColor = 0xdfffffff;
		/**
		 * These flags decide which entries onCreateTrackContextMenu adds and whether
		 * onContextItemSelected acts on them. shareVisible decides whether the toolbar keeps its
		 * share action.
		 */
		private boolean ringtoneAllowed = true;
		private boolean notificationAllowed = true;
		private boolean alarmAllowed = true;
		private boolean shareAllowed = true;
		private boolean shareVisible = true;
		/**
		 * The last text given to setTrackTitle. Several places compare it with the no_track string
		 * to decide whether a placeholder may be overwritten, and it is saved in the instance
		 * state under "StatusText".
		 */
		private String statusText;

		/**
		 * Set only while cacheConnection is bound. When it is null, the download, play-from-cache
		 * and delete actions send intents to AudioCacheService instead of calling it directly.
		 */
		private AudioCacheService cacheService;
		private boolean cacheBound;
		private CacheSyncTask cacheTask;
		/**
		 * The one file name used for loading, saving and expanding this activity's playlist
		 * through the manager service.
		 */
		private static final String PLAYLIST_FILENAME = "Audio431516_playlist.json";

		/**
		 * Handles playback broadcasts from AudioService. Every broadcast is ignored unless the
		 * service holds this activity's playlist, because the same service may be playing a list
		 * from another screen.
		 */
		public class AudioServiceReceiver extends
				BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();

				// Because of this early return, broadcasts received while another list plays leave
				// the controls untouched.
				if (!isPlayingThisPlaylist()) {
					return;
				}

				if ("com.brametix.ringtonesmotorola.broadcast.STATE_CHANGED".equals(action)) {
					// The state extra must be one of the PlaybackState constant names, since
					// Enum.valueOf throws on null or on an unknown name.
					final String stateString = intent
							.getStringExtra("com.brametix.ringtonesmotorola.extra.STATE");
					intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
					AudioService.PlaybackState state = AudioService.PlaybackState
							.valueOf(stateString);
					switch (state) {
					// Playing: updatePlayerControls re-reads duration and position and schedules
					// the once-a-second progress updates; the pause button is shown and blinking
					// stops.
					case Playing:
						shouldRefreshControls();
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();

						break;

					// Paused: the pause state is marked by blinking the current-time label until
					// playback resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();

						}

						break;

					// Preparing: the title comes from the service, the pause button is shown
					// because playback is about to start, and position and time reset to zero.
					case Preparing:
						if (playerService != null) {
							setTrackTitle(playerService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;

					// Stopped: the seek bar is fetched if needed and reset. The title is cleared
					// unless it is null or already shows the no_track placeholder, which is then
					// kept.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText == null
								|| statusText.equals(getString(R.string.no_track))) {
							// do nothing
						} else {
							setTrackTitle("");
						}

						break;

					default:
						break;

					}

					// The whole list is redrawn after every state change so the row indicator
					// follows the current track. recyclerView is assigned in onCreate before any
					// receiver is registered.
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.brametix.ringtonesmotorola.broadcast.POSITION_CHANGED"
						.equals(action)) {
					// The position extra defaults to 0 and is written to both the seek bar and the
					// current-time label.
					if (seekBar != null) {
						int position = intent
								.getIntExtra(
										"com.brametix.ringtonesmotorola.extra.SEEK_POSITION",
										0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						isTracing();
					}
				} else if ("com.brametix.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					shouldUpdateTitle();
					String title = intent
							.getStringExtra("com.brametix.ringtonesmotorola.extra.NOW_PLAYING_TEXT");

					// A non-empty title is shown unless the service is stopped and the label
					// already holds something other than the placeholder, in which case it is
					// blanked, matching the Stopped branch above. An empty or missing title
					// becomes the no_track string.
					if (title != null && title.length() != 0) {
						// a stopped player keeps its title cleared
						if (playerService != null
								&& playerService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}

					} else {
						title = getString(R.string.no_track);
					}

					setTrackTitle(title);
				} else if ("com.brametix.ringtonesmotorola.broadcast.TRACK_CHANGED"
						.equals(action)) {
				} else if ("com.brametix.ringtonesmotorola.broadcast.ERROR".equals(action)) {
					// A playback error message replaces the title; a missing message leaves the
					// title as it is.
					final String error = intent
							.getStringExtra("com.brametix.ringtonesmotorola.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}

				}
			}
		}

		public class AudioCacheServiceReceiver extends
				BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				isResumeRequested();
			}
		}

		/**
		 * Created while the activity is constructed, so runnables posted to it (track info and
		 * lookup failures) run on the activity's main thread.
		 */
		private final Handler handler = new Handler();
		/**
		 * The runnable flips the current-time label between visible and invisible on each tick and
		 * does nothing until that label has been looked up. Ticks start on Paused and end through
		 * stopBlinking.
		 */
		private TitleBlinker blinkHelper = new TitleBlinker(
				new Runnable() {
					@Override
					public void run() {
						if (currentTimeView != null) {
							if (titleBlinkOn) {
								currentTimeView.setVisibility(View.VISIBLE);
							} else {
								currentTimeView.setVisibility(View.INVISIBLE);
							}

							titleBlinkOn = !titleBlinkOn;
						}

					}
				});

		// updates the seek bar once a second while playing
		private Runnable progressRunnable = new Runnable() {
			@Override
			public void run() {
				if (playerService == null) {
					return;
				}

				if (seekBar == null) {
					isTracing();
					return;
				}

				final int position = playerService.getCurrentPosition();

				// A position of -1 means the service has none. The progress is still set to -1,
				// which ProgressBar clamps to 0, and the label shows "0:00".
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				// The runnable reposts itself only while playing, so the chain ends by itself on
				// pause or stop, and updatePlayerControls starts it again.
				if (playerService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}

			}
		};

		/**
		 * Visibility the blink runnable applies on its next tick. It starts false, so the first
		 * tick hides the label.
		 */
		private boolean titleBlinkOn = false;

		/**
		 * Stops the blinking and forces the label visible, since a tick may have left it hidden.
		 * It does nothing while the label has not been looked up.
		 */
		private void stopBlinking() {
			if (blinkHelper != null && currentTimeView != null) {
				blinkHelper.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}

		}

		/**
		 * Builds the key "audio_event" by lowercasing "Audio" and appending "_event".
		 */
		private static String getEventKey() {
			return "Audio".toLowerCase() + "_event";
		}

		// fixed flags checked at several points of the player updates
		private static boolean shouldRefreshControls() {
			return true;
		}

		private static boolean isTracing() {
			return false;
		}

		private static boolean shouldUpdateTitle() {
			return true;
		}

		/**
		 * Since this returns false, each setAutoResume(isResumeRequested()) call in
		 * onServiceConnected switches the service's auto-resume off.
		 */
		private static boolean isResumeRequested() {
			return false;
		}

		/**
		 * Parent class names for the base activity, read from a string array resource.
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
		protected boolean getHandleCustomWindowColor() {
			return false;
		}

		@Override
		protected String getActivityTypeForAnalytics() {
			return "Audio";
		}

		@Override
		protected String getActivityTitleForAnalytics() {
			return getString(R.string.Audio431516_activity_title);
		}

		/**
		 * Delegates to the shared parentChecker, passing this activity and the "material" key.
		 */
		@Override
		protected boolean isParentReachable() {
			return parentChecker
					.isReachable(this, "material");
		}

		@Override
		protected boolean isToolbarEnabled() {
			return true;
		}

		/**
		 * Inflates audio_main. onCreate then replaces the music_controls stub inside it with the
		 * real controls.
		 */
		@Override
		protected void setContentView() {
			setContentView(R.layout.audio_main);

		}

		/**
		 * The root of the info dialog's content, inflated in onCreateDialog. onPrepareDialog fills
		 * it, and onSaveInstanceState reads its scroll offset.
		 */
		private View trackInfoView;
		int trackInfoScrollY;

		/**
		 * The text shown in the info dialog. Each field is saved and restored through the instance
		 * state, so a rotated activity can redraw the dialog without another lookup. An empty or
		 * null field hides its section.
		 */
		String trackInfoTitle;
		String trackInfoAlbum;
		String trackInfoArtist;
		String trackInfoYear;
		String trackInfoShoutcast;
		String trackInfoDescription;

		/**
		 * The item whose info is being looked up and the task doing it. A saved pendingItem makes
		 * onCreate treat the load as coming from the dialog. Both are cleared on completion, on
		 * cancel and in onDestroy.
		 */
		AudioItem pendingItem;
		TrackInfoTask pendingTask;

		private SetRingtoneReceiver ringtoneReceiver;
		private AudioServiceReceiver serviceReceiver;
		private PlaylistManagerReceiver playlistReceiver;
		private LocalBroadcastManager broadcastManager;

		/**
		 * The set-sound request waiting on a dialog, a settings screen or a permission result; -1
		 * in both means none is pending.
		 */
		private int pendingRequestType = -1;
		private int pendingRequestIndex = -1;
		/**
		 * Records a request to show the refresh spinner that arrived before the menu item existed.
		 * onCreateOptionsMenu replays it.
		 */
		private boolean progressShowing;
		/**
		 * Keeps the refresh menu entry. It is set only when the playlist can be expanded, and it
		 * survives recreation.
		 */
		private boolean needRefresh;
		boolean showingTrackInfo;
		private MenuItem refreshItem;
		private ImageButton playButton;
		private ImageButton pauseButton;
		/**
		 * The display rotation read in onCreate; -1 until then.
		 */
		private int displayRotation = -1;

		/**
		 * Declared volatile, so a write made on one thread is visible to reads on another.
		 */
		volatile String lastHtml;

		/**
		 * Auto-play request taken from the launching intent. autoPlayTrack >= 0 plays that index;
		 * otherwise a pending request plays index 0. Whichever of refreshAdapter or
		 * onServiceConnected first finds both a playlist and a service consumes it, so it runs at
		 * most once.
		 */
		private boolean autoPlayPending;
		private int autoPlayTrack = -1;

		/**
		 * True from onRetainCustomNonConfigurationInstance until the next onPause.
		 */
		private boolean retainingInstance;
		private boolean playlistExpandable;

		protected RecyclerView recyclerView;
		protected LinearLayoutManager layoutManager;

		/**
		 * Label id of the app, resolved once in onCreate. It is used as the fallback subject when
		 * there is nothing else to share.
		 */
		int sourceId = -1;

		private int toolbarColor;
		/**
		 * Refreshed from PodcastPreferences in each onStart.
		 */
		private PlayerType playerType = PlayerType.STREAM;

		/**
		 * Handles the results the playlist manager broadcasts for load, expand, save and error. A
		 * loaded or expanded list replaces this activity's playlist, is given the saved modes and
		 * is pushed to the service.
		 */
		public class PlaylistManagerReceiver extends BroadcastReceiver {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            final String action = intent.getAction();
	            if ("com.brametix.ringtonesmotorola.Audio431516.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	                // Decided before the playlist field changes: the service may take the new list
	                // only if it has no list or already holds this same playlist, so a list
	                // playing from elsewhere is not replaced. With no service bound this stays
	                // false, which guards the setPlaylist call below.
	                boolean onlinePlaylist = false;
	                if (playerService != null) {
	                    Playlist serviceList = playerService.getPlaylist();
	                    if (serviceList == null || serviceList.isSameAs(playlist)) {
	                        // the service has no list, or the same list as this activity
	                        onlinePlaylist = true;
	                    }
	                }

	                // The saved modes override whatever the file held, so the icons and the list
	                // agree with the user's last choice.
	                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
	                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
	                Playlist newList = Audio431516_PlaylistManager.getCurrentPlaylist();
	                if (newList != null) {
	                    playlist = newList;
	                    playlist.repeatMode = repeatMode;
	                    playlist.shuffleMode = shuffleMode;
	                    // When a service is bound, the reconciliation inside syncServicePlaylist
	                    // hands it the new list while keeping its current track.
	                    syncServicePlaylist(playlist);

	                    refreshAdapter();

	                    updateShuffleIcon(getSavedShuffleMode());
	                    updateRepeatIcon(getSavedRepeatMode());

	                    // The freshly loaded list is written back through the manager, which
	                    // answers with PLAYLIST_SAVED.
	                    savePlaylist();

	                    // Repeats the handover only in the cases that passed the check above, and
	                    // resets the retry count.
	                    if (onlinePlaylist) {
	                        playerService.setPlaylist(playlist);
	                        playerService.retryCount = 0;

	                    }

	                    shouldRefreshControls();
	                    updatePlayerControls();
	                    isTracing();

	                    if (playerService != null) {
	                        // If the service is paused on this list, blinking resumes so the
	                        // reloaded screen shows the pause state.
	                        if (isPlayingThisPlaylist() && playerService.getState() == AudioService.PlaybackState.Paused) {
	                            if (blinkHelper != null) {
	                                blinkHelper.start();
	                            }
	                        }
	                    }

	                    isResumeRequested();
	                }
	            } else if ("com.brametix.ringtonesmotorola.Audio431516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	                // start expanding playlist
	                expandPlaylist();
	               
	            } else if ("com.brametix.ringtonesmotorola.Audio431516.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	                // Same handling as a loaded list, except that nothing is saved here because
	                // the expand request already asked the manager to save afterwards. The refresh
	                // spinner is hidden even when no list came back.
	                boolean onlinePlaylist = false;
	                if (playerService != null) {
	                    Playlist serviceList = playerService.getPlaylist();
	                    if (serviceList == null || serviceList.isSameAs(playlist)) {
	                        // the service has no list, or the same list as this activity
	                        onlinePlaylist = true;
	                    }
	                }

	                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
	                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
	                Playlist newList = Audio431516_PlaylistManager.getCurrentPlaylist();
	                if (newList != null) {
	                    playlist = newList;
	                    playlist.repeatMode = repeatMode;
	                    playlist.shuffleMode = shuffleMode;
	                    syncServicePlaylist(playlist);

	                    refreshAdapter();

	                    updateShuffleIcon(getSavedShuffleMode());
	                    updateRepeatIcon(getSavedRepeatMode());

	                    if (onlinePlaylist) {
	                        playerService.setPlaylist(playlist);
	                        playerService.retryCount = 0;

	                    }

	                    isResumeRequested();
	                }

	                hideRefreshProgress();

	            } else if ("com.brametix.ringtonesmotorola.Audio431516.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	            } else if ("com.brametix.ringtonesmotorola.Audio431516.PlaylistManager.broadcast.ERROR".equals(action)) {
	                // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING needs
	                // UI work, because an expand is the only operation that shows the refresh
	                // spinner.
	                String stateString = intent.getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS");
	                if (stateString != null) {
	                    PlaylistStatus state = PlaylistStatus.valueOf(stateString);
	                    switch (state) {
	                        case ERROR_LOADING:
	                            break;

	                        case ERROR_SAVING:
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

		// hands the given list to the service, keeping the service's current track
		private void syncServicePlaylist(Playlist list) {
			// Does nothing without a bound service or a list. Otherwise the service always ends up
			// holding `list`, unless the early return below fires.
			if (playerService != null && list != null) {
				Playlist serviceList = playerService.getPlaylist();
				if (serviceList != null) {
					// The playlist being compared here is the activity's field, not the list
					// argument. When the service already holds an equal list (same id, same tracks
					// in the same order), the index search below is skipped.
					if (!serviceList.equals(playlist)) {
						// The service's current track is carried over only when both lists
						// are the same playlist (same id). Otherwise the method returns without handing
						// the new list to the service.
						if (!serviceList.isSameAs(list)) {
							return;
						}

						// The service list's own index is trusted only when its item matches the
						// service's current item. Otherwise the current item is searched in the
						// new list, first as an item, then by uri. Example: the service list's
						// index 2 holds X while the service plays Y, and Y sits at index 4 in the
						// new list, so the new list's current index becomes 4.
						int savedTrackIndex = serviceList.getCurrentIndex();
						if (savedTrackIndex == -1 || !AudioItem.areSame(serviceList.getItem(savedTrackIndex), playerService.getCurrentItem())) {
							AudioItem currentItem = playerService.getCurrentItem();
							if (currentItem != null) {
								savedTrackIndex = list.indexOf(currentItem);
								if (savedTrackIndex == -1) {
									// search by uri too
									savedTrackIndex = list.indexOfUri(currentItem.uri);
								}

							} else {
								savedTrackIndex = -1;
							}

						}

						// An index of -1 or one outside the list leaves the new list's own current
						// index unchanged.
						if (list.isValidIndex(savedTrackIndex)) {
							list.setCurrentIndex(savedTrackIndex);
						}

					}

					// Copying the service's state lets savePlaybackState record the live state
					// from the list alone.
					list.playbackState = playerService.getState();
				}

				// Whenever a service is bound and the list is non-null, the service ends up
				// holding the list given here, with retryCount reset to 0.
				playerService.setPlaylist(list);
				playerService.retryCount = 0;
			}
		}

		/**
		 * From Android 6.0 (API 23), changing a system sound needs the user's write-settings
		 * grant, checked with Settings.System.canWrite. Older versions always allow it.
		 */
		private boolean canWriteSettings() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				return Settings.System.canWrite(this);
			} else {
				return true;
			}
		}

		/**
		 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a
		 * device without a radio, returns false.
		 */
		private boolean hasTelephony() {
	        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	    }

	    /**
	     * Expands the refresh item's action view to show progress. If the menu is not built yet,
	     * it records the request in progressShowing so onCreateOptionsMenu can show it later.
	     */
	    private void showRefreshProgress() {
	        if (refreshItem != null) {
	            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	            progressShowing = false;
	        } else {
	            progressShowing = true;
	        }

	    }

	    /**
	     * Collapses the refresh action view if it exists and always clears the remembered request,
	     * so a later menu rebuild shows no spinner.
	     */
	    private void hideRefreshProgress() {
	        if (refreshItem != null) {
	            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
	        }

	        progressShowing = false;
	    }

	    /**
	     * Saves the first fully visible row, the playlist's state name and its current index to
	     * the activity's private preferences, which refreshAdapter reads back. It does nothing
	     * without a layout manager, and the playlist values are skipped while no playlist exists.
	     */
	    private void savePlaybackState() {
	        if (layoutManager != null) {
	            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	            if (listIndex == RecyclerView.NO_POSITION) {
	                // no completely visible item, so scroll to the top
	                listIndex = 0;

	            }

	            // getPreferences uses a file private to this activity, separate from the named
	            // file returned by getPrefs that holds the modes.
	            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	            if (prefs != null) {
	                SharedPreferences.Editor editor = prefs.edit();
	                if (editor != null) {
	                    editor.putInt(LIST_INDEX, listIndex);
	                    if(null != playlist){
	                    editor.putString(PLAYER_STATE, playlist.playbackState
	                            .name());
	                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
	                    }
	                    editor.commit();

	                }

	            }

	        }

	    }

		/**
		 * Keys in the getPreferences file written by savePlaybackState; LIST_INDEX is read back in
		 * refreshAdapter.
		 */
		private static final String LIST_INDEX = "listIndex";
		private static final String PLAYER_STATE = "playerState";
		private static final String CURRENT_TRACK = "currentTrack";
		private Playlist playlist;
		private PlaylistLoadTask loadTask;
		/**
		 * The named preferences file that holds the shuffle and repeat modes.
		 */
		private SharedPreferences getPrefs() {
			SharedPreferences prefs = getSharedPreferences(
					"com.brametix.ringtonesmotorola.AudioActivity", MODE_PRIVATE);
			return prefs;
		}

		/**
		 * Reads the saved repeat mode, defaulting to OFF when none was stored. The fallback to the
		 * list's mode, then the service's mode, then OFF applies only when no preferences object
		 * is available.
		 */
		private Playlist.RepeatMode getSavedRepeatMode() {
			SharedPreferences prefs = getPrefs();
			Playlist.RepeatMode repeatMode = null;
			if (prefs != null) {
				String repeatText = prefs.getString(
						PREF_REPEAT_MODE,
						Playlist.RepeatMode.OFF.name());
				repeatMode = Playlist.RepeatMode
						.valueOf(repeatText);
			}

			// This branch is reached only when prefs was null, because valueOf either returns a
			// constant or throws.
			if (repeatMode == null) {
				if (playlist != null) {
					repeatMode = playlist.repeatMode;
				} else if (playerService != null) {
					repeatMode = playerService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}

			}

			return repeatMode;
		}

		/**
		 * Same lookup as getSavedRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
		 */
		private Playlist.ShuffleMode getSavedShuffleMode() {
			SharedPreferences prefs = getPrefs();
			Playlist.ShuffleMode shuffleMode = null;
			if (prefs != null) {
				String shuffleText = prefs.getString(
						PREF_PLAYLIST_MODE,
						Playlist.ShuffleMode.SEQUENTIAL.name());
				shuffleMode = Playlist.ShuffleMode
						.valueOf(shuffleText);
			}

			if (shuffleMode == null) {
				if (playlist != null) {
					shuffleMode = playlist.shuffleMode;
				} else if (playerService != null) {
					shuffleMode = playerService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}

			}

			return shuffleMode;
		}

	    /**
	     * Rebuilds the playlist from its resource arrays through the manager service. An empty
	     * list carrying folder, saved modes and id is set as the manager's current playlist first,
	     * then the intent passes the four array ids and asks for a save afterwards. The spinner
	     * shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
	     */
	    private void expandPlaylist() {
	        final Intent intent = new Intent("com.brametix.ringtonesmotorola.Audio431516.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio431516_PlaylistManager.class);

	        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	        expander.folder = "Audio431516/playlist_858441_417767_431516";
	        expander.source = Playlist.PlaylistSource.AUTOMATIC;
	        expander.shuffleMode = getSavedShuffleMode();
	        expander.repeatMode = getSavedRepeatMode();
	        // The id is the activity's class name, the same id the resource-built list in onCreate
	        // uses, so isSameAs treats lists from either path as one playlist.
	        expander.id = this.getClass().getName();
	        Audio431516_PlaylistManager.setCurrentPlaylist(expander.build());

	        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", R.array.Audio431516_track_files);
	        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio431516_track_titles);
	        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio431516_track_descriptions);
	        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio431516_track_types);
	        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
	        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

	        startService(intent);

	        showRefreshProgress();
	    }

		/**
		 * Creates the adapter on first use or swaps in the current playlist, restores the saved
		 * scroll position and then runs any pending auto-play. It returns early without a recycler
		 * view.
		 */
		private void refreshAdapter() {
			if (null == recyclerView)
				return;
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this,
						this, playlist,
						R.layout.audio_list_row_audio431516));

			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}

			}

			// The saved LIST_INDEX defaults to 0, so a first launch starts at the top.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt(LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}

			}

			// start a requested track if the service is idle
			// or paused on another list
			if (playlist != null && playerService != null) {
				// Example: the intent carried AutoPlayTrack 3 and the service is stopped, so track
				// 3 plays. If the service is playing, or is paused on this same list, nothing
				// starts, but the request is still consumed.
				if (autoPlayTrack >= 0) {
					boolean playingThisList = playlist.isSameAs(playerService
							.getPlaylist());
					if (playerService.isStopped() || (playerService.isPaused() && !playingThisList)) {
						playTrackAt(autoPlayTrack);
					}

					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean playingThisList = playlist.isSameAs(playerService
							.getPlaylist());
					if (playerService.isStopped() || (playerService.isPaused() && !playingThisList)) {
						playTrackAt(0);
					}

					autoPlayPending = false;
				}

			}

		}

	    /**
	     * True when the service's list is this activity's playlist, whether it is playing, paused
	     * or stopped.
	     */
	    private boolean isPlayingThisPlaylist() {
	        return playerService != null
	                && playlist != null
	                && (playlist.isSameAs(playerService.getPlaylist()));

	    }

		/**
		 * Builds the long-press menu for one row. Every entry uses the row position as its item
		 * id, which onContextItemSelected uses as the track index. The info entry appears only
		 * when the row has an item.
		 */
		@Override
		public void onCreateTrackContextMenu(ContextMenu menu,
				int position) {
			if (playlist != null && playlist.isValidIndex(position)) {
				final AudioItem item = playlist.getItem(position);

				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(GROUP_TRACK_INFO, position, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry also needs a phone radio, matching the check in
				// setRingtoneFromItem.
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(GROUP_SET_RINGTONE, position, 0,
							R.string.audio_context_menu_ringtone);
				}

				if (notificationAllowed) {
					menu.add(GROUP_SET_NOTIFICATION, position, 0,
							R.string.audio_context_menu_notification_sound);
				}

				if (alarmAllowed) {
					menu.add(GROUP_SET_ALARM, position, 0,
							R.string.audio_context_menu_alarm_sound);
				}

				if (shareAllowed) {
					menu.add(GROUP_SHARE_TITLE, position, 0,
							R.string.audio_context_menu_share);
				}

			}

		}

		/**
		 * Starts playback at a position. The activity's list moves to that index first, the item
		 * is read from the adapter, and the service gets this list and a play intent with the
		 * index, with auto-resume off. Without a bound service nothing plays.
		 */
		private void playTrackAt(int position) {
			if (playlist != null) {
				playlist.setCurrentIndex(position);
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			final AudioItem item = adapter != null ? (AudioItem) adapter
					.getItem(position) : null;
			if (item != null && playerService != null) {
				// the service must get our playlist before the play intent
				playerService.setPlaylist(playlist);
				playerService.retryCount = 0;
				playerService.setAutoResume(false);

				final Intent intent = new Intent(
						playerService.getPlayAction(), null, this,
						playerService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX,
						position);
				startService(intent);

				// Clearing the cached title view makes the next updatePlayerControls take the
				// title from the service, because it sets the title whenever trackTitleView is
				// null.
				trackTitleView = null;
				// When not yet bound, binding with the same intent defers the control update to
				// onServiceConnected.
				if (!serviceBound) {
					serviceBindPending = true;
					bindService(intent, playerConnection,
							Context.BIND_AUTO_CREATE);
					return;
				}

				updatePlayerControls();

			}

		}

		/**
		 * Connects to AudioService and reconciles state. The service comes from the binder's
		 * serviceRef. Controls and blinking are refreshed, then the playlists are reconciled: a
		 * non-empty service list holding the same playlist replaces ours, while a null or empty
		 * one receives ours. A service list from another playlist is left alone. Pending auto-play
		 * and the mode icons come last.
		 */
		private ServiceConnection playerConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name,
					IBinder binder) {
				playerService = (AudioService) ((ServiceBinder) binder)
						.serviceRef.get();
				serviceBound = true;

				updatePlayerControls();
				isTracing();

				if (playerService != null) {
					if (isPlayingThisPlaylist()
							&& playerService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}

					}

				}

				if (playlist != null && playerService != null) {
					Playlist serviceList = playerService.getPlaylist();
					if (serviceList != null && serviceList.size() != 0) {
						if (playlist.isSameAs(serviceList)) {
							// Adopting the service's own list object means index and state changes
							// made by the service appear in the adapter without copying.
							playlist = serviceList;
							playerService.retryCount = 0;
							playerService.setAutoResume(isResumeRequested());
							isResumeRequested();
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(serviceList);
							}

						}

					} else {
						// no list, or an empty one, so give it our list
						playerService.setPlaylist(playlist);
						playerService.retryCount = 0;
						playerService.setAutoResume(isResumeRequested());
					}

					isResumeRequested();

					// A pending auto-play runs at this point because the service only becomes
					// reachable here. It starts only when the service is stopped, or paused on
					// another playlist.
					boolean canAutoPlay = playerService.isStopped()
							|| (playerService.isPaused() && !isPlayingThisPlaylist());
					// An explicit track wins over the default first track, and either request is
					// cleared even when playback could not start.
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

				// The icons follow the saved modes, not the service's, matching what the menus
				// show.
				updateShuffleIcon(getSavedShuffleMode());
				updateRepeatIcon(getSavedRepeatMode());

			}

			// Only the bound flag is cleared; playerService keeps its last reference until
			// onDestroy clears it.
			@Override
			public void onServiceDisconnected(ComponentName name) {
				serviceBound = false;
			}
		};

		/**
		 * Connects to AudioCacheService and passes it two fixed file names, one as the current
		 * file and one to prefetch.
		 */
		private ServiceConnection cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name,
					IBinder binder) {
				cacheService = (AudioCacheService) ((ServiceBinder) binder)
						.serviceRef.get();
				cacheBound = true;
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.prefetch("Audio431516_cache.dat");
				isResumeRequested();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				loadTask = null;
				isResumeRequested();
			}
		};

		/**
		 * Brings seek bar, times, title and buttons in line with the service. The seek bar is
		 * re-fetched on each call. If no service is bound or it holds another playlist, everything
		 * resets to zero and the no_track title and the method returns early.
		 */
		private void updatePlayerControls() {
			seekBar = (SeekBar) findViewById(R.id.seekbar);

			if (seekBar != null) {
				if (playerService == null || !isPlayingThisPlaylist()) {
					seekBar.setEnabled(false);
					seekBar.setProgress(0);
					updatePlayPauseButtons(false);
					setCurrentTimeText("0:00");
					setTotalTimeText("0:00");
					setTrackTitle(getString(R.string.no_track));
					stopBlinking();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						// displays/hides playing indicator on appropriate item
						adapter.notifyDataSetChanged();
					}

					return;
				}

				seekBar.setEnabled(true);

				// Duration and position are read only once the service is prepared. Before that
				// the progress resets to 0 and the max keeps its old value.
				if (playerService.isPrepared()) {
					seekBar.setMax(playerService.getDuration());

					// The service's now-playing text replaces the title only when no title view is
					// cached yet or the label holds a placeholder, so an error message shown by a
					// broadcast is not overwritten.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(playerService.getNowPlayingText());
					}

					final int position = playerService.getCurrentPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					final int total = playerService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeFormatter.format(total));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the once-a-second progress chain; progressRunnable keeps reposting
					// itself while the service is playing.
					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L); // 1 second
																		// interval
					}

				} else {
					seekBar.setProgress(0);
				}

				// A drag by the user seeks only when this list is the one in the service, but the
				// time label follows the thumb either way. Programmatic progress changes pass
				// fromUser false and are ignored here.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seek, int progress,
							boolean fromUser) {
						if (fromUser && playerService != null) {
							if (isPlayingThisPlaylist()) {
								playerService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}

					}

					@Override
					public void onStartTrackingTouch(SeekBar seek) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seek) {
					}
				});

				// Final button state comes from the service's playing flag, combined with the
				// this-list check inside updatePlayPauseButtons.
				updatePlayPauseButtons(playerService.isPlaying());

			}

		}

		/**
		 * Asks the manager to write this playlist to PLAYLIST_FILENAME. The list is set as the
		 * manager's current playlist before the intent goes out, so the service saves this list
		 * rather than an older one; completion arrives as PLAYLIST_SAVED.
		 */
		private void savePlaylist() {
	        final Intent intent = new Intent("com.brametix.ringtonesmotorola.Audio431516.PlaylistManager.action.SAVE", null, Audio431516.this, Audio431516_PlaylistManager.class);
	        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
	        Audio431516_PlaylistManager.setCurrentPlaylist(playlist);
	        startService(intent);

	    }

		/**
		 * statusText is updated even when the label can't be found, so the comparisons with the
		 * placeholder stay accurate.
		 */
		private void setTrackTitle(String title) {
			statusText = title;
			if (trackTitleView == null) {
				trackTitleView = (TextView) findViewById(R.id.track_title);
			}

			if (trackTitleView != null) {
				trackTitleView.setText(title);
			}

		}

		/**
		 * True only with a bound cache service and a non-empty file name whose path, as resolved
		 * by the service, exists on disk.
		 */
		private boolean isCachedFilePresent(String fileName) {
			return cacheService != null && fileName != null
					&& fileName.length() > 0
					&& new File(cacheService.getItemPath(fileName)).exists();
		}

		/**
		 * Sets up the screen, then restores saved state, then obtains the playlist. The controls
		 * stub is inflated before any button is looked up, because the buttons live in that
		 * inflated layout.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			broadcastManager = LocalBroadcastManager.getInstance(this);
			// this activity uses a custom layout file,
			// so the title is set manually
			setToolbarTitle(R.string.Audio431516_activity_title);

			// copy in the real music control layout
			final ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout; a null
			// result hides the stub.
			if (controlStub != null) {
				controlStub
						.setLayoutResource(R.layout.music_controls);
				controlStub.setInflatedId(-1);
				View controls = controlStub.inflate();
				if (controls == null) {
					controlStub.setVisibility(View.GONE);
				}

			}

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

			ImageButton prevButton;
			prevButton = (ImageButton) findViewById(R.id.prev);
			if (prevButton != null) {
				prevButton.setOnClickListener(this);
			}

			ImageButton nextButton;
			nextButton = (ImageButton) findViewById(R.id.next);
			if (nextButton != null) {
				nextButton.setOnClickListener(this);
			}

			ImageButton shuffleButton;
			shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
			if (shuffleButton != null) {
				shuffleButton.setOnClickListener(this);
			}

			ImageButton repeatButton;
			repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
			if (repeatButton != null) {
				repeatButton.setOnClickListener(this);
			}

			// recyclerView is assumed to exist from here on; several methods call getAdapter on it
			// without a null check.
			recyclerView = (RecyclerView) findViewById(R.id.recycler);
			recyclerView.setHasFixedSize(true);
			layoutManager = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(layoutManager);
			// The label id is resolved once; the -1 check keeps any value already set.
			if (sourceId == -1) {
				sourceId = AppLabels.getLabelId(this);
			}

			boolean getTrackFromDialog = false;
			// Restores the values written by onSaveInstanceState, under the same keys. A pending
			// lookup item means the playlist load below treats the dialog as active.
			if (savedInstanceState != null) {
				showingTrackInfo = savedInstanceState
						.getBoolean("ShowingTrackInfo");
				lastHtml = savedInstanceState
						.getString("LastBad7Html");
				pendingItem = (AudioItem) savedInstanceState
						.getParcelable("GettingTrackInfo");
				if (pendingItem != null) {
					getTrackFromDialog = true;
				}

				trackInfoTitle = savedInstanceState
						.getString("TrackInfoTitle");
				trackInfoAlbum = savedInstanceState
						.getString("TrackInfoAlbum");
				trackInfoArtist = savedInstanceState
						.getString("TrackInfoArtist");
				trackInfoYear = savedInstanceState
						.getString("TrackInfoYear");
				trackInfoShoutcast = savedInstanceState
						.getString("TrackInfoShoutcast");
				trackInfoDescription = savedInstanceState
						.getString("TrackInfoDescription");
				trackInfoScrollY = savedInstanceState.getInt(
						"TrackInfoScrollY", 0);

				statusText = savedInstanceState
						.getString("StatusText");
				if (statusText != null) {
					setTrackTitle(statusText);
				}

				progressShowing = savedInstanceState
						.getBoolean("StartProgressWhenActionReady");

				needRefresh = savedInstanceState
						.getBoolean("NeedRefreshAction");

				playlistExpandable = savedInstanceState
						.getBoolean("PlaylistIsExpandable");
			}

			// The extras decide auto-play. AutoPlayTrack defaults to -1 (no explicit track), and
			// fromNotification suppresses the play-from-start default.
			boolean openedFromNotification = false;
			final Intent intent = getIntent();
			if (intent != null) {
				autoPlayTrack = intent.getIntExtra(
						"AutoPlayTrack", -1);
				openedFromNotification = intent
						.getBooleanExtra(
								"fromNotification",
								false);
			}

			// Auto-play is armed only on a fresh launch that did not come from the notification,
			// so a rotation never restarts playback.
			autoPlayPending = (savedInstanceState == null && !openedFromNotification);

			// When the manager is idle, an expandable playlist is loaded asynchronously from its
			// saved file and the refresh entry is kept; a non-expandable one is built right away
			// from the resource arrays and shown. While the manager is busy, its pending broadcast
			// will deliver the list.
			if (!Audio431516_PlaylistManager.isLoadingOrExpanding(this)) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio431516_track_types,
						R.array.Audio431516_track_files);
				if (playlistExpandable) {
					// the playlist manager service answers with a broadcast
					needRefresh = true;
					// 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before widening to
					// long. When the info dialog was showing or loading, 0 is passed instead.
					long maxAgeMillis = 1000 * 60 * 60 * 24; // 24 hours
					if (showingTrackInfo || getTrackFromDialog) {
						maxAgeMillis = 0;
					}

					loadPlaylist(maxAgeMillis);
				} else {
					// Built from the same folder, arrays and class-name id as expandPlaylist, so
					// either path yields a list isSameAs treats as the same playlist.
					Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
					expander.folder = "Audio431516/playlist_858441_417767_431516";
					Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
									R.array.Audio431516_track_files,
									R.array.Audio431516_track_titles,
									R.array.Audio431516_track_descriptions,
									R.array.Audio431516_track_types);
					resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
					resourceExpander.shuffleMode = getSavedShuffleMode();
					resourceExpander.repeatMode = getSavedRepeatMode();
					resourceExpander.id = this.getClass().getName();
					playlist = resourceExpander.build();
					refreshAdapter();
				}

			} else {
				// On recreation the restored flags are kept; only a fresh start recomputes
				// expandability while the manager is busy.
				if (savedInstanceState == null) {
					playlistExpandable = Playlist.isExpandable(this,
							R.array.Audio431516_track_types,
							R.array.Audio431516_track_files);
					needRefresh = playlistExpandable;
				}

				// An expand already in progress shows the spinner now; the PLAYLIST_EXPANDED or
				// error broadcast hides it.
				if (Audio431516_PlaylistManager.isExpanding(this)) {
					// the service is still expanding,
					// a broadcast will follow
					showRefreshProgress();
				}

			}

			// The volume keys adjust the music stream while this screen is in front.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				displayRotation = display.getRotation();
			}

			// -1 makes applyThemeColors take the toolbar theme's text colour; onToolbarSwatchReady
			// may later replace it.
			applyThemeColors(-1);
		}

		/**
		 * Stores the list position and playback state whenever the activity leaves the foreground.
		 */
		@Override
		protected void onPause() {
			super.onPause();
			savePlaybackState();

			retainingInstance = false;
		}

		/**
		 * Cancels any running info lookup and drops the service reference; unbinding has already
		 * happened in onStop.
		 */
		@Override
		protected void onDestroy() {
			if (pendingTask != null) {
				pendingTask.cancel(true);
				pendingTask = null;
			}

			pendingItem = null;

			// onServiceDisconnected keeps the reference, so it is cleared here.
			playerService = null;

			super.onDestroy();
		}

		@Override
		protected void onUserLeaveHint() {
		}

		/**
		 * Marks that the activity is being recreated for a configuration change; onPause clears
		 * the mark.
		 */
		@Override
		public Object onRetainCustomNonConfigurationInstance() {
			retainingInstance = true;
			return super.onRetainCustomNonConfigurationInstance();
		}

		@Override
		public void onBackPressed() {
			super.onBackPressed();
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
		 * Saves the pending lookup item, the info dialog fields, the refresh flags and the title,
		 * all read back in onCreate under the same keys.
		 */
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);

			if (pendingItem != null) {
				outState.putParcelable("GettingTrackInfo",
						pendingItem);
			}

			outState.putString("LastBad7Html", lastHtml);
			outState.putBoolean("ShowingTrackInfo",
					showingTrackInfo);
			// The scroll offset is read from the live dialog only while it is showing; otherwise
			// no offset is stored and the restore uses getInt's default of 0.
			if (showingTrackInfo && trackInfoView != null) {
				final View view = trackInfoView
						.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY",
							trackInfoScrollY);
				}

			}

			outState.putString("TrackInfoTitle", trackInfoTitle);
			outState.putString("TrackInfoAlbum", trackInfoAlbum);
			outState.putString("TrackInfoArtist",
					trackInfoArtist);
			outState.putString("TrackInfoYear", trackInfoYear);
			outState.putString("TrackInfoShoutcast",
					trackInfoShoutcast);
			outState.putString("TrackInfoDescription",
					trackInfoDescription);

			outState.putBoolean("StartProgressWhenActionReady",
					progressShowing);
			outState.putBoolean("NeedRefreshAction", needRefresh);
			outState.putBoolean("PlaylistIsExpandable",
					playlistExpandable);

			outState.putString("StatusText", statusText);
		}

		/**
		 * The share action is kept as an always-shown icon or removed, following shareVisible. The
		 * refresh entry is kept only for expandable playlists, and a spinner requested before the
		 * menu existed is shown now.
		 */
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			final MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.audio_list_options_menu,
					menu);
			if (shareVisible) {
				MenuItem share = menu.findItem(R.id.share);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					if (share != null) {
						share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						share.setIcon(R.drawable.ic_share_black_24dp);
					}

				}

			} else {
				// hide
				menu.removeItem(R.id.share);
			}

			if (needRefresh) {
				refreshItem = menu.findItem(R.id.refresh);
				if (progressShowing) {
					showRefreshProgress();
				}

			} else {
				refreshItem = null;
				menu.removeItem(R.id.refresh);
			}

			// Finishes through the base class overload that takes the inflater, passing false as
			// its last argument.
			return super.onCreateOptionsMenu(inflater, menu, false);
		}

		@Override
		public void onDelayedAdLoad() {
			super.onDelayedAdLoad();

			AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		}

		/**
		 * Handles the toolbar menu. Entries that set handled return true at once; all other items,
		 * including the two shuffle entries, are also passed to the base class.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean handled = false;
			switch (item.getItemId()) {
			// Refresh saves the scroll position and state first, then rebuilds the list from its
			// resources.
			case R.id.refresh:
				savePlaybackState();

				expandPlaylist();

				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;

				break;

			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();

				handled = true;
				break;

			// Shares what is playing. A prepared service supplies its now-playing text plus the
			// uri when the item is remote, even if it is playing another list. Otherwise the
			// playlist's current item is described. With nothing at all, the app label is shared.
			case R.id.share:
				String message = "";

				// The placeholder title is skipped so the shared text never says the app is
				// playing "no track".
				if (playerService != null && playerService.isPrepared()) {
					String nowPlaying = playerService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = playerService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}

						message += currentItem.uri;
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Reached only when no prepared service exists and the list has a current
					// track.
					message = describeItem(playlist.getCurrentItem());
				}

				// An empty message falls back to the listening_to text with the app label.
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							AppLabels.getLabel(this, sourceId));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);

				handled = true;
				break;

			// Same effect as the toolbar button, but with no toast.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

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

			case R.id.stop:
				if (playerService != null) {
					startService(new Intent(playerService.getStopAction(), null,
							this, playerService.getClass()));
				}

				handled = true;
				break;

			default:
				break;

			}

			// Items this method did not handle go to the base class; anything it neither handled
			// nor passed on returns false.
			if (!handled) {
				if (super.onOptionsItemSelected(item)) {
					return true;
				}

			} else {
				return true;
			}

			return false;
		}

		/**
		 * Checks the radio entries that match the saved shuffle and repeat modes each time the
		 * menu opens, before the base class prepares the rest.
		 */
		@Override
		public boolean onPrepareOptionsMenu(Menu menu) {
			// check the current modes in their submenus
			MenuItem shuffleMenuItem = menu
					.findItem(R.id.shuffle_mode);
			if (shuffleMenuItem != null) {
				SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
				if (shuffleMenu != null) {
					// Only two shuffle states exist in the menu, so anything other than SEQUENTIAL
					// checks shuffle_mode_on.
					MenuItem menuItem = shuffleMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
							? R.id.shuffle_mode_off
							: R.id.shuffle_mode_on);
					if (menuItem != null) {
						menuItem.setChecked(true);
					}

				}

			}

			MenuItem repeatMenuItem = menu
					.findItem(R.id.repeat_mode);
			if (repeatMenuItem != null) {
				SubMenu repeatMenu = repeatMenuItem.getSubMenu();
				if (repeatMenu != null) {
					// OFF and any unexpected mode both check repeat_mode_off.
					final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
					int itemId = R.id.repeat_mode_off;
					switch (repeatMode) {
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case OFF:
					default:
						break;

					}

					MenuItem menuItem = repeatMenu.findItem(itemId);
					if (menuItem != null) {
						menuItem.setChecked(true);
					}

				}

			}

			return super.onPrepareOptionsMenu(menu);
		}

		/**
		 * Dispatches a context-menu choice by group, using the item id as the playlist position.
		 * Cases that break instead of returning still end with true. Unknown groups and an id of
		 * -1 go to the base class.
		 */
		@Override
		public boolean onContextItemSelected(MenuItem item) {
			final int itemId = item.getItemId();
			// itemId will be -1 if user clicks on a non-selectable item
			if (itemId != -1) {
				// Each case reads the position back from the item id set in
				// onCreateTrackContextMenu.
				switch (item.getGroupId()) {
				// Only records the item and opens the progress dialog; onPrepareDialog for that
				// dialog starts the actual lookup.
				case GROUP_TRACK_INFO: {
					if (playlist != null) {
						AudioItem clickedItem = playlist.getItem(itemId);
						if (clickedItem != null) {
							clickedItem.type.isLiveStream();

							pendingItem = clickedItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}

					}

					break;
				}

				// Shares the chosen row using describeItem, with the app label as the fallback. A
				// missing playlist or item shows a toast instead of the share sheet.
				case GROUP_SHARE_TITLE: {
					if (shareAllowed) {
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem clickedItem = playlist.getItem(itemId);
							if (clickedItem != null) {
								String message = describeItem(clickedItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to,
											AppLabels.getLabel(this,
													sourceId));
								}

								shareIntent = new Intent(
										android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(
										android.content.Intent.EXTRA_TEXT,
										message);

							} else {
								Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}

						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);

						}

						return true;
					}

					break;
				}

				// The three set-sound cases share one chain: the write-settings grant first, then
				// the storage permission, then setRingtoneFromItem. The
				// REQUEST_WRITE_PERMISSION_FOR_* constant chosen here decides the RingtoneManager
				// type at the end.
				case GROUP_SET_RINGTONE:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(
									REQUEST_WRITE_PERMISSION_FOR_RINGTONE,
									itemId);
						} else {
							requestWriteSettingsAndSet(
									REQUEST_WRITE_PERMISSION_FOR_RINGTONE,
									itemId);
						}

						return true;
					}

					break;

				case GROUP_SET_NOTIFICATION:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(
									REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION_SOUND,
									itemId);
						} else {
							requestWriteSettingsAndSet(
									REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION_SOUND,
									itemId);
						}

						return true;
					}

					break;

				case GROUP_SET_ALARM:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(
									REQUEST_WRITE_PERMISSION_FOR_ALARM_SOUND,
									itemId);
						} else {
							requestWriteSettingsAndSet(
									REQUEST_WRITE_PERMISSION_FOR_ALARM_SOUND,
									itemId);
						}

						return true;
					}

					break;

				// Plays a track once it has been downloaded. A play intent carrying the index,
				// playlist id, manager prefix, title and a pending reload intent is wrapped in a
				// PendingIntent and passed to the cache download with autoplay on. Live streams
				// and items that can't be cached are skipped.
				case GROUP_PLAY_FROM_CACHE: {
					if (playlist != null) {
						AudioItem clickedItem = playlist.getItem(itemId);
						if (clickedItem != null && clickedItem.isCacheable()
								&& !clickedItem.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code from IdGenerator.
							// Intents that differ only in extras are otherwise treated as the same
							// PendingIntent, and an earlier one's extras would be reused.
							int requestCode = IdGenerator.next();
							Playlist currentList = playlist;
							String title = clickedItem.title;
							Intent playIntent = new Intent(
									"com.brametix.ringtonesmotorola.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
							playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
							if (currentList != null) {
								playIntent.putExtra(
										"com.brametix.ringtonesmotorola.extra.PLAYLIST_ID",
										currentList.id);
							}

							playIntent.putExtra(
									"com.brametix.ringtonesmotorola.extra.PLAYLIST_MANAGER_PREFIX",
									Audio431516_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra(
										"com.brametix.ringtonesmotorola.extra.TITLE",
										title);
							}

							// The load intent, also wrapped as a PendingIntent, lets the service
							// reload this playlist from PLAYLIST_FILENAME when it starts playback.
							Intent loadIntent = Audio431516_PlaylistManager
									.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra(
									"com.brametix.ringtonesmotorola.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this,
											IdGenerator.next(), loadIntent, 0));
							PendingIntent playService = PendingIntent
									.getService(this, requestCode,
											playIntent, 0);
							// Without a PendingIntent no download is started and an error toast
							// explains why.
							if (playService == null) {
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}

							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent with the autoplay extras.
							if (cacheService != null) {
								cacheService.download(clickedItem.uri,
										false, true, playService);
							} else {
								// service not yet bound, so use an intent
								// instead
								final Intent intent = new Intent(
										"com.brametix.ringtonesmotorola.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.brametix.ringtonesmotorola.extra.FROM_URI",
										clickedItem.uri);
								intent.putExtra(
										"com.brametix.ringtonesmotorola.extra.AUTOPLAY",
										true);
								intent.putExtra(
										"com.brametix.ringtonesmotorola.extra.AUTOPLAY_INTENT",
										playService);
								startService(intent);
							}

							getEventKey();
							getActivityTitleForAnalytics();
						}

					}

					break;
				}

				// Downloads without autoplay, the same way as the play-from-cache case: a direct
				// call when the cache service is bound, a DOWNLOAD intent otherwise.
				case GROUP_DOWNLOAD: {
					if (playlist != null) {
						AudioItem clickedItem = playlist.getItem(itemId);
						if (clickedItem != null
								&& clickedItem.isCacheable()
								&& !clickedItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(clickedItem
										.uri);
								return true;
							} else {
								// service not yet bound, so use an
								// intent instead
								final Intent intent = new Intent(
										"com.brametix.ringtonesmotorola.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI",
										clickedItem.uri);
								intent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY",
										false);

								startService(intent);
								return true;
							}

						}

					}

					break;
				}

				// Cancelling needs the bound cache service; without it the case does nothing and
				// still returns true.
				case GROUP_CANCEL_DOWNLOAD: {
					if (playlist != null && cacheService != null) {
						AudioItem clickedItem = playlist.getItem(itemId);
						if (clickedItem != null) {
							cacheService.cancelDownload(clickedItem.uri);
							return true;
						}

					}

					break;
				}

				// Both groups start the row's track through playTrackAt.
				case GROUP_PLAY:
				case GROUP_CLICK:
					playTrackAt(itemId);
					getEventKey();
					getActivityTitleForAnalytics();
					break;

				// Pauses only when the chosen row is the current track of this playlist in the
				// service, and turns auto-resume off first.
				case GROUP_PAUSE: {
					if (playerService != null && playlist != null) {
						boolean playingThisPlaylist = playlist
								.isSameAs(playerService.getPlaylist())
								&& playlist.isCurrentIndex(itemId);
						if (playingThisPlaylist) {
							playerService.retryCount = 0;
							playerService.setAutoResume(false);

							Intent intent = new Intent(
									playerService.getPauseAction(), null, this,
									playerService.getClass());
							startService(intent);

							return true;
						}

					}

					break;
				}

				case GROUP_STOP: {
					if (playerService != null && playlist != null) {
						boolean playingThisPlaylist = playlist
								.isSameAs(playerService.getPlaylist())
								&& playlist.isCurrentIndex(itemId);
						if (playingThisPlaylist) {
							playerService.retryCount = 0;
							playerService.setAutoResume(false);

							Intent intent = new Intent(
									playerService.getStopAction(), null, this,
									playerService.getClass());
							startService(intent);

							return true;
						}

					}

					break;
				}

				// Deletes the row's cached copy, either directly through the bound service or with
				// a DELETE intent.
				case GROUP_DELETE_CACHE: {
					if (playlist != null) {
						AudioItem clickedItem = playlist.getItem(itemId);
						if (clickedItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(clickedItem.uri);
								return true;
							} else {
								final Intent intent = new Intent(
										"com.brametix.ringtonesmotorola.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.brametix.ringtonesmotorola.extra.FROM_URI",
										clickedItem.uri);

								startService(intent);

								return true;
							}

						}

					}

					break;
				}

				// Resets the saved playback progress of a row to 0. If the row is the current
				// track in the service, playback also seeks to the start. The list is redrawn only
				// when something changed.
				case GROUP_REMOVE_MARK: {
					if (playerService != null && playlist != null) {
						boolean playingThisPlaylist = playlist
								.isSameAs(playerService.getPlaylist())
								&& playlist.isCurrentIndex(itemId);
						boolean markChanged = false;
						if (playingThisPlaylist) {
							playerService.retryCount = 0;
							playerService.setAutoResume(false);
							// The seek happens before the stored progress is reset, so the row and
							// the player both end up at position 0.
							playerService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(
										playlist.getUri(itemId), 0);
							}

							markChanged = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(itemId),
									0);
							markChanged = true;
						}

						if (markChanged) {
							RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null) {
								// displays/hides playing indicator on
								// appropriate item
								adapter.notifyDataSetChanged();
							}

							return true;
						}

					}

					break;
				}

				// Groups not listed above go to the base class, which returns its own result.
				default:
					return super.onContextItemSelected(item);

				}

				// Handled cases that only break reach this line, so every recognised group returns
				// true.
				return true;
			}

			// An id of -1 (a non-selectable item) skips the dispatch.
			return super.onContextItemSelected(item);
		}

		/**
		 * Binds to AudioService and registers the three local receivers, then refreshes the
		 * controls. The null checks keep a receiver from being registered twice, and onStop resets
		 * them.
		 */
		@Override
		protected void onStart() {
			super.onStart();
			// The player type is read again each time the screen becomes visible.
			playerType = PodcastPreferences.getPlayerType(this);

			// The START intent binds with BIND_AUTO_CREATE, so the service is created if it isn't
			// running; onServiceConnected finishes the setup.
			if (!serviceBound && !serviceBindPending) {
				serviceBindPending = true;
				Intent intent = new Intent(
						"com.brametix.ringtonesmotorola.audio.action.START", null, this,
						AudioService.class);
				intent.putExtra(EXTRA_PLAYER_TYPE, 0);
				bindService(intent, playerConnection,
						Context.BIND_AUTO_CREATE);
			}

			// Playback broadcasts are local to the process, so LocalBroadcastManager delivers them
			// without a system-wide receiver.
			if (serviceReceiver == null) {
				IntentFilter intentFilter = new IntentFilter(
						"com.brametix.ringtonesmotorola.broadcast.STATE_CHANGED");
				intentFilter.addAction("com.brametix.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED");
				intentFilter.addAction("com.brametix.ringtonesmotorola.broadcast.POSITION_CHANGED");
				intentFilter.addAction("com.brametix.ringtonesmotorola.broadcast.TRACK_CHANGED");
				intentFilter.addAction("com.brametix.ringtonesmotorola.broadcast.ERROR");
				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

				serviceReceiver = new AudioServiceReceiver();
				if (serviceReceiver != null) {
					broadcastManager.registerReceiver(serviceReceiver,
							intentFilter);
				}

			}

			if (ringtoneReceiver == null) {
				IntentFilter intentFilter = new IntentFilter(
						"com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_SET");
				intentFilter.addAction("com.brametix.ringtonesmotorola.SetRingtoneService.ERROR");

				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

				ringtoneReceiver = new SetRingtoneReceiver();
				if (ringtoneReceiver != null) {
					broadcastManager.registerReceiver(ringtoneReceiver,
							intentFilter);
				}

			}

			if (playlistReceiver == null) {
				IntentFilter intentFilter = new IntentFilter(
						"com.brametix.ringtonesmotorola.Audio431516.PlaylistManager.broadcast.PLAYLIST_LOADED");
				intentFilter.addAction("com.brametix.ringtonesmotorola.Audio431516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intentFilter.addAction("com.brametix.ringtonesmotorola.Audio431516.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intentFilter.addAction("com.brametix.ringtonesmotorola.Audio431516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				intentFilter.addAction("com.brametix.ringtonesmotorola.Audio431516.PlaylistManager.broadcast.ERROR");

				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

				playlistReceiver = new PlaylistManagerReceiver();
				if (playlistReceiver != null) {
					broadcastManager.registerReceiver(playlistReceiver,
							intentFilter);
				}

			}

			// Runs before the service connects, so it usually resets the controls until
			// onServiceConnected refreshes them.
			updatePlayerControls();

		}

		/**
		 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
		 * expanding, cancels the cache task, unbinds, unregisters the receivers, drops cached
		 * views and hides the spinner.
		 */
		@Override
		protected void onStop() {
			super.onStop();

			if (playlistExpandable
					&& !Audio431516_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}

			// The cache task reads this activity's fields, so it is cancelled once the screen
			// stops.
			if (cacheTask != null) {
				cacheTask.cancel(true);
				cacheTask = null;
			}

			// Unbinding only when bound keeps the pair of flags consistent for the next onStart.
			if (serviceBound) {
				unbindService(playerConnection);
				serviceBound = false;
				serviceBindPending = false;
			}

			if (serviceReceiver != null) {
				broadcastManager.unregisterReceiver(serviceReceiver);
				serviceReceiver = null;
			}

			if (ringtoneReceiver != null) {
				broadcastManager.unregisterReceiver(ringtoneReceiver);
				ringtoneReceiver = null;
			}

			if (playlistReceiver != null) {
				broadcastManager.unregisterReceiver(playlistReceiver);
				playlistReceiver = null;
			}

			// Dropping the seek bar makes a still-queued progressRunnable return without touching
			// it, which ends the update chain.
			trackTitleView = null;

			seekBar = null;

			// Also clears progressShowing, so a restarted screen shows no spinner until another
			// expand starts.
			hideRefreshProgress();
			
		}

		/**
		 * A background colour of -1 leaves the controls bar unchanged; the text colour always goes
		 * through applyThemeColors, where -1 means the toolbar theme's colour.
		 */
		@Override
		protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
			if (backgroundColor != -1) {
				toolbarColor = backgroundColor;
				LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
				if (controls != null) {
					controls.setBackgroundColor(toolbarColor);
				}

			}

			applyThemeColors(textColor);
		}

		/**
		 * Handles the control buttons. Play hands this playlist to the service before starting,
		 * and pause and stop send the matching service actions. Previous and next go through the
		 * service only while it holds this list; otherwise they just move the local index. Shuffle
		 * toggles its mode and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
		 */
		@Override
		public void onClick(View view) {
			if (view == null) {
				return;
			}

			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (playerService != null) {
					// the service must get our playlist before the play intent
					playerService.setPlaylist(playlist);

					playerService.retryCount = 0;

					final Intent intent = new Intent(
							playerService.getPlayAction(), null, this,
							playerService.getClass());
					// The current index, or 0 without a playlist, tells the service where to
					// start.
					intent.putExtra(EXTRA_TRACK_INDEX,
							(null != playlist ? playlist.getCurrentIndex() : 0));
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);

					startService(intent);

					getEventKey();
					getActivityTitleForAnalytics();
				}

			} else if (viewId == R.id.pause) {
				if (playerService != null) {
					Intent intent = new Intent(playerService.getPauseAction(),
							null, this, playerService.getClass());
					startService(intent);
				}

			} else if (viewId == R.id.stop) {
				if (playerService != null) {
					Intent intent = new Intent(playerService.getStopAction(),
							null, this, playerService.getClass());
					startService(intent);
				}

			} else if (viewId == R.id.prev) {
				// While another list plays, the change stays local: the list's current index moves
				// and the rows redraw, without touching playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							playerService.getPreviousAction(), null, this,
							playerService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

				}

			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(playerService.getNextAction(),
							null, this, playerService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						// MANUAL marks the move as user-initiated.
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

				}

			} else if (viewId == R.id.indicator_shuffle) {
				// The next mode comes from the saved value, so the button and the menu stay in
				// step.
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}

			} else if (viewId == R.id.indicator_repeat) {
				// Each press moves to the next repeat mode and toasts the new one.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;

				}

			}

		}

		/**
		 * Negative positions, such as a row with no position, are ignored.
		 */
		@Override
		public void onTrackClick(int position) {
			if (position < 0) {
				return;
			}

			playTrackAt(position);

			getEventKey();
			getActivityTitleForAnalytics();
		}

		/**
		 * When the activity returns from the background, an expandable playlist is refreshed
		 * according to the manager's recorded status: EXPANDED triggers a new expand and SAVED a
		 * reload with a one-day age limit. Other statuses change nothing.
		 */
		@Override
		protected void onRestart() {
			super.onRestart();
			if (playlistExpandable) {
				AdManager.resume();
				PlaylistStatus status = Audio431516_PlaylistManager
						.readStatus(this);
				// PlaylistStatus is read from the manager, so this reflects work done while the
				// screen was stopped.
				if (status == PlaylistStatus.EXPANDED) {
					expandPlaylist();
				} else if (status == PlaylistStatus.SAVED) {
					long maxAgeMillis = 1000 * 60 * 60 * 24; // one day
					loadPlaylist(maxAgeMillis);
				}

			}

		}

		/**
		 * Fills the info dialog from the trackInfo fields, or starts the lookup when the progress
		 * dialog is shown. Each section has a heading, a divider and a text view, all three hidden
		 * when its text is empty. The lookup path depends on the item: live stream, asset, or
		 * other file.
		 */
		@Override
		protected void onPrepareDialog(int id, Dialog dialog) {
			super.onPrepareDialog(id, dialog);

			if (id == DIALOG_TRACK_INFO) {
				View headerView;
				View lineView;
				TextView textView;
				int resId;

				// Filling only while showingTrackInfo is set keeps a dialog that is being
				// dismissed from being refilled.
				if (showingTrackInfo && trackInfoView != null) {
					textView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							resId = R.string.track_has_no_title;
							textView.setText(getString(resId));
						}

					}

					// Artist section: visible with its heading and divider only when there is
					// artist text. Album, year, stream info and description follow the same
					// pattern.
					headerView = trackInfoView
							.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null)
							&& (trackInfoArtist.length() > 0)) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}

					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}

					}

					headerView = trackInfoView
							.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null)
							&& (trackInfoAlbum.length() > 0)) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}

					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}

					}

					headerView = trackInfoView
							.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}

					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}

					}

					// Stream info is set only by showTrackInfo; local tracks pass "" so this
					// section is hidden for them.
					headerView = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null)
							&& (trackInfoShoutcast.length() > 0)) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}

					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}

					}

					// The description also restores the saved scroll offset once layout has
					// happened.
					headerView = trackInfoView
							.findViewById(R.id.description_heading);
					lineView = trackInfoView
							.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if ((trackInfoDescription != null)
							&& (trackInfoDescription.length() > 0)) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting defers the scroll until after layout, when the content
								// height is known and scrollTo can reach the saved offset.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}

						}

					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}

					}

				}

			} else if (id == DIALOG_GETTING_TRACK_INFO) {
				// The item was stored by onContextItemSelected or restored from the saved state.
				AudioItem item = pendingItem;
				if (item != null) {
					// Live streams use the network metadata task, unless the stream is the one
					// whose lookup last failed, in which case the basic info is shown at once.
					if (item.type.isLiveStream()) {
						String uri = item.uri;
						// A stream that passes this check gets a new lookup, and the task is
						// stored so the progress dialog's cancel can stop it.
						if (isNewHtml(uri)) {
							pendingItem = item;

							ShoutcastInfoCallback callback = new ShoutcastInfoCallback(item);
							ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
							pendingTask = task;
							task.execute(new String[] { uri });

						} else {
							// same stream as last time, show the basic info
							showTrackInfo(item, ShoutcastMetadata.empty());

						}

					} else {
						// local track
						pendingItem = item;

						LocalInfoCallback callback = new LocalInfoCallback(item);
						// Assets are opened from the app package, under the playlist folder when
						// one is set, and the descriptor goes to the metadata task.
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(callback);
							pendingTask = task;

							try {
								String playableUri = item.uri;
								String folder = (this.playlist != null) ? this.playlist.folder : null;
								// Example: folder "F" and uri "a.mp3" open the asset "F/a.mp3"; a
								// null or empty folder opens "a.mp3" as it is.
								if (folder != null && !"".equals(folder)) {
									playableUri = folder + "/" + playableUri;
								}

								AssetFileDescriptor descriptor = getAssets().openFd(playableUri);
								task.execute(new AssetFileDescriptor[] { descriptor });
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new AssetLoadFailure(item));
								}

							}

						} else {
							// Any other item is read by TrackInfoLoader using its uri.
							TrackInfoLoader task = new TrackInfoLoader(callback);
							pendingTask = task;
							task.execute(new String[] { item.uri });

						}

					}

				} else {
					// With no pending item, the posted NoItemFailure closes the progress dialog
					// and shows a toast.
					if (handler != null) {
						handler.post(new NoItemFailure());
					}

				}

			}

		}

		/**
		 * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView for
		 * onPrepareDialog, and OK or cancel clear showingTrackInfo. Cancelling the progress dialog
		 * stops the lookup.
		 */
		@Override
		protected Dialog onCreateDialog(int id) {
			AlertDialog.Builder builder;
			ProgressDialog progressDialog;

			switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated once per dialog instance; showDialog reuses the dialog until
				// removeDialog discards it.
				trackInfoView = inflater.inflate(
						R.layout.audio_track_info, null);

				builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										showingTrackInfo = false;

									}
								})

						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;

							}
						});

				return builder.create();
			case DIALOG_GETTING_TRACK_INFO:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// A cancel while a task is pending cancels it, clears the pending state and
				// removes the dialog, so the next showDialog builds a fresh one.
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (pendingTask != null) {
									pendingTask.cancel(true);
									pendingTask = null;
									pendingItem = null;

									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}

							}
						});

				return progressDialog;
			default:
				break;

			}

			return super.onCreateDialog(id);
		}

		// receives the metadata of a live stream
		private final class ShoutcastInfoCallback implements ShoutcastMetadataTask.DialogCallback {
			private final AudioItem item;

			ShoutcastInfoCallback(AudioItem item) {
				this.item = item;
			}

			@Override
			public void onMetadata(ShoutcastMetadata metadata) {
				// Shows the stream info; the metadata object may be the empty instance, which
				// shows only the title.
				showTrackInfo(item, metadata);
			}

			@Override
			public void onError(String url, int code) {
				// Recording the url makes isNewHtml return false for this stream, so the next info
				// request skips the network lookup.
				lastHtml = url;
			}
		}

		// receives the tags of a local track
		private final class LocalInfoCallback implements TrackInfoCallback {
			private final AudioItem item;

			LocalInfoCallback(AudioItem item) {
				this.item = item;
			}

			@Override
			public void onTrackInfo(TrackInfo info) {
				// Tags that can't be read (info null) leave album, artist and year empty.
				TrackInfo tags = info != null ? info : new TrackInfo();
				// Tags that can't be read arrive as null and become an empty TrackInfo, so the
				// dialog falls back to the item's own title and description.
				String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
				pendingTask = null;
				pendingItem = null;
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				// The tag title wins when non-empty; otherwise the playlist title is used.
				trackInfoTitle = title != null && title.length() > 0 ? title
						: item.title;
				trackInfoAlbum = album;
				trackInfoArtist = artist;
				trackInfoYear = year;
				trackInfoShoutcast = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			}
		}

		// the asset could not be opened, so only the basic info is shown
		private final class AssetLoadFailure implements Runnable {
			private final AudioItem item;

			AssetLoadFailure(AudioItem item) {
				this.item = item;
			}

			@Override
			public void run() {
				showTrackInfo(item, ShoutcastMetadata.empty());
			}
		}

		// with no item to look up, the progress dialog closes and a toast says so
		private final class NoItemFailure implements Runnable {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				Toast.makeText(Audio431516.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Reconciles the cache service's records with the files on disk and with the player's
		 * state, off the main thread, and then redraws the list if anything changed. activity must
		 * be assigned before execute, because doInBackground dereferences it.
		 */
		final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
			Audio431516 activity;

			@Override
			protected Boolean doInBackground(Void... params) {
				// true if the cache state of any list item changed
				boolean changed = false;

				// Only runs with a playlist and a bound cache service; otherwise it reports no
				// change.
				Playlist list = activity.playlist;
				if (list != null && activity.cacheService != null) {
					final boolean cachingEnabled = CacheSettings
							.isCacheEnabled();
					final boolean prefAutoDownloads = CacheSettings
							.isAutoDownloadEnabled();

					if (activity.playerService != null) {
						boolean playingThisPlaylist = activity.playlist
								.isSameAs(activity.playerService.getPlaylist());
						// When another list is playing, the empty item stands in for the current
						// item, so no row here is treated as playing.
						AudioItem currentItem = playingThisPlaylist ? activity.playerService
								.getCurrentItem() : AudioItem.empty();
						int radioCount = activity.playlist.size();
						// isCancelled is checked on every pass, so a cancel from onStop stops the
						// loop promptly.
						for (int i = 0; i < radioCount && !isCancelled(); i++) {
							AudioItem item = activity.playlist.getItem(i);
							if (item == null) {
								continue;
							}

							String itemPath = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.cacheService
									.hasItem(itemPath)) {
								CacheItem cacheItem = activity.cacheService
										.getCacheItem(itemPath);

								// A cached record loses its flag when caching is off or its file
								// is gone. A downloaded record gains the flag if its file exists
								// and otherwise falls back to NONE.
								if (cacheItem.cached) {
									if (!(cachingEnabled && activity
											.isCachedFilePresent(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(
												itemPath, false);
										changed = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Example: a DOWNLOADED item whose file exists with caching on
									// is flagged cached; if the file was deleted, its state
									// becomes NONE.
									if (cachingEnabled && activity
											.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(
												itemPath, true);
									} else {
										activity.cacheService.setItemState(
												itemPath, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-downloads on, queued items that can be cached start
								// downloading. PLAYING or STREAMING marks left on rows that are no
								// longer current become STOPPED.
								if (prefAutoDownloads && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()
											&& !item.type.isLiveStream()) {
										activity.cacheService.startDownload(item
												.uri);
									}

								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrentItem)) {
									// Clears a playing mark left on a row that is no longer the
									// current track.
									activity.cacheService.setItemState(
											itemPath, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Only the row that is the current track on this list goes on to the
							// live-state update.
							if (!playingThisPlaylist || !isCurrentItem) {
								continue;
							}

							// The live state is STREAMING or PLAYING while playing and PAUSED
							// while paused; any other player state leaves the row unchanged.
							CacheItem.CacheState state;
							if (activity.playerService.isPlaying()) {
								if (activity.playerService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}

							} else {
								if (!activity.playerService.isPaused()) {
									continue;
								}

								state = CacheItem.CacheState.PAUSED;
							}

							activity.cacheService.setItemState(itemPath,
									state);
							changed = true;

						}

					} else {
						// Without a player service only the disk check runs, and rows keep their
						// playing marks.
						int radioCount = activity.playlist.size();
						for (int i = 0; i < radioCount && !isCancelled(); i++) {
							AudioItem item = activity.playlist.getItem(i);
							if (item == null) {
								continue;
							}

							String itemPath = item.uri;

							if (activity.cacheService
									.hasItem(itemPath)) {
								CacheItem cacheItem = activity.cacheService
										.getCacheItem(itemPath);

								// A cached row whose file is still present with caching on needs
								// no change; otherwise its flag is cleared.
								if (cacheItem.cached) {
									if (cachingEnabled && activity
											.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}

									activity.cacheService.setItemFlag(
											itemPath, false);
								} else {
									// Rows that are neither cached nor DOWNLOADED are left alone.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (cachingEnabled && activity
											.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(
												itemPath, true);
									} else {
										activity.cacheService.setItemState(
												itemPath, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				} else if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}

				return Boolean.valueOf(changed);
			}

			@Override
			protected void onCancelled() {
			}

			@Override
			protected void onPostExecute(Boolean changed) {
				// A cancelled task skips the redraw, since its activity may already have stopped.
				if (isCancelled()) {
					return;
				}

				// The redraw happens only when some record changed and the recycler view still
				// exists.
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						// displays/hides the cache indicator
						// on cached/non-cached items
						adapter.notifyDataSetChanged();
					}

				}

			}

		}


}
