package com.brametix.ringtonesmotorola;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist for every audio screen. The screens bind to it (START), hand it
 * their Playlist instance with setPlaylist and drive it with start intents (PLAY with TRACK_INDEX,
 * PAUSE, STOP, NEXT, PREVIOUS). It reports back through local broadcasts (STATE_CHANGED,
 * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR) and shows an ongoing
 * notification while a track is loaded.
 */
public class AudioService extends Service {

    /** Player state. The screens parse the names sent in STATE_CHANGED with valueOf. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.brametix.ringtonesmotorola.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.brametix.ringtonesmotorola.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.brametix.ringtonesmotorola.audio.action.STOP";
    private static final String ACTION_NEXT = "com.brametix.ringtonesmotorola.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.brametix.ringtonesmotorola.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.brametix.ringtonesmotorola.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.brametix.ringtonesmotorola.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.brametix.ringtonesmotorola.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.brametix.ringtonesmotorola.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED = "com.brametix.ringtonesmotorola.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.brametix.ringtonesmotorola.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.brametix.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.brametix.ringtonesmotorola.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.brametix.ringtonesmotorola.broadcast.ERROR";

    private static final String EXTRA_STATE = "com.brametix.ringtonesmotorola.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.brametix.ringtonesmotorola.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.brametix.ringtonesmotorola.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.brametix.ringtonesmotorola.extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** Time between two POSITION_CHANGED broadcasts while playing, in ms. */
    private static final long POSITION_INTERVAL = 500L;

    /** The running service, for the static hooks the PlaylistManagers call; null when none runs. */
    private static volatile AudioService runningService;

    /**
     * Written 0 by the screens each time they hand over a playlist or send a command; the service
     * itself does not use it.
     */
    public int retryCount;

