/*
 * Tests AudioService and SoundboardService the way the audio screens use them. Each service is
 * created with a START intent, bound directly through onBind, and given a playlist read from the
 * app's resources; action intents then go through the same controller with rising start ids.
 * Robolectric's paused main looper is advanced by simulated time, so ShadowMediaPlayer's
 * preparation and track ends happen only when a test idles. A receiver registered in setUp
 * collects the service's broadcasts, and received turns them into short strings and clears the
 * list, so each check sees only what arrived since the previous call. A create listener keeps the
 * newest MediaPlayer, which lets tests tell a reused player from a new one.
 */
package com.cydaza.gallery.lagu.vespa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playback service as the audio screens drive it: bound with START, then sent its own action
 * intents, answering with broadcasts. Robolectric's media player stands in for the real one.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String PKG = "com.cydaza.gallery.lagu.vespa.";
	/**
	 * Every data source reports this duration in milliseconds. The repeat test idles LENGTH + 200
	 * to get past the end of a track.
	 */
	private static final int LENGTH = 4000;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver as broadcasts are delivered on the main looper; emptied by received.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private ServiceController<? extends AudioService> controller;
	private AudioService service;
	private Playlist playlist;
	private MediaPlayer player;
	private ShadowMediaPlayer shadowPlayer;
	/**
	 * Incremented by send, so every command after the bind gets a new start id.
	 */
	private int startId;

	@Before
	public void setUp() {
		// MediaInfo takes the duration and the preparation delay, so each source takes 100 ms of
		// simulated time to prepare. This is why playTrack idles 200 ms.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(LENGTH, 100));
		// Runs for every MediaPlayer created, so player and shadowPlayer always refer to the
		// newest one.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
			player = mediaPlayer;
			shadowPlayer = shadow;
		});
		// An asset's descriptor is known by where the asset starts in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		IntentFilter filter = new IntentFilter(PKG + "broadcast.STATE_CHANGED");
		filter.addAction(PKG + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction(PKG + "broadcast.POSITION_CHANGED");
		filter.addAction(PKG + "broadcast.TRACK_CHANGED");
		filter.addAction(PKG + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);

		// The fixed playlist of Audio243387, built as the screen builds it: three bundled tracks.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		// The owner class name set here is the screen that the notification's tap opens, as the
		// first test checks.
		expander.id = "Audio243387/playlist_723988_495624_243387";
		expander.ownerClassName = "com.cydaza.gallery.lagu.vespa.Audio243387";
		playlist = expander.readResources(app, R.array.Audio243387_track_files, R.array.Audio243387_track_titles,
				R.array.Audio243387_track_descriptions, R.array.Audio243387_track_types).build();
	}

	/** Binds like the screens' onStart and hands the playlist over like their onServiceConnected. */
	private void bind(Class<? extends AudioService> serviceClass) {
		Intent start = new Intent(PKG + "audio.action.START", null, app, serviceClass);
		start.putExtra(PKG + "extra.PLAYER_TYPE", 0);
		// The service is only created; onBind is called directly, and the binder's reference gives
		// the test the service instance itself.
		controller = Robolectric.buildService(serviceClass, start).create();
		ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(start);
		service = (AudioService) binder.serviceReference.get();
		service.setPlaylist(playlist);
		service.trackOffset = 0;
		// Auto play is off, so nothing starts until a test sends a play action.
		service.setAutoPlay(false);
	}

	/**
	 * A negative index leaves the TRACK_INDEX extra out, as the pause, stop, next and previous
	 * actions are sent without one.
	 */
	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, service.getClass());
		if (trackIndex >= 0) {
			intent.putExtra(PKG + "extra.TRACK_INDEX", trackIndex);
		}
		// Going through the same controller keeps every command on the one service instance.
		// idle(0) then runs only the work that is already due.
		controller.withIntent(intent).startCommand(0, ++startId);
		idle(0);
	}

	private void idle(long millis) {
		// Moves the simulated clock forward and runs each delayed message as its time comes,
		// including preparation and track completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private List<String> received() {
		List<String> names = new ArrayList<String>();
		for (Intent b : broadcasts) {
			// The action loses its shared prefix, and only the first extra found, in the order
			// checked here, is appended. For example, a state broadcast becomes "STATE_CHANGED
			// Playing".
			String name = b.getAction().substring((PKG + "broadcast.").length());
			if (b.hasExtra(PKG + "extra.STATE")) {
				name += " " + b.getStringExtra(PKG + "extra.STATE");
			} else if (b.hasExtra(PKG + "extra.NOW_PLAYING_TEXT")) {
				name += " " + b.getStringExtra(PKG + "extra.NOW_PLAYING_TEXT");
			} else if (b.hasExtra(PKG + "extra.SEEK_POSITION")) {
				name += " " + b.getIntExtra(PKG + "extra.SEEK_POSITION", -1);
			} else if (b.hasExtra(PKG + "extra.ERROR_MESSAGE")) {
				name += " " + b.getStringExtra(PKG + "extra.ERROR_MESSAGE");
			}
			names.add(name);
		}
		broadcasts.clear();
		return names;
	}

	private void playTrack(int index) {
		send(service.getPlayAction(), index);
		// 200 ms is more than the 100 ms preparation delay, so the track has reached Playing when
		// this returns.
		idle(200);
	}

	@Test
	public void playsTheTrackOfThePlaylistAndTellsTheScreens() throws IOException {
		bind(AudioService.class);
		playTrack(1);

		assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Noon", "STATE_CHANGED Preparing",
				"TRACK_CHANGED", "STATE_CHANGED Playing"), received());
		assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
		assertTrue(player.isPlaying());
		assertEquals("Noon", service.getNowPlayingText());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.State.Playing, playlist.playerState);
		assertEquals(LENGTH, service.getDuration());
		// The bundled file is read through its descriptor under the playlist's folder.
		try (AssetFileDescriptor noon = app.getAssets().openFd("Audio243387/noon.wav")) {
			// The descriptor transform names a source by its start offset. Matching noon.wav's own
			// offset therefore shows the service opened that exact asset.
			assertEquals(DataSource.toDataSource("asset@" + noon.getStartOffset()), shadowPlayer.getDataSource());
		}

		// It holds the focus and shows the now-playing text in an ongoing notification.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().durationHint);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		assertEquals("Noon", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// While playing, the notification carries the ongoing flag.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotificationChannel(notification.getChannelId()));
		// A tap on it opens the screen that owns the playlist.
		assertEquals("com.cydaza.gallery.lagu.vespa.Audio243387",
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pausesAndResumesTheSameTrack() {
		bind(AudioService.class);
		playTrack(0);
		// One second of play gives a nonzero position, so the pause check below is meaningful.
		idle(1000);
		MediaPlayer first = player;
		received();

		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused() && service.hasTrack());
		assertFalse(player.isPlaying());
		assertEquals(Arrays.asList("STATE_CHANGED Paused"), received());
		// The notification stays, and can now be swiped away.
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		assertEquals(1, shown.size());
		// Once paused, the ongoing flag is cleared, but the single notification is still shown.
		assertEquals(0, shown.get(0).flags & Notification.FLAG_ONGOING_EVENT);
		int pausedAt = service.getCurrentPosition();
		idle(1000);
		// The simulated clock moves on while paused, but the position must not.
		assertEquals(pausedAt, service.getCurrentPosition());

		// The play button sends the current index: the paused track goes on where it was.
		send(service.getPlayAction(), playlist.getCurrentIndex());
		assertEquals(Arrays.asList("STATE_CHANGED Playing"), received());
		// The same player object, still at the paused position, shows the track was resumed rather
		// than prepared again.
		assertSame(first, player);
		assertTrue(player.isPlaying());
		assertEquals(pausedAt, service.getCurrentPosition());
	}

	@Test
	public void aCallTakingTheFocusPausesUntilItGivesItBack() {
		bind(AudioService.class);
		playTrack(0);
		// The listener is taken from the service's last focus request, so the test can act as the
		// system.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().listener;

		// A transient loss pauses playback, and the gain that follows resumes it.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying() && player.isPlaying());

		// A pause by the user is kept.
		send(service.getPauseAction(), -1);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());
	}

	@Test
	public void stopEndsPlaybackAndLetsGo() {
		bind(AudioService.class);
		playTrack(2);
		send(service.getPauseAction(), -1);
		received();

		send(service.getStopAction(), -1);
		assertEquals(Arrays.asList("STATE_CHANGED Stopped"), received());
		// Stopping removes the notification as well as ending foreground mode.
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertTrue(service.isStopped() && !service.hasTrack());
		assertNull(service.getCurrentItem());
		// With no track, both position and duration read -1.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(-1, service.getDuration());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).isStoppedBySelf());
		// The screen keeps its playlist and index.
		assertSame(playlist, service.getPlaylist());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void nextAndPreviousChangeTheTrack() {
		bind(AudioService.class);
		playTrack(0);

		send(service.getNextAction(), -1);
		idle(200);
		assertEquals("Noon", service.getNowPlayingText());
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		send(service.getPreviousAction(), -1);
		idle(200);
		assertEquals("Morning", service.getNowPlayingText());
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void theRepeatModeDecidesWhatFollowsTheEndOfATrack() {
		bind(AudioService.class);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		playTrack(2);
		// Idling past the end of track 2 with ONE_TRACK replays the same index.
		idle(LENGTH + 200);
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying() && player.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Under ALL_TRACKS, the end of the last track, index 2, wraps to index 0.
		idle(LENGTH + 200);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("Morning", service.getNowPlayingText());
		assertTrue(service.isPlaying());

		// Without repeat, the list plays on to its end and stops there.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// From index 0, three track lengths pass through tracks 0, 1 and 2. Playback then stops,
		// leaving the index at 2.
		idle(3 * (LENGTH + 200));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isStopped());
	}

	@Test
	public void seekMovesThePlayerAndTellsTheScreens() {
		bind(AudioService.class);
		playTrack(1);
		received();

		// Called on the service directly, not by intent. idle(0) delivers the seek completion and
		// its broadcast.
		service.seekTo(2500);
		idle(0);
		assertEquals(Arrays.asList("POSITION_CHANGED 2500"), received());
		assertEquals(2500, service.getCurrentPosition());
	}

	@Test
	public void theSoundboardRestartsAPlayingSoundFrom0() {
		bind(SoundboardService.class);
		send("com.cydaza.gallery.lagu.vespa.soundboard.action.PLAY", 1);
		idle(1500);
		assertTrue(service.isPlaying());
		// 1500 ms of idling less 100 ms of preparation leaves at least 1400 ms played.
		assertTrue(service.getCurrentPosition() >= 1400);
		assertEquals("Noon (Playing)", shadowOf(service).getLastForegroundNotification()
				.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		MediaPlayer first = player;

		send("com.cydaza.gallery.lagu.vespa.soundboard.action.PLAY", 1);
		assertSame(first, player);
		assertTrue(service.isPlaying());
		// A second PLAY for the sound already playing keeps the same player and restarts it from
		// 0.
		assertEquals(0, service.getCurrentPosition());
	}

	@Test
	public void anErrorStopsPlaybackAndIsReported() {
		bind(AudioService.class);
		// Nothing is prepared yet: no position, no length.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(-1, service.getDuration());
		assertEquals("", service.getNowPlayingText());

		playTrack(0);
		// Simulates a player error with no extra code.
		shadowPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		idle(0);
		assertTrue(service.isStopped() && !service.hasTrack());
		assertEquals(-1, service.getCurrentPosition());
		List<String> got = received();
		// Stopped comes first, so the error text is what the screen shows last.
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Cannot play Morning"),
				got.subList(got.size() - 2, got.size()));

		// A source that cannot be opened ends the same way, and the next track still plays.
		Intent url = new Intent(PKG + "soundboard.action.URL", Uri.parse("/missing/sound.wav"), app, SoundboardService.class);
		// Makes setDataSource throw for this path. It is registered before the bind, so the
		// failure is already in place when the URL intent arrives.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/missing/sound.wav"), new IOException("missing"));
		// Rebinding replaces the controller and service with a new SoundboardService. The URL
		// intent carries the file as its data.
		bind(SoundboardService.class);
		controller.withIntent(url).startCommand(0, 1);
		idle(0);
		got = received();
		// The error names only the file's last path segment.
		assertEquals("ERROR Cannot play sound.wav", got.get(got.size() - 1));
		assertTrue(service.isStopped() && service.getDuration() == -1);
		send("com.cydaza.gallery.lagu.vespa.soundboard.action.PLAY", 2);
		idle(200);
		assertTrue(service.isPlaying());
	}
}
