/*
 * Runs a screen that lists one playlist of audio tracks and drives playback through a bound
 * AudioService. onStart binds the playback service and registers three broadcast receivers. On
 * connect the activity's Playlist is handed to the service, and from then on state, position and
 * now-playing broadcasts drive the seek bar, time labels, title and play/pause buttons. The
 * playlist is either built in onCreate from resource arrays or supplied by a playlist manager
 * service, which loads a saved JSON file or expands the resources and answers by broadcast.
 * Shuffle and repeat modes persist in shared preferences and are pushed to both the activity's and
 * the service's playlist. Context-menu entries start ringtone, cache and track-info work; track
 * info runs through two numbered dialogs.
 */
package com.cydaza.gallery.lagu.vespa;

import android.Manifest;
import android.app.Dialog;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the control bar and as the item-click and context-menu
 * listener for the PlaylistAdapter rows. It also passes itself as the owner to the playlist
 * expander and to the adapter.
 */
public class Audio243389 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Supplies the localized activity title to the base class; the play, refresh and download
	 * handlers also call it.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio243389_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	// Enable or disable use of the Toolbar.
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	@Override
	protected boolean isDetailActivity() { return false; }
	
	/**
	 * Reads the parent class names from a string array resource; the base class decides how to use
	 * them for navigation.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Asks the shared checker whether a parent screen can be reached, passing this activity and
	 * the fixed key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	/**
	 * Lowercases "Audio" and appends a suffix, so the result is always "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase()+"_event";		
	}
	
	private static boolean initialized = true;
	/**
	 * Last text passed to setTitleText. The Stopped handling compares it with the no-track
	 * message, and it is saved and restored across recreation so the title survives a rotation.
	 */
	private String statusText;
	/**
	 * Stays -1 until onCreate looks up the app label id. The share actions use that id to build
	 * their fallback "listening to" text.
	 */
	int appLabelId = -1;
	/**
	 * Set together with pendingTrackIndex before any permission prompt. Both are reset to -1
	 * together once the prompt is refused, cancelled or answered, or once the ringtone service has
	 * been started.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Overwritten in onStart from the stored podcast preferences each time the activity becomes
	 * visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	// Reused for all short messages
	private Toast toast = null;
	
	// Colors for color-coordinating the music controls
	private int activeColor = 0xdfffffff;
	/**
	 * Both control colors start with the same value. applyControlColors replaces them when
	 * onCreate or the toolbar swatch provides a theme color.
	 */
	private int inactiveColor = 0xdfffffff;
	
	// Toolbar
	private int toolbarColor;

	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop. Together with
	 * bindRequested it keeps onStart from binding twice, and it tells onStop whether unbindService
	 * is needed.
	 */
	private boolean serviceBound = false;
	/**
	 * Set by the cache service connection on connect and cleared on disconnect.
	 */
	private boolean cacheServiceBound;
	/**
	 * Set when the activity hands out a non-configuration instance, and cleared again in the next
	 * onPause.
	 */
	private boolean retainingConfig;
	/**
	 * True from the moment bindService is called, before the connection callback arrives. This
	 * covers the gap during which serviceBound is still false.
	 */
	private boolean bindRequested = false;
	/**
	 * Auto-play request for track 0. Whichever runs first with both a playlist and a service,
	 * updatePlaylistView or the playback connection, starts the track and clears the flag.
	 * onCreate resets it to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Service instance taken from the binder in onServiceConnected. It is null until then and
	 * again after onDestroy, so its uses are guarded by a null check or by
	 * isTrackOfPlaylistPlaying.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Playlist shown by this screen. It is replaced by the service's object when both are the same
	 * playlist, and by the manager's playlist on a load or expand broadcast.
	 */
	private Playlist playlist;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

    /**
     * Refresh action of the current options menu. It is null before the menu exists or when the
     * menu has no refresh action; the start and stop animation methods swap its action view.
     */
    private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed, so that onCreateOptionsMenu can
	 * start the spinner once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the track resources must be expanded by the playlist manager. It selects
	 * load/expand instead of building the playlist directly, and onStop and onRestart check it.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; it is set for expandable playlists and restored
	 * from saved state.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Background cache reconciliation; onStop cancels and clears it.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheStore cacheStore;

	/**
	 * Feature switches for the context menu. onContextItemSelected checks the matching switch
	 * again before it acts on a choice.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOnActionBar = true;
	/**
	 * Rotation of the default display, recorded in onCreate; it stays -1 when no display is
	 * returned.
	 */
	private int displayRotation = -1;
	
	// Runnables
	private final Handler handler = new Handler();
	/**
	 * View references looked up lazily. onStop clears seekBar and titleView, so they are found
	 * again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, titleView;
	private ImageButton playButton, pauseButton;
	/**
	 * Phase flag the blinker toggles: the next tick shows the time label when it is true and hides
	 * it when it is false.
	 */
	private boolean blinkOn = false;

	/**
	 * Each run flips the current-time label between visible and invisible, so the time blinks
	 * while playback is paused. The last tick can leave the label hidden, so every caller that
	 * stops the blinker makes the label visible itself.
	 */
	private Blinker blinker = new Blinker( new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Copies the service position to the seek bar and the current-time label. It reschedules
	 * itself one second later only while the service reports playing, so after a pause the loop
	 * ends at the next tick.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int current = audioService.getCurrentPosition();
					// The service reports -1 when it has no position. The -1 still goes to the
					// seek bar, but the label shows 0:00 instead of a formatted negative time.
					if (current != -1) {
						seekBar.setProgress(current);
						setCurrentTimeText(TimeFormat.format(current));
					} else {
						seekBar.setProgress(current);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Posting on the seek bar ties the callback to that view's message queue.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					isPositionLogged();
				}
			}
		}
	};

	/**
	 * Always returns false. The playback connection passes this value to setAutoPlay, so the
	 * service is told not to auto-play.
	 */
	private static boolean isCacheSyncRequested() {
		return false;
	}

	/**
	 * This and the next two predicates return fixed values and read no state; calling them changes
	 * nothing.
	 */
	private static boolean isPositionLogged() {
		return false;
	}

	private static boolean isPlaybackLogged() {
		return true;
	}

	private static boolean isNowPlayingLogged() {
		return true;
	}
	
	/**
	 * Its onReceive only evaluates the constant predicate, so a cache broadcast changes no state
	 * here.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheSyncRequested();
		}
	}
	
	/**
	 * Turns playback broadcasts into UI updates.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every action is ignored unless the service holds this screen's playlist, so
			// broadcasts about another playlist leave this UI untouched.
			if (isTrackOfPlaylistPlaying()) {
				if ("com.cydaza.gallery.lagu.vespa.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.STATE");
					intent.getIntExtra("com.cydaza.gallery.lagu.vespa.extra.PLAYER_TYPE", 0);
					// valueOf throws when the STATE extra is missing or is not the name of a State
					// constant, so the sender has to supply one of those names.
					AudioService.State state = AudioService.State.valueOf( stateString );
					switch ( state ) {
						// A new track is loading: show its title and the pause button, stop any
						// blinking, and reset the bar and label to 0:00 before the duration is
						// known.
						case Preparing:
							if (audioService != null) {
								setTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// updateSeekBar sets the bar's maximum to the new duration and starts the
						// once-a-second updater.
						case Playing:
							isPlaybackLogged();
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Shows the play button and starts blinking the current time; the bar
						// keeps its position.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						case Stopped:
							// onStop clears the seek bar reference, so it is looked up again
							// before being reset to 0.
							if (seekBar == null) {
								seekBar = findViewById( R.id.seekbar );
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// Clears the title unless it shows the no-track message, so that
							// message survives a stop.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
							break;
						default:
							break;
					}
					// The list is redrawn after every state change so the adapter can reflect the
					// new player state in its rows.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.cydaza.gallery.lagu.vespa.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int p = intent.getIntExtra("com.cydaza.gallery.lagu.vespa.extra.SEEK_POSITION", 0);
						seekBar.setProgress(p);
						setCurrentTimeText(TimeFormat.format(p));
					} else {
						isPositionLogged();
					}
				} else if ("com.cydaza.gallery.lagu.vespa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					isNowPlayingLogged();
					String nowPlayingText = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.NOW_PLAYING_TEXT");
					// A missing or empty text becomes the no-track message. While the service is
					// stopped, any other new text is blanked if the title already shows something
					// other than that message, which keeps the title consistent with the Stopped
					// case.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTitleText(nowPlayingText);
				} else if ("com.cydaza.gallery.lagu.vespa.broadcast.TRACK_CHANGED".equals(action)) {
					// Track changes need no handling here.
				} else if ("com.cydaza.gallery.lagu.vespa.broadcast.ERROR".equals(action)) {
					// Only a non-null error message replaces the title; otherwise the current
					// title stays.
					String errorMessage = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTitleText(errorMessage);
					}
				}
			}
		}
	}
	/**
	 * Registered for the ringtone service's success and error broadcasts. Both branches are empty,
	 * so neither result changes the UI.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cydaza.gallery.lagu.vespa.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.cydaza.gallery.lagu.vespa.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Connection for the cache service. On connect it stores the service and passes it a data file
	 * name; on disconnect it drops the bound flag and the cache store.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The service instance comes from the reference field on the binder and is cast to the
			// cache service type.
			audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.play("Audio243389_cache.dat");
			isCacheSyncRequested();
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheStore = null;
			isCacheSyncRequested();
		}
	};
	/**
	 * Connection for the playback service. On connect it brings the UI up to date with the service
	 * and decides whose playlist object both sides use.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
			audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
			serviceBound = true;
			// The UI is refreshed first so that the seek bar, times and buttons match whatever the
			// service is already doing when the bind completes.
			updateSeekBar();
			isPositionLogged();

			// If the player is paused when the activity starts, the current time blinks.
			if (audioService.getState() == AudioService.State.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, gets this screen's playlist with
				// offset 0, and auto-play is switched off by the constant false.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.trackOffset = 0;
					audioService.setAutoPlay(isCacheSyncRequested());
				} else {
					// When the service already holds the same playlist, the activity adopts the
					// service's object so that both share the current index and modes. A different
					// playlist in the service is left alone.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Use the service's copy of the same playlist
						playlist = servicePlaylist;
						audioService.trackOffset = 0;
						audioService.setAutoPlay(isCacheSyncRequested());
						isCacheSyncRequested();
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist( servicePlaylist );
						}
					}
				}
				isCacheSyncRequested();
				// Auto-play waits here when the playlist was ready before the service connected.
				if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			
			// The shuffle and repeat buttons are redrawn from the stored preferences once the
			// service is known.
			updateIndicators();
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		} 
	};
	
	/**
	 * The stored preference wins, and the default is SEQUENTIAL when nothing is stored. The
	 * fallbacks to the playlist, then the service, then SEQUENTIAL apply only when no preferences
	 * object comes back.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.cydaza.gallery.lagu.vespa.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// The stored name must match a PlaylistMode constant, or valueOf throws. SEQUENTIAL is
			// the default when nothing is stored.
			mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playlistMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	// Brings the cache states of the playlist items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Owner whose playlist and services the task reads. It must be assigned before execute,
		 * because doInBackground dereferences it without a check.
		 */
		Audio243389 activity;
		@Override
		protected final Object doInBackground(Object[] noParams) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both network switches are read once per run, so a setting change during the walk
				// takes effect only on the next run.
				boolean cachingAllowed = NetworkUtil.isAutoCacheEnabled();
				boolean downloadAllowed = NetworkUtil.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service plays another playlist, nowPlayingItem is the empty item,
					// so no row of this list counts as now playing.
					boolean onPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					AudioItem nowPlayingItem = onPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uriString = item.uri;
							boolean isNowPlaying = item.isSameItem(nowPlayingItem);
							if (activity.audioCacheService.contains(uriString)) {

								// Remove the "cached" marker when the file isn't in the cache.
								CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
								// Example: an entry marked cached whose file has been deleted is
								// unmarked, and so is every cached entry while auto-cache is off,
								// even if its file exists.
								if (cacheItem.cached && !(cachingAllowed && activity.isFileCached(uriString))) {
									activity.audioCacheService.setCached(uriString, false);
									changed = true;
								}

								CacheItem.Status status = cacheItem.status;
								// A QUEUED entry starts a download only when auto-download is on
								// and the item is downloadable and not a live stream. The download
								// is requested without auto-play.
								if (downloadAllowed && status == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if (	status == CacheItem.Status.PLAYING ||
											status == CacheItem.Status.STREAMING) {
									// A PLAYING or STREAMING status left on a row that is not the
									// service's current track is reset to STOPPED.
									if (!onPlaylist || !isNowPlaying) {
										activity.audioCacheService.setStatus(uriString, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}

							// The now-playing row gets STREAMING, PLAYING or PAUSED from the
							// service even when its uri had no cache entry. A stopped service
							// leaves that row's status unchanged.
							if (onPlaylist && isNowPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uriString, CacheItem.Status.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(uriString, CacheItem.Status.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uriString, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a playback service, only the cached markers are reconciled; statuses
					// are not touched.
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uriString = item.uri;
							if (activity.audioCacheService.contains(uriString)
									&& activity.audioCacheService.getItem(uriString).cached
									&& !(cachingAllowed && activity.isFileCached(uriString))) {
								activity.audioCacheService.setCached(uriString, false);
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}
		@Override
		protected final void onCancelled() {
			return;
		}
		@Override
		protected final void onPostExecute(Object result) {
			// The cast works because doInBackground returns a boxed boolean on every path.
			boolean changed = ((Boolean) result).booleanValue();
			if (!isCancelled() && changed) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * path the cache service maps that uri to.
	 */
	private boolean isFileCached(String uriString) {
		return audioCacheService != null && uriString != null && uriString.length() > 0
				&& new File(audioCacheService.getPath(uriString)).exists();
	}
	
	/**
	 * Resolves the repeat mode the same way as getShuffleMode, with OFF as the default. A stored
	 * name that is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.cydaza.gallery.lagu.vespa.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

	/**
	 * Stores the first fully visible row, or 0 when none is, and, if there is a playlist, its
	 * player state and current index. commit writes synchronously, so the values are on disk when
	 * the method returns.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == RecyclerView.NO_POSITION) {
				itemIndex = 0;
			}
			// getPreferences is this activity's private file, separate from the named file that
			// holds the shuffle and repeat modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", itemIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * scrolls to the row saved by savePlaylistPosition and serves a pending auto-play request.
	 */
	private void updatePlaylistView() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio243389));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean onPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Precedence groups this as stopped OR (paused AND another playlist). A stopped
				// service always starts track 0; a paused one does so only when it is paused on a
				// different playlist. The request is cleared either way.
				if (audioService.isStopped() || audioService.isPaused() && !onPlaylist) {
					playTrackAt(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * True whenever the bound service holds a playlist that isSamePlaylist considers equal to this
	 * one, whatever its player state. The receivers, the seek bar and prev/next use it as their
	 * gate.
	 */
	private boolean isTrackOfPlaylistPlaying() {
		return (	audioService != null &&
					playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * On API levels below M the check is skipped and true is returned; from M on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * False only when a telephony manager exists and reports no phone type. A missing manager
	 * counts as a phone being available.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if ( telephonyManager != null ) {
			if ( telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Inflates the list menu, pins or removes the share item, and keeps or removes the refresh
	 * item before handing the menu to the base class.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOnActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if ( shareItem != null ) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				shareItem.setIcon( R.drawable.ic_share_black_24dp );
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is captured here so that a spinner requested before the menu existed
		// can start now.
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( startProgressWhenReady ) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu( inflater, menu, false );
	}
	
	/**
	 * Returns true for items handled here; otherwise it returns whatever the base class returns.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		final int id = item.getItemId();
		switch (id) {
		
		// Handle share intent:
		case R.id.share:
			// The share text is chosen in priority order: the service's now-playing text plus its
			// item's web url, then the playlist's current item, then a generic message naming the
			// app.
			String stringToShare = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				// The no-track placeholder is never shared as a title. Example: a now-playing text
				// "T" with a web url U gives the listening-to string for T, a space, then U.
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
					stringToShare = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.hasWebUrl()) {
						if (stringToShare.length() > 0) {
							stringToShare += " ";
						}
						stringToShare += currentItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				stringToShare = formatTrackText(playlist.getCurrentItem());
			}
			if (stringToShare.length() == 0) {
				stringToShare = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,  stringToShare);
			startActivity(intent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before the manager rebuilds the playlist, so the list
			// returns to it afterwards.
			savePlaylistPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		
		// Handle shuffle mode actions:
		case R.id.shuffle_mode_on:
			// The shuffle cases leave handled false, so the item is also passed to the base class.
			setShuffleMode( Playlist.PlaylistMode.SHUFFLE, null );
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode( Playlist.PlaylistMode.SEQUENTIAL, null );
			break;
			
		// Handle repeat mode actions:
		case R.id.repeat_mode_off:
			// The repeat cases need a playlist; without one, the item falls through to the base
			// class and the mode stays unchanged.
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
		case R.id.goto_current_track:
			// This item only shows the no-current-track message and never scrolls the list.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the
	 * button, persists the mode name and shows an optional toast. Switching to SHUFFLE reshuffles;
	 * switching to SEQUENTIAL only changes the mode field.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
		// set both the Playlist and the AudioService
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's playlist may be a separate object holding the same tracks, so it is
		// updated on its own.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			// When both sides share one playlist object it has just been shuffled above, so
			// hasSameTracks holds and it isn't shuffled a second time.
			if (	mode == Playlist.PlaylistMode.SHUFFLE && 
					(playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// The mode is stored under the same key that getShuffleMode reads, so the preference
		// decides the next lookup.
		SharedPreferences prefs = getSharedPreferences("com.cydaza.gallery.lagu.vespa.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * SHUFFLE only tints the current drawable with activeColor. Every other mode also resets the
	 * drawable to the shuffle icon and tints it with inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
		ImageButton indicator = findViewById( R.id.indicator_shuffle );
		if (indicator != null) {
			switch (mode) {
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	 
	/**
	 * Unlike shuffle, the service receives the mode through its setter rather than through its
	 * playlist, and the stored preference is updated the same way.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// set both the Playlist and the AudioService
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.cydaza.gallery.lagu.vespa.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one icon; OFF, ALL_TRACKS and any other mode use the plain
	 * repeat icon. Only ONE_TRACK and ALL_TRACKS are tinted active.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = findViewById( R.id.indicator_repeat );
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The following setColorFilter call replaces this filter, so ALL_TRACKS shows
					// activeColor just like ONE_TRACK.
					indicator.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Puts a progress layout in the refresh item's action view. If the item doesn't exist yet, the
	 * request is kept for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			// The menu isn't ready yet; show it once it is.
			startProgressWhenReady = true;
		}
	}
	/**
	 * Always clears the pending flag, so a spinner requested before the menu existed is cancelled
	 * as well.
	 */
	private void stopRefreshAnimation() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on each call, and enables it only while the service holds this
	 * playlist.
	 */
	private void updateSeekBar() {
		seekBar = findViewById( R.id.seekbar );
	    if ( seekBar != null ) {
            if (audioService != null && isTrackOfPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if ( audioService.hasTrack() ) {
					seekBar.setMax( audioService.getDuration() );
					// The title is filled here only when no title view is cached. playTrackAt
					// clears the cache, so a newly started track sets its title through this path.
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}
					int current = audioService.getCurrentPosition();
					if (current != -1) {
						seekBar.setProgress(current);
						setCurrentTimeText(TimeFormat.format(current));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if ( duration != -1 ) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Every call made while playing posts another updater tick on the bar.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener is installed on each call and replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// setProgress calls from code arrive with fromUser false and are ignored,
						// so the updater never seeks the player. Drags update the label even when
						// the service holds another playlist.
						if (fromUser) {
							if (audioService != null) {
								if (isTrackOfPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText( TimeFormat.format(progress) );
							}
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
            } else { // not playing any track of this playlist
	    		seekBar.setEnabled(false);
	    	}
	    }
	}

	/**
	 * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the
	 * activity's playlist, a failed load falls back to expanding the resources, and an expand
	 * error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cydaza.gallery.lagu.vespa.Audio243389.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )) {
				// Decided before the playlist is replaced: the service is updated only when it has
				// no playlist or holds the one this screen showed until now.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ));
				// The modes are read before the swap, so the user's stored choices overwrite
				// whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio243389_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateIndicators();
					// The loaded playlist is sent back to the manager with a save action under the
					// same file name.
					savePlaylist();
					if ( updateService ) {
						audioService.setPlaylist( playlist );
						audioService.trackOffset = 0;
					}
					isPlaybackLogged();
					updateSeekBar();
					isPositionLogged();
					if (audioService != null && isTrackOfPlaylistPlaying()
							&& audioService.getState() == AudioService.State.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
					isCacheSyncRequested();
				}
			} else if ( "com.cydaza.gallery.lagu.vespa.Audio243389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				// With no usable saved playlist, the playlist is rebuilt by expanding the resource
				// arrays instead.
				expandPlaylist();
			} else if ( "com.cydaza.gallery.lagu.vespa.Audio243389.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio243389_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateIndicators();
					if ( updateService ) {
						audioService.setPlaylist( playlist );
						audioService.trackOffset = 0;
					}
					isCacheSyncRequested();
				}
	    		// The spinner stops even when the manager hands back no playlist.
	    		stopRefreshAnimation();
			} else if ( "com.cydaza.gallery.lagu.vespa.Audio243389.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
			} else if ( "com.cydaza.gallery.lagu.vespa.Audio243389.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				String status = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status string that is not a PlaylistStatus name. Only
					// ERROR_EXPANDING has an effect here.
					PlaylistStatus error = PlaylistStatus.valueOf(status);
					switch ( error ) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a bound service or a new playlist. With a service that has no
		// playlist, the new one is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// Both callers assign the field before calling, so this compares the service's
				// playlist with the new playlist as well. When they match, no index is carried
				// over and only the player state is copied.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// A service that holds a different playlist keeps it; nothing is handed
						// over in that case.
						return;
					}
					// The service's own index is kept while it still points at the service's
					// current item. Otherwise that item is searched in the new playlist, first by
					// object and then by uri; the result is -1 when nothing is playing or nothing
					// is found.
					int currentSelection = servicePlaylist.getCurrentIndex();
					if (currentSelection == -1 || !AudioItem.areSame( servicePlaylist.getItem(currentSelection), audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							currentSelection = newPlaylist.indexOf(nowPlaying);
							if (currentSelection == -1) {
								currentSelection = newPlaylist.indexOf(nowPlaying.uri);
							}
						} else {
							currentSelection = -1;
						}
					}

					// An index that does not fit the new playlist, including -1, leaves the new
					// playlist's current index as it was.
					if (newPlaylist.isValidIndex(currentSelection)) {
						newPlaylist.setCurrentIndex(currentSelection);
					}
				}
				// The new playlist takes over the service's player state, so the rows can show
				// whether the service is playing, paused or stopped.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.trackOffset = 0;
		}
	}

	/**
	 * Publishes a playlist built from the expander settings as the manager's current playlist. It
	 * then asks the manager service to expand the resource arrays and save the result to the JSON
	 * file; the answer arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.cydaza.gallery.lagu.vespa.Audio243389.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio243389_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio243389/playlist_723988_495624_243389";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		// The manager reads this static slot, so it must be filled before the expand intent is
		// started.
		Audio243389_PlaylistManager.setCurrentPlaylist(expander.build());
		
		playlistIntent.putExtra("com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243389_track_files);
		playlistIntent.putExtra("com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243389_track_titles);
		playlistIntent.putExtra("com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243389_track_descriptions);
		playlistIntent.putExtra("com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243389_track_types);
		playlistIntent.putExtra("com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.FILENAME", "Audio243389_playlist.json");
		playlistIntent.putExtra("com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(playlistIntent);
		
		// Start the progress spinner on options menu.
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved JSON playlist, giving it the maximum age it may accept.
	 * The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.cydaza.gallery.lagu.vespa.Audio243389.PlaylistManager.action.LOAD", null, this, Audio243389_PlaylistManager.class);
		loadIntent.putExtra("com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.FILENAME", "Audio243389_playlist.json");
		loadIntent.putExtra("com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Binds the playback service at most once per start, registers the three receivers that onStop
	 * unregisters, and refreshes the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		// bindRequested stops a second bind while the first connection is still pending.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.cydaza.gallery.lagu.vespa.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.cydaza.gallery.lagu.vespa.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver field doubles as its registered flag: it is created and registered only
		// while null, and onStop sets it back to null.
		if ( audioServiceReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter("com.cydaza.gallery.lagu.vespa.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.cydaza.gallery.lagu.vespa.broadcast.NOW_PLAYING_TEXT_CHANGED");		
			intentFilter.addAction("com.cydaza.gallery.lagu.vespa.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.cydaza.gallery.lagu.vespa.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.cydaza.gallery.lagu.vespa.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) registerReceiver(audioServiceReceiver, intentFilter);
		}
		if ( setRingtoneReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter("com.cydaza.gallery.lagu.vespa.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.cydaza.gallery.lagu.vespa.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null ) registerReceiver(setRingtoneReceiver, intentFilter);
			
		}
		if ( playlistManagerReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter("com.cydaza.gallery.lagu.vespa.Audio243389.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.cydaza.gallery.lagu.vespa.Audio243389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.cydaza.gallery.lagu.vespa.Audio243389.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.cydaza.gallery.lagu.vespa.Audio243389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.cydaza.gallery.lagu.vespa.Audio243389.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null ) registerReceiver(playlistManagerReceiver, intentFilter);
		}

		updateSeekBar();
	}

	/**
	 * Saving the scroll position here lets a later updatePlaylistView return to the same row.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retainingConfig = false;
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; the next onPause
	 * clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache task, unbinds, unregisters the receivers and drops the cached
	 * views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipping the save while the manager works avoids starting a second save on top of its
		// own.
		if (playlistExpandable && !Audio243389_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds even when only a bind request is outstanding, because bindService has already
		// been called in that case.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null ) {
			unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		
		// The cached views are dropped so they are looked up again after a restart.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * The manager takes the playlist from its static current slot, so the slot is set before the
	 * save intent starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.cydaza.gallery.lagu.vespa.Audio243389.PlaylistManager.action.SAVE", null, this, Audio243389_PlaylistManager.class);
		saveIntent.putExtra("com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.FILENAME", "Audio243389_playlist.json");
		Audio243389_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// Shows the pause button only while a track of this playlist is playing.
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Example: a playing state reported for another playlist still shows the play button.
		boolean showPause = isPlaying;
		if (showPause && !isTrackOfPlaylistPlaying()) {
			showPause = false;
		}
		
		// After this call exactly one of play and pause is visible, provided both views exist.
		if (playButton == null) {
			playButton = findViewById( R.id.play );
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility( View.GONE );
			} else {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById( R.id.pause );
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility( View.VISIBLE );
			} else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * Negative positions are ignored. Otherwise the tapped row starts playing.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	/**
	 * Sets the playlist's current index, gives the playlist to the service with auto-play off and
	 * sends the play action for that index. Nothing is sent when the adapter has no item there or
	 * no service is bound yet, though the index has already moved.
	 */
	private void playTrackAt( final int position ) {
		if ( playlist != null ) {
			playlist.setCurrentIndex( position );
		}
		PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem( position ) : null;
		if ( item != null && audioService != null ) {
			audioService.setPlaylist( playlist );
			audioService.trackOffset = 0;
			audioService.setAutoPlay(false);
		
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.cydaza.gallery.lagu.vespa.extra.TRACK_INDEX", position);
			startService(playIntent);
		
			titleView = null; // no longer valid
    		// Without a bound service the play intent also serves as the bind intent; with one,
    		// the seek bar is refreshed right away.
    		if (!serviceBound) {
			    bindRequested = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Builds entries whose item id is the playlist index and whose group id is the action code: 6
	 * track info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry also needs a
	 * phone to be available.
	 */
	@Override
	public final void onCreateContextMenu( final ContextMenu menu, final int index ) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem( index );
			if ( audioItem != null ) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Dispatches on the group id and uses the item id as the playlist index. Unknown groups, and
	 * the item id -1, go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();
		boolean handled = true;
		if ( index != -1 ) {
			final int type = item.getGroupId();
			switch (type) {
				case 1:
				case 2:
				case 3:
					// Each of the three sound types runs only while its feature switch is on;
					// otherwise nothing happens and the item still counts as handled.
					if (	(type == 1 && ringtoneEnabled) ||
							(type == 2 && notificationEnabled) ||
							(type == 3 && alarmEnabled) ) {
						// The write-settings permission is checked first; the storage permission
						// is then requested inside setRingtoneWithPermission.
						if (canWriteSettings()) {
							switch (type) {
								case 1:
									setRingtoneWithPermission(1, index);
									break;
								case 2:
									setRingtoneWithPermission(2, index);
									break;
								case 3:
									setRingtoneWithPermission(3, index);
									break;
							}
						} else {
							// The user has to grant the permission to change system settings.
							requestWriteSettingsPermission(type, index);
						}
					}
					break;
				case 4: // share item
					if (shareEnabled) {
						String stringToShare = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								stringToShare = formatTrackText(audioItem);
								if (stringToShare.length() == 0) {
									stringToShare = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId));
								}
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT,  stringToShare);
								startActivity(intent);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case 6: // show track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.source.isLiveStream();
							// The item is parked for onPrepareDialog, which picks it up for dialog
							// 3 and starts the matching info task.
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11: // download track
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
							if (audioCacheService != null) {
								// The third argument matches the AUTOPLAY extra that the intent
								// fallback sends: true for download here, false for the cache
								// action in group 12.
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								// Without a bound cache service, the request goes to that service
								// as a start intent.
								Intent intent = new Intent("com.cydaza.gallery.lagu.vespa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cydaza.gallery.lagu.vespa.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.cydaza.gallery.lagu.vespa.extra.AUTOPLAY", true);
								startService(intent);
							}
							Audio243389.this.getEventName();
							Audio243389.this.getActivityTitleForAnalytics();
						}
					}
					break;
				case 12: // cache track
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download( audioItem.uri, false, false );
							} else {
								Intent intent = new Intent("com.cydaza.gallery.lagu.vespa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cydaza.gallery.lagu.vespa.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.cydaza.gallery.lagu.vespa.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancel(audioItem.uri);
						}
					}
					break;
				case 14:
					playTrackAt( index );
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt( index );
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop act only on the row that is the current track of this
					// playlist in the service; other rows are ignored.
					if (audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index )) {
						audioService.trackOffset = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index )) {
						audioService.trackOffset = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					// Rewinds a track. For the current track the player also seeks to 0; for any
					// other row only the stored progress is reset, which needs the cache service.
					// The list is redrawn only when something was reset.
					if (audioService != null && playlist != null) {
						boolean refreshPlaylistAfterAction = false;
						if (playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex(index)) {
							audioService.trackOffset = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							refreshPlaylistAfterAction = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							refreshPlaylistAfterAction = true;
						}
						if (refreshPlaylistAfterAction) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if ( adapter != null ) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.delete(audioItem.uri);
							} else {
								Intent intent = new Intent("com.cydaza.gallery.lagu.vespa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cydaza.gallery.lagu.vespa.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					// Groups not listed here are handled by the base class.
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Needs the storage write permission. Without it, the rationale dialog or the system prompt is
	 * shown and the work continues in onRequestPermissionsResult, with the type as request code.
	 * With it, the ringtone service starts at once and the pending values are reset.
	 */
	private void setRingtoneWithPermission(int type, int index) {

		// Remembered for the permission result
		pendingRequestCode = type;
		// The playlist index travels in pendingTrackIndex and the type code (1 ringtone, 2
		// notification, 3 alarm) in pendingRequestCode. The permission result and onActivityResult
		// read them back in that form.
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestCode still holds the type here, so it also serves as
							// the request code.
							ActivityCompat.requestPermissions(Audio243389.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// The type itself is the request code, which onRequestPermissionsResult maps back
				// to a ringtone type.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
            switch (type) {
                case 1:
                    // pendingTrackIndex was just set from index, so this is the row that was
                    // chosen.
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
                case 2:
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
                case 3:
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
		}
	}
    
	/**
	 * Saves the type and index, then asks the user to open the system write-settings screen.
	 * onActivityResult resumes the request if the permission was granted; declining or cancelling
	 * resets both values.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingRequestCode = type;
		pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch ( which ) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData(Uri.parse("package:com.cydaza.gallery.lagu.vespa"));
						// onActivityResult checks this request code before resuming the pending
						// ringtone request.
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
    
    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument.
     * Dismissing the dialog any other way goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
    }

	/**
	 * Example: title T, no album, artist A and year Y give "T (A, Y)". A space and the uri follow
	 * when the item has a web url, and the whole text is placed into the listening-to string.
	 */
	private String formatTrackText(AudioItem audioItem) {
		String track = "";
		if (audioItem != null) {
			track = audioItem.title;
			if ( track != null && track.length() > 0 ) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					track += " (";
					if (hasAlbum) {
						track += album;
						if (hasArtist) {
							track += ", " + artist;
						}
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasArtist) {
						track += artist;
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasYear) {
						track += year;
					}
					track += ")";
				}
				if (audioItem.hasWebUrl()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += audioItem.uri;
				}
			} else {
				// Without a title the uri is used alone, or an empty string when it is missing
				// too. No url is appended in this branch.
				track = audioItem.uri;
				if (track != null && track.length() > 0) {
					track = audioItem.uri;
				} else {
					track = "";
				}
			}
		}
		return getString(R.string.listening_to, track);
	}

	/**
	 * Looks the label up only once and ignores the call while the layout lacks it.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Records the text in statusText even when no title view is found, so the Stopped handling and
	 * the saved state still see it.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	
	/**
	 * A single Toast is reused, so a fast series of mode changes replaces its message instead of
	 * queueing more toasts.
	 */
	private void showToast( String message ) {
		if ( message != null && message.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if ( toast != null ) {
				toast.setText( message );
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means use the toolbar theme's foreground color. Play, pause, prev, next and
	 * the texts get activeColor; the shuffle and repeat buttons start with inactiveColor until the
	 * indicators are updated.
	 */
	private void applyControlColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyle(this, themeResId));
			}
		} else {
			activeColor = color;
		}
		// inactiveColor equals activeColor unless a toolbar theme resolves, in which case the
		// theme dims it.
		inactiveColor = activeColor;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.obtainStyle(this, toolbarThemeResId), activeColor);
		}
		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}
		TextView timeCurrentView = findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(activeColor);
		}
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(activeColor);
		}
	}

	/**
	 * A swatch color of -1 leaves the control bar background alone. A text color of -1 makes
	 * applyControlColors fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyControlColors(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Saves the track-info state, including the live scroll offset while the dialog is showing,
	 * plus the menu flags and the title. onCreate reads the same keys back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Inflates the control bar, wires its buttons, sets up the list and restores state. It then
	 * asks the manager to load or expand the playlist, or builds the playlist straight from
	 * resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio243389_activity_title);
		
		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its own layout, which the later
			// lookups of the control views rely on.
			musicControls.setInflatedId(View.NO_ID);

			View inflatedView = musicControls.inflate();
			if (inflatedView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		
		playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton previousButton = findViewById(R.id.prev);
		if ( previousButton != null ) {
			previousButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if ( nextButton != null ) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if ( shuffleButton != null ) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if ( repeatButton != null ) {
			repeatButton.setOnClickListener(this);
		}
		playlistView = findViewById( R.id.recycler );
		// Fixed size means that content changes do not make the list re-measure itself.
		playlistView.setHasFixedSize(true);
	   	layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppLabel.getLabelId(this);
		}
		
		boolean restoringTrackInfo;
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending track info request counts as restoring track info.
			restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		pendingAutoPlay = false;
		// When the manager is already busy, no new request is started; its broadcast delivers the
		// result to the receiver registered in onStart.
		if (!Audio243389_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio243389_track_types, R.array.Audio243389_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept a saved playlist up to a day old, or of any age while restoring track info.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A playlist that needs no expansion is read straight from the resource arrays and
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio243389/playlist_723988_495624_243389";
				Playlist.PlaylistExpander resourceExpander = expander.readResources(this, R.array.Audio243389_track_files,
						R.array.Audio243389_track_titles, R.array.Audio243389_track_descriptions,
						R.array.Audio243389_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.playlistMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				updatePlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// After a fresh start both flags are recomputed from the resources; after
				// recreation the restored values are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio243389_track_types,
						R.array.Audio243389_track_files);
			}
			if (Audio243389_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdBanner.load(this, findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// Applies the theme color first; the toolbar swatch may replace it later through
		// onToolbarSwatchReady.
		applyControlColors(-1);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}
		
	/**
	 * Each time the menu opens, checks the shuffle and repeat submenu items that match the
	 * resolved modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		MenuItem shuffleItemParent = menu.findItem(R.id.shuffle_mode);
		if ( shuffleItemParent != null ) {
			SubMenu shuffleItemButtons = shuffleItemParent.getSubMenu();
			if ( shuffleItemButtons != null ) {
				MenuItem menuItem = shuffleItemButtons.findItem( getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
				if ( menuItem != null ) {
					menuItem.setChecked( true );
				}
			}
		}
		MenuItem repeatItemParent = menu.findItem(R.id.repeat_mode);
		if ( repeatItemParent != null) {
			SubMenu repeatItemButtons = repeatItemParent.getSubMenu();
			if ( repeatItemButtons != null ) {
				android.view.MenuItem menuItem = null;
				int itemId;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				menuItem = repeatItemButtons.findItem(itemId);
				if ( menuItem != null ) {
					menuItem.setChecked( true );
				}
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}
	
	/**
	 * Only an expandable playlist is refreshed on return, and the banner ad is reloaded in that
	 * case too. Statuses other than EXPANDED and SAVED start nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// On return, an expanded playlist is expanded again and a saved one is reloaded if at most
		// a day old.
		if ( playlistExpandable ) {
			AdBanner.reload();
			PlaylistStatus status = Audio243389_PlaylistManager.getStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

    /**
     * Request codes 1 to 3 are the ringtone types from setRingtoneWithPermission. A denied or
     * empty result does nothing, and the pending values are reset in every case, including codes
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * Checks, in order: mounted external storage, a playlist, a valid index, not a live stream,
	 * and a phone for the ringtone type. Each failure shows a toast with the reason; otherwise the
	 * item, the folder and the type go to the ringtone service.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
    	boolean externalStorageAvailable = false;
		
		final String media = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(media)) {
			externalStorageAvailable = true;
		}
		if (externalStorageAvailable) {
			if (this.playlist != null) {
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(trackIndex)) {
					audioItem = this.playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (isPhoneAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.cydaza.gallery.lagu.vespa.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.cydaza.gallery.lagu.vespa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.cydaza.gallery.lagu.vespa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Ignores views that are null or have no id, then dispatches on the id of the tapped control.
	 */
	@Override
	public void onClick(android.view.View view) {
		int id;
		if (view != null && (id = view.getId()) != View.NO_ID) {
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist( playlist );
					audioService.trackOffset = 0;
				
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the playlist's current index, or index 0 when there is no playlist.
					playIntent.putExtra("com.cydaza.gallery.lagu.vespa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.cydaza.gallery.lagu.vespa.extra.PLAYER_TYPE", 0);
					startService( playIntent );
			
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				boolean refreshPlaylistAfterAction = false;
				// When the service holds this playlist, prev goes to the service. Otherwise only
				// the playlist's index moves and the rows are redrawn, without starting playback.
				if (isTrackOfPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					refreshPlaylistAfterAction = true;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (refreshPlaylistAfterAction) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			} else  if (id == R.id.next) {
				boolean refreshPlaylistAfterAction = false;
				// Mirrors prev, moving the index with the MANUAL advance mode when the service
				// does not hold this playlist.
				if (isTrackOfPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
					refreshPlaylistAfterAction = true;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (refreshPlaylistAfterAction) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
				switch (getRepeatMode()) {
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
	 * Returns the localized name of the sound type; any type other than the three RingtoneManager
	 * types throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
    	String text = null;
		
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				text = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				text = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				text = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "+ ringtoneType);
		}
		return text;
	}

    /**
     * Code 50 comes from the write-settings screen. Other codes go only to the base class.
     */
    @Override
	protected void onActivityResult( int requestCode, int resultCode, final Intent data) {
		if (requestCode == 50) {
			boolean hasPermission = canWriteSettings();
			if (hasPermission) {
				// Continue the pending ringtone request, if there is one.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
        			// Continues to the storage-permission step with the saved type and index.
        			setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
        	} else {
        		pendingRequestCode = -1;
				pendingTrackIndex = -1;
        	}
        }
		super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * True while the track-info dialog should be showing. onPrepareDialog fills the dialog only
	 * then, and the dialog's OK and cancel clear it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;

	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Running info loader. Cancelling the progress dialog, onDestroy and showTrackInfo all clear
	 * it.
	 */
	LoaderTask trackInfoTask;
	/**
	 * Item whose info is being fetched; it is kept across recreation as a parcelable.
	 */
	AudioItem pendingTrackInfoItem;
	
	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
	 */
	private boolean hasNewHtml(String uri) {
		if (uri != null) {
			if (!uri.equals(lastBadHtml)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Saved and restored with the instance state, and compared by hasNewHtml.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Dialog 2 shows the collected track info and dialog 3 is the cancellable progress dialog
	 * shown while it loads. Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
			case 2: // Track info dialog.
				LayoutInflater inflater = LayoutInflater.from(this);
			    // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
			    // reach its fields and its scroll view.
			    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
			    dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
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
			case 3: // Track info indeterminate progress dialog. Cancelling will cancel the task.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
		    	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    		@Override
		    		public final void onCancel(DialogInterface dialog) {
		    			// Cancelling also drops the pending item and removes the dialog, so the
		    			// next showDialog(3) builds it again.
		    			if (trackInfoTask != null) {
		    				trackInfoTask.cancel(true);
		    				trackInfoTask = null;
		    				pendingTrackInfoItem = null;
		    				removeDialog(3);
		    			}
		    		}
		    	});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

    /**
     * For dialog 2 it fills each section from the collected fields; for dialog 3 it starts the
     * loader that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
        if (id == 2) {
    		if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeaderLabel = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, server status, description) shows
				// its heading, line and text together, or hides all three when the value is empty.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeaderLabel != null) artistHeaderLabel.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeaderLabel != null) artistHeaderLabel.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistTextView != null) artistTextView.setVisibility(View.GONE);
				}
				
				View albumHeaderLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeaderLabel != null) albumHeaderLabel.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeaderLabel != null) albumHeaderLabel.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumTextView != null) albumTextView.setVisibility(View.GONE);
				}
				
				View yearHeaderLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeaderLabel != null) yearHeaderLabel.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeaderLabel != null) yearHeaderLabel.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearTextView != null) yearTextView.setVisibility(View.GONE);
				}
				
				View shoutcastHeaderLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeaderLabel != null) shoutcastHeaderLabel.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeaderLabel != null) shoutcastHeaderLabel.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
				}
				
				View descriptionHeaderLabel = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeaderLabel != null) descriptionHeaderLabel.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						
						// Restore the saved scroll position
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout, when the description's
							// height is known.
							scrollView.post(new Runnable() { 
								@Override
								public final void run() { 
									scrollView.scrollTo(0, trackInfoScrollY);
								} 
							});
						}
					}
				} else {
					if (descriptionHeaderLabel != null) descriptionHeaderLabel.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem currentItem = pendingTrackInfoItem;
			if (currentItem != null) {
				// A live stream fetches remote info unless its uri equals lastBadHtml, in which
				// case the dialog shows with the empty result.
				if (currentItem.source.isLiveStream()) {
					if (hasNewHtml(currentItem.uri)) {
						pendingTrackInfoItem = currentItem;
						
						LoaderListener listener = new LoaderListener() {
							@Override
							public final void onLoaded(final LoadResult result) {
								// instanceof is false for null, so a null result takes the second
								// branch and shows the plain title.
								if (result instanceof LoadResult) {
									showTrackInfo(currentItem, result);
								} else {
									showTrackInfo(currentItem, null);
								}
							}
						};
						
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{currentItem.uri});
					} else {
						showTrackInfo(currentItem, LoadResult.empty());
					}
				} else {
					pendingTrackInfoItem = currentItem;

					LoaderListener listener = new LoaderListener() {
						@Override
						public final void onLoaded(final LoadResult result) {
							if (result instanceof LoadResult) {
								showTrackInfo(currentItem, result);
							} else {
								showTrackInfo(currentItem, null);
							}
						}
					};

					// Asset items are opened inside the app's assets under the playlist folder;
					// other items are read as streams from their uri.
					if (currentItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						try {
							String path = currentItem.uri;
							String assetFolder = playlist.folder;
							if (assetFolder != null && !"".equals(assetFolder)) {
								path = assetFolder +"/"+ path;
							}

							// openFd throws IOException for a missing path. The handler then
							// removes the progress dialog and shows a toast.
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
							if ( assetFileDescriptor != null ) {
								task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
							}
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Audio243389.this,
												R.string.track_info_not_available,
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{currentItem.uri});
					}
				}
			} else if (handler != null) {
				// Without a pending item, only an error toast is shown.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						Toast.makeText(Audio243389.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
    }

	/**
	 * Cancels any info task and drops the service reference; unbinding has already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	/**
	 * Called by the loader listeners. It clears the request, then on the main thread removes the
	 * progress dialog, fills the info fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem currentItem, final LoadResult loadResult) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {

					// Ensure the progress dialog is no longer showing:
					Audio243389.this.removeDialog(3);

					// Example: title T and current song S give T, two line separators, then S.
					// With an empty song, only T remains.
					if (loadResult != null && loadResult != LoadResult.empty()) {
						String lineSep = System.getProperty("line.separator");
						if (loadResult.getSongTitle().length() > 0) {
							trackInfoTitle = currentItem.title +lineSep +lineSep+ loadResult.getSongTitle();
						} else {
							trackInfoTitle = currentItem.title;
						}

						// A status of 0 counts as offline and any other value as online. Listener
						// counts, peak, maximum and bitrate follow on separate lines.
						trackInfoShoutcast =
								(loadResult.status != 0 ?
										getString(R.string.metadata_status_online) :
										getString(R.string.metadata_status_offline))
								+lineSep+getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners)
								+lineSep+getString(R.string.metadata_peak_listeners, loadResult.peakListeners)
								+lineSep+getString(R.string.metadata_max_listeners, loadResult.maxListeners)
								+lineSep+getString(R.string.metadata_bitrate, loadResult.bitrate);
					} else {
						trackInfoTitle = currentItem.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always cleared here, so those sections are hidden
					// in the info dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = currentItem.description;

					// The scroll is reset so the new dialog starts at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(currentItem.uri);
				}
			});
		}
	}

	/**
	 * Members the track-info listeners call on their owner: a new info display first forgets the
	 * finished request, then starts the dialog's text at the top, in a freshly built dialog.
	 */
	static void clearTrackInfoRequest(Audio243389 owner) {
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTask = null;
	}

	/**
	 * Resets the scroll offset that onPrepareDialog restores for the description.
	 */
	static void resetTrackInfoScroll(Audio243389 owner) {
		owner.trackInfoScrollY = 0;
	}

	/**
	 * Drops the managed info dialog, so the next showDialog(2) builds it again through
	 * onCreateDialog.
	 */
	static void removeTrackInfoDialog(Audio243389 owner) {
		owner.removeDialog(2);
	}
}
