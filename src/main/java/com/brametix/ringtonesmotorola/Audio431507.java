/*
 * Runs an audio playlist screen: it builds or loads a list of tracks, shows it in a RecyclerView,
 * and sends play, pause, stop, previous and next requests as intents to a bound AudioService.
 * Audio431507_PlaylistManager loads, expands and saves the playlist in the background and answers
 * with local broadcasts, which PlaylistManagerReceiver turns into a new playlist and a refreshed
 * list. AudioServiceReceiver copies the service's state, position and now-playing text into the
 * controls. A track's context menu can set it as a ringtone, notification or alarm sound through
 * SetRingtoneService after settings and storage permission checks, share its text, or open a track
 * info dialog filled by background metadata tasks. onStart binds the service and registers the
 * receivers, and onStop undoes both, so most code here must cope with a null service.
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
 * Besides being the screen, the activity is the adapter's track click and context menu listener
 * and the click listener for the play, pause, previous, next, shuffle and repeat buttons wired up
 * in onCreate, so all of those events arrive in this one object.
 */
public class Audio431507 extends AndromoActivity
    implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the
     * "material" parent can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set true only in onServiceConnected; onStop unbinds only when it is true, so a connection
     * that never completed is not unbound.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call; onStart binds only when neither flag is set, which keeps a
     * connection in flight from being requested a second time.
     */
    private boolean serviceBinding = false;
    /**
     * Stays null until the player connection delivers the service and is cleared again in
     * onDestroy, so every use in callbacks, receivers and menu handlers must check it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Kept in step with cacheConnection; when cacheService is null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configRetained;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * True when the track resources need expanding by the playlist manager; restored from instance
     * state, and it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved
     * across recreation under "NeedRefreshAction".
     */
    private boolean refreshNeeded;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlaylistLoadTask playlistLoadTask;
    /**
     * One-shot request to start the first track once both the playlist and the service are
     * available; set only on a fresh launch that did not come from a notification.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index from the "AutoPlayTrack" launch extra; -1 means none. Whichever of
     * refreshPlaylistView or onServiceConnected sees both a playlist and a service first uses it
     * and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    private CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager localBroadcastManager;

    private Playlist playlist;
    /**
     * Overwritten in onStart with the player type from PodcastPreferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * The last text handed to setTrackTitleText, kept even when the title view is missing; several
     * checks compare it with the no_track string to decide whether a real title is showing.
     */
    private String statusText;

    /**
     * Remembers a spinner request made while refreshItem does not exist yet; onCreateOptionsMenu
     * replays it once the menu item is found.
     */
    private boolean refreshSpinning;
    private MenuItem refreshItem;

    // Controls for showing play/pause button
    private ImageButton playButton;
    /**
     * Looked up lazily in updatePlayPauseButtons if still null, because that method can run before
     * onCreate has stored it.
     */
    private ImageButton pauseButton;

    // Controls holding play state information
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Phase of the blink cycle; the blinker runnable flips it on each run.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity on its thread, so runnables posted to it from showTrackInfo and
     * onPrepareDialog touch views and dialogs on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Ringtone request code (1 ringtone, 2 notification, 3 alarm) kept across the permission
     * dialogs and the settings screen; -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index of the pending request, as setRingtoneWithPermission and
     * requestWriteSettingsThenSet assign it; -1 means none.
     */
    private int pendingRequestType = -1;
    /**
     * -1 until onCreate fills it from AppLabels.getLabelId; share texts pass it to
     * AppLabels.getLabel when there is no track text.
     */
    int defaultAccentColor = -1;
    /**
     * Colour for icons in their active state; replaced by applyToolbarColor in onCreate and again
     * when the toolbar swatch is ready.
     */
    private int activeIconColor = -536870913;
    /**
     * Colour for inactive shuffle and repeat icons; applyToolbarColor derives it from the toolbar
     * theme's secondary colour when a theme is set.
     */
    private int tintColor = -536870913;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuItemEnabled = true;

    /**
     * True while the track info dialog is shown; saved in instance state so the dialog state
     * survives recreation, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; set before showDialog(3) and cleared when results
     * arrive or the lookup is cancelled, and while set it is saved so the lookup can restart after
     * recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a value written on another thread is seen here; isNewHtml treats a URL equal to
     * it as not worth fetching metadata for, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private int toolbarColor;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Connection for AudioService; it both hands over the service and reconciles the service's
     * playlist with this activity's playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder must be a ServiceBinder holding a reference to the service; if that
            // reference is empty, audioService becomes null and the null checks below skip the
            // playlist work.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;

            // Run first so the seek bar, times and buttons reflect the service before any autoplay
            // below changes its state.
            updatePlaybackUi();

            // Check to see if the service is paused on Activity start and alert the user.
            if (audioService != null && isServicePlayingPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // See if we have a reason to adjust the playlist.
            if (playlist != null && audioService != null) {

                // Get the service playlist.
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or missing service playlist is replaced by this one, with retries reset
                // and auto-resume turned off so the service does not start on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    // The service has nothing loaded, so give it this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                } else {

                    // Replace the activity's playlist with the service playlist when they match.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Taking the service's instance means both sides share one object, so the
                        // current index and playback state the service changes are what the
                        // adapter shows.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                }

                // Autoplay may start only when the service is stopped, or paused on a different
                // playlist. Example: the service is paused on this same playlist, so canAutoPlay
                // is false and the user's paused track is not replaced.
                boolean canAutoPlay = audioService.isStopped()
                    || (audioService.isPaused()
                    && !playlist.isSameAs(audioService.getPlaylist()));

                // Was a particular track at an index specified to play?
                if (autoPlayTrackIndex >= 0) {

                    // An explicit track index wins over the generic first-track autoplay. Both
                    // requests are cleared whether or not a track started, so autoplay is tried at
                    // most once per launch.
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;

                } else if (pendingAutoPlay) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    pendingAutoPlay = false;
                }
            }

            // Icons are read from the stored preferences, not from either playlist, so they match
            // whatever applyShuffleMode or applyRepeatMode saved last.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing the flag keeps onStop from calling unbindService for a connection that is
            // already gone.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; once connected the service is told which cache file is
     * current and asked to prefetch this activity's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;

            // Sets the current file before the prefetch so the prefetch does not run against a
            // file left over from earlier use.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.prefetch("Audio431507_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The pending playlist load task is dropped along with the cache connection.
            playlistLoadTask = null;
        }
    };
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one.
     */
    private Toast toast = null;
    // Blinks the current time while playback is paused.
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {

        @Override
        public final void run() {
            // Each run flips the current time between visible and invisible; before
            // currentTimeView has been looked up the run does nothing, and stopTitleBlink leaves
            // the view visible.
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

    /**
     * Polls the service once a second while it is playing. Each run reschedules itself through the
     * seek bar, so the chain ends by itself once the service is no longer playing or the seek bar
     * is gone.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            if (audioService != null) {

                // Get the current seek position and update the progress bar if possible.
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // -1 means the service has no position; ProgressBar clamps the progress to its
                    // range, so passing -1 still shows an empty bar, and the time reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Request another update for 1000 msec. from now, but only if the playing state is playing.
                    if (audioService.isPlaying()) {
                        // Reposting from inside the runnable keeps one update per second without a
                        // separate timer; when the service pauses or stops, the next update is not
                        // posted.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Builds the share text for a track. Example: title "Chime", no artist, album "Bells", no year
     * gives "Chime (Bells)"; a remote item then gets its URI appended after a space. The result is
     * then formatted into the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {

        String nowPlaying = "";
        if (item != null) {

            String title = item.title;

            if (title != null && title.length() > 0) {

                // Include the track artist, album and year if they are available.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of artist, album or year is
                // present, and the parts that are present are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {

                        title += artist;

                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // For remote items the stream URI is appended, so a shared text names the
                // station's address as well as the title.
                if (item.isRemote()) {
                    // Streaming station, append with station URL
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                nowPlaying = title;

            } else {

                // No title, so use the file name or url instead.
                String fileNameOrUrl = item.uri;
                if (fileNameOrUrl != null && fileNameOrUrl.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of setting a sound: makes sure external storage may be written, then calls
     * setRingtoneOrSound. Request codes 1, 2 and 3 select ringtone, notification and alarm; both
     * inputs are stored so the permission callbacks can finish the request later.
     */
    private void setRingtoneWithPermission(int permissionRequestCode, int trackIndex) {

        pendingRequestCode = permissionRequestCode;
        pendingRequestType = trackIndex;

        // Permission needed for ringtones. Look for it.
        boolean shouldShowRationale = false;
        boolean permissionNeeded = false;

        // Only WRITE_EXTERNAL_STORAGE is checked here; the system settings permission was handled
        // earlier by onContextItemSelected or onActivityResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // The rationale flag is true when the user has denied the request before; in that case
            // an explanation dialog is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                shouldShowRationale = true;
            }

            permissionNeeded = true;
        }

        if (permissionNeeded) {

            // Request permission.
            if (shouldShowRationale) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {

                                         @Override
                                         public final void onClick(DialogInterface dialog, int which) {
                                             // The default label falls through into the negative
                                             // case, so any button other than OK clears the
                                             // pending request.
                                             switch (which) {
                                                 default:
                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                     pendingRequestCode = -1;
                                                     pendingRequestType = -1;
                                                     break;
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     // Requests with the stored code, which equals
                                                     // permissionRequestCode; onRequestPermissionsResult
                                                     // then finishes the job using pendingRequestType as
                                                     // the track index.
                                                     ActivityCompat
                                                         .requestPermissions(Audio431507.this,
                                                                             new String[] {
                                                                                 Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                                     break;
                                             }
                                         }

                                     },
                                  new DialogInterface.OnCancelListener() {

                                         @Override
                                         public final void onCancel(DialogInterface dialog) {
                                             // Dismissing the dialog is treated like Cancel, so no
                                             // stale request is left for a later callback.
                                             pendingRequestCode = -1;
                                             pendingRequestType = -1;
                                         }

                                     });

            } else {

                // No explanation needed, just request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[] {
                                                      Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
            }

        } else {

            // Permission granted.
            switch (permissionRequestCode) {
                // With permission already granted the sound is set at once; a code other than 1, 2
                // or 3 sets nothing, but the pending state is still cleared below.
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared here because no permission callback will come to clear it.
            pendingRequestCode = -1;
            pendingRequestType = -1;

        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing the maximum age
     * it may accept. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {

        // Ask the playlist manager to load the playlist.
        Intent playlistManagerIntent = new Intent("com.brametix.ringtonesmotorola.Audio431507.PlaylistManager.action.LOAD",
                                                  null,
                                                  this,
                                                  Audio431507_PlaylistManager.class);

        playlistManagerIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME",
                                       "Audio431507_playlist.json");
        playlistManagerIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                       maxAgeMillis);
        startService(playlistManagerIntent);
    }

    /**
     * Receives the result of a metadata lookup. The task and pending item are cleared first so
     * onSaveInstanceState stops saving the lookup for a restart; the dialog work is posted to
     * uiHandler so it runs on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {

        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                    // Clear the progress dialog.
                    removeDialog(3);

                    // Generate the dialog text content.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {

                        // The platform line separator is used for the blank line between the
                        // station title and the song title and between each statistic line.
                        String newlineText = System.getProperty("line.separator");
                        // Example: item title "Radio" with song title "Tune" gives "Radio", two
                        // line breaks, then "Tune"; an empty song title leaves just "Radio".
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                            ? item.title + newlineText + newlineText + metadata.getSongTitle()
                            : item.title;

                        // A nonzero metadata status counts as online, zero as offline; listener
                        // counts, peak, maximum and bitrate follow on separate lines.
                        String shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                        shoutcast += newlineText;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                               metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += newlineText;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast += newlineText;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += newlineText;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = shoutcast;

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied here, so onPrepareDialog hides those
                    // sections; only the title, the metadata block and the item's description are
                    // shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Make sure that we start at the top of the dialog when it's shown.
                    trackInfoScrollY = 0;

                    // Now that we've retrieved the track's info, show the dialog content.
                    showingTrackInfo = true;
                    // showDialog(2) builds the dialog through onCreateDialog on first use;
                    // onPrepareDialog then fills its views from the trackInfo fields on each
                    // showing.
                    Audio431507.this.showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Registered in onStart for both ringtone service actions; neither branch changes any state
     * here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent_) {

            String action = intent_.getAction();

            if ("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.brametix.ringtonesmotorola.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent_) {
        }
    }

    /**
     * Handles the playlist manager's answers. Load and expand results replace this activity's
     * playlist, keep the stored shuffle and repeat modes, reconcile with the service and redraw;
     * errors only affect the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent_) {

            String action = intent_.getAction();

            // The shouldLoadServicePlaylist test below runs before the playlist field is replaced,
            // so it compares the service with the old playlist: the service gets the new one only
            // if it had none or was playing this list.
            if ("com.brametix.ringtonesmotorola.Audio431507.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Should the player service get the loaded playlist too?
                boolean shouldLoadServicePlaylist = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));

                // Keep the existing repeat and shuffle mode values in the loaded playlist.
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                // Both modes normally come from the app preferences, so the new playlist keeps
                // what the user chose rather than what was stored in the file.
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();

                // The manager publishes its result through a static holder; when it is null the
                // whole update is skipped and the old playlist stays on screen.
                Playlist loadedPlaylist = Audio431507_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    // Carries the service's current track index and playback state over into the
                    // new playlist object before it is shown.
                    adoptServicePlaylist(playlist);

                    // Display the new playlist.
                    refreshPlaylistView();

                    // Update the shuffle and repeat mode icons to make sure that they are in sync as well.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Since the audio URLs or locations may have changed, save the playlist now.
                    savePlaylist();

                    // May repeat the handover adoptServicePlaylist already made; it also resets
                    // the retry count.
                    if (shouldLoadServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Refreshes the seek bar and title now that isServicePlayingPlaylist can
                    // compare against the new playlist.
                    updatePlaybackUi();

                    // Alert the user if the service is paused when the playlist data for this activity is first loaded.
                    if (audioService != null && isServicePlayingPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }

            } else if ("com.brametix.ringtonesmotorola.Audio431507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand the playlist since we couldn't load it.
                expandPlaylist();

            } else if ("com.brametix.ringtonesmotorola.Audio431507.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Should the player service get the expanded playlist too?
                boolean shouldLoadServicePlaylist = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));

                // Keep the existing repeat and shuffle mode values in the loaded playlist.
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                // Same mode carry-over as for a loaded playlist, here for a freshly expanded one.
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();

                // Unlike the loaded case, an expanded playlist is not saved here; expandPlaylist
                // already asked the manager to save after expanding.
                Playlist loadedPlaylist = Audio431507_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    adoptServicePlaylist(playlist);

                    // Display the new playlist.
                    refreshPlaylistView();

                    // Update the shuffle and repeat mode icons to make sure that they are in sync as well.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The service takes the expanded playlist only if it had none or was playing
                    // this list before the swap.
                    if (shouldLoadServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                }

                // Stop the refresh indicator.
                stopRefreshSpinner();

            } else if ("com.brametix.ringtonesmotorola.Audio431507.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.brametix.ringtonesmotorola.Audio431507.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status travels as an enum name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name it does not know.
                String statusString = intent_.getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS");
                if (statusString != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only an expanding error needs UI work: the spinner started by expandPlaylist
                    // is stopped. Save and load errors leave the screen as it is.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the player controls; registered in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent_) {

            String action = intent_.getAction();

            // Ignore the service while it is not playing this playlist.
            if (!isServicePlayingPlaylist()) {
                // Broadcasts about another activity's playlist would otherwise overwrite this
                // screen's title, buttons and seek bar.
                return;
            }

            if ("com.brametix.ringtonesmotorola.broadcast.STATE_CHANGED".equals(action)) {

                // PlaybackState.valueOf needs the STATE extra to be a valid state name; a missing
                // extra makes valueOf throw.
                String state = intent_.getStringExtra("com.brametix.ringtonesmotorola.extra.STATE");
                intent_.getIntExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A track is being prepared: show its title, show pause, stop blinking and
                    // reset the bar and the time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the title is blanked unless it already reads no_track, so the
                    // no_track text set elsewhere is not wiped.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // updatePlaybackUi sets the bar's maximum and starts the once-a-second
                    // progress updates now that a duration is known.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused: show play and start blinking the current time as a hint.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after each state change so the adapter can show the new playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.brametix.ringtonesmotorola.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The seek position comes with the broadcast, so no call to the service is
                    // needed; 0 is used when the extra is absent.
                    int position = intent_.getIntExtra("com.brametix.ringtonesmotorola.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.brametix.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent_.getStringExtra("com.brametix.ringtonesmotorola.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A real text is blanked while the
                // service is stopped and a real title is already shown, which keeps a stopped
                // player from showing a stale title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);

            } else if ("com.brametix.ringtonesmotorola.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.brametix.ringtonesmotorola.broadcast.ERROR".equals(action)) {

                // The error message replaces the title; a missing message leaves the title
                // unchanged.
                String errorMessage = intent_.getStringExtra("com.brametix.ringtonesmotorola.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Both buttons get the same click listener, which tells them apart by the which argument;
     * dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String question,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this).setMessage(question)
            .setPositiveButton(android.R.string.ok,
               onClickListener)
            .setNegativeButton(android.R.string.cancel,
               onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller asks for it and
     * the service is playing this playlist; in every other case play shows.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean isPlaying = show && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; onPrepareDialog uses it to skip
     * metadata fetches for a URL stored as bad.
     */
    private boolean isNewHtml(String htmlFeedUrl) {
        return htmlFeedUrl != null && !htmlFeedUrl.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound when system settings may not be written: asks for
     * confirmation, then opens the system screen for this app. onActivityResult with code 50 picks
     * the request up again from the pending fields.
     */
    private void requestWriteSettingsThenSet(int ringtoneToSetRequestCode, int trackIndex) {

        pendingRequestCode = ringtoneToSetRequestCode;
        pendingRequestType = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {

                                 @Override
                                 public final void onClick(DialogInterface dialog, final int which) {
                                     switch (which) {
                                         default:
                                         case DialogInterface.BUTTON_NEGATIVE:
                                             pendingRequestCode = -1;
                                             pendingRequestType = -1;
                                             break;
                                         case DialogInterface.BUTTON_POSITIVE:
                                             // Let the user grant the permission in the Settings app.
                                             Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                             // The package URI opens the write-settings screen for
                                             // this app directly instead of a list of apps.
                                             grantIntent.setData(Uri.parse("package:com.brametix.ringtonesmotorola"));
                                             startActivityForResult(grantIntent, 50);
                                             break;
                                     }
                                 }

                             },
                          new DialogInterface.OnCancelListener() {

                                 @Override
                                 public final void onCancel(DialogInterface dialog) {
                                     pendingRequestCode = -1;
                                     pendingRequestType = -1;
                                 }

                             });

    }

    /**
     * Points the service at the newly loaded playlist while keeping its place. If the service
     * holds a different object that isSameAs the loaded list, its current track is found by index,
     * then by item, then by URI; a service playlist that is not the same list leaves the service
     * untouched.
     */
    private void adoptServicePlaylist(Playlist loadedPlaylist) {

        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                // The playlist field was already set to loadedPlaylist by the caller, so equal
                // lists need no index transfer and only the playback state is copied.
                if (!servicePlaylist.equals(playlist)) {

                    // The early return keeps a service busy with another playlist from being
                    // switched to this one.
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // See if there's a current track that matches the service.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only when it points at the item
                    // the service is actually playing.
                    if (currentTrackIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex),
                                              audioService.getCurrentItem())) {
                        // Try to match the item the service is playing.
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // Example: the service plays "b.mp3"; if indexOf finds no equal item,
                            // indexOfUri finds "b.mp3" at position 5 of the loaded list and 5
                            // becomes current.
                            currentTrackIndex = loadedPlaylist.indexOf(serviceItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // A miss (-1) or an index past the end leaves the loaded playlist's own index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // Use the service's playback state.
                loadedPlaylist.playbackState = audioService.getState();

            }

            // Make the service use this playlist going forward.
            audioService.setPlaylist(loadedPlaylist);
            // Resetting the retry count gives the newly adopted playlist a fresh set of retries.
            audioService.retryCount = 0;
        }
    }

    /**
     * Ignores null or empty messages and reuses one Toast, so quick toggles replace the text
     * rather than queue several toasts.
     */
    private void showToast(String message) {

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
     * Colours the player controls to match the toolbar. A colour of -1 means derive it from the
     * toolbar theme's text colour; a theme id of 0 then leaves activeIconColor as it was.
     */
    private void applyToolbarColor(int toolbarColor) {

        if (toolbarColor != -1) {

            activeIconColor = toolbarColor;

        } else {

            // Derive the icon color from the toolbar theme.
            int currentToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (currentToolbarTheme != 0) {
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, currentToolbarTheme));
            }
        }
        // tintColor starts equal to the active colour and becomes the theme's secondary colour
        // when a toolbar theme exists, giving the shuffle and repeat icons a dimmer resting
        // colour.
        tintColor = activeIconColor;

        int currentToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (currentToolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, currentToolbarTheme), activeIconColor);
        }

        // The transport icons, title and time texts take the active colour, while shuffle and
        // repeat take tintColor; updateShuffleIcon and updateRepeatIcon later switch those two to
        // the active colour when their mode is on.
        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTrackTitle = (TextView) findViewById(R.id.track_title);

        if (currentTrackTitle != null) {
            currentTrackTitle.setTextColor(activeIconColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(activeIconColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTime = (TextView) findViewById(R.id.time_total);

        if (totalTimeTime != null) {
            totalTimeTime.setTextColor(activeIconColor);
        }
    }

    /**
     * Final checks before the ringtone service copies a track: storage mounted, playlist present,
     * valid index, not a live stream, and telephony for the ringtone type. Each failed check shows
     * a long toast and stops; a track that passes is handed to SetRingtoneService with its item,
     * folder and sound type.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneToSetType) {

        // Check if there is an external storage directory mounted.
        String directoryState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(directoryState)) {

            // getRingtoneTypeLabel throws for anything but the three RingtoneManager types, so
            // callers must pass one of them.
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeLabel(ringtoneToSetType)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {

            // An invalid index gives null, which shows the "could not get selected item" toast
            // below instead of throwing.
            AudioItem radioregAudioItem = playlist.isValidIndex(trackIndex)
                ? playlist.getItem(trackIndex)
                : null;

            if (radioregAudioItem != null) {

                // Live streams can't be used as sounds.
                if (radioregAudioItem.type.isLiveStream()) {

                    Toast.makeText(this,
                                   getString(R.string.unable_to_set_live_stream,
                                             getRingtoneTypeLabel(ringtoneToSetType)),
                                   Toast.LENGTH_LONG).show();
                    return;
                }

                // A device without telephony can't use ringtones for incoming calls.
                if (!hasTelephony() && ringtoneToSetType == RingtoneManager.TYPE_RINGTONE) {

                    // Notification and alarm sounds are still allowed on a device without
                    // telephony; only the ringtone type is refused.
                    Toast.makeText(this,
                                   R.string.unable_to_set_ringtone_on_wifi,
                                   Toast.LENGTH_LONG).show();
                    return;
                }

                // Copying the audio file can take a while, so let the service do it.
                Intent setRingtoneIntent = new Intent(this,
                                                      SetRingtoneService.class);

                // The item, the playlist folder and the sound type are all the service needs to
                // locate and register the file.
                setRingtoneIntent.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM",
                                           radioregAudioItem);
                setRingtoneIntent.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER",
                                           playlist.folder);
                setRingtoneIntent.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE",
                                           ringtoneToSetType);
                startService(setRingtoneIntent);

            } else {

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays the tapped track; negative indexes such as a row with no adapter position are ignored.
     */
    @Override
    public final void onTrackClick(int selectedTrackIndex) {

        if (selectedTrackIndex < 0) {
            return;
        }
        playTrackAt(selectedTrackIndex);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The time view is looked up lazily because onStop clears other cached views and these setters
     * may run before the layout is ready.
     */
    private void setCurrentTimeText(String timeText) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the last title survives
     * recreation through onSaveInstanceState.
     */
    private void setTrackTitleText(String title) {

        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {

        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * Builds a track's context menu. Each item's group id names the action and its item id is the
     * track index, which onContextItemSelected reads back; indexes outside the playlist get no
     * menu at all.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {

        // Ignore anything beyond the end of the playlist.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                // The track info action is offered only when the item exists; otherwise a generic
                // title is used.
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Create menu items according to enabled state.
            if (ringtoneEnabled && hasTelephony()) {
                // The ringtone action needs both the flag and a device with telephony, matching
                // the check in setRingtoneOrSound.
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio431507_activity_title);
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
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen (code 50). If the user granted the setting
     * and a request is pending, the flow goes on to the storage permission step; otherwise the
     * pending request is dropped. The base class is called for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Returning from the write settings screen.
            case 50:

                if (canWriteSettings()) {
                    if (pendingRequestCode != -1
                        && pendingRequestType != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes clicks from the player controls; each branch either sends an intent action to the
     * service or changes the local playlist when the service is busy elsewhere.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.play) {

            if (audioService != null) {
                // Play hands this activity's playlist to the service first, so pressing play takes
                // the service over even when it was playing another playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                // Fire off the service intent.
                Intent actionIntent = new Intent(audioService.getPlayAction(),
                                                 null,
                                                 this,
                                                 audioService.getClass());
                // Plays the playlist's current track, or index 0 when there is no playlist.
                actionIntent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX",
                                      this.playlist != null ? playlist.getCurrentIndex()
                                                            : 0);
                actionIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);

                this.startService(actionIntent);

                getAudioEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {

            if (audioService != null) {
                Intent actionIntent = new Intent(audioService.getPauseAction(),
                                                 null,
                                                 this,
                                                 audioService.getClass());
                this.startService(actionIntent);
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                Intent actionIntent = new Intent(audioService.getStopAction(),
                                                 null,
                                                 this,
                                                 audioService.getClass());
                this.startService(actionIntent);
            }

        } else if (id == R.id.prev) {

            // Previous goes through the service only when it plays this playlist; otherwise only
            // the local current index moves and the rows redraw.
            if (isServicePlayingPlaylist()) {
                Intent actionIntent = new Intent(audioService.getPreviousAction(),
                                                 null,
                                                 this,
                                                 audioService.getClass());
                this.startService(actionIntent);

            } else if (playlist != null) {
                //  When the playlist isn't playing, just go to the previous item.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {

            // Next mirrors previous: a service action when this playlist is playing, otherwise a
            // manual advance of the local index.
            if (isServicePlayingPlaylist()) {

                Intent actionIntent = new Intent(audioService.getNextAction(),
                                                 null,
                                                 this,
                                                 audioService.getClass());
                this.startService(actionIntent);

            } else if (playlist != null) {
                // When the playlist isn't playing, just go to the next item.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Any mode other than SEQUENTIAL counts as on, so a click always switches between
                // exactly the two values.
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            Playlist.RepeatMode mode = getRepeatMode();

            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming the new mode.
            switch (mode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist, then to the service playlist, then saves it
     * under "PLAYLIST_MODE". When both sides hold one shared object, hasSameOrder is true after
     * the first shuffle, so the list is not shuffled twice.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    // With no activity playlist there is nothing to compare against, so the
                    // service list is shuffled on its own.
                    servicePlaylist.shuffle();
                }
            }
        }

        // Show the new shuffle state in the shuffle button.
        updateShuffleIcon(mode);

        // Save the new shuffle state into the app preferences.
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor preferencesEditor = appPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value at once.
                preferencesEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode on the service through its setter and on the activity playlist
     * directly, then stores it under "REPEAT_MODE" and shows the toast if one was given.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastText) {

        // Change the repeat mode on the service and the current playlist.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Show the new repeat state in the repeat button.
        updateRepeatIcon(mode);

        // Save the new repeat state into the app preferences.
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor preferencesEditor = appPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", mode.name());
                preferencesEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the drawable and use the inactive tint; SHUFFLE keeps the
     * drawable and switches to the active colour, so colour alone shows that shuffle is on.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {

            ImageButton button = (ImageButton) shuffleButton;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK has its own drawable; ALL_TRACKS uses the same drawable as OFF and is told apart
     * by the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {

            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The item id is the track index and the group id is the action, as set up in
     * onCreateTrackContextMenu. Groups 11 to 19 are also handled here, though
     * onCreateTrackContextMenu adds none of them. Unknown groups fall through to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Item ids hold the track index; -1 skips all group handling and goes to the base class.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {

            switch (item.getGroupId()) {

                // The info lookup is not started here; showDialog(3) leads to onPrepareDialog,
                // which starts a task for pendingTrackItem.
                case 6:
                    // Track info: the lookup starts when the progress dialog is prepared.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 1:
                    if (ringtoneEnabled) {
                        // Setting a sound goes through up to three gates in order: system settings
                        // permission, storage permission, then the checks in setRingtoneOrSound.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(1, trackIndex);
                        }
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(2, trackIndex);
                        }
                    }
                    return true;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(3, trackIndex);
                        }
                    }
                    return true;
                case 4:
                    if (shareEnabled) {

                        // The share intent is built only when the item exists; otherwise a toast
                        // explains and nothing is started.
                        Intent sendIntent = null;

                        if (playlist != null) {

                            AudioItem currentItem = playlist.getItem(trackIndex);

                            if (currentItem != null) {

                                String currentPlaylistItemName = getNowPlayingText(currentItem);
                                // The length check falls back to the app label wrapped in
                                // listening_to.
                                if (currentPlaylistItemName.length() == 0) {
                                    currentPlaylistItemName = getString(R.string.listening_to,
                                                                        AppLabels.getLabel(this, defaultAccentColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, currentPlaylistItemName);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    return true;
                case 11:
                    // Download the item and play it when the download is done.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {

                            // A fresh request code per download keeps this PendingIntent distinct,
                            // since PendingIntent.getService returns an existing one when the
                            // request code and intent match and extras are not compared.
                            int autoplayRequestCode = IdGenerator.next();

                            String itemTitle = trackItem.title;

                            // The intent that starts playback once the download has finished.
                            Intent playerIntent = new Intent("com.brametix.ringtonesmotorola.audio.action.PLAY",
                                                             null,
                                                             this,
                                                             AudioService.class);

                            // The play intent carries the track index, playlist id, the manager's
                            // action prefix and the title, so playback can find the track after
                            // the download without this activity.
                            playerIntent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", trackIndex);
                            playerIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playerIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_ID", playlist.id);
                            }
                            playerIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_MANAGER_PREFIX",
                                                  Audio431507_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playerIntent.putExtra("com.brametix.ringtonesmotorola.extra.TITLE", itemTitle);
                            }

                            // A pending load intent lets the player reload this playlist from its
                            // JSON file if it has none when the download finishes.
                            Intent loadIntent = Audio431507_PlaylistManager.createLoadIntent(this, "Audio431507_playlist.json");
                            playerIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_LOAD_INTENT",
                                                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, autoplayRequestCode, playerIntent, 0);

                            if (pendingIntent != null) {

                                // A bound cache service is called directly; otherwise the same
                                // request goes as a DOWNLOAD intent with autoplay on.
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true, pendingIntent);
                                } else {

                                    Intent serviceIntent = new Intent("com.brametix.ringtonesmotorola.AudioCache.action.DOWNLOAD",
                                                                      null,
                                                                      getApplicationContext(),
                                                                      AudioCacheService.class);

                                    // Tell the cache service which item to download.
                                    serviceIntent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI",
                                                           trackItem.uri);
                                    serviceIntent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY_INTENT",
                                                           pendingIntent);

                                    startService(serviceIntent);
                                }

                                getAudioEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;

                // Same checks as group 11: only cacheable items that are not live streams are
                // downloaded, here without playing.
                case 12:
                    // Start the item's download without playing it.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.brametix.ringtonesmotorola.AudioCache.action.DOWNLOAD",
                                                                  null,
                                                                  getApplicationContext(),
                                                                  AudioCacheService.class);

                                // Tell the cache service which item to download.
                                serviceIntent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI",
                                                       trackItem.uri);
                                serviceIntent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY", false);

                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;
                // Cancelling needs a bound cache service; without one the selection does nothing.
                case 13:
                    // If the cache service is running, cancel the download.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    return true;
                case 14:
                case 15:
                    // Groups 14 and 15 both just play the track.
                    playTrackAt(trackIndex);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    if (audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            // isServicePlayingPlaylist guarantees playlist is non-null here; only
                            // the track that is current can be paused, so pausing another row does
                            // nothing.
                            if (playlist.isCurrentIndex(trackIndex)) {

                                // This is the track that's current.
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                Intent actionIntent = new Intent(audioService.getPauseAction(),
                                                                 null,
                                                                 this,
                                                                 audioService.getClass());
                                this.startService(actionIntent);
                            }
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                Intent actionIntent = new Intent(audioService.getStopAction(),
                                                                 null,
                                                                 this,
                                                                 audioService.getClass());
                                this.startService(actionIntent);
                            }
                        }
                    }
                    return true;
                case 18:
                    // Rewind the track to its start.
                    if (audioService != null && playlist != null) {

                        boolean rewound = false;

                        // For the current track of the playing list the service seeks to 0 and the
                        // stored progress is reset; for any other track only the stored progress
                        // is reset, which needs the cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            rewound = true;

                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            rewound = true;
                        }

                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19:
                    // Delete the item from the cache.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(trackItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.brametix.ringtonesmotorola.AudioCache.action.DELETE",
                                                                null,
                                                                getApplicationContext(),
                                                                AudioCacheService.class);

                                // Tell the cache service which item to delete.
                                cacheIntent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI",
                                                     trackItem.uri);
                                startService(cacheIntent);
                            }

                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Returns the string "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the screen in order: controls from the view stub, button listeners, list, restored
     * state, launch extras, then the playlist. An expandable playlist is loaded through the
     * manager, a plain one is built from resources at once, and a load already running only gets
     * the spinner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio431507_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated controls keep their own layout
            // id.
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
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

        // The recycler is used without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the value as not yet set.
        if (defaultAccentColor == -1) {
            defaultAccentColor = AppLabels.getLabelId(this);
        }

        Intent launchIntent = getIntent();

        boolean activityStarted = false;

        boolean showingInfo = false;

        if (savedInstanceState != null) {
            // The saved flags are restored before the playlist decision below, since showingInfo
            // changes the maximum age passed to loadPlaylist.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            showingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a lookup was running when the activity was destroyed; its
            // dialog state is kept.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingInfo = true;
            }

            // Retrieve the results that were saved previously.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        if (launchIntent != null) {

            // A caller can ask for a specific track with the "AutoPlayTrack" extra; -1 means none.
            autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);

            if (launchIntent.getBooleanExtra("fromNotification", false)) {
                activityStarted = true;
            }
        }

        // Example: a cold start from the launcher has no saved state and no notification extra, so
        // pendingAutoPlay is true; a rotation or a notification launch gives false.
        pendingAutoPlay = (savedInstanceState == null && !activityStarted) ? true : false;

        // When the manager is already busy, no second load is requested; its broadcast will
        // deliver the playlist.
        if (!Audio431507_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio431507_track_types,
                                                       R.array.Audio431507_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is one day, the maximum age allowed for the saved file; 0 is passed
                // instead when the track info dialog was showing or being fetched.
                loadPlaylist(!showingTrackInfo && !showingInfo
                             ? 86400000L
                             : 0L);

            } else {

                // Prepare the default activity playlist.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The asset folder for this playlist; onPrepareDialog prefixes asset names with it
                // when opening track metadata.
                playlistExpander.folder = "Audio431507/playlist_858441_417767_431507";
                playlistExpander = playlistExpander.fromResources(this,
                                                              R.array.Audio431507_track_files,
                                                              R.array.Audio431507_track_titles,
                                                              R.array.Audio431507_track_descriptions,
                                                              R.array.Audio431507_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                // The class name is used as the playlist id.
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }

        } else {

            if (savedInstanceState == null) {
                // On a fresh start both flags come from the track resources; after recreation the
                // restored values are kept.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                                                                           R.array.Audio431507_track_types,
                                                                           R.array.Audio431507_track_files);
            }

            // The playlist is already being expanded, so show progress.
            if (Audio431507_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the advertisement.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display activityDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (activityDisplay != null) {
            displayRotation = activityDisplay.getRotation();
        }

        // -1 asks applyToolbarColor to take colours from the toolbar theme until
        // onToolbarSwatchReady supplies a colour.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while info loads. These are managed
     * dialogs: each is created once here, and onPrepareDialog refreshes it before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        ProgressDialog pd;

        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                                                                  null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                           @Override
                              public final void onClick(DialogInterface dialog, final int which) {
                                  // Clearing the flag keeps the dialog from being reopened after
                                  // recreation once the user has closed it.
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

                break;
            case 3:

                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes the dialog,
                // so the next lookup gets a fresh one; without a task nothing happens.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel the track info task.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu,
                         menu);

        // When enabled the share item is always shown as an action with its icon; otherwise it is
        // removed from the menu.
        if (shareMenuItemEnabled) {
            MenuItem settingsItem = menu.findItem(R.id.share);
            if (settingsItem != null) {
                settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                settingsItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {

            // The item is stored so the spinner helpers can expand and collapse its action view.
            refreshItem = menu.findItem(R.id.refresh);

            // Show the spinner now if it was requested before the menu existed.
            if (refreshSpinning) {
                startRefreshSpinner();
            }

        } else {

            // The playlist can't be refreshed, so hide the item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater,
                                         menu,
                                         false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onDestroy() {

        // Stops a running lookup so it cannot post into a destroyed activity, then drops the
        // service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; items not handled here go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                handled = true;

                // This item shows only a toast and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:

                // The scroll position and playback state are stored before the expand replaces the
                // list, so refreshPlaylistView can scroll back to them.
                savePlaybackState();

                expandPlaylist();

                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;

                break;

            case R.id.stop:
                handled = true;

                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getStopAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass());
                    this.startService(actionIntent);
                }
                break;

            case R.id.shuffle_mode_off:

                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:

                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:

                // Share what the service is playing, or else the playlist's current item.
                String currentPlaylistItemName = "";

                // A prepared service supplies the text even if it plays another playlist; a
                // no_track text is skipped, and a remote item's URI is appended.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null
                        && nowPlayingText.length() > 0
                        && !nowPlayingText.equals(getString(R.string.no_track))) {
                        currentPlaylistItemName = getString(R.string.listening_to,
                                                            nowPlayingText);
                    }

                    // Add the stream URL to the share text if there is one.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {

                        if (currentPlaylistItemName.length() > 0) {
                            currentPlaylistItemName += " ";
                        }
                        currentPlaylistItemName += currentItem.uri;
                    }

                } else {

                    if (playlist != null) {

                        // Without a prepared service, the playlist's current item is used; index
                        // -1 leaves the text empty for the fallback.
                        int currentItemIndex = playlist.getCurrentIndex();
                        if (currentItemIndex != -1) {
                            currentPlaylistItemName = getNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }

                // With no track text at all, the share names the app label in the listening_to
                // string.
                if (currentPlaylistItemName.length() == 0) {
                    currentPlaylistItemName = getString(R.string.listening_to,
                                                        AppLabels.getLabel(this, defaultAccentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, currentPlaylistItemName);
                startActivity(sendIntent);
                handled = true;

                break;
        }

        return handled ? true
            : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position and playback state each time the activity leaves the
        // foreground.
        savePlaybackState();
        configRetained = false;
    }

    /**
     * Refreshes a managed dialog before each showing. For dialog 2 it fills each info section or
     * hides it when empty; for dialog 3 it starts the metadata task suited to the pending track's
     * kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Configure the views in the dialog that were just created.
        switch (id) {

            case 2:

                // Skipped unless the info state is live and the dialog view exists.
                if (showingTrackInfo && trackInfoView != null) {

                    // The title is a special case since it's possible that the track has no other info.
                    TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitle != null) {
                        // The title is always shown, with a placeholder when empty, so a track
                        // with no other info still has something to show.
                        trackTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                           ? trackInfoTitle
                                           : getString(R.string.track_has_no_title));
                    }

                    // Artist, album, year, station metadata and description each follow the same
                    // pattern: heading, divider and text are shown together for a non-empty value,
                    // and all three are hidden otherwise.
                    View infoHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View infoLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView info = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoArtist);
                            info.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }

                    // Album section, with the same show-or-hide rule.
                    infoHeading = trackInfoView.findViewById(R.id.album_heading);
                    infoLine = trackInfoView.findViewById(R.id.album_line);
                    info = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }

                        if (info != null) {
                            info.setText(trackInfoAlbum);
                            info.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }

                    // Year section, with the same show-or-hide rule.
                    infoHeading = trackInfoView.findViewById(R.id.year_heading);
                    infoLine = trackInfoView.findViewById(R.id.year_line);
                    info = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoYear);
                            info.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }

                    // Station metadata section; showTrackInfo sets it to "" for items without
                    // metadata, which hides it.
                    infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoShoutcast);
                            info.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }

                    // Description section; this one also restores the scroll offset.
                    infoHeading = trackInfoView.findViewById(R.id.description_heading);
                    infoLine = trackInfoView.findViewById(R.id.description_line);
                    info = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }

                        if (info != null) {
                            info.setText(trackInfoDescription);
                            info.setVisibility(View.VISIBLE);

                            // Restore the dialog scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {

                                // Posted so the scroll runs after the text has been laid out;
                                // scrolling earlier would be clamped to the old content height.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {

                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }

                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }

                    }
                }
                break;

            case 3:

                // Live streams fetch station metadata unless the URL matches lastBadHtml, in which
                // case the dialog opens with the item's own data only.
                AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {

                        if (isNewHtml(trackItem.uri)) {

                            this.pendingTrackItem = trackItem;

                            TrackInfoDialogCallback cb = new TrackInfoDialogCallback(this, trackItem);
                            ShoutcastMetadataTask shoutcastMetadataTask = new ShoutcastMetadataTask(cb);
                            trackInfoTask = shoutcastMetadataTask;
                            // The task reports through the callback, which leads to showTrackInfo
                            // for the result.
                            shoutcastMetadataTask.execute(new String[] { trackItem.uri });
                        } else {

                            // Show the stream's info without metadata.
                            showTrackInfo(trackItem, ShoutcastMetadata.empty());
                        }

                    } else {
                        // Regular asset, file, or other source.
                        this.pendingTrackItem = trackItem;
                        // Other tracks read metadata from the file itself, opened from assets or
                        // from the URI.
                        TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, trackItem);

                        if (trackItem.isAsset()) {

                            // It's an asset, so read it through an asset file descriptor.
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;
                            try {

                                // Example: folder "Audio431507/playlist_858441_417767_431507" and
                                // uri "tone.mp3" give
                                // "Audio431507/playlist_858441_417767_431507/tone.mp3"; an empty
                                // or missing folder leaves the name unchanged.
                                String assetName = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor; the catch then clears the lookup and posts a
                                // fallback for the item.
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });

                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new TrackInfoFallbackTask(this, trackItem));
                                }
                            }

                        } else {
                            TrackInfoLoader loader = new TrackInfoLoader(callback);
                            trackInfoTask = loader;
                            loader.execute(new String[] { trackItem.uri });
                        }
                    }
                } else {

                    // No pending track item was found while the dialog is about to be shown.
                    if (uiHandler != null) {
                        // No pending item means nothing to look up, so the error task is posted
                        // instead.
                        uiHandler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {

            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();

            if (shuffleSubmenu != null) {

                MenuItem shuffleItem = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                                               ? R.id.shuffle_mode_off
                                                               : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {

            SubMenu repeatSubmenu = repeatMenu.getSubMenu();

            if (repeatSubmenu != null) {

                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any unknown mode check the off item.
                int item = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        item = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        item = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(item);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request. Codes 1, 2 and 3 set the sound for the track index
     * kept in pendingRequestType when the first result is granted; an empty result array means the
     * request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, granted or not.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Back from the background, an expandable playlist is refreshed according to the manager's
     * stored status: EXPANDED expands again and SAVED reloads with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio431507_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Records the configuration change; onPause clears it again.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and refresh state under the same keys onCreate reads back;
     * "LastBad7Html" and the other keys must match on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Checkpoint the track info lookup if it is running.
        if (pendingTrackItem != null) {
            // The item is saved only while a lookup is running, so onCreate can tell that one was
            // in progress.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Remember the dialog's scroll position.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live dialog view and kept in the field too.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track details, if they exist.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read fresh each start.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binding starts AudioService if needed and delivers it through playerConnection.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerServiceIntent = new Intent("com.brametix.ringtonesmotorola.audio.action.START",
                                                    null,
                                                    this,
                                                    AudioService.class);
            playerServiceIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
            bindService(playerServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from the audio service.
        if (audioServiceReceiver == null) {

            // The service broadcasts locally, so the receivers are registered with
            // LocalBroadcastManager and each only once, guarded by its null field, until onStop
            // removes them.
            IntentFilter audioFilter = new IntentFilter("com.brametix.ringtonesmotorola.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.brametix.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.brametix.ringtonesmotorola.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.brametix.ringtonesmotorola.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.brametix.ringtonesmotorola.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Register for broadcasts from the ringtone service.
        if (setRingtoneReceiver == null) {

            IntentFilter ringtoneFilter = new IntentFilter("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.brametix.ringtonesmotorola.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Register for broadcasts from the playlist manager.
        if (playlistManagerReceiver == null) {

            // The filter covers every playlist manager broadcast that PlaylistManagerReceiver
            // handles.
            IntentFilter expandFilter = new IntentFilter("com.brametix.ringtonesmotorola.Audio431507.PlaylistManager.broadcast.PLAYLIST_LOADED");
            expandFilter.addAction("com.brametix.ringtonesmotorola.Audio431507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            expandFilter.addAction("com.brametix.ringtonesmotorola.Audio431507.PlaylistManager.broadcast.PLAYLIST_SAVED");
            expandFilter.addAction("com.brametix.ringtonesmotorola.Audio431507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandFilter.addAction("com.brametix.ringtonesmotorola.Audio431507.PlaylistManager.broadcast.ERROR");
            expandFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, expandFilter);
            }
        }

        // If the service is already playing, show the current state.
        updatePlaybackUi();
    }

    /**
     * Brings the player controls in line with the service. When the service plays this playlist
     * and is prepared, the bar gets the duration as maximum, the title, times and progress are
     * set, and updates start; otherwise the controls reset to an empty, disabled state.
     */
    private void updatePlaybackUi() {

        // Get the playback position seek bar and configure it to show the playback state for the service.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            // The bar is active only for this activity's playlist, so a service playing another
            // list leaves it disabled.
            if (audioService != null && isServicePlayingPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {

                    // The maximum is the track duration, in the same units as getCurrentPosition
                    // and as the values shown through TimeFormatter.
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    // Update the current track title text if needed.
                    if (titleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {

                        // The title is replaced only when none is shown, so a message such as an
                        // error text is not overwritten.
                        String title = audioService.getNowPlayingText();
                        setTrackTitleText(title);
                    }

                    // Get the current seek position and update the progress bar if possible.
                    int position = audioService.getCurrentPosition();
                    String currentTimeString = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeString);

                    // Update the total time.
                    String totalTimeString = "0:00";
                    int totalPosition = audioService.getDuration();
                    // -1 means unknown duration, shown as "0:00".
                    if (totalPosition != -1) {
                        totalTimeString = TimeFormatter.format(totalPosition);
                    }
                    setTotalTimeText(totalTimeString);

                    // Request another update for 1000 msec. from now, but only if the playing state is playing.
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second chain that progressUpdater keeps alive while
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {

                    seekBar.setProgress(0);
                }

                // The listener is set on every call; only user drags seek, and the time text
                // follows the drag at once.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int pctComplete, boolean fromUser) {

                        if (fromUser) {

                            if (audioService != null) {

                                if (isServicePlayingPlaylist()) {
                                    // pctComplete is the bar's progress, in the same units as the
                                    // duration set as its maximum, so it is passed to seekTo as
                                    // is.
                                    audioService.seekTo(pctComplete);
                                }
                                setCurrentTimeText(TimeFormatter.format(pctComplete));
                            }
                        }
                    }

                });

                // Pause shows only if the service is actually playing.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {

                // No service or not playing this playlist; don't show the seek bar progress.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // No service or another playlist: the title reads no_track, the times read "0:00"
                // and the rows redraw so no row looks active.
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                // Remove the title blink.
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onStop() {

        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding it, which would
        // race with this save.
        if (playlistExpandable && !Audio431507_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the sync background task.
        if (cacheSyncTask != null) {
            // Any running cache sync is stopped with the activity.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Dropping the cached views makes the setters look them up again after restart.
        titleView = null;
        seekBar = null;

        // Collapses the spinner, since the broadcast that would stop it can no longer reach this
        // activity.
        stopRefreshSpinner();
    }

    /**
     * The activity and the service count as playing the same list only when both exist and
     * isSameAs matches. Most receivers and buttons gate on this so that a service busy with
     * another activity's playlist is left alone.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Colours the controls bar with the toolbar swatch when one is given, then recolours the
     * icons; a status bar colour of -1 makes applyToolbarColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultBackgroundColor, int statusBarBackgroundColor) {

        if (defaultBackgroundColor != -1) {
            toolbarColor = defaultBackgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(statusBarBackgroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resources and save it
     * afterwards. An expander with the same folder, modes and id is stored as the manager's
     * current playlist; the answer comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.brametix.ringtonesmotorola.Audio431507.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio431507_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio431507/playlist_858441_417767_431507";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio431507_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio431507_track_files);
        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio431507_track_titles);
        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio431507_track_descriptions);
        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio431507_track_types);
        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME",
                        "Audio431507_playlist.json");
        // With saving after expanding, PLAYLIST_EXPANDED does not need its own save.
        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an expanding error stops it.
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist, scrolls to the saved list position and then runs any pending
     * autoplay. The adapter is created once and later only gets the new playlist.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        // Set up the adapter that binds items and controls.
        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio431507));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last index we were at.
        SharedPreferences lastPosition = getPreferences(MODE_PRIVATE);

        if (lastPosition != null) {

            // The position saved by savePlaybackState; 0 when none is stored.
            int lastIndex = lastPosition.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        // Auto play a track if one was requested.
        if (playlist != null && audioService != null) {

            if (autoPlayTrackIndex >= 0) {

                boolean sameService = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as in onServiceConnected: play only if the service is stopped, or
                // paused on a different list.
                if (audioService.isStopped()
                    || (audioService.isPaused()
                    && !sameService)) {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;

            } else {

                if (!pendingAutoPlay) {
                    // Nothing pending: the flags are left alone.
                    return;
                }

                // Jump to the first index.
                boolean sameService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused()
                    && !sameService)) {
                    playTrackAt(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Makes a track current and asks the service to play it. The index is set on the playlist
     * before the item check, so the selection moves even when playback cannot start.
     */
    private void playTrackAt(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter, which must already exist; without it, or without a
        // service, nothing is played.
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (selectedItem == null || audioService == null) {
            return;
        }

        // The service gets this playlist and a clean retry and auto-resume state before the play
        // intent arrives.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoResume(false);

        // Fire off a play on the selected track.
        Intent actionIntent = new Intent(audioService.getPlayAction(),
                                         null,
                                         this,
                                         audioService.getClass());

        // The play intent names the track by index in the playlist handed over above.
        actionIntent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", trackIndex);

        this.startService(actionIntent);

        // Forget the old title view.
        titleView = null;

        // Bind to the audio service if it's not bound.
        if (!serviceBound) {
            // If not yet bound, the same play intent is used to bind; otherwise the UI is
            // refreshed at once.
            serviceBinding = true;
            bindService(actionIntent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }

    }

    /**
     * Hands the playlist to the manager through its static holder, then starts the SAVE action,
     * which reads that holder; the holder must be set before the service runs.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.brametix.ringtonesmotorola.Audio431507.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio431507_PlaylistManager.class);

        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME",
                        "Audio431507_playlist.json");
        Audio431507_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The flag stays set when the menu item does not exist yet, so onCreateOptionsMenu can start
     * the spinner later; once the action view is expanded, the flag is cleared.
     */
    private void startRefreshSpinner() {

        refreshSpinning = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
    }

    /**
     * Collapses the refresh item's action view and clears the request flag, which works even
     * before the menu exists.
     */
    private void stopRefreshSpinner() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinning = false;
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
     * All activities using this preferences name share the shuffle and repeat values.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.brametix.ringtonesmotorola.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL; a stored name that is not a
     * ShuffleMode makes valueOf throw. The fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences appPreferences = getAppPreferences();

        Playlist.ShuffleMode shuffleMode = appPreferences != null
            ? Playlist.ShuffleMode.valueOf(
            appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;

        // Fall back to the playlist or the service when there are no preferences.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same pattern as getShuffleMode, with OFF as the default and "REPEAT_MODE" as the key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences appPreferences = getAppPreferences();

        Playlist.RepeatMode repeatMode = appPreferences != null
            ? Playlist.RepeatMode.valueOf(
            appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;

        // Fall back to the playlist or the service when there are no preferences.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Stores the first fully visible row, the playback state and the current track in this
     * activity's own preferences. A -1 position, as when no row is fully visible, is saved as 0.
     */
    private void savePlaybackState() {

        // Save the list position and the player state.
        if (layoutManager != null) {

            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == -1) {
                firstItemIndex = 0;
            }

            SharedPreferences lastPosition = getPreferences(MODE_PRIVATE);

            if (lastPosition != null) {

                SharedPreferences.Editor editor = lastPosition.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstItemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {

        // Before API 23 the permission is granted at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {

            // From SDK 23 the user has to allow modifying system settings explicitly.
            return Settings.System.canWrite(this);

        } else {
            return true;
        }
    }

    private void startTitleBlink() {

        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink() {

        // Stopping needs the time view, and the view is made visible again so blinking never
        // leaves it hidden.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Background pass that brings the cache records in line with the files on the device and with
     * the service's playback state. onPostExecute redraws the rows only if any record changed and
     * the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio431507 owner;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The background pass always returns a Boolean, so the unboxing here is safe.
            boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] arg0) {
            boolean refresh = false;

            // Run through every item in the playlist and sync it up with data from the cache and player service.
            if (owner.playlist != null && owner.cacheService != null) {

                // The presence checks below count a file only when offline caching is enabled, so
                // turning it off clears every cached flag on the next pass.
                boolean retainOffline = CacheSettings.isCacheEnabled();
                boolean parallelDownloads = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {

                    boolean playingPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, and playingPlaylist being false keeps the current-item branch
                    // below from running.
                    AudioItem currentItem = playingPlaylist ? owner.audioService.getCurrentItem()
                                                            : AudioItem.empty();

                    int itemCount = owner.playlist.size();
                    // The loop checks for cancellation between items so a cancel in onStop ends
                    // the pass early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {

                        AudioItem playItem = owner.playlist.getItem(i);

                        if (playItem != null) {

                            String trackUri = playItem.uri;

                            boolean isCurrent = playItem.isSameAs(currentItem);

                            // See if the item is cached and if so, check to see if it's actually on the device.
                            if (owner.cacheService.hasItem(trackUri)) {

                                CacheItem cacheItem = owner.cacheService.getCacheItem(trackUri);

                                // A cached record whose file is gone, or any record while offline
                                // caching is off, loses its cached flag.
                                if (cacheItem.cached) {

                                    boolean presentInRetainedStorage = retainOffline
                                        && (owner.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (!presentInRetainedStorage) {
                                        owner.cacheService.setItemFlag(trackUri, false);
                                        refresh = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean presentInRetainedStorage = retainOffline
                                        && (owner.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (presentInRetainedStorage) {
                                        owner.cacheService.setItemFlag(trackUri, true);
                                    } else {
                                        owner.cacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
                                    }

                                    refresh = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto download on, queued items that may be downloaded are
                                // started again.
                                if (parallelDownloads && cacheState == CacheItem.CacheState.QUEUED) {

                                    // Make sure downloads are restarted for this item.
                                    if (playItem.isCacheable() && !playItem.type.isLiveStream()) {
                                        owner.cacheService.startDownload(playItem.uri);
                                    }

                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playingPlaylist || !isCurrent)) {

                                    // Make sure that this item is shown as stopped.
                                    owner.cacheService.setItemState(trackUri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }

                            // If the item is the service's current item, show its playing state.
                            if (playingPlaylist && isCurrent) {

                                CacheItem.CacheState state;
                                // The current item shows STREAMING or PLAYING while playing and
                                // PAUSED while paused; a stopped service leaves its record
                                // unchanged.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                owner.cacheService.setItemState(trackUri, state);
                                refresh = true;
                            }
                        }
                    }

                } else {
                    // Without a service only the file checks run; no playback states are set.
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem playItem = owner.playlist.getItem(i);
                        if (playItem != null) {

                            String trackUri = playItem.uri;
                            // See if the item is cached and if so, check to see if it's actually on the device.
                            if (owner.cacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(trackUri);
                                if (cacheItem.cached) {

                                    boolean presentInRetainedStorage = retainOffline
                                        && (owner.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (!presentInRetainedStorage) {
                                        owner.cacheService.setItemFlag(trackUri, false);
                                        refresh = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean presentInRetainedStorage = retainOffline
                                        && (owner.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (presentInRetainedStorage) {
                                        owner.cacheService.setItemFlag(trackUri, true);
                                    } else {
                                        owner.cacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }

            } else if (owner.playlist != null) {

                AudioCacheService cacheService = owner.cacheService;
            }

            // Boxed so onPostExecute can unbox it as a Boolean.
            return new Boolean(refresh);
        }
    }
}
