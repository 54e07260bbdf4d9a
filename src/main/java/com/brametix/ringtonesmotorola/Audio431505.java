/*
 * Drives an Android screen that lists a playlist of audio tracks, plays them through a bound
 * player service, and lets the user set a track as ringtone, notification or alarm sound, share
 * it, or view its details. The playlist is either built in onCreate from resource arrays or
 * requested from the playlist manager service, whose LOADED or EXPANDED broadcasts replace
 * currentPlaylist and pass it to the player. onStart binds the player and registers three local
 * broadcast receivers; onStop saves, unbinds and unregisters them. Shuffle and repeat modes
 * persist in shared preferences and are reapplied whenever the playlist or service changes.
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
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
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
import android.support.v7.widget.RecyclerView.Adapter;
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

import com.brametix.ringtonesmotorola.AudioService.PlaybackState;
import com.brametix.ringtonesmotorola.CacheItem.CacheState;
import com.brametix.ringtonesmotorola.Playlist.AdvanceReason;
import com.brametix.ringtonesmotorola.Playlist.PlaylistSource;
import com.brametix.ringtonesmotorola.Playlist.RepeatMode;
import com.brametix.ringtonesmotorola.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio431505 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it with the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. Several branches compare it with the no_track string to
     * decide whether the title may be overwritten or blanked, and it is saved across recreation
     * under "StatusText" so a rotated screen keeps its title.
     */
    private String statusText;
    /**
     * -1 until onCreate resolves it through AppLabels; the share paths use it to build the
     * fallback "listening to" text when no track text exists.
     */
    int appLabelId;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop, so a pass never outlives the started
     * state.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it while the
     * dialog is shown, and onPrepareDialog posts a scroll back to it after the description is set,
     * so rotation keeps the reading position.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. applyTrackInfo fills them, onSaveInstanceState and onCreate carry
     * them across recreation, and onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for progress dialog 3. It is set before showDialog(3),
     * cleared when the result arrives or the fetch is cancelled, and a restored non-null value
     * counts as pending track info in onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch; kept so the progress dialog's cancel handler and onDestroy can
     * cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read by isNewFailedUrl: a live-stream uri equal to it skips a fresh metadata request.
     * Declared volatile so a write on one thread is visible to reads on another.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe a playlist the manager service must expand. It
     * decides between the service-driven load path and the static build in onCreate, and whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only on a fresh launch that did not come from a notification. Whichever of
     * refreshPlaylistView or onServiceConnected first sees both a playlist and a service consumes
     * it and clears it, so the first track starts at most once.
     */
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu; null before onCreateOptionsMenu runs and whenever no
     * refresh action is needed, which makes the animation helpers fall back to progressPending.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before refreshItem existed. onCreateOptionsMenu starts
     * it once the item appears, and it is saved across recreation so an expansion already running
     * keeps its indicator.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; set from playlistExpandable, since only an
     * expandable playlist can be rebuilt.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is showing; its OK and cancel handlers clear it, and onCreate passes a
     * zero max age to the load request while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It can be a different object from the service's playlist
     * describing the same list, so the code compares them with isSameAs rather than by identity.
     */
    private Playlist currentPlaylist;
    private PlaylistLoadTask playlistLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tone request parked while a permission prompt is outstanding; -1 means none. Types 1, 2 and
     * 3 are ringtone, notification and alarm, and the type doubles as the permission request code
     * read back in onRequestPermissionsResult.
     */
    private int pendingToneType;
    private int pendingToneIndex;
    /**
     * Starts as STREAM and is reread from PodcastPreferences in every onStart.
     */
    private PlayerType playerType;
    /**
     * One toast reused by showToast, so quick successive messages replace each other instead of
     * queueing.
     */
    private Toast toast;
    /**
     * Tints for controls and text. Both start at the same fixed value here and are recomputed by
     * applyColorScheme from the toolbar theme or the swatch color.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound is set only by onServiceConnected and cleared on disconnect or unbind;
     * bindingRequested stops onStart from issuing a second bind while one is outstanding.
     */
    private boolean serviceBound;
    private boolean bindingRequested;
    /**
     * These flags gate which context menu entries are added and which selections are acted on; all
     * start true.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Gates the share action in the options menu; when false the item is removed.
     */
    private boolean shareActionEnabled;
    /**
     * Phase of the pause blink; the blinker runnable flips it on every tick.
     */
    private boolean titleBlinkOn;
    /**
     * Created in the constructor, so it posts to the thread that built the activity, the main
     * thread; dialog work from callbacks is posted through it.
     */
    private final Handler mainHandler;
    private int displayRotation;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It takes priority over
     * autoPlayFirstTrack and is reset to -1 once used, whether or not the track was started.
     */
    private int pendingAutoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Blinks the current-time label while the player is paused on this playlist; stopTitleBlink
     * ends it.
     */
    private TitleBlinker titleBlinker;
    /**
     * Redraws the seek bar and current time once a second while the service is playing.
     */
    private Runnable positionUpdater;
    private boolean cacheBound;

    /**
     * Applies player broadcasts to the controls, but only while the service holds the same
     * playlist as this screen; broadcasts about another playlist are ignored, so the controls
     * never show someone else's progress.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extra;
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                // This service is running the current playlist
                if ("com.brametix.ringtonesmotorola.broadcast.STATE_CHANGED".equals(action)) {
                    extra = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.STATE");
                    intent.getIntExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for a STATE extra that names no
                    // PlaybackState and NullPointerException when the extra is missing.
                    switch (PlaybackState.valueOf(extra)) {
                        case Preparing:
                            // The title is refreshed as soon as a track prepares, and the bar and
                            // time reset to the start, so the old track's position never lingers.
                            if (audioService != null) {
                                // Preparing to play a track
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // The seek bar is looked up again here because onStop clears the
                            // cached reference.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            stopTitleBlink();
                            // After a stop the title is blanked unless it already shows no_track,
                            // so a stopped player does not keep showing the last track's name.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                    break;
                                }
                            }
                            break;
                        case Playing:
                            // updatePlaybackUi rereads duration and position and restarts the
                            // one-second position updater.
                            updatePlaybackUi();
                            updatePlayButtons(true);
                            stopTitleBlink();
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            // Starts the time-label blink as a visual cue that playback is paused.
                            if (titleBlinker != null) {
                                titleBlinker.start();
                                break;
                            }
                            break;
                    }
                    // Every row is rebound after a state change so the list reflects the new state
                    // of the playing track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else if ("com.brametix.ringtonesmotorola.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position comes in the same unit as getDuration, which sets the bar's
                        // maximum in updatePlaybackUi.
                        int seekPosition = intent.getIntExtra("com.brametix.ringtonesmotorola.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                        return;
                    }
                    return;
                } else if ("com.brametix.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    extra = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.NOW_PLAYING_TEXT");
                    // Null or empty text shows no_track. When the player is stopped and the title
                    // already shows something other than no_track, the title is blanked instead:
                    // stopped with title "Song A" and new text "Song B" gives "", while stopped
                    // with title no_track shows "Song B".
                    if (extra == null) {
                        extra = Audio431505.this.getString(R.string.no_track);
                    } else if (extra.length() == 0) {
                        extra = Audio431505.this.getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == PlaybackState.Stopped) {
                            if (statusText != null) {
                                extra = !statusText.equals(getString(R.string.no_track)) ? "" : extra;
                            }
                        }
                    }
                    setTrackTitle(extra);
                    return;
                } else if ("com.brametix.ringtonesmotorola.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                } else {
                    if ("com.brametix.ringtonesmotorola.broadcast.ERROR".equals(action)) {
                        // An error message replaces the title; without a message the title is left
                        // alone.
                        extra = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.ERROR_MESSAGE");
                        if (extra != null) {
                            setTrackTitle(extra);
                            return;
                        }
                        return;
                    }
                    return;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the player, returning whether any record changed so onPostExecute redraws the list only
     * when needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio431505 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            int listSize;
            int i;
            AudioItem currentAudioItem;
            String url;
            boolean playingCurrentTrack;
            CacheItem cacheItem;
            CacheItem.CacheState state;
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                // Both settings are read once per pass, so a change made mid-pass takes effect on
                // the next pass.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // A current playlist and the player service
                    boolean playingCurrentPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty(), and the playingCurrentPlaylist checks below keep every
                    // item of this list from being marked as playing.
                    AudioItem audioItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    listSize = activity.currentPlaylist.size();
                    i = 0;
                    while (i < listSize) {
                        // Cancellation is checked per item, so onStop's cancel(true) ends a long
                        // pass early.
                        if (isCancelled()) {
                            break;
                        }
                        currentAudioItem = activity.currentPlaylist.getItem(i);
                        if (currentAudioItem != null) {
                            url = currentAudioItem.uri;
                            playingCurrentTrack = currentAudioItem.isSameAs(audioItem);
                            if (activity.cacheService.hasItem(url)) {
                                cacheItem = activity.cacheService.getCacheItem(url);
                                // A saved item stays saved only when caching is enabled and its
                                // file still exists under the cache path; otherwise the saved flag
                                // is cleared, for example after the file was deleted or caching
                                // was turned off.
                                if (cacheItem.cached) {
                                    if (!(keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists())) {
                                        // required to clear saved when file deleted
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // A finished download becomes saved when caching is on and the
                                    // file exists; otherwise its record falls back to NONE. Either
                                    // way the list needs a redraw.
                                    if (keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        // graduate from downloaded to saved
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                state = cacheItem.state;
                                // Queued items start downloading when auto-download is on, except
                                // items that are not cacheable and live streams.
                                if (autoDownload && state == CacheState.QUEUED) {
                                    if (currentAudioItem.isCacheable()) {
                                        if (!currentAudioItem.type.isLiveStream()) {
                                            activity.cacheService.startDownload(currentAudioItem.uri);
                                        }
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !playingCurrentTrack)) {
                                    activity.cacheService.setItemState(url, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track then receives its live state: STREAMING
                            // or PLAYING while playing, PAUSED while paused; any other player
                            // state leaves the record unchanged.
                            if (playingCurrentPlaylist) {
                                if (playingCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemState(url, CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setItemState(url, CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemState(url, CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // A playlist and no player service
                    listSize = activity.currentPlaylist.size();
                    for (i = 0; i < listSize && !isCancelled(); i++) {
                        currentAudioItem = activity.currentPlaylist.getItem(i);
                        if (currentAudioItem != null) {
                            url = currentAudioItem.uri;
                            if (activity.cacheService.hasItem(url)) {
                                cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        // continue skips changed = true, so a record that needed
                                        // no update does not trigger a redraw.
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    // Records that are neither saved nor DOWNLOADED are left as
                                    // they are.
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                if (activity.cacheService != null) {
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws only when the pass finished uncancelled and changed at least one record.
            if (!isCancelled() && result && activity.recyclerView != null) {
                Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager service: adopts a loaded or expanded playlist, starts an
     * expansion when nothing could be loaded, and ends the refresh animation when an expansion
     * finishes or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String statusName;
            String action = intent.getAction();
            if ("com.brametix.ringtonesmotorola.Audio431505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Inform our intent service that the playlist has loaded
                boolean updateServicePlaylist;
                // Decided against the playlist shown before this broadcast. The service receives
                // the new playlist only when it has none or already holds the same playlist; a
                // service playing a different playlist keeps it. Service null gives false; service
                // playlist X with shown Y not the same gives false; service playlist null gives
                // true.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist))) {
                    updateServicePlaylist = false;
                } else {
                    updateServicePlaylist = true;
                }
                // Modes come from preferences rather than from the loaded data, so the user's last
                // choice wins over what was saved with the playlist.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio431505_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the service's current track index into the new object
                    // and hands it over before the list is redrawn.
                    syncPlaylist(currentPlaylist);
                    refreshPlaylistView();
                    applyShuffleMode(getShuffleMode());
                    applyRepeatMode(getRepeatMode());
                    // Saved straight away so the stored file carries the modes just applied.
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    // Re-arms the blink when the screen comes back to a track of this playlist
                    // that is paused.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                    return;
                }
                return;
            } else if ("com.brametix.ringtonesmotorola.Audio431505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Intent said that the playlist was not loaded, so prepare to expand it
                expandPlaylist();
                return;
            } else if ("com.brametix.ringtonesmotorola.Audio431505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Intent said that the playlist was expanded, so use it
                boolean updateServicePlaylist;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist))) {
                    updateServicePlaylist = false;
                } else {
                    updateServicePlaylist = true;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio431505_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    refreshPlaylistView();
                    applyShuffleMode(getShuffleMode());
                    applyRepeatMode(getRepeatMode());
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the refresh indicator never stays
                // on.
                stopRefreshAnimation();
                return;
            } else if ("com.brametix.ringtonesmotorola.Audio431505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else {
                if ("com.brametix.ringtonesmotorola.Audio431505.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // Playlist error during save, load or expand
                    statusName = intent.getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        switch (PlaylistStatus.valueOf(statusName)) {
                            case ERROR_SAVING:
                                return;
                            case ERROR_LOADING:
                                return;
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                }
                return;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.brametix.ringtonesmotorola.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Sets the -1 sentinels meaning "none", then builds the service connections and runnables here
     * because they capture the outer instance.
     */
    public Audio431505() {
        this.appLabelId = -1;
        this.pendingToneType = -1;
        this.pendingToneIndex = -1;
        this.playerType = PlayerType.STREAM;

        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindingRequested = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.shareActionEnabled = true;
        this.titleBlinkOn = false;
        this.mainHandler = new Handler();
        this.displayRotation = -1;
        this.pendingAutoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder exposes the service through serviceRef; the null checks below guard
                // every use of the result.
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                Audio431505.this.serviceBound = true;
                updatePlaybackUi();
                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
                // A service playing another non-empty playlist keeps it. An empty service receives
                // ours, and a service holding the same playlist has its object adopted, so both
                // sides then share one instance and the adapter is pointed at it.
                if (currentPlaylist != null && audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    // If the audio service's playlist is null or empty, give it ours
                    if (playlist == null || playlist.size() == 0) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                    } else if (currentPlaylist.isSameAs(playlist)) {
                        currentPlaylist = playlist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // A track requested through the launch intent wins over auto-playing the first
                    // track; both flags are cleared so neither runs twice. It starts only when
                    // the service is stopped, or paused on another playlist.
                    boolean canAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !isPlayingCurrentPlaylist());
                    if (pendingAutoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(pendingAutoPlayTrack);
                        }
                        pendingAutoPlayTrack = -1;
                        autoPlayFirstTrack = false;
                    } else if (autoPlayFirstTrack) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayFirstTrack = false;
                    }
                }
                // Only the indicator icons are refreshed here, from the stored modes; the modes
                // themselves are not sent to the service.
                Audio431505.this.applyShuffleMode(getShuffleMode());
                Audio431505.this.applyRepeatMode(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio431505.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                Audio431505.this.cacheBound = true;
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.prefetch("Audio431505_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio431505.this.cacheBound = false;
                playlistLoadTask = null;
            }
        };
        // Each tick flips the current-time label between VISIBLE (0) and INVISIBLE (4); INVISIBLE
        // keeps the label's layout space, so the controls do not shift while blinking.
        this.titleBlinker = new TitleBlinker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (titleBlinkOn) {
                        currentTimeView.setVisibility(0);
                    } else {
                        currentTimeView.setVisibility(4);
                    }
                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });
        // Reposts itself on the seek bar every 1000 ms only while the service reports playing, so
        // pausing or stopping ends the loop at the next tick. A position of -1 shows "0:00".
        this.positionUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    int position;
                    if (seekBar != null) {
                        position = audioService.getCurrentPosition();
                        String format;
                        if (position != -1) {
                            seekBar.setProgress(position);
                            format = TimeFormatter.format(position);
                        } else {
                            seekBar.setProgress(position);
                            format = "0:00";
                        }
                        setCurrentTime(format);
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text: the title followed by whichever of artist, album and year exist in
     * parentheses, then the uri for remote items; without a title the uri alone is used. Title
     * "Song", artist "A", year "1999" gives "Song (A, 1999)"; album "B" and year "1999" only give
     * "Song (B, 1999)". The result is formatted through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String details = "";
                if (hasArtist || hasAlbum || hasYear) {
                    String titlePrefix = title + " (";
                    if (hasArtist) {
                        details = titlePrefix + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            StringBuilder builder = new StringBuilder();
                            builder.append(details);
                            builder.append(", ");
                            builder.append(year);
                            details = builder.toString();
                        }
                    } else if (hasAlbum) {
                        details = titlePrefix + album;
                        if (hasYear) {
                            StringBuilder builder = new StringBuilder();
                            builder.append(details);
                            builder.append(", ");
                            builder.append(year);
                            details = builder.toString();
                        }
                    } else if (hasYear) {
                        StringBuilder builder = new StringBuilder();
                        builder.append(titlePrefix);
                        builder.append(year);
                        details = builder.toString();
                    }
                    title = details + ")";
                }
                // Remote items append their uri after a space so the shared text carries the
                // stream location.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                nowPlaying = title;
            } else {
                String url = item.uri;
                if (url != null) {
                    if (url.length() > 0) {
                        nowPlaying = item.uri;
                    }
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Runs a tone request once storage write permission is held; otherwise parks it in
     * pendingToneType/Index and asks for the permission, and onRequestPermissionsResult resumes it
     * with the type as request code. Types 1, 2 and 3 become ringtone types 1, 2 and 4; any other
     * type only clears the parked request.
     */
    private void setToneWithPermission(int type, int index) {
        this.pendingToneType = type;
        this.pendingToneIndex = index;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the user has declined before, a confirm dialog explains the need first: OK (-1,
            // BUTTON_POSITIVE) asks again with the parked type as request code, while Cancel (-2)
            // or dismissal drops the parked request.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case -2:
                                pendingToneType = -1;
                                pendingToneIndex = -1;
                                return;
                            case -1:
                                android.support.v4.app.ActivityCompat.requestPermissions(Audio431505.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingToneType);
                                return;
                            default:
                                pendingToneType = -1;
                                pendingToneIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingToneType = -1;
                        pendingToneIndex = -1;
                    }
                });
                return;
            }
            android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                startSetRingtone(index, 1);
                break;
            case 2:
                startSetRingtone(index, 2);
                break;
            case 3:
                startSetRingtone(index, 4);
                break;
        }
        // Cleared after running so a later permission result cannot repeat the same request.
        this.pendingToneType = -1;
        this.pendingToneIndex = -1;
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAgeMilliseconds under
     * the MAX_AGE_MILLISECS extra; the outcome reaches this screen through
     * PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.brametix.ringtonesmotorola.Audio431505.PlaylistManager.action.LOAD", null, this, Audio431505_PlaylistManager.class);
        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio431505_playlist.json");
        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Fills the track info fields from the item and optional stream metadata. A non-empty song
     * title from the metadata is appended to the item title after a blank line, and the metadata
     * also yields a block of status, listener, peak, maximum and bitrate lines. Artist, album and
     * year are reset to empty, so those sections stay hidden in dialog 2.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String lineSeparator = System.getProperty("line.separator");
        String shoutcastText = "";
        String title;
        // The shared empty metadata value is compared by identity and treated the same as no
        // metadata.
        if (metadata == null || metadata == ShoutcastMetadata.empty()) {
            title = item.title;
        } else if (metadata.getSongTitle().length() > 0) {
            title = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
        } else {
            title = item.title;
        }
        this.trackInfoTitle = title;
        StringBuilder builder = new StringBuilder();
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            // A non-zero status picks the online text, zero the offline text.
            builder.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)}));
            shoutcastText = builder.toString();
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called with the fetched metadata. It clears the in-flight markers, then on the main thread
     * replaces progress dialog 3 with info dialog 2. removeDialog discards dialog 3 rather than
     * just hiding it, so onCreateDialog builds a fresh one for the next request, and the scroll
     * offset restarts at the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio431505.this.removeDialog(3);
                    Audio431505.this.applyTrackInfo(item, metadata);
                    Audio431505.this.trackInfoScrollY = 0;
                    Audio431505.this.showingTrackInfo = true;
                    Audio431505.this.showDialog(2);
                    Audio431505.this.isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * The tint alone signals shuffle: active color when on, inactive otherwise. The SHUFFLE case
     * keeps whatever drawable is already set.
     */
    private void applyShuffleMode(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int resolveColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    resolveColor = inactiveColor;
                    break;
                case SHUFFLE:
                    resolveColor = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(resolveColor, Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's copy, then stores it under
     * PLAYLIST_MODE. The service's copy is shuffled only when its order differs from ours, so when
     * both names refer to one object, as after onServiceConnected adopts it, the list is shuffled
     * once rather than twice.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean differentTracks = currentPlaylist != null ? !playlist.hasSameOrder(currentPlaylist) : true;
                if (differentTracks) {
                    playlist.shuffle();
                }
            }
        }
        applyShuffleMode(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            Editor edit = prefs.edit();
            if (edit != null) {
                // commit() writes to disk before returning; getShuffleMode reads this key back.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // The menu paths pass null and so show no toast; only the indicator taps announce the
        // change.
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon
     * and differ only in tint.
     */
    private void applyRepeatMode(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service receives repeat mode through its own setter rather than through
     * a field of its playlist; the mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        applyRepeatMode(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument (-1 positive,
     * -2 negative); back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when playing and the service holds this screen's playlist.
     * GONE (8) takes the hidden button out of the layout entirely, and the buttons are looked up
     * lazily because onStop may run before the views exist.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(0);
            } else {
                pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadUrl; onPrepareDialog uses it to choose
     * between fetching stream metadata and showing empty metadata at once.
     */
    private boolean isNewFailedUrl(String url) {
        if (url == null || url.equals(this.lastBadUrl)) {
            return false;
        }
        return true;
    }

    /**
     * Parks the tone request and, on OK, opens the system screen that grants write-settings to
     * this package, with request code 50. onActivityResult checks the grant and resumes through
     * setToneWithPermission, which may still need storage permission.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingToneType = type;
        this.pendingToneIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        pendingToneType = -1;
                        pendingToneIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.brametix.ringtonesmotorola"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingToneType = -1;
                        pendingToneIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingToneType = -1;
                pendingToneIndex = -1;
            }
        });
    }

    /**
     * Hands a playlist to the service while keeping the service's current track. When the service
     * holds a different object for the same playlist, the index is copied; if the service's index
     * does not point at the playing item, it is found in the new list by item, then by uri. If
     * index 5 no longer matches and the playing uri sits at 3 in the new list, 3 is used.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    if (!servicePlaylist.equals(currentPlaylist)) {
                        int index;
                        if (!servicePlaylist.isSameAs(playlist)) {
                            // The service is playing another playlist, so it is left untouched and
                            // not given this one.
                            return;
                        }
                        index = servicePlaylist.getCurrentIndex();
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = playlist.indexOf(currentItem);
                                if (index == -1) {
                                    index = playlist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // isValidIndex rejects -1 and out-of-range results, keeping the new list's
                        // own index in those cases.
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    // The playback state is copied too, so savePreferences stores the service's
                    // state under "playerState".
                    playlist.playbackState = audioService.getState();
                }
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
            }
        }
    }

    /**
     * Null or empty messages are dropped; the toast is created once with empty text and re-texted
     * afterwards.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * -1 means derive the active color from the toolbar theme's text color; any other value is
     * used directly. If the theme attribute is missing, the active color keeps its previous value.
     * The inactive color is a secondary shade of the active one from the same theme, or equals it
     * when no theme is found.
     */
    private void applyColorScheme(int i) {
        if (i == -1) {
            int resolveThemeRef = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resolveThemeRef != 0) {
                i = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resolveThemeRef));
                this.activeColor = i;
            }
        } else {
            this.activeColor = i;
        }
        this.inactiveColor = this.activeColor;
        i = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (i != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, i), this.activeColor);
        }
        // Play, pause, previous, next and both time labels get the active color; shuffle and
        // repeat start inactive until applyShuffleMode and applyRepeatMode retint them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.inactiveColor, Mode.SRC_IN);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.inactiveColor, Mode.SRC_IN);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_total);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and, for ringtones only, a phone radio. The first failure shows a long toast; on
     * success SetRingtoneService receives the item, the playlist folder and the ringtone type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (isPhoneAvailable() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves this list's index, gives the service our playlist and starts it with a PLAY intent
     * carrying the track index. Nothing is sent without a bound service, so a tap before binding
     * completes only moves the highlight.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        // Start by getting the selected item from the recycler view rather than from our underlying playlist
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // Ensure that our intent service has the playlist
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes the next updatePlaybackUi rewrite the title with the new
            // track's text, because that check treats a null view as stale.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindingRequested = true;
                // Flag 1 is BIND_AUTO_CREATE; with a fresh bind, onServiceConnected redraws the
                // controls instead of the call below.
                bindService(intent, this.playerConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their label strings; any other value throws
     * IllegalArgumentException, so callers must pass a converted type, not the menu type 3.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case 1:
                type = R.string.ringtone;
                break;
            case 2:
                type = R.string.notification_sound;
                break;
            case 4:
                type = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(type);
    }

    /**
     * statusText is updated even when the view cannot be found, so onSaveInstanceState still saves
     * the latest title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE (0); a missing manager counts as
     * available.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view; before the menu exists the request is remembered in
     * progressPending and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
            return;
        }
        this.progressPending = true;
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }



    /**
     * Central redraw of the controls. With a service holding this screen's playlist it enables
     * seeking and, once prepared, sets the bar's maximum to the duration, shows position and total
     * time, and starts the updater while playing; otherwise every control resets and the title
     * shows no_track.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when its view was dropped, it is unset, or it
                    // shows no_track, so an error message from a broadcast stays visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String format;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        format = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        format = "0:00";
                    }
                    setCurrentTime(format);
                    position = audioService.getDuration();
                    format = position != -1 ? TimeFormatter.format(position) : "0:00";
                    setTotalTime(format);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed on every call. Only user drags seek, and only while
                // the service still holds this playlist, although the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            // Idle state: no service or another playlist, so the bar is disabled and every label
            // reset, and the list is redrawn to drop playing markers.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes currentPlaylist through the manager's static holder before starting SAVE, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brametix.ringtonesmotorola.Audio431505.PlaylistManager.action.SAVE", null, this, Audio431505_PlaylistManager.class);
        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio431505_playlist.json");
        Audio431505_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        startService(intent);
    }

    /**
     * The label is forced visible after stopping, so a blink cannot leave it hidden.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null) {
            if (this.currentTimeView != null) {
                this.titleBlinker.stop();
                this.currentTimeView.setVisibility(0);
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventAction();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and the item id encodes the track position; onContextItemSelected decodes both. The
     * ringtone entry also requires a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.currentPlaylist != null) {
            if (this.currentPlaylist.isValidIndex(position)) {
                AudioItem item = this.currentPlaylist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.ringtoneAllowed && isPhoneAvailable()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationAllowed) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmAllowed) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareAllowed) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio431505_activity_title);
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
        // Request code 50 returns from the write-settings screen. A grant resumes the parked tone,
        // and the two -1 checks make sure a request is actually parked; a refusal drops it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingToneType == -1 || this.pendingToneIndex == -1)) {
                    setToneWithPermission(this.pendingToneType, this.pendingToneIndex);
                }
            } else {
                this.pendingToneType = -1;
                this.pendingToneIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play restarts the service on our playlist at its current index (0 without a playlist).
     * Previous and next go through the service when it holds this playlist; otherwise they only
     * move this list's index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id != R.id.next) {
                if (id != R.id.indicator_shuffle) {
                    if (id != R.id.indicator_repeat) {
                        return;
                    }
                    // Each tap on the repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and
                    // back to OFF, with a toast naming the new mode.
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    return;
                } else if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            } else if (this.currentPlaylist != null) {
                this.currentPlaylist.advance(AdvanceReason.MANUAL);
                Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                    return;
                }
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no track position, so the selection goes to the superclass.
        if (itemId != -1) {
            Intent shareIntent = null;
            switch (menuItem.getGroupId()) {
                case 1:
                    // The tone groups first check write-settings access (needed from API 23);
                    // setToneWithPermission then checks storage permission, so a request may pass
                    // through two prompts.
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setToneWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            setToneWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            setToneWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                        return true;
                    }
                    break;
                case 4:
                    // Shares the item's text as plain text through an ACTION_SEND chooser; a
                    // missing item or playlist shows a toast instead.
                    if (this.shareAllowed) {
                        int messageId;
                        if (this.currentPlaylist != null) {
                            AudioItem item = this.currentPlaylist.getItem(itemId);
                            if (item != null) {
                                String buildNowPlayingText = buildNowPlayingText(item);
                                if (buildNowPlayingText.length() == 0) {
                                    buildNowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelId));
                                }
                                Intent intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", buildNowPlayingText);
                                shareIntent = intent;
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    // Stores the item and shows progress dialog 3; onPrepareDialog starts the
                    // matching metadata fetch.
                    if (this.currentPlaylist != null) {
                        AudioItem item2 = this.currentPlaylist.getItem(itemId);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            this.trackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    return true;
                default:
                    boolean isCurrentTrack = false;
                    switch (menuItem.getGroupId()) {
                        // Group 11 downloads a cacheable, non-live item and plays it afterwards. A
                        // PLAY PendingIntent carries track index, playlist id, manager prefix,
                        // title and a PendingIntent that reloads the playlist, so the service can
                        // start playback even when this screen is gone.
                        case 11:
                            if (this.currentPlaylist != null) {
                                AudioItem item2 = this.currentPlaylist.getItem(itemId);
                                if (item2 != null) {
                                    if (item2.isCacheable()) {
                                        if (!item2.type.isLiveStream()) {
                                            // Request codes come from IdGenerator.next(), keeping
                                            // PendingIntents with equal intents apart; with flags
                                            // 0 an existing match would be returned with its old
                                            // extras.
                                            int playRequestCode = IdGenerator.next();
                                            Playlist playlist = this.currentPlaylist;
                                            String title = item2.title;
                                            Intent playIntent = new Intent("com.brametix.ringtonesmotorola.audio.action.PLAY", null, this, AudioService.class);
                                            playIntent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
                                            if (playlist != null) {
                                                playIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_ID", playlist.id);
                                            }
                                            playIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_MANAGER_PREFIX", Audio431505_PlaylistManager.getActionPrefix());
                                            if (!(title == null || title.isEmpty())) {
                                                playIntent.putExtra("com.brametix.ringtonesmotorola.extra.TITLE", title);
                                            }
                                            Intent buildLoadIntent = Audio431505_PlaylistManager.createLoadIntent(this, "Audio431505_playlist.json");
                                            playIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), buildLoadIntent, 0));
                                            PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                                            if (autoplayIntent != null) {
                                                // A bound cache service is called directly;
                                                // otherwise a DOWNLOAD intent starts the service
                                                // with the same uri and autoplay data.
                                                if (this.cacheService != null) {
                                                    this.cacheService.download(item2.uri, false, true, autoplayIntent);
                                                } else {
                                                    Intent downloadIntent = new Intent("com.brametix.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                    downloadIntent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI", item2.uri);
                                                    downloadIntent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY", true);
                                                    downloadIntent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY_INTENT", autoplayIntent);
                                                    startService(downloadIntent);
                                                }
                                                break;
                                            }
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                }
                            }
                            return true;
                        // Group 12 downloads without autoplay, through the bound service or a
                        // DOWNLOAD intent.
                        case 12:
                            if (this.currentPlaylist != null) {
                                AudioItem item3 = this.currentPlaylist.getItem(itemId);
                                if (item3 != null) {
                                    if (item3.isCacheable()) {
                                        if (!item3.type.isLiveStream()) {
                                            if (this.cacheService != null) {
                                                this.cacheService.startDownload(item3.uri);
                                            } else {
                                                Intent downloadIntent = new Intent("com.brametix.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI", item3.uri);
                                                downloadIntent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY", false);
                                                startService(downloadIntent);
                                            }
                                            return true;
                                        }
                                    }
                                }
                            }
                            return true;
                        // Group 13 cancels a download, which needs a bound cache service.
                        case 13:
                            if (!(this.currentPlaylist == null || this.cacheService == null)) {
                                AudioItem item4 = this.currentPlaylist.getItem(itemId);
                                if (item4 != null) {
                                    this.cacheService.cancelDownload(item4.uri);
                                    return true;
                                }
                            }
                            return true;
                        case 14:
                        case 15:
                            playTrack(itemId);
                            break;
                        // Pause (16) and stop (17) act only when the item is the current track of
                        // the playlist the service holds; any other row is ignored.
                        case 16:
                            if (this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSameAs(this.audioService.getPlaylist())) {
                                if (this.currentPlaylist.isCurrentIndex(itemId)) {
                                    isCurrentTrack = true;
                                }
                            }
                            if (isCurrentTrack) {
                                this.audioService.retryCount = 0;
                                this.audioService.setAutoResume(false);
                                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            return true;
                        case 17:
                            if (this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSameAs(this.audioService.getPlaylist())) {
                                if (this.currentPlaylist.isCurrentIndex(itemId)) {
                                    isCurrentTrack = true;
                                }
                            }
                            if (isCurrentTrack) {
                                this.audioService.retryCount = 0;
                                this.audioService.setAutoResume(false);
                                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            return true;
                        // Group 18 restarts a track from 0: it seeks the player when the item is
                        // this playlist's current track and clears the saved progress in the
                        // cache; for other rows only the cached progress is cleared.
                        case 18:
                            if (this.audioService != null && this.currentPlaylist != null) {
                                boolean reset;
                                if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist())) {
                                    if (this.currentPlaylist.isCurrentIndex(itemId)) {
                                        reset = true;
                                    } else {
                                        reset = false;
                                    }
                                } else {
                                    reset = false;
                                }
                                if (reset) {
                                    this.audioService.retryCount = 0;
                                    this.audioService.setAutoResume(false);
                                    this.audioService.seekTo(0);
                                    if (this.cacheService != null) {
                                        this.cacheService.setItemProgress(this.currentPlaylist.getUri(itemId), 0);
                                    }
                                    reset = true;
                                } else if (this.cacheService != null) {
                                    this.cacheService.setItemProgress(this.currentPlaylist.getUri(itemId), 0);
                                    reset = true;
                                } else {
                                    reset = false;
                                }
                                if (reset) {
                                    Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                    return true;
                                }
                            }
                            return true;
                        // Group 19 deletes the cached copy, through the bound service or a DELETE
                        // intent.
                        case 19:
                            if (this.currentPlaylist != null) {
                                AudioItem item5 = this.currentPlaylist.getItem(itemId);
                                if (item5 != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.deleteItem(item5.uri);
                                    } else {
                                        Intent deleteIntent = new Intent("com.brametix.ringtonesmotorola.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI", item5.uri);
                                        startService(deleteIntent);
                                    }
                                    return true;
                                }
                            }
                            return true;
                        default:
                            return super.onContextItemSelected(menuItem);
                    }
                    getEventAction();
                    getActivityTitleForAnalytics();
                    return true;
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the control bar, wires the click listeners, restores dialog and title state from
     * the bundle, then chooses how the playlist arrives: from the manager service for expandable
     * playlists, or built immediately from resource arrays.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio431505_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated root with its own id.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelId == -1) {
            this.appLabelId = AppLabels.getLabelId(this);
        }
        boolean z = false;
        boolean trackInfoPending = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoPending = this.showingTrackInfo;
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // "AutoPlayTrack" names a track to start; "fromNotification" marks a launch that must
            // not auto-play.
            this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            z = intent.getBooleanExtra("fromNotification", false);
        }
        // The first track auto-plays only on a fresh creation (no bundle) not launched from a
        // notification; a rotation passes a bundle, so playback never restarts.
        if (bundle == null && !z) {
            z = true;
        } else {
            z = false;
        }
        this.autoPlayFirstTrack = z;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no new request is sent; expandability is computed only on a fresh start, because
        // otherwise the bundle restored it.
        if (Audio431505_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio431505_track_types, R.array.Audio431505_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio431505_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio431505_track_types, R.array.Audio431505_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86,400,000 ms (one day) is the maximum age passed for a saved playlist; 0 is
                // passed while track info is showing or pending.
                requestPlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // The playlist is static, so build it from the local resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Audio431505/playlist_858441_417767_431505";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio431505_track_files, R.array.Audio431505_track_titles, R.array.Audio431505_track_descriptions, R.array.Audio431505_track_types);
                playlistExpander.source = PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.id = getClass().getName();
                this.currentPlaylist = playlistExpander.build();
                refreshPlaylistView();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume
        // on this screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies a text
        // color.
        applyColorScheme(-1);
    }

    /**
     * Dialog 2 is the track info view, which onPrepareDialog fills each time it shows. Dialog 3 is
     * an indeterminate progress dialog whose cancel stops the fetch and removes the dialog, so the
     * next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Show the share menu option only if allowed by other settings
        if (this.shareActionEnabled) {
            // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share on the toolbar.
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only when a refresh action is needed; an animation requested earlier
        // starts now that the item exists.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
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
        // cancel(true) interrupts a running fetch; the service reference is dropped with the
        // activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Stays null for unrecognised items, which then go to the superclass. The repeat items
        // count as handled only with a playlist, and the shuffle items also reach the superclass
        // after switching.
        Object handled = null;
        int itemId = menuItem.getItemId();
        if (itemId == R.id.goto_current_track) {
            handled = 1;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = 1;
        } else if (itemId == R.id.share) {
            String buildNowPlayingText;
            Intent intent;
            String shareText = "";
            // Share text prefers the service's now-playing text plus the uri of a remote track,
            // then the current list item through buildNowPlayingText, and finally a listening_to
            // line with the app label.
            if (this.audioService != null && this.audioService.isPrepared()) {
                String title = this.audioService.getNowPlayingText();
                if (!(title == null || (title.length() <= 0) || title.equals(getString(R.string.no_track)))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + currentItem.uri;
                }
            } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                shareText = buildNowPlayingText(this.currentPlaylist.getCurrentItem());
            }
            buildNowPlayingText = shareText.length() == 0 ? getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelId)) : shareText;
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", buildNowPlayingText);
            startActivity(intent);
            handled = 1;
        } else if (itemId == R.id.repeat_mode_single) {
            if (this.currentPlaylist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = 1;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (this.currentPlaylist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = 1;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (this.currentPlaylist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = 1;
            }
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.refresh) {
            // The list position is saved before expanding so refreshPlaylistView can scroll back
            // to it after the rebuild.
            savePreferences();
            expandPlaylist();
            getEventAction();
            getActivityTitleForAnalytics();
            handled = 1;
        }
        if (handled == null) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and playback state are stored on every pause, so they survive the process
        // being killed in the background.
        savePreferences();
        this.retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is about to show. For 3 it starts the matching metadata
     * fetch; for 2 it fills the fields and hides every empty section together with its heading and
     * divider line.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                if (this.trackInfoItem != null) {
                    final AudioItem audioItem = this.trackInfoItem;
                    // Live streams query stream metadata unless the uri matches lastBadUrl; a
                    // matching uri shows empty metadata at once instead of retrying.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewFailedUrl(audioItem.uri)) {
                            this.trackInfoItem = audioItem;
                            ShoutcastDialogListener liveCallback = new ShoutcastDialogListener(this, audioItem);
                            ShoutcastMetadataTask shoutcastMetadataTask = new ShoutcastMetadataTask(liveCallback);
                            this.trackInfoTask = shoutcastMetadataTask;
                            shoutcastMetadataTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, ShoutcastMetadata.empty());
                        return;
                    } else {
                        this.trackInfoItem = audioItem;
                        TrackInfoCallback trackInfoCallback = new TrackInfoLoadListener(this, audioItem);
                        String path;
                        // Asset items open a file descriptor from the APK assets; the path gains
                        // the playlist folder as prefix, so folder "F" and uri "x.mp3" give
                        // "F/x.mp3".
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackInfoCallback);
                            this.trackInfoTask = assetMetadataTask;
                            try {
                                path = audioItem.uri;
                                String folder = (this.currentPlaylist != null) ? this.currentPlaylist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                                return;
                            } catch (IOException e) {
                                // When the asset cannot be opened, the markers are cleared and a
                                // fallback runnable is posted, so the progress dialog does not
                                // wait for a fetch that never started.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (this.mainHandler != null) {
                                    this.mainHandler.post(new TrackInfoFallbackRunnable(this, audioItem));
                                    return;
                                }
                                return;
                            }
                        }
                        // Any other item is loaded by uri.
                        TrackInfoLoader trackInfoLoader = new TrackInfoLoader(trackInfoCallback);
                        this.trackInfoTask = trackInfoLoader;
                        path = audioItem.uri;
                        trackInfoLoader.execute(new String[]{path});
                        return;
                    }
                } else if (this.mainHandler != null) {
                    this.mainHandler.post(new TrackInfoErrorRunnable(this));
                }
            }
        } else if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty title falls back to track_has_no_title, so the title line always has
                // text.
                textView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
            }
            View findViewById = this.trackInfoView.findViewById(R.id.artist_heading);
            View findViewById2 = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (findViewById != null) {
                    findViewById.setVisibility(8);
                }
                if (findViewById2 != null) {
                    findViewById2.setVisibility(8);
                }
                if (textView2 != null) {
                    textView2.setVisibility(8);
                }
            } else {
                if (findViewById != null) {
                    findViewById.setVisibility(0);
                }
                if (findViewById2 != null) {
                    findViewById2.setVisibility(0);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoArtist);
                    textView2.setVisibility(0);
                }
            }
            findViewById = this.trackInfoView.findViewById(R.id.album_heading);
            findViewById2 = this.trackInfoView.findViewById(R.id.album_line);
            TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (findViewById != null) {
                    findViewById.setVisibility(8);
                }
                if (findViewById2 != null) {
                    findViewById2.setVisibility(8);
                }
                if (textView3 != null) {
                    textView3.setVisibility(8);
                }
            } else {
                if (findViewById != null) {
                    findViewById.setVisibility(0);
                }
                if (findViewById2 != null) {
                    findViewById2.setVisibility(0);
                }
                if (textView3 != null) {
                    textView3.setText(this.trackInfoAlbum);
                    textView3.setVisibility(0);
                }
            }
            findViewById = this.trackInfoView.findViewById(R.id.year_heading);
            findViewById2 = this.trackInfoView.findViewById(R.id.year_line);
            TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (findViewById != null) {
                    findViewById.setVisibility(8);
                }
                if (findViewById2 != null) {
                    findViewById2.setVisibility(8);
                }
                if (textView4 != null) {
                    textView4.setVisibility(8);
                }
            } else {
                if (findViewById != null) {
                    findViewById.setVisibility(0);
                }
                if (findViewById2 != null) {
                    findViewById2.setVisibility(0);
                }
                if (textView4 != null) {
                    textView4.setText(this.trackInfoYear);
                    textView4.setVisibility(0);
                }
            }
            findViewById = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            findViewById2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (findViewById != null) {
                    findViewById.setVisibility(8);
                }
                if (findViewById2 != null) {
                    findViewById2.setVisibility(8);
                }
                if (textView5 != null) {
                    textView5.setVisibility(8);
                }
            } else {
                if (findViewById != null) {
                    findViewById.setVisibility(0);
                }
                if (findViewById2 != null) {
                    findViewById2.setVisibility(0);
                }
                if (textView5 != null) {
                    textView5.setText(this.trackInfoShoutcast);
                    textView5.setVisibility(0);
                }
            }
            findViewById = this.trackInfoView.findViewById(R.id.description_heading);
            findViewById2 = this.trackInfoView.findViewById(R.id.description_line);
            TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (findViewById != null) {
                    findViewById.setVisibility(8);
                }
                if (findViewById2 != null) {
                    findViewById2.setVisibility(8);
                }
                if (textView6 != null) {
                    textView6.setVisibility(8);
                    return;
                }
                return;
            }
            if (findViewById != null) {
                findViewById.setVisibility(0);
            }
            if (findViewById2 != null) {
                findViewById2.setVisibility(0);
            }
            if (textView6 != null) {
                textView6.setText(this.trackInfoDescription);
                textView6.setVisibility(0);
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Scrolling is posted so it runs after layout, when the description has a
                    // height to scroll through.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries matching the stored shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                findItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                int repeatItemId;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                findItem = subMenu.findItem(repeatItemId);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the parked tone types, and 0 in grantResults is PERMISSION_GRANTED;
     * type 3 maps to ringtone type 4. The parked request is cleared for every code, granted or
     * not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(this.pendingToneIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(this.pendingToneIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(this.pendingToneIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingToneType = -1;
        this.pendingToneIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload on return: an EXPANDED status triggers a new expansion,
        // a SAVED status a load with the one-day maximum age.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio431505_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys onCreate reads. The scroll offset is captured only while dialog 2 is
     * showing, since otherwise there is no view to read it from.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player at most once per start cycle and registers the three receivers; the null
     * checks keep each receiver from being registered twice. updatePlaybackUi shows the idle state
     * until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindingRequested) {
            this.bindingRequested = true;
            Intent intent = new Intent("com.brametix.ringtonesmotorola.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.brametix.ringtonesmotorola.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brametix.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brametix.ringtonesmotorola.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brametix.ringtonesmotorola.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brametix.ringtonesmotorola.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter();
            intentFilter2.addAction("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.brametix.ringtonesmotorola.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter();
            intentFilter3.addAction("com.brametix.ringtonesmotorola.Audio431505.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.brametix.ringtonesmotorola.Audio431505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.brametix.ringtonesmotorola.Audio431505.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.brametix.ringtonesmotorola.Audio431505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.brametix.ringtonesmotorola.Audio431505.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves the playlist unless the manager is busy with it, cancels the cache
     * pass, unbinds, unregisters the receivers and drops the cached views so the next start looks
     * them up again. bindingRequested resets only after a completed bind.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio431505_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // -1 means no vibrant color was found, leaving the control bar background alone; the text
        // color still recolors the controls.
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorScheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView((int) R.layout.audio_main);
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist in, then scrolls to the
     * saved first visible row. It also starts a pending auto-play when the service is already
     * bound, covering a playlist that arrives after onServiceConnected: pendingAutoPlayTrack 2
     * with a stopped service plays track 2, then both flags clear.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this, this,
                                currentPlaylist,
                                R.layout.audio_list_row_audio431505
                        ));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(currentPlaylist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (currentPlaylist != null && audioService != null) {
                if (pendingAutoPlayTrack >= 0) {
                    boolean sameAs = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // Auto-play only when the service is stopped, or paused on another playlist, so
                    // a paused track of this playlist is not restarted.
                    if (audioService.isStopped() || (audioService.isPaused() && !sameAs)) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                } else if (autoPlayFirstTrack) {
                    boolean sameAs = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameAs)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                autoPlayFirstTrack = false;
            }
        }
    }

    /**
     * Modes live in this named preferences file, while the list position and playback state use
     * getPreferences, the activity's own file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brametix.ringtonesmotorola.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored name, or OFF by default; valueOf throws for a stored name that is not a
     * RepeatMode.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.currentPlaylist != null) {
                repeatMode = this.currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the stored name, or SEQUENTIAL by default; valueOf throws for a stored name that is
     * not a ShuffleMode.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePreferences() {
        if (this.layoutManager != null) {
            // Remember the first fully visible item so the list position can be restored
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        edit.putString("playerState", currentPlaylist.playbackState.name());
                        edit.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The test most of the UI hangs on: a bound service whose playlist is the same playlist as
     * this screen's by isSameAs.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so no runtime check
     * is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Seeds the manager's static holder with a playlist built from only folder, source, modes and
     * id, then passes the resource array ids so the service fills it from resources and saves the
     * result. PLAYLIST_EXPANDED or an expansion ERROR ends the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brametix.ringtonesmotorola.Audio431505.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio431505_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio431505/playlist_858441_417767_431505";
        playlistExpander.source = PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio431505_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", R.array.Audio431505_track_files);
        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio431505_track_titles);
        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio431505_track_descriptions);
        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio431505_track_types);
        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio431505_playlist.json");
        intent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
}
