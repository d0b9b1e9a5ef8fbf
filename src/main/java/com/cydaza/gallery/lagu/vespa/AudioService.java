/*
 * Runs one PlayerWrapper at a time along a fixed path: a start command or a bound screen's call
 * picks an item, playItem releases the old player and prepares the new one asynchronously,
 * onPrepared seeks to trackOffset and calls play, and onCompletion asks the shared Playlist for
 * the next item or stops. Every state change goes through setPlaybackState, which copies it into
 * the playlist and broadcasts it. Audio focus callbacks feed back into pause, play and the volume.
 * The foreground notification follows the state: ongoing while playing, left up when paused,
 * removed on stop.
 */
package com.cydaza.gallery.lagu.vespa;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it is given. The audio screens bind it (action START) and drive
 * it with its own action strings; it answers with the STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED and ERROR broadcasts. While playing it holds audio focus and
 * shows an ongoing notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** The names go out in the STATE extra; receivers read them back with valueOf. */
	public enum State {
		Preparing, Playing, Paused, Stopped
	}

	/** Whether the service holds the audio focus, or may play quietly without it. */
	public enum FocusState {
		NoFocusNoDuck, NoFocusCanDuck, Focused
	}

	/**
	 * onStartCommand compares incoming actions through the get*Action methods, not these fields
	 * directly, so a subclass that overrides those getters answers to its own strings.
	 */
	static final String ACTION_PLAY = "com.cydaza.gallery.lagu.vespa.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.cydaza.gallery.lagu.vespa.audio.action.PAUSE";
	static final String ACTION_STOP = "com.cydaza.gallery.lagu.vespa.audio.action.STOP";
	static final String ACTION_SKIP = "com.cydaza.gallery.lagu.vespa.audio.action.SKIP";
	static final String ACTION_REWIND = "com.cydaza.gallery.lagu.vespa.audio.action.REWIND";

	static final String EXTRA_TRACK_INDEX = "com.cydaza.gallery.lagu.vespa.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.cydaza.gallery.lagu.vespa.extra.PLAYER_TYPE";
	static final String EXTRA_STATE = "com.cydaza.gallery.lagu.vespa.extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.cydaza.gallery.lagu.vespa.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = "com.cydaza.gallery.lagu.vespa.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.cydaza.gallery.lagu.vespa.extra.ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = "com.cydaza.gallery.lagu.vespa.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.cydaza.gallery.lagu.vespa.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.cydaza.gallery.lagu.vespa.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.cydaza.gallery.lagu.vespa.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.cydaza.gallery.lagu.vespa.broadcast.ERROR";

	private static final String CHANNEL_ID = "com.cydaza.gallery.lagu.vespa.audio.PLAYBACK";
	/**
	 * The id actually posted is this plus getServiceType(), so a service type other than 0 gets a
	 * notification of its own instead of replacing this one.
	 */
	private static final int NOTIFICATION_ID = 243380;
	/**
	 * applyVolume uses this while the focus state is NoFocusCanDuck and full volume 1.0 in every
	 * other state.
	 */
	private static final float DUCK_VOLUME = 0.1f;

	/** Where the next prepared track starts, in ms; every hand-over of a playlist sets it to 0. */
	public int trackOffset;

	/**
	 * Assigned only through setPlaybackState after start-up, which keeps the playlist's copy and
	 * the broadcast receivers in step.
	 */
	State playbackState = State.Stopped;
	FocusState focusState = FocusState.NoFocusNoDuck;
	AudioFocusHelper audioFocus;
	/**
	 * Null between releasePlayer and the next playItem; a fresh wrapper is built for every track,
	 * never reused.
	 */
	PlayerWrapper mediaPlayer;

	private Playlist playlist;
	private AudioItem currentItem;
	private boolean streaming;
	private boolean autoPlay;
	/**
	 * Set only by a pause that the user did not ask for, and cleared by play and stop, so a focus
	 * gain never undoes a user's pause.
	 */
	private boolean resumeOnFocusGain;
	/**
	 * True between startForeground in play and the pause or stop that ends it; setNotificationText
	 * checks it to decide whether to repost.
	 */
	private boolean foreground;
	private String nowPlayingText = "";
	/**
	 * Filled in onPrepared from the now-playing text, so the notification shows the title only
	 * once the track is ready; stop leaves it as it was.
	 */
	private String notificationText = "";

	private final AudioFocusHelper.Listener focusListener = new AudioFocusHelper.Listener() {
		@Override
		public void onGainedAudioFocus() {
			focusState = FocusState.Focused;
			if (playbackState == State.Playing) {
				applyVolume();
			} else if (resumeOnFocusGain && playbackState == State.Paused) {
				play();
			}
		}

		@Override
		public void onLostAudioFocus(boolean canDuck) {
			focusState = canDuck ? FocusState.NoFocusCanDuck : FocusState.NoFocusNoDuck;
			if (playbackState == State.Playing) {
				if (canDuck) {
					applyVolume();
				} else {
					pause(false);
				}
			}
		}
	};

	/** The kind of service: sent as PLAYER_TYPE with each state change (the screens send 0). */
	int getServiceType() {
		return 0;
	}

	/** The kind of media it plays (SoundboardService: 2). */
	int getMediaType() {
		return 1;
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

	public String getSkipAction() {
		return ACTION_SKIP;
	}

	public String getRewindAction() {
		return ACTION_REWIND;
	}

	/** Next track: the skip action of this service. */
	public String getNextAction() {
		return getSkipAction();
	}

	/** Previous track: the rewind action of this service. */
	public String getPreviousAction() {
		return getRewindAction();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Built here rather than per track, so one helper and one listener serve every item the
		// service plays.
		audioFocus = new AudioFocusHelper(this, focusListener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder for each bind; it carries the service itself so that screens can call
		// setPlaylist and the other public methods directly.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an action that matches none of the five is ignored; the service still
		// returns normally.
		if (intent != null) {
			final String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				startPlayback(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getSkipAction().equals(action)) {
				skip();
			} else if (getRewindAction().equals(action)) {
				rewind();
			}
		}
		// Not sticky: if the system kills the service it is not recreated just to sit idle without
		// a playlist.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// No state broadcast goes out here, because playbackState is not changed; screens see the
		// last state that was sent.
		releasePlayer();
		if (audioFocus != null) {
			audioFocus.abandonFocus();
		}
		stopForeground(true);
		super.onDestroy();
	}

	// Hooks for subclasses, called as playback goes along.

	protected void onPlaybackStarted(String source, long position) {
	}

	protected void onSourceChanged(String url) {
	}

	protected void onStop() {
	}

	protected void onRelease() {
	}

	protected void onComplete() {
	}

	protected void onPause() {
	}

	/**
	 * Plays the track at TRACK_INDEX (default: the playlist's current index). The track already
	 * loaded keeps going, or resumes when paused.
	 */
	void startPlayback(Intent playbackIntent) {
		// Without a playlist the PLAY action does nothing; playUrl is the way to play outside a
		// playlist.
		if (playlist == null) {
			return;
		}
		// With TRACK_INDEX 3 the item at index 3 becomes current; without the extra the playlist's
		// own current index is used.
		int index = playbackIntent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		// When areSame holds for the item already loaded, nothing restarts: a paused track
		// resumes, and one still preparing is left to onPrepared.
		if (playbackState != State.Stopped && AudioItem.areSame(item, currentItem)) {
			if (playbackState == State.Paused) {
				play();
			}
			return;
		}
		playItem(item);
	}

	/** Plays the URL in the intent's data, outside the playlist. */
	void playUrl(Intent intent) {
		Uri uri = intent.getData();
		if (uri != null) {
			// The item is not added to the playlist, and the playlist's current index stays where
			// it was.
			playItem(new AudioItem(uri.toString(), uri.getLastPathSegment(), null, AudioItem.Source.FILE));
		}
	}

	void pauseIfPlaying() {
		if (playbackState == State.Playing) {
			pause(true);
		}
	}

	void playIfPaused(Intent intent) {
		if (playbackState == State.Paused) {
			startPlayback(intent);
		}
	}

	/** Loads the item into a new player; onPrepared starts it. */
	private void playItem(AudioItem item) {
		// The old player is released first, so no two players ever play at once; onRelease runs
		// only if a player existed.
		releasePlayer();
		currentItem = item;
		// Assets are never streaming, whatever their uri looks like.
		streaming = !item.isAsset() && AudioItem.isWebUrl(item.uri);
		mediaPlayer = new PlayerWrapper(this, this, this, this);
		setNowPlayingText(getTrackTitle());
		setPlaybackState(State.Preparing);
		// The track change is announced before the data source is set, so screens already show the
		// new track even if loading it fails just after.
		sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
		try {
			if (item.isAsset()) {
				String folder = playlist != null ? playlist.folder : null;
				// With folder "music" and uri "a.mp3" the asset opened is "music/a.mp3"; a null or
				// empty folder opens "a.mp3" as it stands.
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				mediaPlayer.setDataSource(fd);
				fd.close();
			} else {
				mediaPlayer.setDataSource(item.uri);
			}
			onSourceChanged(item.uri);
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			failPlayback();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The offset is used once and then cleared, so the next track prepared starts at 0 unless
		// trackOffset is set again.
		if (trackOffset > 0 && mediaPlayer.supports(PlayerWrapper.Capability.SEEK_TO)) {
			mediaPlayer.seekTo(trackOffset);
		}
		trackOffset = 0;
		setNotificationText(getNowPlayingText());
		play();
	}

	/** Starts or resumes the prepared player. */
	void play() {
		// Before preparation finishes this returns at once, so a PLAY action that arrives while
		// preparing is left to onPrepared.
		if (mediaPlayer == null || !mediaPlayer.isPrepared()) {
			return;
		}
		// Focus is requested before the volume is set, because applyVolume reads the focus state
		// that the request may change.
		updatePlaybackState();
		applyVolume();
		mediaPlayer.start();
		// Cleared on every start, so an earlier focus-loss pause cannot trigger a second resume
		// later.
		resumeOnFocusGain = false;
		setPlaybackState(State.Playing);
		showNotification();
		onPlaybackStarted(currentItem != null ? currentItem.uri : null, mediaPlayer.getCurrentPosition());
	}

	/** Makes sure the audio focus is held before playing. */
	void updatePlaybackState() {
		if (focusState != FocusState.Focused && audioFocus != null
				&& audioFocus.requestFocus(AudioManager.STREAM_MUSIC)) {
			focusState = FocusState.Focused;
		}
	}

	private void applyVolume() {
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(focusState == FocusState.NoFocusCanDuck ? DUCK_VOLUME : 1.0f);
		}
	}

	/**
	 * A pause by the user stays paused; one forced by a lost audio focus resumes when the focus
	 * comes back.
	 */
	void pause(boolean byUser) {
		// Only a playing track pauses; in Preparing or Stopped the call has no effect.
		if (playbackState == State.Playing) {
			mediaPlayer.pause();
			resumeOnFocusGain = !byUser;
			setPlaybackState(State.Paused);
			// The notification stays up, no longer ongoing.
			stopForeground(false);
			foreground = false;
			// The state is already Paused, so buildNotification makes the reposted notification
			// non-ongoing and the user can swipe it away.
			notificationManager().notify(NOTIFICATION_ID + getServiceType(), buildNotification());
			onPause();
		}
	}

	/** Ends playback, lets the focus go and removes the notification. */
	void stop() {
		// Order: the player and focus go first, then the state is broadcast as Stopped, and
		// stopSelf ends the service once no screen is still bound.
		releasePlayer();
		currentItem = null;
		streaming = false;
		nowPlayingText = "";
		resumeOnFocusGain = false;
		if (audioFocus != null) {
			audioFocus.abandonFocus();
		}
		focusState = FocusState.NoFocusNoDuck;
		stopForeground(true);
		foreground = false;
		setPlaybackState(State.Stopped);
		onStop();
		stopSelf();
	}

	/** Next track of the playlist, chosen by the user; past the last one nothing changes. */
	void skip() {
		// MANUAL tells the playlist the user asked for the move, as opposed to AUTOMATIC after a
		// track ends.
		if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
			playCurrent();
		}
	}

	/** Previous track of the playlist; before the first one nothing changes. */
	void rewind() {
		if (playlist != null && playlist.moveToPrevious()) {
			playCurrent();
		}
	}

	private void playCurrent() {
		// If the playlist's current index holds no item, playback stops instead of leaving an old
		// track loaded.
		AudioItem item = playlist.getItem(playlist.getCurrentIndex());
		if (item != null) {
			playItem(item);
		} else {
			stop();
		}
	}

	/**
	 * The playlist picks what follows by its repeat mode (the same track again, or the first after
	 * the last); past the end playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// The hook runs before the playlist moves on, while currentItem is still the track that
		// just finished.
		onComplete();
		if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		failPlayback();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and advance the playlist.
		return true;
	}

	/** Stops, then reports the error, so the message is what the screens show last. */
	private void failPlayback() {
		// The message is built before stop, because stop clears currentItem and the title would
		// then be "".
		String message = getString(R.string.audio_error_playing, getTrackTitle());
		stop();
		sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			onRelease();
		}
	}

	void setPlaybackState(State state) {
		// A repeated state sends nothing; Paused followed by Paused broadcasts once.
		if (state == playbackState) {
			return;
		}
		playbackState = state;
		if (playlist != null) {
			// The shared playlist instance carries the state too, so a screen holding it sees the
			// state without a broadcast.
			playlist.playerState = state;
		}
		sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
				.putExtra(EXTRA_STATE, state.name())
				.putExtra(EXTRA_PLAYER_TYPE, getServiceType()));
	}

	private void setNowPlayingText(String text) {
		// The text must not be null; getTrackTitle always returns at least "".
		if (!text.equals(nowPlayingText)) {
			nowPlayingText = text;
			sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
		}
	}

	/** Title of the current item, its uri when it has none, "" without an item. */
	String getTrackTitle() {
		if (currentItem == null) {
			return "";
		}
		// Title "" with uri "song.mp3" gives "song.mp3"; a null title and null uri give "".
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title
				: currentItem.uri != null ? currentItem.uri : "";
	}

	/** Changes the text of the notification, at once if it is showing. */
	void setNotificationText(String text) {
		notificationText = text;
		// While not in the foreground the text is only stored, and the next buildNotification uses
		// it.
		if (foreground) {
			notificationManager().notify(NOTIFICATION_ID + getServiceType(), buildNotification());
		}
	}

	private void showNotification() {
		startForeground(NOTIFICATION_ID + getServiceType(), buildNotification());
		foreground = true;
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	private android.app.Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Run on every build from API 26 up; creating a channel with an id that already exists
			// does not make a second one.
			notificationManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		// A tap opens the screen that owns the playlist, or the app.
		Intent open = null;
		if (playlist != null && playlist.ownerClassName != null) {
			open = new Intent().setClassName(this, playlist.ownerClassName);
		}
		if (open == null) {
			// The launch intent can be null, and then the notification gets no tap action at all.
			open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_stat_audio_service)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(notificationText)
				.setOngoing(playbackState == State.Playing);
		if (open != null) {
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent whose target is
			// refreshed on each build; FLAG_IMMUTABLE is added from API 23 up.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT
					| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
		}
		return builder.build();
	}

	public State getState() {
		return playbackState;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The service plays this very instance, so index and state changes show in the screen's list.
	 * With autoplay on, its current track starts at once.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Autoplay starts only from Stopped, so handing over a playlist while a track plays or
		// pauses never interrupts it.
		if (autoPlay && playlist != null && playbackState == State.Stopped) {
			playCurrent();
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/** In ms, or -1 without a prepared track. */
	public int getCurrentPosition() {
		return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
	}

	/** In ms, or -1 without a prepared track or for a source without length. */
	public int getDuration() {
		return hasTrack() ? mediaPlayer.getDuration() : -1;
	}

	/** Seeks the prepared track and reports the new position. */
	public void seekTo(int msec) {
		// The broadcast carries the requested msec and is sent only when a seek was actually made.
		if (hasTrack() && mediaPlayer.supports(PlayerWrapper.Capability.SEEK_TO)) {
			mediaPlayer.seekTo(msec);
			sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, msec));
		}
	}

	public boolean isPlaying() {
		return playbackState == State.Playing;
	}

	public boolean isPaused() {
		return playbackState == State.Paused;
	}

	public boolean isStopped() {
		return playbackState == State.Stopped;
	}

	/** The current track comes from the network rather than an asset or a file. */
	public boolean isStreaming() {
		return streaming;
	}

	/** A track is loaded and prepared: duration, position and now-playing text hold. */
	public boolean hasTrack() {
		// Preparing does not count, because the player's position and duration are not yet known
		// then.
		return mediaPlayer != null && mediaPlayer.isPrepared()
				&& (playbackState == State.Playing || playbackState == State.Paused);
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist.PlaylistMode getPlaylistMode() {
		// Without a playlist these getters report SEQUENTIAL and OFF, and setRepeatMode does
		// nothing.
		return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}
}
