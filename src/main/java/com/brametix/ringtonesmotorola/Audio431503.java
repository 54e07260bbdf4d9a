/*
 * An Android screen that lists one audio playlist, drives playback through a bound AudioService,
 * and keeps its controls in step with that service through local broadcasts. The list comes from
 * one of two places. If the resource arrays can be expanded, it goes through
 * Audio431503_PlaylistManager: LOAD, EXPAND and SAVE intents are sent, and PLAYLIST_* broadcasts
 * come back. Otherwise it is built at once from those arrays. The `playlist` field and the
 * `audioService` reference are the shared state, and isPlayingPlaylist decides whether the UI
 * mirrors the service or shows a placeholder. Binding and receiver registration happen in onStart
 * and are undone in onStop. Context-menu actions set ringtones through SetRingtoneService after
 * permission checks, share tracks, and show track-info dialogs.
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

public class Audio431503 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Only read by getEventName, which lowercases it, so the event name built from it is
	 * "audio_event".
	 */
	private static final String EVENT_NAME_PREFIX = "Audio";
	
	private static boolean sEnabled = true;
	
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	
	/**
	 * Builds "audio_event" from the prefix; the analytics call sites below invoke it next to
	 * getActivityTitleForAnalytics.
	 */
	private static String getEventName() {
		return EVENT_NAME_PREFIX.toLowerCase() + "_event";
	}
	
	/**
	 * Created in onCreate and used both to scroll to the saved row and to read the first fully
	 * visible row when saving.
	 */
	protected LinearLayoutManager layoutManager;
	
	protected RecyclerView recyclerView;
	
	private View trackInfoView;
	
	private MenuItem refreshMenuItem;
	
	private SeekBar seekBar;
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * True when the refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it then. It is kept across recreation as
	 * "StartProgressWhenActionReady".
	 */
	private boolean progressPending;
	
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
	 * can be expanded.
	 */
	private boolean refreshNeeded;
	
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	
	/**
	 * True while the track-info dialog is meant to be visible; it is saved and restored, and the
	 * dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Result of Playlist.isExpandable on the track arrays; it gates reloading in onRestart and
	 * saving in onStop.
	 */
	private boolean playlistExpandable;
	
	/**
	 * One-shot request to play track 0 once the service and the list are both ready; whichever of
	 * onServiceConnected or refreshPlaylistAdapter handles it clears it.
	 */
	private boolean autoPlayFirst;
	
	private boolean cacheBound;
	
	private boolean serviceBound = false;
	
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. Several
	 * checks compare it with the no_track placeholder string.
	 */
	private String statusText;
	
	/**
	 * The list this screen shows; it may be swapped for the service's own instance when the two
	 * describe the same playlist.
	 */
	private Playlist playlist;
	
	private PlayerType streamType = PlayerType.STREAM;
	
	/**
	 * Set when the binding connects and dropped only in onDestroy, not on disconnect, so every use
	 * checks it for null rather than serviceBound.
	 */
	private AudioService audioService;
	
	/**
	 * Connection for AudioService. On connect it reconciles the screen's playlist with the one the
	 * service holds, then handles any pending auto-play request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is a ServiceBinder whose serviceRef yields the service instance; it is
			// cast here so the activity can call AudioService methods directly.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			// Redrawn before the playlist is reconciled, so the controls reflect whatever the
			// service is already doing.
			refreshPlayerUi();
			
			if (audioService != null && isPlayingPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}
			
			// When the service already holds the same playlist, its instance is adopted so that
			// both sides share one current index and one playback state. When the service holds a
			// different non-empty list, nothing is handed over here.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						
						// This pair of resets (retryCount 0, auto-resume off) precedes each
						// hand-off of the list to the service in this class.
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						
						// The adapter is pointed at the adopted instance so the rows show the
						// service's current-track and state marks.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					//The playlist in the service is new/empty. Update it.
					audioService.setPlaylist(playlist);
					// The service's list was null or empty, so this screen's list is installed and
					// then gets the same two resets.
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}

				// A track index passed in the launch intent wins over auto-playing the first
				// track. Both are cleared afterwards so the choice plays only once. It starts only
				// when the service is stopped, or paused on another list.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist());
				// Example: the service is playing another list, so canAutoPlay is false;
				// autoPlayTrack 3 is then dropped without playing, and autoPlayFirst is cleared
				// with it.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
					
				} else if (autoPlayFirst) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
			
			// The shuffle and repeat icons are drawn from the stored preferences once the service
			// is known.
			updateModeIcons();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference, so a later onStart
			// binds again while the old reference stays usable for null checks.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Cache service reference, obtained through the same ServiceBinder pattern as the
			// player.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			//Load the cache files list
			cacheService.setCurrentFile("audio_cache.dat");
			// The shared "audio_cache.dat" is set as the current file first, and then this
			// screen's own cache file name is prefetched.
			cacheService.prefetch("Audio431503_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The load-task reference is dropped together with the binding.
			cacheClient = null;
		}
	};
	
	private AudioCacheService cacheService;
	private PlaylistLoadTask cacheClient;

	/**
	 * Background pass that reconciles the cache service's records with the playlist and the
	 * playback state. `activity` must be assigned before execute, because doInBackground reads its
	 * fields directly from the worker thread. The result is a Boolean saying whether any record
	 * changed, and onPostExecute redraws the list only in that case. Each loop checks isCancelled
	 * between items, so a cancel stops it part-way through.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio431503 activity;
		
		@Override
		protected final Object doInBackground(final Object[] params) {
			// Stays false when there is no playlist or no cache service; onPostExecute then does
			// nothing.
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// When the cache is disabled, every cached file counts as absent, so the flags of
				// cached items get cleared below.
				final boolean storageReady = CacheSettings.isCacheEnabled();
				final boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					// The current item is used only when the service is on this list. Otherwise
					// AudioItem.empty() stands in, so no row is taken as the current track.
					final boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem playingItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					//Sync the cache and the playlist.
					final int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String itemUri = item.uri;
							final boolean currentTrack = item.isSameAs(playingItem);
							
							if (activity.cacheService.hasItem(itemUri)) {
								final CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
								
								// Example: a record is flagged cached but its file "a.mp3" no
								// longer exists; the flag is set to false and changed becomes
								// true.
								if (cacheItem.cached) {
									final boolean alreadyDownloaded = storageReady
										&& activity.isCachedFilePresent(cacheItem.fileName);
									if (!alreadyDownloaded) {
										activity.cacheService.setItemFlag(itemUri, false);
										changed = true;
									}
								} else {
									// A record in state DOWNLOADED but not flagged is either
									// confirmed (the file exists, so the flag is set) or reset to
									// NONE. Both count as a change.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										final boolean alreadyDownloaded = storageReady
											&& activity.isCachedFilePresent(cacheItem.fileName);
										if (alreadyDownloaded) {
											activity.cacheService.setItemFlag(itemUri, true);
										} else {
											activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								
								// A QUEUED item starts downloading only when auto-download is
								// allowed and the item is cacheable and not live. Otherwise a
								// PLAYING or STREAMING mark left on any row other than this list's
								// current track is turned into STOPPED.
								final CacheItem.CacheState cacheState = cacheItem.state;
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.startDownload(item.uri);
									}
								} else {
									if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingThisList || !currentTrack)) {
										activity.cacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// The current track is then marked STREAMING, PLAYING or PAUSED
							// according to the service. A stopped service leaves the mark as it
							// was.
							if (playingThisList) {
								if (currentTrack) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
										} else {
											activity.cacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
										}
										changed = true;
										
									} else if (activity.audioService.isPaused()) {
										activity.cacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					//App is not currently playing.
					final int playlistSize = activity.playlist.size();
					// With no service bound, only the file-flag reconciliation runs: no downloads
					// start and no play marks change.
					for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String itemUri = item.uri;
							
							if (activity.cacheService.hasItem(itemUri)) {
								final CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
								
								if (cacheItem.cached) {
									final boolean alreadyDownloaded = storageReady
										&& activity.isCachedFilePresent(cacheItem.fileName);
									if (!alreadyDownloaded) {
										activity.cacheService.setItemFlag(itemUri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										final boolean alreadyDownloaded = storageReady
											&& activity.isCachedFilePresent(cacheItem.fileName);
										if (alreadyDownloaded) {
											activity.cacheService.setItemFlag(itemUri, true);
										} else {
											activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// Boxed for the untyped AsyncTask result; onPostExecute unboxes it.
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean) result;
			// A cancelled task, such as one cancelled from onStop, never touches the adapter.
			if (!this.isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Receives AudioService broadcasts. Every broadcast is ignored unless the service is holding
	 * this screen's playlist, so playback of another list never alters these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if (!isPlayingPlaylist()) {
				return;
			}
			
			if ("com.brametix.ringtonesmotorola.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.STATE");
				intent.getIntExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant; valueOf
				// throws for a missing or unknown name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing: the pause button shows, blinking stops, and the position resets
					// to 0:00 before the new track's duration is known.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						stopTitleBlink();
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						
						break;
					}
					
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						
						// On stop the title is blanked, unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							//Clear the title since playback is stopped.
							setTrackTitle("");
						}

						break;
					}
					
					// Playing: refreshPlayerUi sets the seek range to the duration and restarts
					// the once-a-second progress updater.
					case Playing: {
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}
					
					// Paused: the play button shows and the time text starts blinking.
					case Paused: {
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					}
					
					default:
						break;
				}
				
				// Redrawn after any state change, so each row's play or pause status matches the
				// new state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					//Update play positions/status
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.brametix.ringtonesmotorola.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra goes both to the seek bar and to TimeFormatter, in the same
				// units as the getDuration value used as the bar's maximum.
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.brametix.ringtonesmotorola.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.brametix.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the placeholder. New non-empty text is blanked while the
				// service is stopped and the title is not the placeholder, so a stopped player
				// keeps an empty title.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						//Playback is stopped. Don't show the new now-playing text.
						nowPlaying = "";
					}
				}
				
				setTrackTitle(nowPlaying);
				
			} else if ("com.brametix.ringtonesmotorola.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.brametix.ringtonesmotorola.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line; a missing message leaves the title
				// unchanged.
				final String errorMsg = intent.getStringExtra("com.brametix.ringtonesmotorola.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {}
	}
	
	private AudioServiceReceiver audioReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_SET".equals(action)) {
				//All error handling is done in the service.
				
			} else if ("com.brametix.ringtonesmotorola.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Handles results from Audio431503_PlaylistManager. LOADED and EXPANDED both replace the
	 * playlist with the manager's current one, apply the stored modes, merge it into the service
	 * and redraw. NOT_LOADED asks for an expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.brametix.ringtonesmotorola.Audio431503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before `playlist` is replaced, so it compares the service with the
				// old list. A service with no list counts as playing this one.
				final boolean playingList = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio431503_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					// Only the LOADED path saves here; the EXPAND intent already asks the manager
					// to save after expanding.
					savePlaylist();
					
					// mergePlaylist may already have installed the list; this second hand-off
					// covers the case where the service had no list at all.
					if (playingList) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					
					refreshPlayerUi();
					
					if (audioService != null && isPlayingPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
				
			} else if ("com.brametix.ringtonesmotorola.Audio431503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				//Request the playlist.
				expandPlaylist();
				
			} else if ("com.brametix.ringtonesmotorola.Audio431503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same reconciliation as LOADED, minus the save. The refresh animation stops even
				// when the manager returned no list.
				final boolean playingList = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio431503_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					
					if (playingList) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				
				// Stops the spinner started by expandPlaylist and clears progressPending.
				stopRefreshAnimation();
				
			} else if ("com.brametix.ringtonesmotorola.Audio431503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.brametix.ringtonesmotorola.Audio431503.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING needs handling, to stop the spinner. The STATUS extra must
				// be a valid PlaylistStatus name, or valueOf throws.
				final String statusName = intent.getStringExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}
	
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Used to register and unregister all three receivers, so they only get broadcasts sent
	 * through LocalBroadcastManager in this app.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio431503_activity_title);
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * -1 until onCreate fills it from AppLabels.getLabelId; share texts then pass it to
	 * AppLabels.getLabel as the fallback label.
	 */
	int themeColor = -1;
	
	/**
	 * Track-info dialog contents: written by fillTrackInfo, read in onPrepareDialog, and saved in
	 * onSaveInstanceState so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * The item whose info is being fetched. When it is non-null, preparing the progress dialog
	 * starts a fetch for it. It is saved as a parcelable so a fetch interrupted by recreation
	 * starts again.
	 */
	AudioItem pendingItem;
	
	/**
	 * The running fetch; it is cancelled when the progress dialog is cancelled and in onDestroy,
	 * and set to null in showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * URL of the last Shoutcast lookup whose callback reported an error; isNewHtml refuses to
	 * fetch that same URL again. It is volatile, and it is kept across recreation.
	 */
	volatile String lastBadHtml;
	
	/**
	 * The starting value is replaced by applyThemeColors, which also derives inactiveTint from it.
	 */
	private int activeTint = -536870913;
	
	private int inactiveTint = -536870913;
	
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Each run of the Runnable flips the time view between visible and invisible; TitleBlinker
	 * decides how often it runs. stopTitleBlink forces the view visible again.
	 */
	private TitleBlinker blinker = new TitleBlinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	
	/**
	 * Copies the service position into the seek bar and time text. It posts itself again after
	 * 1000 ms only while the service is playing, so pausing or stopping ends the loop;
	 * refreshPlayerUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null &&
				seekBar != null) {
				final int position = audioService.getCurrentPosition();
				// A position of -1 means none is known, so the text shows "0:00".
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
					
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	/**
	 * A customColor of -1 means the active tint comes from the toolbar theme's text color; any
	 * other value is used as is. The inactive tint is the theme's secondary shade of the active
	 * tint. Shuffle and repeat start with the inactive tint, and the icon updaters switch them to
	 * the active one when their mode is on.
	 */
	private void applyThemeColors(final int customColor) {
		if (customColor != -1) {
			activeTint = customColor;
		} else {
			final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			// If the theme defines no toolbar theme (resource id 0), activeTint keeps its earlier
			// value.
			if (toolbarThemeId != 0) {
				activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		
		inactiveTint = activeTint;
		final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveTint = 
				ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeTint);
		}
		
		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		final TextView track_title = (TextView) findViewById(R.id.track_title);
		if (track_title != null) {
			track_title.setTextColor(activeTint);
		}
		
		final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeTint);
		}
		
		final ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		final ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		
		final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		
		final TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeTint);
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to their labels for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(final int type) {
		int textId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM: {
				textId = R.string.alarm_sound;
				break;
			}
			
			case RingtoneManager.TYPE_NOTIFICATION: {
				textId = R.string.notification_sound;
				break;
			}
			
			case RingtoneManager.TYPE_RINGTONE: {
				textId = R.string.ringtone;
				break;
			}
			
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		
		return getString(textId);
	}
	
	/**
	 * Looks up the seek bar if it is missing, because onStop sets it to null.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTimeText("0:00");
	}
	
	private void startTitleBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	/**
	 * Does nothing while the time view has not been found yet; otherwise it also makes the view
	 * visible so a stop never leaves it hidden mid-blink.
	 */
	private void stopTitleBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Finds the view on first use; later calls reuse the stored reference.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * Expanding the refresh item's action view is how the refresh progress shows.
	 */
	private void startRefreshAnimation() {
		boolean pending = true;
		
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		
		//Still pending if the menu item doesn't exist yet.
		progressPending = pending;
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		//Cleared so that the animation isn't restarted when the options menu is created.
		progressPending = false;
	}
	
	/**
	 * Looks up the seek bar again on every call. If this screen's list is not the service's, the
	 * controls are reset to a disabled placeholder state. Otherwise it fills in duration, position
	 * and title from the service, schedules the progress updater, and installs the seek listener.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {
				//Not yet playing this list.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else {
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when nothing is shown
					// yet or the placeholder is showing, so other text set earlier stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					final int position = audioService.getCurrentPosition();
					String timeText;
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
						
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					
					final int duration = audioService.getDuration();
					// A duration of -1 shows as "0:00", the same as an unknown position.
					setTotalTimeText(duration != -1 ?
						TimeFormatter.format(duration) : "0:00");
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}
					
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
					
					// Only user drags seek; the updater's own setProgress calls arrive with
					// fromUser false and are ignored. A drag while another list plays only moves
					// the time text.
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					} 
				});
				
				// The play or pause button follows the service's real playing state, not the last
				// broadcast.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * Sets the manager's current playlist to an expander's build of folder, source, modes and id.
	 * It then sends EXPAND with the ids of the four track resource arrays and the save file name.
	 * The manager answers with PLAYLIST_EXPANDED or ERROR, and the spinner runs until one of them
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.brametix.ringtonesmotorola.Audio431503.PlaylistManager.action.EXPAND", null, 
			getApplicationContext(), Audio431503_PlaylistManager.class);

		//Set up the playlist.
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.folder = "Audio431503/playlist_858441_417767_431503";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		// The class name is the playlist id, the same as on the static path in onCreate.
		playlistExpander.id = getClass().getName();

		// Placed in the manager's static slot before the intent is sent, since the intent carries
		// only resource ids and the file name.
		Audio431503_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		//Playlist files, titles, descriptions, & track types.
		expandIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", R.array.Audio431503_track_files);
		expandIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio431503_track_titles);
		expandIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio431503_track_descriptions);
		expandIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio431503_track_types);
		
		//Save file.
		expandIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio431503_playlist.json");
		expandIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter the first time, with this activity as both the click listener and the
	 * context-menu listener; later calls only swap the playlist. It then scrolls to the row index
	 * saved by savePlaybackState. If the service is already bound, it finally runs any pending
	 * auto-play request.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio431503));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		//Scroll to the last location, if any. Can't do this until an adapter is set up.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Reads the activity-private preferences, not the shared getPrefs file; 0 when nothing
			// was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if (playlist != null && audioService != null) {
			boolean playingList;
			if (autoPlayTrack >= 0) {
				playingList = playlist.isSameAs(audioService.getPlaylist());
				// Example: autoPlayFirst is true and the service is paused on another list, so
				// playTrack(0) runs. If the service were playing any list, nothing would start,
				// and the flag would still be cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !playingList)) {
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
				
			} else if (autoPlayFirst) {
				playingList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingList)) {
					playTrack(0);
				}

			} else {
				// Nothing is pending, so autoPlayFirst stays untouched.
				return;
			}
			autoPlayFirst = false;
		}
	}
	
	/**
	 * Rotation recorded at creation; -1 when no display was available.
	 */
	private int displayRotation = -1;
	
	/**
	 * Track index from the "AutoPlayTrack" launch extra; -1 means none. The auto-play paths in
	 * refreshPlaylistAdapter and onServiceConnected reset it to -1 once it has been handled.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Order matters here. The controls must be inflated before buttons are wired and tinted, and
	 * the recycler must exist before any playlist path calls refreshPlaylistAdapter. Saved state
	 * is restored before the intent is read, because autoPlayFirst depends on both.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio431503_activity_title);
		
		//Inflate the music controls.
		final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout; onToolbarSwatchReady
			// later looks it up as R.id.music_controls.
			controlsStub.setInflatedId(View.NO_ID);
			
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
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
		
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		//Set up shuffle indicator/button.
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		//Set up repeat indicator/button.
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		// The recycler is required; the playlist paths and playTrack dereference it without a null
		// check.
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Set only once per instance; recreation starts again at -1 and fetches it anew.
		if (themeColor == -1) {
			themeColor = AppLabels.getLabelId(this);
		}

		boolean trackInfoPending;
		// trackInfoPending is true when the dialog was showing or a fetch was in progress; loading
		// then asks for a maximum age of 0 instead of 86400000 ms (24 hours).
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// Key names must match those written in onSaveInstanceState exactly.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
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
			
			// Restoring progressPending lets the spinner resume once the menu exists after
			// rotation.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		
		final Intent thisIntent = getIntent();
		boolean fromNotification;
		if (thisIntent != null) {
			autoPlayTrack = thisIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = thisIntent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
				
		// Example: a launch from the home screen gives true. A recreation after rotation (saved
		// state present) or a launch with fromNotification gives false, so resuming never restarts
		// track 0.
		autoPlayFirst = savedInstanceState == null && !fromNotification;
		
		// Load only when no other instance is already loading or expanding through the manager;
		// otherwise its broadcasts will deliver the list.
		if (!Audio431503_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio431503_track_types, R.array.Audio431503_track_files);
			if (playlistExpandable) {
				// refreshNeeded keeps the refresh menu item. The saved file is loaded with a
				// 24-hour maximum age, or 0 when track info is involved.
				refreshNeeded = true;
				//Load from file, possibly expanding in the service if necessary.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
				
			} else {
				//Static playlist. Build it now.
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.folder = "Audio431503/playlist_858441_417767_431503";
				final Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(
					this, 
					R.array.Audio431503_track_files, 
					R.array.Audio431503_track_titles, 
					R.array.Audio431503_track_descriptions, 
					R.array.Audio431503_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
			
		} else {
			//Another Activity is currently using the playlist manager.
			if (savedInstanceState == null) {
				// On a fresh create the flags are worked out here; after recreation the restored
				// values stand.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio431503_track_types, 
					R.array.Audio431503_track_files);
			}
			
			// If another instance is expanding, show the spinner now; the EXPANDED or ERROR
			// broadcast stops it.
			if (Audio431503_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		//Lets the volume keys control the music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Rotation is stored in displayRotation; a null display leaves it at -1.
		final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// Tints are applied last, after the controls exist; -1 means theme colors.
		applyThemeColors(-1);
	}
	
	/**
	 * Managed dialogs: the track-info view is stored in trackInfoView so onPrepareDialog can fill
	 * it each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = 
					LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int which) {
							// OK and cancel both clear the flag, so a later recreation will not
							// fill the dialog again.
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
			}
			
			case DIALOG_TRACK_INFO_PROGRESS: {
				//The "please wait" dialog.
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				
				// Cancelling the wait dialog cancels the running fetch and removes the dialog, so
				// the next show builds it afresh; without a running task the cancel changes
				// nothing.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						//User dismissed the dialog. Cancel the track-info task.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				return dialog;
			}
			
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Called on every showDialog and again when a managed dialog is restored. TRACK_INFO fills the
	 * sections from the stored strings. PROGRESS starts the fetch for pendingItem, or, with no
	 * pending item, posts the dialog's removal and an error toast.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Skipped when the dialog was closed or its view has not been inflated.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}
				
				TextView text;
				View textHeading, textLine;
				
				// The title is always shown, with a "no title" text when empty; each later section
				// hides its heading, line and text together when its value is empty.
				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					text.setText(
						trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
						trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				textHeading = trackInfoView.findViewById(R.id.artist_heading);
				textLine = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (textHeading != null) {
						textHeading.setVisibility(View.VISIBLE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (textHeading != null) {
						textHeading.setVisibility(View.GONE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				textHeading = trackInfoView.findViewById(R.id.album_heading);
				textLine = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (textHeading != null) {
						textHeading.setVisibility(View.VISIBLE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (textHeading != null) {
						textHeading.setVisibility(View.GONE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				textHeading = trackInfoView.findViewById(R.id.year_heading);
				textLine = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (textHeading != null) {
						textHeading.setVisibility(View.VISIBLE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (textHeading != null) {
						textHeading.setVisibility(View.GONE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				textLine = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (textHeading != null) {
						textHeading.setVisibility(View.VISIBLE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (textHeading != null) {
						textHeading.setVisibility(View.GONE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				textHeading = trackInfoView.findViewById(R.id.description_heading);
				textLine = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (textHeading != null) {
						textHeading.setVisibility(View.VISIBLE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posted so the scroll runs after the description has been laid out;
							// before layout the view has no height to scroll within.
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (textHeading != null) {
						textHeading.setVisibility(View.GONE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				break;
			}
			
			// Three fetch paths, and each ends in showTrackInfo. A live stream uses
			// ShoutcastMetadataTask, unless its URL failed last time. An asset uses
			// AssetMetadataTask on a file descriptor. Anything else uses TrackInfoLoader on the
			// URI.
			case DIALOG_TRACK_INFO_PROGRESS: {
				final AudioItem itemFinal = pendingItem;
				if (itemFinal != null) {
					if (itemFinal.type.isLiveStream()) {
						// A URL equal to lastBadHtml is not fetched again; the dialog shows with
						// empty metadata instead.
						if (isNewHtml(itemFinal.uri)) {
							//Either not yet tried, or trying to recover from a bad response.
							pendingItem = itemFinal;
							
							final ShoutcastMetadataTask.Callback callback = new ShoutcastMetadataTask.DialogCallback() {
								@Override
								public final void onMetadata(final ShoutcastMetadata result) {
									showTrackInfo(itemFinal, result, null);
								}

								@Override
								public final void onError(final String url, final int code) {
									lastBadHtml = url;
								}
							};
							
							final ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
							trackInfoTask = task;
							task.execute(new String[] {itemFinal.uri});
							
						} else {
							//Same html as the previous failed attempt.
							showTrackInfo(itemFinal, ShoutcastMetadata.empty(), null);
						}
						break;
					}
					
					pendingItem = itemFinal;
					
					final TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(final TrackInfo result) {
							showTrackInfo(itemFinal, ShoutcastMetadata.empty(), result);
						}
					};
					
					// Example: folder "songs" and uri "a.mp3" open "songs/a.mp3"; a null or empty
					// folder opens "a.mp3" alone.
					if (itemFinal.isAsset()) {
						//The track is an asset.
						final AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;
						try {
							String uri = itemFinal.uri;
							String assetFolder = (playlist != null) ? playlist.folder : null;
							String path = assetFolder != null && !"".equals(assetFolder) ?
								assetFolder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
															
						} catch (IOException e) {
							// openFd failed, so the fetch is abandoned and the dialog still swaps
							// to the info view with no tags.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(itemFinal, ShoutcastMetadata.empty(), null);
									}
								});
							}
						}
						break;
					}
					
					//The track is web-based.
					final TrackInfoLoader task = new TrackInfoLoader(callback);
					// Stored so the wait dialog's cancel and onDestroy can cancel it.
					trackInfoTask = task;
					task.execute(new String[] {itemFinal.uri});
					break;
				}
				
				//Nothing to get info for.
				if (handler != null) {
					// With no pending item the progress dialog is removed on the next loop pass,
					// not from inside onPrepareDialog, and a toast says no track info could be read.
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							Toast.makeText(Audio431503.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}

				break;
			}
		}
	}
	
	/**
	 * Cancels any fetch and drops the item and the service reference, so late callbacks find
	 * nothing pending.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Builds the share sentence for a track. Example: title "Song", artist "A", no album, year
	 * "1999" gives "Song (A, 1999)"; a remote item also gets " " and its URI. Without a title the
	 * URI alone is used, and a null item formats an empty value.
	 */
	private String describeTrack(final AudioItem item) {
		String value = "";
		
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				boolean artistFound = artist != null && artist.length() > 0;
				boolean albumFound = album != null && album.length() > 0;
				boolean yearFound = year != null && year.length() > 0;
				
				value = title;
				
				// The parentheses are added only when at least one of artist, album or year is
				// present; commas go only between the parts that are present.
				if (artistFound || albumFound || yearFound) {
					value += " (";
					if (artistFound) {
						value += artist;
						if (albumFound) {
							value += ", " + album;
						}
						if (yearFound) {
							value += ", " + year;
						}
					} else if (albumFound) {
						value += album;
						if (yearFound) {
							value += ", " + year;
						}
					} else {
						if (yearFound) {
							value += year;
						}
					}
					value += ')';
				}
				
				if (item.isRemote()) {
					if (value.length() > 0) {
						value += " ";
					}
					
					value += item.uri;
				}
				
			} else {
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					value = item.uri;
				}
			}
		}
		
		// The result is always passed through the listening_to format string.
		return getString(R.string.listening_to, value);
	}
	
	/**
	 * Each menu item's id is the track index and its group id picks the action. An id of -1 goes
	 * to the superclass. A case that reaches break still returns true at the bottom.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		
		final int groupId = item.getGroupId();
		// Group 6 (track info) only records the item and shows the wait dialog; onPrepareDialog
		// starts the fetch.
		if (groupId == 6) {
			//Get track info.
			if (playlist != null) {
				final AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					selectedItem.type.isLiveStream();
					//Show the "Getting info..." dialog until the info has been downloaded.
					pendingItem = selectedItem;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			return true;
		}
		
		// Groups 1, 2 and 3 are ringtone, notification and alarm. Each first needs the
		// system-settings write permission, and its group id travels on as the request code.
		switch (groupId) {
			case 1: {
				//Ringtone.
				if (ringtoneEnabled) {
					// Without the permission, the request and the index are kept and the user is
					// sent to settings; onActivityResult resumes afterwards.
					if (canWriteSettings()) {
						startSetRingtoneService(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
					return true;
				}
				break;
			}
			
			case 2: {
				//Notification sound.
				if (notificationEnabled) {
					if (canWriteSettings()) {
						startSetRingtoneService(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
					return true;
				}
				break;
			}
			
			case 3: {
				//Alarm sound.
				if (alarmEnabled) {
					if (canWriteSettings()) {
						startSetRingtoneService(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
					return true;
				}
				break;
			}
			
			// The share text falls back to the app label when describeTrack returns an empty
			// string.
			case 4: {
				if (!shareContextEnabled) {
					break;
				}
				Intent shareIntent = null;
				
				int msgId = -1;
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						String linkText = describeTrack(selectedItem);
						if (linkText.length() == 0) {
							linkText = getString(R.string.listening_to, AppLabels.getLabel(Audio431503.this, themeColor));
						}
						
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, linkText);
						
					} else {
						msgId = R.string.error_could_not_get_selected_item;
					}
				} else {
					msgId = R.string.error_no_playlist;
				}
				
				if (msgId != -1) {
					Toast.makeText(Audio431503.this, msgId, Toast.LENGTH_LONG).show();
				}
				
				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
				
				break;
			}
			
			// Download, then play. A PLAY PendingIntent for AudioService carries the track index,
			// playlist id, manager prefix, title, and a PendingIntent that reloads the saved
			// playlist. The cache service fires it when the download finishes, either directly if
			// bound or through a DOWNLOAD intent.
			case 11: {
				//Download and then play.
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isCacheable() &&
						!selectedItem.type.isLiveStream()) {
						// Distinct request codes from IdGenerator keep the two PendingIntents from
						// matching each other or earlier ones with the same intent.
						final int requestCode = IdGenerator.next();
						final Playlist currentList = playlist;
						final String trackTitle = selectedItem.title;
						final Intent playIntent = new Intent("com.brametix.ringtonesmotorola.audio.action.PLAY", null, 
							Audio431503.this, AudioService.class);
						playIntent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
						if (currentList != null) {
							playIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_ID", currentList.id);
						}
						playIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_MANAGER_PREFIX",
							Audio431503_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.brametix.ringtonesmotorola.extra.TITLE", trackTitle);
						}
						final Intent loadIntent = Audio431503_PlaylistManager.createLoadIntent(Audio431503.this, "Audio431503_playlist.json");
						playIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYLIST_LOAD_INTENT", 
							PendingIntent.getService(Audio431503.this, IdGenerator.next(), 
								loadIntent, 0));
						
						final PendingIntent pendingAutoplay = PendingIntent.getService(Audio431503.this, requestCode, playIntent, 0);
						if (pendingAutoplay != null) {
							// A bound cache service takes the download directly; otherwise
							// AudioCacheService is started with the same URI, the autoplay flag
							// and the PendingIntent as extras.
							if (cacheService != null) {
								cacheService.download(selectedItem.uri, false, true, pendingAutoplay);
								
							} else {
								final Intent downloadIntent = new Intent("com.brametix.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, 
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY_INTENT", pendingAutoplay);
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
			}
			
			// Group 12 downloads a cacheable, non-live track without playing it, through the bound
			// service or a DOWNLOAD intent.
			case 12: {
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isCacheable() &&
						!selectedItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(selectedItem.uri);
							
						} else {
							final Intent downloadIntent = new Intent("com.brametix.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, 
								getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.brametix.ringtonesmotorola.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						
						return true;
					}
				}
				break;
			}
			
			// Group 13 cancels a download, but only through a bound cache service; without one it
			// falls through.
			case 13: {
				if (playlist != null && cacheService != null) {
					final AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
						
						return true;
					}
				}
				break;
			}

			// Groups 14 and 15 both simply play the track.
			case 14:
			case 15: {
				playTrack(itemId);
				
				getEventName();
				getActivityTitleForAnalytics();

				return true;
			}
			
			// Group 16 pauses, and only when the chosen row is the current track of the list the
			// service holds.
			case 16: {
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, 
						Audio431503.this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;
			}
			
			// Group 17 stops under the same condition as pause.
			case 17: {
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, 
						Audio431503.this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;
			}
			
			// Group 18 restarts a track. If it is the current one, the service seeks to 0; either
			// way its saved cache progress is set to 0 when the cache is bound.
			case 18: {
				if (audioService == null || playlist == null) {
					break;
				}
				
				boolean handled = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					
					audioService.seekTo(0);
					
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(itemId), 0);
					}
					handled = true;
					
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(itemId), 0);
					handled = true;
				}
				
				// True is returned here only with an adapter; otherwise the break still reaches
				// the final true.
				if (handled) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
				
				break;
			}
			
			// Group 19 deletes the cached file, through the bound service or a DELETE intent.
			case 19: {
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(selectedItem.uri);
							
						} else {
							final Intent removeCacheItemIntent = new Intent("com.brametix.ringtonesmotorola.AudioCache.action.DELETE", null, 
								getApplicationContext(), AudioCacheService.class);
							removeCacheItemIntent.putExtra("com.brametix.ringtonesmotorola.extra.FROM_URI", selectedItem.uri);
							startService(removeCacheItemIntent);
						}
						
						return true;
					}
				}
				break;
			}
			
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Built for each long-press. Each entry uses the track index as its item id. The ringtone
	 * entry appears only on devices with telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int itemId) {
		if (playlist != null && playlist.isValidIndex(itemId)) {
			final AudioItem selectedItem = playlist.getItem(itemId);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				menu.add(4, itemId, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Request 50 comes from the write-settings screen. If the permission was granted, the stored
	 * ringtone request continues, which may still ask for storage permission; otherwise the stored
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					startSetRingtoneService(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * One Toast is reused, so rapid mode toggles replace its text rather than queueing new toasts.
	 */
	private void showToast(final String message) {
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
	
	private Toast toast = null;
	
	/**
	 * The refresh item is kept only when the list can be expanded, and a spinner asked for earlier
	 * starts now that the item exists. A null item clears refreshMenuItem, so the animation
	 * helpers skip it.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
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
		
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Uses the superclass overload that takes the inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Handled items return true. The shuffle items leave handled false, so the superclass also
	 * receives them and its result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
				handled = true;
				break;
			}
			
			// The scroll position and state are saved before the list is rebuilt.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				
				handled = true;
				
				break;
			}
			
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			
			// Share text comes from the service's now-playing text when it is prepared, plus the
			// URI of a remote item; otherwise from the playlist's current item; and last from the
			// app label.
			case R.id.share: {
				String linkText = "";
				if (audioService != null &&
					audioService.isPrepared()) {
					final String title = audioService.getNowPlayingText();
					if (title != null &&
						title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
						linkText = getString(R.string.listening_to, title);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (linkText.length() > 0) {
							linkText += " ";
						}
						linkText += currentItem.uri;
					}
					
				} else if (playlist != null &&
					playlist.getCurrentIndex() != -1) {
					linkText = describeTrack(playlist.getCurrentItem());
				}
				if (linkText.length() == 0) {
					linkText = getString(R.string.listening_to, AppLabels.getLabel(Audio431503.this, themeColor));
				}
				
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, linkText);
				
				startActivity(shareIntent);
				
				handled = true;
				
				break;
			}
			
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			
			// Sends the service's own stop action through startService; nothing happens when
			// unbound.
			case R.id.stop: {
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, 
						Audio431503.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
		}
		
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
	 * Checks the submenu entries that match the modes stored in preferences, the same source as
	 * getShuffleMode and getRepeatMode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			final SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem subMenuItem = 
					shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		
		final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
					
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					
					default:
						break;
				}
				MenuItem subMenuItem =  repeatMenu.findItem(itemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The scroll position and playback state are written whenever the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		savePlaybackState();
		
		retainingInstance = false;
	}
	
	/**
	 * Request codes 1 to 3 are the context-menu group ids passed on by startSetRingtoneService;
	 * pendingTrackIndex picks the track. The stored request is cleared afterwards whatever the
	 * outcome.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Only an expandable list is refreshed. If the manager reports EXPANDED it expands again; if
	 * SAVED it reloads with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.resume();
			
			// Any other status leaves the current list in place.
			final PlaylistStatus status = Audio431503_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The dialog's scroll offset is read from the live view; it is saved only while the dialog
	 * shows.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo &&
			trackInfoView != null) {
			final View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binding is skipped when already bound or when a bind is still connecting, so no second
	 * connection is made. Each receiver is registered once, guarded by its null field.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// The player type from preferences is stored in streamType.
		streamType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindPending) {
			bindPending = true;
			
			final Intent startIntent = new Intent("com.brametix.ringtonesmotorola.audio.action.START", null, 
				Audio431503.this, AudioService.class);
			startIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}	

		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.brametix.ringtonesmotorola.broadcast.STATE_CHANGED");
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
		
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brametix.ringtonesmotorola.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.brametix.ringtonesmotorola.Audio431503.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brametix.ringtonesmotorola.Audio431503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brametix.ringtonesmotorola.Audio431503.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brametix.ringtonesmotorola.Audio431503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brametix.ringtonesmotorola.Audio431503.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// This may run before the service connects and then shows the placeholder state;
		// onServiceConnected redraws.
		refreshPlayerUi();
	}
	
	/**
	 * Undoes onStart: it saves the playlist, cancels the cache sync, unbinds, unregisters the
	 * receivers and releases view references.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// The save is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Audio431503_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Clearing bindPending together with serviceBound lets the next onStart bind again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		//Release View refs.
		titleView = null;
		
		// With seekBar null, any pending progress update finds no bar and stops posting.
		seekBar = null;
		
		// Also clears progressPending, so a spinner still pending does not restart when the menu
		// is next built.
		stopRefreshAnimation();
	}
	
	/**
	 * Saves the first fully visible row together with the playlist's state name and current index
	 * in the activity-private preferences; commit writes synchronously.
	 */
	private void savePlaybackState() {
		//Save the scroll position.
		if (layoutManager != null) {
			int positionToSave = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so 0 is saved.
			if (positionToSave == -1) {
				positionToSave = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", positionToSave);
					
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private int toolbarColor;
		  
	/**
	 * A vibrant color of -1 leaves the controls' background unchanged; the text color is then
	 * passed to applyThemeColors, where -1 selects the theme tint.
	 */
	@Override
	protected void onToolbarSwatchReady(final int vibrantColor, final int textColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(textColor);
	}
	
	/**
	 * Play hands this list to the service and plays its current index, or 0 with no list. Prev and
	 * next go to the service only when it holds this list; otherwise they just move the local
	 * cursor and redraw.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		
		final int viewId = v.getId();
		// Play is skipped entirely while the service is unbound.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				
				final Intent playIntent = new Intent(audioService.getPlayAction(), null, 
					Audio431503.this, audioService.getClass());
				playIntent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.brametix.ringtonesmotorola.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
			
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, 
					Audio431503.this, audioService.getClass());
				startService(pauseIntent);
			}
			
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, 
					Audio431503.this, audioService.getClass());
				startService(stopIntent);
			}
			
		} else if (viewId == R.id.prev) {
			// isPlayingPlaylist guarantees a non-null service before its actions are read.
			if (isPlayingPlaylist()) {
				final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, 
					Audio431503.this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				final Intent nextIntent = new Intent(audioService.getNextAction(), null, 
					Audio431503.this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast.
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			
		} else if (viewId == R.id.indicator_repeat) {
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			switch (repeatMode) {
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				
				default:
					break;
			}
		}
	}
	
	/**
	 * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
	 */
	@Override
	public final void onTrackClick(final int position) {
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Moves the list cursor first, so the index changes even if playback cannot start. Playback
	 * then needs both an adapter item and a service. The PLAY intent carries the index. When
	 * unbound, that same intent is used to bind.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		// The item comes from the adapter, only to check that the row exists.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item == null || audioService == null) {
			return;
		}
			
		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
		audioService.setAutoResume(false);
		
		final Intent playIntent = new Intent(audioService.getPlayAction(), null, 
			Audio431503.this, audioService.getClass());
		playIntent.putExtra("com.brametix.ringtonesmotorola.extra.TRACK_INDEX", position);
		
		startService(playIntent);

		// Cleared so the next setTrackTitle looks up the title view again.
		titleView = null;
		
		if (!serviceBound) {
			bindPending = true;
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlayerUi();
		}
	}
	
	/**
	 * The context-menu group (1 to 3) waiting for a permission; -1 means none. pendingTrackIndex
	 * holds its track.
	 */
	private int pendingRequestCode = -1;
	
	private int pendingTrackIndex = -1;
	
	/**
	 * Records the request, then checks storage permission. Without it, the permission is requested
	 * directly or after a rationale dialog, using the group id as the request code, and
	 * onRequestPermissionsResult finishes the job. With it, 1, 2 and 3 map to ringtone,
	 * notification and alarm.
	 */
	private void startSetRingtoneService(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			final boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (!showRationale) {
				ActivityCompat.requestPermissions(
					this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
				
			} else {
				
				// The rationale dialog's OK requests the permission with the stored code; cancel
				// or dismiss clears the stored request.
				showConfirmDialog(
					getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(
									Audio431503.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							}
							
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			
			return;
		}
		
		switch (requestCode) {
			case 1: {
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			
			case 2: {
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			
			case 3: {
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		
		// Cleared once the request has been handed to setRingtone.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and telephony exists for the ringtone type. The first failure
	 * shows a toast and returns.
	 */
	private void setRingtone(final int position, final int type) {
		final boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!mounted) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), 
				Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem item = null;
		
		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		}
		
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		// Notification and alarm sounds are allowed without telephony; only the ringtone type is
		// refused.
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		// SetRingtoneService gets the item, the playlist folder for locating the file, and the
		// RingtoneManager type.
		final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
		setRingtoneIntent.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM", item);
		setRingtoneIntent.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		setRingtoneIntent.putExtra("com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE", type);
		startService(setRingtoneIntent);
	}
	
	/**
	 * Before API 23 this returns true without asking; from 23 Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		
		return true;
	}
	
	/**
	 * Stores the request and offers to open this package's write-settings page; result code 50
	 * matches onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		
		//Request that the user allow modifying system settings.
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						//Go to permission settings.
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.brametix.ringtonesmotorola"));
						startActivityForResult(intent, 50);
						break;
					}
					
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a dismissal
	 * goes to cancelListener.
	 */
	private void showConfirmDialog(
		final String message, 
		final DialogInterface.OnClickListener listener, 
		final DialogInterface.OnCancelListener cancelListener) {
		
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Returns true when no TelephonyManager is available. PHONE_TYPE_NONE, as on a device without
	 * a phone radio, gives false.
	 */
	private boolean hasTelephony() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				return true;
			} else {
				return false;
			}
		}

		return true;
	}
	
	//True if the cache service has a stored file for the given name.
	private boolean isCachedFilePresent(final String fileName) {
		// A null or empty name returns false without touching the file system; otherwise the path
		// comes from the cache service.
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getItemPath(fileName)).exists();
	}
	
	/**
	 * Hands sourcePlaylist to the service. If the service holds a different instance of the same
	 * list, the service's current track is carried over. If it holds an unrelated list, nothing is
	 * handed over. With a service list present, the service's playback state is copied over as
	 * well.
	 */
	private void mergePlaylist(final Playlist sourcePlaylist) {
		if (audioService != null &&
			sourcePlaylist != null) {
			final Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null) {
				// equals tests for the very same object, while isSameAs tests for the same
				// playlist content; only a different object for the same list needs the index
				// carried over.
				if (!existingPlaylist.equals(playlist)) {	
					if (!existingPlaylist.isSameAs(sourcePlaylist)) {
						return;
					}
					
					// Example: the service's index 4 no longer matches its current item, so the
					// item is searched for in the new list, first by item and then by URI; if it
					// is found at 6, index 6 is set. If it is not found the index is left alone.
					int currentTrackIndex = existingPlaylist.getCurrentIndex();
					if (currentTrackIndex == -1
						|| !AudioItem.areSame(existingPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrackIndex = sourcePlaylist.indexOf(currentItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = sourcePlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					if (sourcePlaylist.isValidIndex(currentTrackIndex)) {
						sourcePlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				
				//Keep the service's current player state.
				sourcePlaylist.playbackState = audioService.getState();
			}

			// Both the index and state copied above reach the service only after these lines.
			audioService.setPlaylist(sourcePlaylist);
			audioService.retryCount = 0;
		}
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Ids of the two managed dialogs: the info view and the "please wait" progress.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	
	/**
	 * Created on the UI thread in field initialization, so posted Runnables run there.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * True from the bind request until onStop; it stops onStart from binding twice while the first
	 * connection is pending.
	 */
	private boolean bindPending = false;
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Asks the manager to load the saved JSON file no older than expirationMillis; the reply comes
	 * as PLAYLIST_LOADED, or as NOT_LOADED, which triggers an expansion.
	 */
	private void loadPlaylist(final long expirationMillis) {
		final Intent loadIntent = new Intent("com.brametix.ringtonesmotorola.Audio431503.PlaylistManager.action.LOAD", null, Audio431503.this, 
			Audio431503_PlaylistManager.class);
		loadIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio431503_playlist.json");
		loadIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
		
		startService(loadIntent);
	}
	
	private void fillTrackInfo(final AudioItem item, final ShoutcastMetadata metadata, final TrackInfo tags) {		
		// The shared default instance is compared by identity. It means no stream metadata, so
		// only the plain title is shown. The tags a track-info task read (null for a stream or when
		// none could be read) give the artist, album and year.
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			// Example: song title "X" makes the dialog title the item title, two line breaks, then
			// "X"; with an empty song title only the item title shows.
			final String newLine = System.getProperty("line.separator");
			
			final boolean titleFound = metadata.getSongTitle().length() > 0;
			
			trackInfoTitle = titleFound ?
				item.title + newLine + newLine + metadata.getSongTitle() : item.title;
			
			// A non-zero status means online. The following lines give current and unique
			// listeners, peak, maximum and bitrate, each through its format string.
			String temp = getString(metadata.status != 0 ? 
				R.string.metadata_status_online : R.string.metadata_status_offline);
			temp +=  newLine;
			temp += getString(R.string.metadata_current_listeners, 
				Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
			temp +=  newLine;
			temp += getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners));
			temp +=  newLine;
			temp += getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners));
			temp +=  newLine;
			temp += getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
			
			trackInfoShoutcast = temp;
			
		} else {
			trackInfoTitle = item.title;
			
			trackInfoShoutcast = "";
		}
		// Without tags, artist, album and year are empty, so their sections are hidden.
		trackInfoArtist = tags != null ? tags.artist : "";
		trackInfoAlbum = tags != null ? tags.album : "";
		trackInfoYear = tags != null ? tags.year : "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Clears the task and the pending item at once; the dialog swap and fill are posted to the
	 * handler so they run on the UI thread after the current callback returns.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata, final TrackInfo tags) {
		trackInfoTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					
					fillTrackInfo(item, metadata, tags);
					
					trackInfoScrollY = 0;
					//Show the results
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * False for null, or for the URL that failed last; every other URL counts as new.
	 */
	private boolean isNewHtml(final String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * The list is published to the manager's static slot before SAVE is sent, because the intent
	 * carries only the file name.
	 */
	private void savePlaylist() {
		final Intent saveIntent = new Intent("com.brametix.ringtonesmotorola.Audio431503.PlaylistManager.action.SAVE", null, Audio431503.this, 
			Audio431503_PlaylistManager.class);
		saveIntent.putExtra("com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio431503_playlist.json");
		
		Audio431503_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * Updates the service, the local list, the icon and the "REPEAT_MODE" preference;
	 * getRepeatMode reads that preference first, so later reads reflect this call.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String showMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);
		
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (showMessage != null &&
			showMessage.length() > 0) {
			showToast(showMessage);
		}
	}
	
	/**
	 * ALL_TRACKS and ONE_TRACK differ by drawable and both use the active tint; OFF returns to the
	 * plain repeat drawable with the inactive tint.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case ALL_TRACKS: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				case ONE_TRACK: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				case OFF:
				default: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * Turning shuffle on reshuffles the local list. The service's list is reshuffled only when its
	 * order differs from the local one, so a shared instance is shuffled once. The mode is stored
	 * under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String showMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		final Playlist servicePlaylist = audioService != null ?
			audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// With no local list, the service's list is shuffled on its own.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(shuffleMode);
		
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (showMessage != null &&
			showMessage.length() > 0) {
			showToast(showMessage);
		}
	}
	
	/**
	 * SHUFFLE only changes the tint; the other modes also reset the drawable to the shuffle icon.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode playlistMode) {
		final ImageButton shuffleButton = 
			(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (playlistMode) {
				case SHUFFLE: {
					shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * Both icons are drawn from the stored preferences, not from the list or the service.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	/**
	 * The pause button shows only when showPause is set and the service holds this list; exactly
	 * one of play or pause is ever visible.
	 */
	private void updatePlayPauseButtons(final boolean showPause) {
		final boolean playing = 
			showPause &&
			isPlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ?
				View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * True when the service holds this screen's list, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * A named preferences file holding the shuffle and repeat modes, separate from the
	 * activity-private file used for the scroll index.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.brametix.ringtonesmotorola.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * statusText is recorded even when the title view cannot be found yet, so the saved state and
	 * placeholder checks still see it.
	 */
	private void setTrackTitle(final String value) {
		statusText = value;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(value);
		}
	}
	
	/**
	 * Preferences win, with OFF as the default. The fallbacks to the list, then the service, then
	 * OFF are reached only when the preferences are null. An unknown stored name makes valueOf
	 * throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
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
	 * Same lookup as getRepeatMode, for the "PLAYLIST_MODE" key, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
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
}