    /**
     * Made in the field initializer, so it is bound to the main looper the service is created on;
     * all player work runs there.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer mediaPlayer;
    /**
     * True only between a successful start and the next release; position, duration and seek
     * depend on it.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;

    /** Download-then-play: the playlist a PLAY intent asked for, loaded through its manager. */
    private String pendingPlaylistId;
    /**
     * Kept until the playlist with pendingPlaylistId arrives; the three pending fields are set and
     * cleared together.
     */
    private int pendingTrackIndex;
    private PendingIntent pendingLoadIntent;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            // The loop stops itself once the state leaves Playing; setState(Playing) starts it
            // again.
            if (state == PlaybackState.Playing) {
                Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
                broadcastManager.sendBroadcast(intent);
                // At 500 ms this sends about two positions a second.
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public final void onPrepared(MediaPlayer player) {
            // Callbacks from a released or replaced player are ignored, as only the newest
            // MediaPlayer is held.
            if (player == mediaPlayer) {
                startPlayer();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public final void onCompletion(MediaPlayer player) {
            if (player != mediaPlayer) {
                return;
            }
            // advance(AUTOMATIC) keeps the index for ONE_TRACK, wraps for ALL_TRACKS and fails
            // at the end with repeat OFF.
            if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
                playItem(playlist.getCurrentItem());
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public final boolean onError(MediaPlayer player, int what, int extra) {
            // Any error stops and reports; returning true marks it handled, so MediaPlayer does
            // not also call the completion listener.
            stop();
            sendError(getString(R.string.error_unable_to_play_track));
            return true;
        }
    };

    /**
     * Called by a PlaylistManager on its worker thread after it loaded a playlist. A PLAY that
     * waits for this playlist (download-then-play) now plays its track.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Read once into a local, since onDestroy may clear the volatile field meanwhile.
        final AudioService service = runningService;
        if ((service == null) || (playlist == null)) {
            return;
        }
        // The check and the play run on the main thread, where the rest of the service state
        // changes; a playlist of another id is ignored.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                if ((service.pendingPlaylistId != null) && service.pendingPlaylistId.equals(playlist.id)) {
                    service.pendingPlaylistId = null;
                    service.pendingLoadIntent = null;
                    // The pending fields are cleared before play, so a second load of the same
                    // playlist does not play again.
                    service.setPlaylist(playlist);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called by a PlaylistManager on its worker thread after it expanded a playlist, with the
     * playlist as it was before. When a PLAY waits for that playlist, the service asks for the
     * load again: the manager handles it after it has saved the expanded playlist.
     */
    public static void onPlaylistExpanded(final Playlist original) {
        final AudioService service = runningService;
        if ((service == null) || (original == null)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                // Nothing is cleared here; the wait ends in onPlaylistLoaded or when sending the
                // load intent fails.
                if ((service.pendingPlaylistId != null) && service.pendingPlaylistId.equals(original.id)) {
                    service.sendLoadIntent();
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any command arrives, so the PlaylistManager hooks can reach this instance.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android O on; low importance keeps the ongoing
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so the command is ignored.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing index plays the first track, index 0.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Sent after a download, maybe with no screen left: the playlist is loaded first.
            if ((playlistId != null) && (loadIntent != null) &&
                ((playlist == null) || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingLoadIntent = loadIntent;
                sendLoadIntent();
            } else {
                // With no id, no load intent or the playlist already held, it plays at once; play
                // does nothing while no playlist is set.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // Nothing happens when advance or previous returns false, or when no playlist is set.
            if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playItem(playlist.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                playItem(playlist.getCurrentItem());
            }
        }
        // Not sticky: a killed service is not restarted with a null intent, and a pending PLAY is
        // lost with it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released first, so it holds no resources once the service is gone.
        releasePlayer();
        // Cleared only while it still points to this instance, so a newer service stays reachable.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the instance the screen hands over, so both see the same current index. Playback of
     * the current track goes on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True while a remote track plays from the network. */
    public boolean isStreaming() {
        // A paused remote track does not count as streaming.
        return isPlaying() && (currentItem != null) && currentItem.isRemote();
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True once the current track is ready: its duration and position can be read. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The title of the current track, empty when there is none. */
    public String getNowPlayingText() {
        if ((currentItem == null) || (currentItem.title == null)) {
            return "";
        }
        return currentItem.title;
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getCurrentPosition() {
        // Guarded by prepared, so the player is never asked while Preparing or after release.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /**
     * Before the track is prepared the seek is dropped, not queued.
     */
    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
        }
    }

    /** The track being played or last played, null when none. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist this reads as repeat OFF and SEQUENTIAL shuffle, and setRepeatMode
        // changes nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Always turned off by the screens: the service never starts or resumes on its own. */
    public void setAutoResume(boolean autoResume) {
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** Plays the playlist's track at index; the paused current track resumes instead. */
    private void play(int index) {
        // No playlist, or an index for which getItem returns null: nothing changes, not even the
        // current index.
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Stored before the resume check, so the playlist points at the played track in both
        // branches.
        playlist.setCurrentIndex(index);
        // Resuming keeps the position only for the same uri and type; any other track starts a new
        // player.
        if ((state == PlaybackState.Paused) && item.isSameAs(currentItem)) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
            return;
        }
        playItem(item);
    }

    /**
     * Starts a new MediaPlayer on the item: an asset from the playlist folder, prepared at once;
     * a web address or a file path, prepared in the background.
     */
    private void playItem(AudioItem item) {
        // The old player goes first, so its late callbacks fail the player == mediaPlayer check.
        releasePlayer();
        currentItem = item;
        // TRACK_CHANGED and the new title go out before preparing, so screens update even if the
        // track then fails.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        // Set before prepare, as startPlayer acts only in the Preparing state.
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // E.g. folder "tones" and uri "ring.mp3" open the asset "tones/ring.mp3"; a null
                // or empty folder uses the uri alone.
                String path = ((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed as soon as setDataSource returns.
                fd.close();
                // The asset is local, so its prepare runs on the main thread; remote sources use
                // prepareAsync so the network never blocks it.
                mediaPlayer.prepare();
                startPlayer();
            } else {
                mediaPlayer.setDataSource(item.uri);
                mediaPlayer.prepareAsync();
            }
        } catch (IOException e) {
            stop();
            sendError(getString(R.string.error_unable_to_play_track));
        }
    }

    /** Starts the prepared player; a synchronous prepare may report here too, so only once. */
    private void startPlayer() {
        if (state != PlaybackState.Preparing) {
            return;
        }
        prepared = true;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // Ignored unless playing, e.g. while still Preparing.
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf follows every stop, errors and the end of the playlist included; bound screens
        // keep the service alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        // The position loop is cancelled first, so it never reads a released player.
        handler.removeCallbacks(positionUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Reset even with no player, so prepared is never true without one.
        prepared = false;
    }

    /**
     * Records the state in the playlist (the rows show it), broadcasts it and keeps the
     * notification: shown while a track is loaded, removed when stopped.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);

        if (newState == PlaybackState.Playing) {
            // Removed before posting, so repeated Playing states never run two loops.
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        }
        if (newState == PlaybackState.Stopped) {
            // true also removes the notification.
            stopForeground(true);
        } else {
            // Every state other than Stopped posts the notification again, so its title follows
            // the current track.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /** The notification reopens the playing screen, whose class name is the playlist id. */
    private Notification buildNotification() {
        Intent intent = new Intent();
        // playlist.id is used as a class name, so a playlist must be set whenever the state leaves
        // Stopped.
        intent.setClassName(this, playlist.id);
        intent.putExtra("fromNotification", true);
        // Request code 0 with no flags: for the same screen class the existing PendingIntent is
        // reused.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getNowPlayingText())
            .setContentText(getString(R.string.app_name))
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }

    private void sendLoadIntent() {
        try {
            // A canceled load intent ends the wait; the PLAY is dropped with no error broadcast.
            pendingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlaylistId = null;
            pendingLoadIntent = null;
        }
    }

    private void sendError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so the receivers' filters must list it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
