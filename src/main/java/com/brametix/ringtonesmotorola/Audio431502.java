/*
 * Shows a list of audio tracks in a RecyclerView, plays them through a bound AudioService, and
 * from each row's context menu sets a track as ringtone, notification or alarm sound, shares it,
 * shows its details or manages its download. onCreate either builds the playlist from string-array
 * resources or asks Audio431502_PlaylistManager to load or expand it; the manager's local
 * broadcasts then hand the result back through PlaylistManagerReceiver. Once bound,
 * playerConnection reconciles this activity's playlist with the service's, and
 * AudioServiceReceiver keeps the title, seek bar and play/pause buttons in step with the service's
 * state broadcasts. Shuffle and repeat modes are stored in a shared preferences file and copied
 * onto both playlists. The binding and the three receivers are set up in onStart and released in
 * onStop.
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
 * Main app activity.
 */
public class Audio431502 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.ContextMenuListener {

    private static boolean debug = true;

    /**
     * Shared by every instance of this activity; isParentReachable passes it this activity and the
     * "material" key to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Ids of the two managed dialogs. showDialog builds each one once through onCreateDialog and
     * then calls onPrepareDialog before every show, so the per-show work (filling the info view,
     * starting the lookup) lives in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /** Background color of the music controls, from the toolbar swatch. */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and several places compare
     * it with the no_track string to decide whether the title may be overwritten or blanked.
     */
    private String statusText;

    // Player

    private AudioService audioService;

    /**
     * Non-null only between onStart and onStop; onStart registers a receiver only when this is
     * null, which keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Cache

    private boolean cacheServiceBound;

    private AudioCacheService cacheService;

    /**
     * Registered in onStart for the ringtone-set and error broadcasts from SetRingtoneService, and
     * unregistered and nulled in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Playlist manager broadcast receiver. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Local broadcast manager. */
    private LocalBroadcastManager localBroadcastManager;

    /** Cache sync task. */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog, inflated once in onCreateDialog. onPrepareDialog
     * fills its rows and onSaveInstanceState reads its scroll position, so both need it to be the
     * view of the live dialog.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info text. showTrackInfo resets it to 0 for each new
     * track, onSaveInstanceState stores it only while the dialog shows, and onPrepareDialog
     * scrolls back to it after layout.
     */
    int trackInfoScrollY;

    /**
     * Texts shown in the track info dialog, filled by setTrackInfo and written into the saved
     * state so a recreated dialog shows the same values. A null or empty value hides that row in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched. It is set before DIALOG_PROGRESS is shown, read by
     * onPrepareDialog to start the lookup, saved as a Parcelable across recreation, and cleared by
     * showTrackInfo, by cancelling the progress dialog, by a failed asset open and in onDestroy.
     */
    AudioItem pendingTrackInfoItem;

    /** Task that gets track information for the track info dialog. */
    TrackInfoTask trackInfoTask;

    /** Shoutcast URL that failed when getting track information. */
    volatile String lastBadHtml;

    /** State of playlist refresh. */
    private boolean playlistIsExpandable;

    /** Flag to auto-play the first track in the playlist. */
    private boolean autoPlayPending;

    private boolean configChanging;

    // Views

    protected RecyclerView recyclerView;
    /**
     * Kept so saveListState can read the first visible row and refreshPlaylistView can scroll back
     * to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu. It is null until onCreateOptionsMenu runs, and stays
     * null when no refresh action is needed, in which case startRefreshAnimation only records
     * progressPending.
     */
    private MenuItem refreshMenuItem;

    // Options menu item states

    private boolean progressPending;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu uses it to keep or remove the
     * refresh item, and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the info dialog's OK or cancel handler clears it. It is saved
     * across recreation and also makes onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;

    // State

    /**
     * The list of audio tracks being displayed, which is also the set
     * of tracks to be played in forward or reverse order.
     */
    private Playlist playlist;

    /** Task that loads the app's saved playlist into the app's state. */
    private PlaylistLoadTask cacheTask;

    /**
     * Player control views, found lazily with findViewById. onStop clears seekBar and
     * trackTitleView so they are looked up again after a restart; a null result is tolerated
     * everywhere they are used.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Starts at -1 and is filled once in onCreate from AppLabels.getLabelId; both share paths pass
     * it to AppLabels.getLabel to build the fallback text.
     */
    int defaultColor = -1;

    // Runtime permission request code

    private int permissionRequestCode = -1;

    /**
     * Row index waiting on a permission grant, paired with permissionRequestCode. Both are set
     * when a request starts and reset to -1 once it is resolved, declined or cancelled, so -1 in
     * either means nothing is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast instance, created on first use by showToast and then given new text for each
     * message.
     */
    private Toast toast = null;

    // Colors

    private int activeColor = -536870913;

    /**
     * Tint for the shuffle and repeat icons in their off state. applyToolbarColor derives it from
     * activeColor and the toolbar theme's secondary color, and it starts at the same value as
     * activeColor.
     */
    private int inactiveColor = -536870913;

    /**
     * serviceBinding marks a bind request already issued so onStart does not bind again;
     * serviceBound turns true in onServiceConnected. onStop clears both when it unbinds an
     * established connection.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Settings menu item preferences

    /** Can set ringtones */
    private boolean ringtoneEnabled = true;

    /** Can set notification sounds */
    private boolean notificationEnabled = true;

    /** Can set alarm sounds */
    private boolean alarmEnabled = true;

    /** Can share from the context menu */
    private boolean shareEnabled = true;

    /** Can share from the options menu */
    private boolean shareMenuEnabled = true;

    /** Current visibility state of the blinking current time view. */
    private boolean titleBlinkVisible = false;

    /**
     * Created with the activity on the main thread. showTrackInfo and the asset-failure path post
     * to it so dialog changes happen on that thread after the current callback has returned.
     */
    private final Handler handler = new Handler();

    // Display rotation, for detecting orientation changes.

    private int displayRotation = -1;

    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once,
     * either by onServiceConnected or by refreshPlaylistView, whichever first runs with both a
     * playlist and a bound service.
     */
    int autoPlayTrackIndex = -1;

    /** App player service connection, for binding to the underlying service
     * that provides audio functionality. */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() can yield null, which is why every use of audioService below is
            // guarded.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, title and buttons from the service before the playlists are
            // reconciled, so the screen reflects the service even when no playlist exists yet.
            updatePlaybackUi();

            // Enable title blinking in the UI if the service is paused.

            if (audioService != null && isCurrentPlaylistPlaying() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTitleBlink();
            }

            // Nothing is reconciled until the activity has a playlist; when it arrives later,
            // PlaylistManagerReceiver and refreshPlaylistView do the equivalent work.
            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // Three cases: the service holds a non-empty list that isSameAs this one (adopt
                // the service's object so both share index and state), a non-empty different list
                // (leave both alone so the service keeps playing its own), or an empty or missing
                // list (give it this activity's list).
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // Playlists are the same. Use the audio
                        // service playlist.
                        playlist = audioServicePlaylist;

                        // Resets retryCount and turns off auto-resume so the service does
                        // not resume or start on its own before playTrackAt below decides what to
                        // play.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The audio service has an empty or missing
                    // playlist, so use the app's playlist.
                    audioService.setPlaylist(playlist);

                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track index from the launching intent wins over auto-playing the
                // first track. Both flags are cleared so a later rebind does not play again. It
                // starts only when the service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped()
                    || (audioService.isPaused() && !isCurrentPlaylistPlaying());
                // For example, AutoPlayTrack 3 with the service stopped plays row 3, while the
                // same intent with the service playing this playlist plays nothing; in both cases
                // the index and autoPlayPending are cleared.
                if (autoPlayTrackIndex >= 0) {
                    // Auto-play track at specified index
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }

                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Auto-play first track in the playlist.
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }

                    autoPlayPending = false;
                }
            }

            // Run last so the shuffle and repeat icons are drawn with the final active and
            // inactive tints.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; the audioService reference stays until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /** Service connection to the service that provides audio cache
     * functionality. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.prefetch("Audio431502_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheTask = null;
        }
    };

    /**
     * Each tick of the blinker flips the current time view between visible and invisible.
     * titleBlinkVisible starts false, so the first tick hides the view, and stopTitleBlink forces
     * it back to visible whichever phase it was in.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            // Toggle the current time view
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                    titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Seek bar refresher that reposts itself one second later only while the service reports
     * playing, so after a pause or stop the chain ends on its own. updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // A position of -1 from the service means there is none, and the time label shows
                // 0:00 instead of a formatted value.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(formatTime(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /** Describes an audio item. */
    private String describeTrack(AudioItem audioItem) {
        // Builds "title (artist, album, year)" from whichever parts are non-empty, appends the URI
        // for remote items, and uses the URI alone when there is no title. For example title Song,
        // no artist, album Live and year 1999 gives "Song (Live, 1999)".
        String description = "";
        if (audioItem != null) {
            String name = audioItem.title;
            if (name != null && (name.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && (artist.length() > 0));
                boolean hasAlbum = (album != null && (album.length() > 0));
                boolean hasYear = (year != null && (year.length() > 0));

                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty; a title with none of them is used bare.
                if (hasArtist || hasAlbum || hasYear) {
                    // Additional pieces of information are available.
                    String details = name + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details += year;
                        }
                    } else {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    name = details + ")";
                }
                // Remote items get their URI after a space so the shared text carries the stream
                // address; local items use the name only.
                if (audioItem.isRemote()) {
                    description = (name.length() > 0 ? name + " " : name) + audioItem.uri;
                } else {
                    description = name;
                }
            } else {
                String address = audioItem.uri;
                if (address != null && (address.length() > 0)) {
                    description = audioItem.uri;
                }
            }
        }
        // The description, even when it stayed empty, is always passed through the listening_to
        // format string.
        return getString(R.string.listening_to, description);
    }

    private void requestSetRingtone(int requestCode, int index) {

        // The pair is stored first because the rationale dialog and the permission callback arrive
        // later and read these fields instead of the arguments.
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;

        // A result other than 0 (PERMISSION_GRANTED) means no storage permission yet. The method
        // then either explains first, when the system says a rationale should be shown, or
        // requests directly, and returns; onRequestPermissionsResult finishes the job with the
        // stored index.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {

            // Need runtime permission

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")) {

                String message =
                    getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener =
                    new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog gives the same listener to OK and Cancel, so only
                        // BUTTON_POSITIVE goes on to the system permission request; the negative
                        // button falls into default and drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio431502.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    };

                showConfirmDialog(message, clickListener, cancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                requestCode);
            return;
        }

        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4.

        switch (requestCode) {
            case 1:
                startSetRingtoneService(index, 1);
                break;
            case 2:
                startSetRingtoneService(index, 2);
                break;
            case 3:
                startSetRingtoneService(index, 4);
                break;
            default:
                break;
        }
        // Reached after starting the service directly or for an unknown code, so the pending pair
        // never outlives this call.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void loadPlaylistWithMaxAge(long maxAgeMilliseconds) {
        // Asks the playlist manager service to load the saved JSON playlist, passing the max age
        // through unchanged. The result comes back asynchronously as a PLAYLIST_LOADED,
        // PLAYLIST_NOT_LOADED or ERROR broadcast handled by PlaylistManagerReceiver.
        Intent msgIntent = new Intent("com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.action.LOAD",
            null, this, Audio431502_PlaylistManager.class);
        msgIntent.putExtra(
            "com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME",
            "Audio431502_playlist.json");
        msgIntent.putExtra(
            "com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(msgIntent);
    }

    /** Fills the track info dialog fields from an audio item and its
     * Shoutcast metadata. */
    private void setTrackInfo(AudioItem audioItem, ShoutcastMetadata shoutcastMetadata) {
        // The != test compares object identity with what ShoutcastMetadata.empty() returns, not
        // the contents of the metadata.
        String shoutcastText;
        if ((shoutcastMetadata != null) &&
            (shoutcastMetadata != ShoutcastMetadata.empty())) {
            String nl = System.getProperty("line.separator");

            // With a song title from the stream, the dialog title becomes the item title, a blank
            // line, then the song title; without one it is the item title alone.
            if (shoutcastMetadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + nl + nl + shoutcastMetadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            // A status of 0 reads as offline and any other value as online.
            String status = getString(
                shoutcastMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

            String currentListeners = getString(
                R.string.metadata_current_listeners,
                Integer.valueOf(shoutcastMetadata.currentListeners),
                Integer.valueOf(shoutcastMetadata.uniqueListeners));

            String peakListeners = getString(
                R.string.metadata_peak_listeners, Integer.valueOf(shoutcastMetadata.peakListeners));

            String maxListeners = getString(
                R.string.metadata_max_listeners, Integer.valueOf(shoutcastMetadata.maxListeners));

            String bitrate = getString(
                R.string.metadata_bitrate, Integer.valueOf(shoutcastMetadata.bitrate));

            // Five lines joined with the platform line separator: status, current and unique
            // listeners, peak listeners, maximum listeners, then bitrate.
            shoutcastText = status +
                nl + currentListeners +
                nl + peakListeners +
                nl + maxListeners +
                nl + bitrate;
        } else {
            // Stream did not have metadata.
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = audioItem.artist;
        trackInfoAlbum = audioItem.album;
        trackInfoYear = audioItem.year;
        trackInfoDescription = audioItem.description;
    }

    private void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata shoutcastMetadata) {
        // The task and pending item are cleared because the lookup has finished; the dialog swap
        // is posted to the handler so it runs on the main thread after the calling callback
        // returns.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog entirely, so the next lookup goes
                    // through onCreateDialog again and gets a fresh cancel listener.
                    removeDialog(DIALOG_PROGRESS);

                    setTrackInfo(audioItem, shoutcastMetadata);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isHtmlChanged(audioItem.uri);
                }
            });
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImageButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            // SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL
            // and any other mode reset the drawable and use the inactive tint.
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleImageButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleImageButton.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleImageButton.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleImageButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleImageButton.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void applyShuffleMode(
        Playlist.ShuffleMode shuffleMode, String message) {
        // The mode goes onto the activity playlist and, separately, onto the service's playlist,
        // since the two can be different objects.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Don't shuffle if the app's playlist is different and
                // already shuffled.
                boolean shuffleOK = true;
                // shuffleOK stays true only when hasSameOrder reports that the service list's
                // order differs from the activity list's just shuffled above.
                if (playlist != null) {
                    shuffleOK = !audioServicePlaylist.hasSameOrder(playlist);
                }
                if (shuffleOK) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name under PLAYLIST_MODE and parsed back with valueOf in
                // getShuffleMode, so renaming a ShuffleMode constant would make a stored value
                // throw there. commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            // ONE_TRACK swaps in the repeat-one drawable with the active tint; ALL_TRACKS and OFF
            // share the plain repeat drawable and differ in tint, active versus inactive.
            switch (repeatMode) {
            case OFF:
                repeatImageView.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImageView.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatImageView.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatImageView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatImageView.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatImageView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatImageView.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImageView.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void applyRepeatMode(
        Playlist.RepeatMode repeatMode, String message) {
        // Repeat reaches the service through setRepeatMode rather than by changing the service
        // playlist's field, and the activity playlist's field is set as well.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name under REPEAT_MODE and read back with valueOf in
                // getRepeatMode, the same contract as the shuffle preference.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which must branch on its which argument;
        // cancelListener covers dismissal by back or outside touch, which does not call
        // clickListener.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows either the play or the pause button.
     *
     * @param playing True to show the pause button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A playing service only counts when it holds this activity's playlist, so playback of
        // another playlist still shows the play button here.
        if (playing && (!isCurrentPlaylistPlaying())) {
            playing = false;
        }
        // Each button is looked up only once and cached; after this method exactly one of play and
        // pause is visible, whenever both views exist.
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

    /** Returns true if the cached file with the given name exists. */
    private boolean isCachedFileAvailable(String fileName) {
        // Resolves the name to a path through the cache service and checks the file system, so it
        // touches the disk; CacheSyncTask calls it from its background thread. A null service or
        // null or empty name gives false.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
            new File(cacheService.getItemPath(fileName)).exists();
    }

    private boolean isHtmlChanged(String shoutcastUrl) {
        // True for any non-null URL other than the last one whose Shoutcast fetch failed;
        // onPrepareDialog uses it to skip a repeat fetch for a stream that just failed.
        return (shoutcastUrl != null) &&
            !shoutcastUrl.equals(lastBadHtml);
    }

    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    private void requestWriteSettings(int requestCode, int index) {

        // Same pending-request bookkeeping as requestSetRingtone, but the grant happens on a
        // system settings screen: OK opens it for request code 50, and onActivityResult retries
        // requestSetRingtone with the stored pair when canWriteSettings becomes true.
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent =
                                    new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI makes the settings screen open on this app's
                                // entry.
                                intent.setData(Uri.parse(
                                    "package:com.brametix.ringtonesmotorola"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /** Hands a newly loaded playlist to the audio service, keeping the
     * current track position when the service plays the same playlist. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a new playlist to the service while keeping the service's playing track selected
        // in it. If the service already holds another playlist, identified by isSameAs, it
        // is left unchanged.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // When the service's playlist equals the activity's current one, the index search
                // is skipped and only the playback state is copied below.
                if (!audioServicePlaylist.equals(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is reused only while it still points at the item the
                    // service plays; otherwise the playing item is searched in the new list, by
                    // item and then by URI. For example, index 4 matching the service's item is
                    // applied as 4 to the new list.
                    int playIndex = audioServicePlaylist.getCurrentIndex();
                    if (playIndex == -1 ||
                        !AudioItem.areSame(audioServicePlaylist.getItem(playIndex), audioService.getCurrentItem())) {
                        // Find the service's current track in the new list.
                        AudioItem playTrack = audioService.getCurrentItem();
                        if (playTrack != null) {
                            playIndex = newPlaylist.indexOf(playTrack);
                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOfUri(playTrack.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    // -1 or an index the new list cannot hold leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }
                // The new list takes the service's playback state so it carries the same state the
                // service reports.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, which simply hands it the new
            // one and clears its retry count.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void showToast(String message) {
        // Null and empty messages are ignored, which lets applyShuffleMode and applyRepeatMode
        // receive null from the options menu and change modes silently.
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

    /** Applies the toolbar text color to the player controls. */
    private void applyToolbarColor(int textColor) {

        // Active color.

        if (textColor == -1) {
            // -1 means no text color was supplied: the toolbar theme's text color is used, and
            // when the theme attribute resolves to 0 activeColor keeps its previous value.
            int themeId =
                ThemeUtils.getThemeResId(
                    this,
                    R.attr.toolbar_theme);

            if (themeId != 0) {
                textColor =
                    ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        // Inactive color.

        inactiveColor = activeColor;

        // The inactive color starts equal to the active one and is replaced by the theme's
        // secondary color whenever the toolbar theme resolves.
        int colorThemeId =
            ThemeUtils.getThemeResId(
                this,
                R.attr.toolbar_theme);

        if (colorThemeId != 0) {
            inactiveColor =
                ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, colorThemeId), activeColor);
        }

        // Apply colors.

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        // Transport buttons, title and times take the active color; each view is skipped when the
        // layout lacks it.
        if (playImageView != null) {
            playImageView.setColorFilter(
                activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(
                activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView =
            (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeColor);
        }

        TextView currentTimeTextView =
            (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }
        ImageView rewindImageView = (ImageView) findViewById(R.id.prev);
        if (rewindImageView != null) {
            rewindImageView.setColorFilter(
                activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView forwardImageView = (ImageView) findViewById(R.id.next);
        if (forwardImageView != null) {
            forwardImageView.setColorFilter(
                activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat indicators

        ImageView shuffleImageView =
            (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start with the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon re-tint them per mode afterwards, as updateModeIcons does once the
        // service connects.
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(
                inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(
                inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    private void startSetRingtoneService(int audioIndex, int ringtoneType) {

        // Checks run in order external storage, playlist, index, live stream, then phone; each
        // failure shows a long toast and returns, and only an item passing all of them reaches
        // SetRingtoneService.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(
                this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;

        if (playlist.isValidIndex(audioIndex)) {
            audioItem = playlist.getItem(audioIndex);
        }
        if (audioItem == null) {
            Toast.makeText(
                this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream cannot be set as a ringtone.

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        // Type 1 is the ringtone, as getRingtoneTypeLabel shows; it requires a phone, while
        // notification and alarm sounds are allowed on devices without one.
        if (!hasPhone() && ringtoneType == 1) {
            Toast.makeText(
                this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }

        // The service receives the item itself, the playlist's folder and the numeric type; its
        // outcome comes back as a broadcast to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra(
            "com.brametix.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM",
            audioItem);
        intent.putExtra(
            "com.brametix.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER",
            playlist.folder);
        intent.putExtra(
            "com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE",
            ringtoneType);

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

    private void playTrackAt(int index) {

        // Moves the activity playlist's cursor first so the service, which is handed this playlist
        // below, starts from the same index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView must already be set, as onCreate does. A null adapter, a null item or no
        // bound service leaves the cursor moved but starts nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(index);
        }

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // Playback is requested as a start command carrying the index, so the service also
            // runs as a started service besides being bound.
            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi treat the title as unset and
            // reload it from the service's now-playing text.
            trackTitleView = null;

            // When not yet bound, the same intent is used to bind and onServiceConnected refreshes
            // the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(
                    intent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Sets the current time display.
     *
     * @param currentTime Time in the current track.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;
        // Only 1, 2 and 4 are accepted; any other type throws IllegalArgumentException, so callers
        // must map request codes 1 to 3 onto types first.
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    labelId = R.string.ringtone;
                    break;
                case 2:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the saved state and the
        // no_track comparisons still see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // Rebuilds the playlist from the four resource arrays through the manager service and asks
        // it to save the result. The outcome arrives as PLAYLIST_EXPANDED or an ERROR broadcast,
        // either of which stops the refresh animation started at the end of this method.
        Intent msgIntent = new Intent("com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio431502_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = "Audio431502/playlist_858441_417767_431502";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // The skeleton playlist with folder, modes and id is handed over through the manager's
        // static slot before the service starts, since the intent carries only resource ids and
        // flags.
        Audio431502_PlaylistManager.setCurrentPlaylist(expander.build());

        msgIntent.putExtra(
            "com.brametix.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio431502_track_files);
        msgIntent.putExtra(
            "com.brametix.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio431502_track_titles);
        msgIntent.putExtra(
            "com.brametix.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio431502_track_descriptions);
        msgIntent.putExtra(
            "com.brametix.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio431502_track_types);
        msgIntent.putExtra(
            "com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME",
            "Audio431502_playlist.json");

        msgIntent.putExtra(
            "com.brametix.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(msgIntent);

        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // Does nothing before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }
        // The adapter is built once, with this activity as click and context-menu listener; later
        // calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio431502));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position.

        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            // Scrolls to the row saved by saveListState under listIndex, or row 0 when none was
            // saved.
            int listPosition = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // Same auto-play rule as onServiceConnected: play only when the service is stopped, or
            // paused on another playlist, and consume the request either way. Without a bound
            // service both flags stay set for the connection callback.
            if (autoPlayTrackIndex >= 0) {
                boolean sameAudioPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !sameAudioPlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    // Keep playing.
                    return;
                }
                // Auto-play first track in the Audio431502 playlist.
                boolean sameAudioPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !sameAudioPlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat modes live in this named preferences file, while the list position
        // and playback snapshot go to getPreferences, which is private to this activity class.
        return getSharedPreferences("com.brametix.ringtonesmotorola.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // A stored name that no longer matches a RepeatMode constant makes valueOf throw
        // IllegalArgumentException; a missing key yields OFF.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }
        // If the preferences cannot be found, try getting it from the
        // various playlist sources. If there is no playlist source,
        // return a usable default value.
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // A stored name that no longer matches a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException; a missing key yields SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // If the preferences cannot be found, try getting it from the
        // various playlist sources. If there is no playlist source,
        // return a usable default value.
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void saveListState() {

        // Save the RecyclerView's scroll position
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when no row is fully visible, under
            // listIndex, together with the playlist's state name and current index. Nothing is
            // written while layoutManager is null.
            int topPosition =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == RecyclerView.NO_POSITION) {
                topPosition = 0;
            }
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", topPosition);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // Ignores play state: true whenever the bound service holds a playlist that isSameAs this
        // one, whether playing, paused or stopped. Most UI updates are gated on it so another
        // playlist's playback does not change this screen.
        return (audioService != null) && (playlist != null) &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no runtime WRITE_SETTINGS check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Only a device that reports no phone radio is treated as phoneless.
        return ((telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view as the busy indicator; when the menu is not built
        // yet, progressPending makes onCreateOptionsMenu start it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void stopRefreshAnimation() {
        // Also clears progressPending so a menu created afterwards does not restart the indicator.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call rather than taken from the field, since onStop
        // clears that field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Two outcomes: controls enabled and filled from the service when it holds this
            // playlist, or every control reset to the no-track state otherwise.
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Range, position and total time are read only once the service reports prepared;
                // before that the bar is enabled but left at 0.
                if (audioService.isPrepared()) {

                    // Set the seek range

                    seekBar.setMax(audioService.getDuration());

                    // Show the track's title if possible

                    if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                        // The title is replaced only when unset or still showing no_track, so a
                        // title already set from a broadcast is kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the seek bar

                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    // Update the total track time.

                    int totalTime = audioService.getDuration();
                    setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    // Update the track position periodically
                    if (audioService.isPlaying()) {
                        // Starts progressUpdater, which keeps reposting itself every second while
                        // the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. Only user drags seek, and only while
                // this playlist is the service's, but the time label follows the drag in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(
                        SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update the play and pause buttons.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // The player service is not bound or does not play this
            // activity's playlist.
            seekBar.setEnabled(false);
            // With the service unbound or on another playlist, bar, times, buttons and title are
            // reset and blinking stops.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            // Rows are redrawn so none keeps showing the previous playback state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // The playlist travels through the manager's static current-playlist slot, not the intent,
        // so it is set before startService; the manager answers with PLAYLIST_SAVED or ERROR.
        Intent msgIntent = new Intent("com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.action.SAVE",
            null, this, Audio431502_PlaylistManager.class);
        msgIntent.putExtra(
            "com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME",
            "Audio431502_playlist.json");

        // Pass the current playlist to the service.

        Audio431502_PlaylistManager.setCurrentPlaylist(playlist);

        startService(msgIntent);
    }

    /* BLINKING */

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink() {
        // Stopping needs the view too: the time view is forced visible whichever phase the blink
        // was in, and with no view found yet nothing is stopped.
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes are ignored before the playlist or service is touched.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        // Each item's group id encodes the action and its item id carries the row index, which
        // onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3
        // alarm sound, 4 share.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; a null item still gets the
                // other actions under a generic header.
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone is offered only on a phone.

            if (ringtoneEnabled && hasPhone()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio431502_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettings starts the settings screen with. resultCode is
        // ignored; whether access was granted is read from canWriteSettings, and a retry may still
        // ask for storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Try again.
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestSetRingtone(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 with no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    // setPlaylist runs before the start command so the index in the intent refers
                    // to this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only while it holds this playlist; otherwise
                // they just move this list's cursor and redraw the rows, without starting
                // playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, toasting the
                // new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateTrackContextMenu; an id of -1 is passed to
        // the superclass unhandled.
        int rowIndex = item.getItemId();

        if (rowIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info does no lookup here: it records the item and shows DIALOG_PROGRESS, whose
        // onPrepareDialog starts the background fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(rowIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        // For groups 1 to 3 the group id doubles as the request code. WRITE_SETTINGS is asked for
        // first when not held, then requestSetRingtone handles storage permission.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(1, rowIndex);
                    } else {
                        requestWriteSettings(1, rowIndex);
                    }
                    return true;
                }
                // A disabled type reaches break and the final return true, so the selection is
                // still consumed.
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(2, rowIndex);
                    } else {
                        requestWriteSettings(2, rowIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(3, rowIndex);
                    } else {
                        requestWriteSettings(3, rowIndex);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(rowIndex);
                        if (audioItem != null) {
                            String message = describeTrack(audioItem);
                            // An empty description falls back to the listening_to text built from
                            // the app label, as the options-menu share does.
                            if (message.length() == 0) {
                                message = getString(
                                    R.string.listening_to,
                                    AppLabels.getLabel(this, defaultColor));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(
                                "android.intent.extra.TEXT",
                                message);
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Download then play: the play request is wrapped in a PendingIntent that the cache
            // service fires on completion, and a second PendingIntent that loads the saved
            // playlist rides along in it.
            case 11:
                // Download the track, then play it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowIndex);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each request's PendingIntents
                        // apart from earlier ones, since with flags 0 a matching PendingIntent
                        // would be reused with its old extras.
                        int requestCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String currentTrackName = audioItem.title;

                        Intent intentPlayer =
                            new Intent(
                                "com.brametix.ringtonesmotorola.audio.action.PLAY",
                                null, this, AudioService.class);
                        intentPlayer.putExtra(
                            "com.brametix.ringtonesmotorola.extra.TRACK_INDEX", rowIndex);
                        intentPlayer.putExtra(
                            "com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intentPlayer.putExtra(
                                "com.brametix.ringtonesmotorola.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        intentPlayer.putExtra(
                            "com.brametix.ringtonesmotorola.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio431502_PlaylistManager.getActionPrefix());
                        if ((currentTrackName != null) && !currentTrackName.isEmpty()) {
                            intentPlayer.putExtra(
                                "com.brametix.ringtonesmotorola.extra.TITLE",
                                currentTrackName);
                        }

                        // Pass the intent that loads the playlist to the
                        // player.

                        Intent intentLoadPlaylist =
                            Audio431502_PlaylistManager.createLoadIntent(
                                this,
                                "Audio431502_playlist.json");
                        intentPlayer.putExtra(
                            "com.brametix.ringtonesmotorola.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), intentLoadPlaylist, 0));

                        PendingIntent playIntent = PendingIntent.getService(
                            this,
                            requestCode,
                            intentPlayer,
                            0);

                        // With a bound cache service the download call carries the play intent
                        // directly; otherwise a DOWNLOAD start command asks the service to
                        // autoplay through the same PendingIntent.
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(
                                    audioItem.uri,
                                    false,
                                    true,
                                    playIntent);
                            } else {
                                // Start the cache service and have it play
                                // the track on completion.

                                Intent intent = new Intent(
                                    "com.brametix.ringtonesmotorola.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra(
                                    "com.brametix.ringtonesmotorola.extra.FROM_URI",
                                    audioItem.uri);
                                intent.putExtra(
                                    "com.brametix.ringtonesmotorola.extra.AUTOPLAY", true);
                                intent.putExtra(
                                    "com.brametix.ringtonesmotorola.extra.AUTOPLAY_INTENT",
                                    playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(
                            this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                // Download the track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowIndex);

                    // Only cacheable, non-live items are downloaded; any other row reaches break
                    // and is still reported handled.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri);
                            return true;
                        }
                        Intent intent =
                            new Intent(
                                "com.brametix.ringtonesmotorola.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(
                            "com.brametix.ringtonesmotorola.extra.FROM_URI",
                            audioItem.uri);
                        // The cache is not to play the track on completion.
                        intent.putExtra(
                            "com.brametix.ringtonesmotorola.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancel the download.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(rowIndex);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            // Both groups simply play the row.
            case 15:
                playTrackAt(rowIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the row that is current in the playlist the service
            // holds; any other row is left alone.
            case 16:
                // Pause the current track.
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                // Stop the current track.
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // For the service's current row this seeks to 0 and clears cached progress; for any
            // other row it only clears cached progress, which needs the cache service.
            case 18:
                // Restart the track from the beginning.
                if ((audioService != null) && (playlist != null)) {
                    boolean reset = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(rowIndex), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(rowIndex), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Delete the downloaded track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowIndex);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent intent =
                            new Intent(
                                "com.brametix.ringtonesmotorola.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(
                            "com.brametix.ringtonesmotorola.extra.FROM_URI",
                            audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Unknown groups go to the superclass; every handled case ends in true whether or not
            // anything was done.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio431502_activity_title);

        // Media player.

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // NO_ID leaves the inflated root with the id from its own layout, and a failed inflate
        // hides the stub.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Control buttons all route to this activity's onClick, which dispatches on the view id; a
        // view missing from the layout is skipped.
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

        ImageButton backImageButton = (ImageButton) findViewById(R.id.prev);
        if (backImageButton != null) {
            backImageButton.setOnClickListener(this);
        }

        ImageButton forwardImageButton = (ImageButton) findViewById(R.id.next);
        if (forwardImageButton != null) {
            forwardImageButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicatorImageButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImageButton != null) {
            shuffleIndicatorImageButton.setOnClickListener(this);
        }

        ImageButton repeatIndicatorImageButton =
            (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImageButton != null) {
            repeatIndicatorImageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppLabels.getLabelId(this);
        }

        boolean isShowingTrackInfo;

        // Restores the dialog and menu state written by onSaveInstanceState. An unfinished info
        // lookup (GettingTrackInfo) also counts as showing info, which makes the load below use a
        // zero max age.
        if (savedInstanceState != null) {

            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            // These keys must match onSaveInstanceState exactly, including LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                isShowingTrackInfo = true;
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isShowingTrackInfo = false;
        }

        Intent intent = getIntent();

        boolean fromNotification;

        if (intent != null) {
            // AutoPlayTrack names a row to play once the service connects, and fromNotification
            // suppresses the play-first-track default.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Auto-play only on a fresh start that was not opened from the
        // notification.

        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the playlist to PlaylistManagerReceiver.
        if (!Audio431502_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandable playlists go through the manager, which saves them as JSON; otherwise the
            // playlist is built here from the resource arrays and shown at once.
            playlistIsExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audio431502_track_types,
                    R.array.Audio431502_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;

                // Load the saved playlist; while no track info is shown,
                // a playlist older than a day is refreshed.

                loadPlaylistWithMaxAge(!showingTrackInfo && !isShowingTrackInfo ? 86400000L : 0L);
            } else {

                // Create a playlist from the app's resources.

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same folder as expandPlaylist; onPrepareDialog joins it with a track's URI to
                // open asset files.
                expander.folder = "Audio431502/playlist_858441_417767_431502";

                Playlist.PlaylistExpander loadedExpander =
                    expander.fromResources(
                        this,
                        R.array.Audio431502_track_files,
                        R.array.Audio431502_track_titles,
                        R.array.Audio431502_track_descriptions,
                        R.array.Audio431502_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.id = getClass().getName();

                playlist = loadedExpander.build();

                refreshPlaylistView();
            }
        } else {

            // The PlaylistManager was already loading the playlist.

            if (savedInstanceState == null) {

                // On recreation these flags come from the saved state; only a fresh start
                // recomputes them.
                playlistIsExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Audio431502_track_types,
                        R.array.Audio431502_track_files);

                needRefreshAction = playlistIsExpandable;
            }

            // Restarts the refresh indicator when an expansion begun earlier is still running.
            if (Audio431502_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch color yet; onToolbarSwatchReady calls this again with the real text
        // color.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent and reused for every later show, so onPrepareDialog
                // must set the visibility of every row each time.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both dismissal paths clear showingTrackInfo so the dialog is not
                                // brought back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case DIALOG_PROGRESS:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    // Cancelling the progress dialog cancels the running lookup, drops the pending
                    // item and removes the dialog.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_PROGRESS);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is pinned to the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (shareMenuEnabled) {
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

        // The refresh item exists only for expandable playlists; an indicator requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // cancel(true) keeps the lookup's result from being delivered to a finished activity; the
        // service binding itself was already released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;

        // success marks items handled here; the rest, including a repeat choice made with no
        // playlist, go to the superclass.
        switch (item.getItemId()) {
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(
                        Playlist.RepeatMode.OFF,
                        null);
                    success = true;
                }
                break;
            // Shuffle items leave success false, so after the mode is applied the superclass also
            // receives them.
            case R.id.shuffle_mode_on:
                applyShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    null);
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    null);
                break;
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();

                success = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                success = true;
                break;
            // Saves the scroll position first, then rebuilds the playlist through the manager.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;
            case R.id.share:
                {
                    // Share the current track of the audio service, or
                    // else the playlist's current item.

                    String message = "";
                    // Prefers the service's now-playing text, skipping the no_track placeholder,
                    // with the URI added for remote items; otherwise the activity's current item
                    // is described.
                    if ((audioService != null) &&
                        audioService.isPrepared()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                            message = getString(
                                R.string.listening_to,
                                trackTitle);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += audioItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }

                    if (message.length() == 0) {
                        message =
                            getString(
                                R.string.listening_to,
                                AppLabels.getLabel(this, defaultColor));
                    }

                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra(
                        "android.intent.extra.TEXT", message);
                    startActivity(intent);

                    success = true;
                    break;
                }
            default:
                break;
        }
        if (!success) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position is saved on every pause so refreshPlaylistView can restore it.
        saveListState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs before every show. For track info it fills the reused view from the trackInfo
        // fields; for the progress dialog it starts the lookup.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView trackInfoTitleTextView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleTextView != null) {
                    String titleTextViewTitle;
                    // An empty or null title shows track_has_no_title instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleTextViewTitle = trackInfoTitle;
                    } else {
                        titleTextViewTitle = getString(
                            R.string.track_has_no_title);
                    }
                    trackInfoTitleTextView.setText(titleTextViewTitle);
                }

                // Each optional field toggles its heading, line and text views together: visible
                // with the value when non-empty, all GONE otherwise. The next four blocks repeat
                // this for album, year, Shoutcast and description.
                View authorHeadingView =
                    trackInfoView.findViewById(R.id.artist_heading);
                View authorView =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView authorTextView =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (authorHeadingView != null) {
                        authorHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (authorView != null) {
                        authorView.setVisibility(View.VISIBLE);
                    }
                    if (authorTextView != null) {
                        authorTextView.setText(trackInfoArtist);
                        authorTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (authorHeadingView != null) {
                        authorHeadingView.setVisibility(View.GONE);
                    }
                    if (authorView != null) {
                        authorView.setVisibility(View.GONE);
                    }
                    if (authorTextView != null) {
                        authorTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView =
                    trackInfoView.findViewById(R.id.album_heading);
                View albumView =
                    trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                    (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView =
                    trackInfoView.findViewById(R.id.year_heading);
                View yearView =
                    trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                    (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastView =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView =
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionView =
                    trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
            }
        } else if (id == DIALOG_PROGRESS) {
            // Lookup dispatch: live streams fetch Shoutcast metadata unless the URL just failed,
            // assets are read through an AssetFileDescriptor, and everything else goes to
            // TrackInfoLoader. Each path ends in showTrackInfo.
            final AudioItem trackItem = pendingTrackInfoItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A URL equal to lastBadHtml skips the network and shows the item without
                    // metadata.
                    if (isHtmlChanged(trackItem.uri)) {
                        pendingTrackInfoItem = trackItem;

                        ShoutcastMetadataTask shoutcastMetadataTask = new ShoutcastMetadataTask(
                            new ShoutcastMetadataTask.DialogCallback() {
                                @Override
                                public void onMetadata(ShoutcastMetadata shoutcastMetadata) {
                                    showTrackInfo(trackItem, shoutcastMetadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Records the failing URL so the next request for this stream
                                    // skips the fetch.
                                    lastBadHtml = url;
                                }
                            });
                        trackInfoTask = shoutcastMetadataTask;
                        shoutcastMetadataTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, ShoutcastMetadata.empty());
                    return;
                }

                pendingTrackInfoItem = trackItem;

                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        // The tags read go on the item, where setTrackInfo shows them.
                        if (trackInfo != null) {
                            trackItem.artist = trackInfo.artist;
                            trackItem.album = trackInfo.album;
                            trackItem.year = trackInfo.year;
                        }
                        showTrackInfo(trackItem, ShoutcastMetadata.empty());
                    }
                };

                if (trackItem.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                    trackInfoTask = assetMetadataTask;
                    try {
                        // The asset path is the item URI, prefixed with the playlist folder and a
                        // slash when the folder is non-empty; with no playlist or folder the URI
                        // is used as is.
                        String cacheFileName = trackItem.uri;

                        String cacheFolder = (playlist != null) ? playlist.folder : null;

                        String cacheFilePath = cacheFileName;
                        if ((cacheFolder != null) && !"".equals(cacheFolder)) {
                            cacheFilePath = cacheFolder + "/" + cacheFileName;
                        }

                        assetMetadataTask.execute(
                            new AssetFileDescriptor[]{getAssets().openFd(cacheFilePath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        // The asset could not be opened, so the task and item are dropped and the
                        // info dialog shows the item's title and description only.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(trackItem, ShoutcastMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset, non-stream items are looked up by URI.
                TrackInfoLoader trackInfoLoader = new TrackInfoLoader(callback);
                trackInfoTask = trackInfoLoader;
                trackInfoLoader.execute(new String[]{trackItem.uri});
                return;
            }
            // Reached with no pending item, for example after recreation lost it. The progress
            // dialog is removed and a toast says no track info could be read.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS);
                        Toast.makeText(Audio431502.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry for the stored shuffle mode; any mode other than SEQUENTIAL
        // maps to shuffle_mode_on.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted mode check the off entry.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults) {
        // Codes 1 to 3 come from requestSetRingtone and map to types 1, 2 and 4 as there. A grant
        // result of 0 is PERMISSION_GRANTED, and an empty array counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtoneService(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtoneService(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtoneService(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                    requestCode,
                    permissions,
                    grantResults);
                break;
        }
        // Cleared for every code, including those passed to the superclass.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Check if the app needs to load or expand a new playlist.

        if (playlistIsExpandable) {
            AdManager.resume();

            // Only an expandable playlist is rechecked: EXPANDED starts a fresh expansion, SAVED
            // reloads with the one-day limit, and other statuses do nothing.
            PlaylistStatus managerStatus =
                Audio431502_PlaylistManager.readStatus(this);

            if (managerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (managerStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored as a Parcelable so onCreate can restore an unfinished lookup after recreation.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog and only while it shows; otherwise no
        // offset is saved and it restores as 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reset the player type to the one set in settings

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind while one is already requested; playTrackAt binds
        // with its own intent when needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Bind to audio playback service

            Intent binderIntent = new Intent(
                "com.brametix.ringtonesmotorola.audio.action.START",
                null,
                this,
                AudioService.class);
            binderIntent.putExtra(
                "com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);

            bindService(
                binderIntent,
                playerConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Listen to broadcasts from the player service.

        if (audioServiceReceiver == null) {
            // All three receivers go through LocalBroadcastManager, so they hear only broadcasts
            // sent inside this app process; each is registered once here and unregistered in
            // onStop.
            IntentFilter intentFilter = new IntentFilter("com.brametix.ringtonesmotorola.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brametix.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brametix.ringtonesmotorola.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brametix.ringtonesmotorola.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brametix.ringtonesmotorola.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brametix.ringtonesmotorola.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                    setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                    playlistManagerReceiver,
                    intentFilter);
            }
        }

        // Refreshes the UI with whatever service state is known; if the bind is still pending,
        // onServiceConnected refreshes again.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Persists an expandable playlist unless the manager is already saving or expanding.
        if (playlistIsExpandable &&
            !Audio431502_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling ends the task's row loop at the next item and keeps its onPostExecute from
        // redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only an established binding is released here, which resets both binding flags.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {

        // -1 means no vibrant color: the controls keep their background, but the text color is
        // still applied.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout mediaControlsView =
                (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControlsView != null) {
                mediaControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brametix.ringtonesmotorola.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // updateService decides whether the new playlist is pushed to the service: not when
            // there is no service or it holds a different playlist; a service with no playlist
            // does receive it.
            boolean updateService = true;

            if ("com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }

                // Stored modes override whatever the loaded file held; they are read before
                // playlist is replaced.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                    Audio431502_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the service's index is synced into the new list before the
                    // adapter is rebound, which may auto-play, and before icons update and the
                    // list is saved.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    // Writes the list back right after loading, now with the current modes.
                    savePlaylist();

                    if (updateService) {
                        // audioService is non-null here, since updateService is false whenever it
                        // is null.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // The title and seek bar both need refresh.
                    updatePlaybackUi();

                    // Enable title blinking in the UI if the service is paused.

                    if ((audioService != null) && isCurrentPlaylistPlaying() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTitleBlink();
                    }
                }
                return;
            }
            // A playlist that could not be loaded is rebuilt from the resource arrays instead.
            if ("com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same handling as LOADED without the save, since expandPlaylist asks the manager to
            // save, and without the playback refresh; the indicator then stops.
            if ("com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                    Audio431502_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }
            // Only ERROR reaches the status switch and PLAYLIST_SAVED is ignored. An expansion
            // error stops the indicator; load and save errors change nothing visible. An unknown
            // status string makes valueOf throw.
            if (!"com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra(
                    "com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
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

            String action = intent.getAction();

            // Broadcasts while the service holds another playlist are ignored, so this screen
            // mirrors only its own list.
            if (!isCurrentPlaylistPlaying()) {
                // Ignore the event
                return;
            }

            if ("com.brametix.ringtonesmotorola.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.STATE");

                intent.getIntExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; a null or unknown value
                // makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button early, stops blinking and zeroes the
                    // position before the track is ready.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped blanks a real title but leaves the no_track text in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink the current time while paused.
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seek broadcasts move the bar and time label directly, without asking the service.
            if ("com.brametix.ringtonesmotorola.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int time = intent.getIntExtra(
                        "com.brametix.ringtonesmotorola.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTime(formatTime(time));
                }
                return;
            }
            if ("com.brametix.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track; a non-empty text while the service is
                // stopped blanks the title unless it already shows no_track.
                if ((message != null) && (message.length() != 0)) {
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                } else {
                    message = getString(R.string.no_track);
                }
                setTrackTitle(message);
                return;
            }
            // ERROR shows its message in the title; other actions need no work here.
            if (!"com.brametix.ringtonesmotorola.broadcast.TRACK_CHANGED".equals(action) &&
                "com.brametix.ringtonesmotorola.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Brings the cache state of the playlist's items up to date with the
     * cached files and the player state. */
    final class CacheSyncTask extends AsyncTask {

        /** Activity to which this task belongs. */
        Audio431502 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // activity must be assigned before execute; its playlist and services are read from
            // the background thread.
            Playlist currentPlaylist = activity.playlist;
            boolean modifiedAny = false;

            // Two passes of the same shape. With the player bound it also marks the current track
            // PLAYING, STREAMING or PAUSED and stops stale playing entries; unbound, it only
            // reconciles cached flags with files on disk.
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean haveCurrentPlaylist =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another list, empty() is used as the current item,
                    // and haveCurrentPlaylist keeps the current-track branch below from running.
                    AudioItem currentAudioItem =
                        (haveCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());

                    int trackCount = activity.playlist.size();

                    // Cancellation is checked before each row, so the loop ends at the next row
                    // after cancel.
                    for (int trackIndex = 0;
                         (trackIndex < trackCount) && !isCancelled();
                         trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem == null) {
                            continue;
                        }

                        String itemAddress = audioItem.uri;

                        boolean currentTrackMatches = audioItem.isSameAs(currentAudioItem);

                        if (activity.cacheService.hasItem(itemAddress)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemAddress);

                            // A cached flag with no file on disk, or with caching disabled, is
                            // cleared; DOWNLOADED without the flag is either confirmed or reset to
                            // NONE.
                            if (cacheItem.cached) {
                                if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    // Item no longer stored.
                                    activity.cacheService.setItemFlag(itemAddress, false);
                                    modifiedAny = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(itemAddress, true);
                                } else {
                                    activity.cacheService.setItemState(
                                        itemAddress,
                                        CacheItem.CacheState.NONE);
                                }
                                modifiedAny = true;
                            }

                            // Start queued downloads, and stop items that
                            // are no longer played.

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued items start downloading only when auto-download is enabled
                            // and the item is cacheable and not live.
                            if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.startDownload(audioItem.uri);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) &&
                                    (!haveCurrentPlaylist || !currentTrackMatches)) {
                                activity.cacheService.setItemState(itemAddress,
                                    CacheItem.CacheState.STOPPED);
                                modifiedAny = true;
                            }
                        }

                        // The service's current row takes its live state: STREAMING or PLAYING
                        // while playing, PAUSED when paused.
                        if (haveCurrentPlaylist && currentTrackMatches) {
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setItemState(itemAddress,
                                    activity.audioService.isStreaming()
                                    ? CacheItem.CacheState.STREAMING
                                    : CacheItem.CacheState.PLAYING);
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    // A stopped service leaves the row's state unchanged and does
                                    // not count as a change.
                                    continue;
                                }
                                activity.cacheService.setItemState(itemAddress,
                                    CacheItem.CacheState.PAUSED);
                            }
                            modifiedAny = true;
                        }
                    }
                } else {
                    // The player service is unbound, so just check the
                    // stored state of the playlist's cache items.

                    int trackCount = activity.playlist.size();

                    for (int trackIndex = 0;
                        (trackIndex < trackCount) && !isCancelled();
                        trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem == null) {
                            continue;
                        }

                        String itemAddress = audioItem.uri;

                        if (activity.cacheService.hasItem(itemAddress)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemAddress);

                            if (cacheItem.cached) {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(itemAddress, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(itemAddress, true);
                                } else {
                                    activity.cacheService.setItemState(
                                        itemAddress,
                                        CacheItem.CacheState.NONE);
                                }
                            }
                            modifiedAny = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService unusedCacheService = activity.cacheService;
            }

            return new Boolean(modifiedAny);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; rows are redrawn only when something changed and the task
            // was not cancelled.
            Boolean modifiedAny = (Boolean) result;
            if (!isCancelled() && modifiedAny && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
