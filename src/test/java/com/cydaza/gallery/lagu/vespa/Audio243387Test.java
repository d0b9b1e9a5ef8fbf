package com.cydaza.gallery.lagu.vespa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Audio243387 as the app joins it: opened from the home screen, with AudioService bound in-process. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h400dp")
public class Audio243387Test {

	static final String ID = "Audio243387/playlist_723988_495624_243387";

	Application app;
	AudioService service;
	ActivityController<Audio243387> controller;
	Audio243387 screen;
	HttpServer server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(187000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		service = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(null));
		screen = open();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Taps the screen's entry on the home screen and starts what it asks for. */
	Audio243387 open() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(4);
		controller = Robolectric.buildActivity(Audio243387.class, shadowOf(home).getNextStartedActivity()).setup();
		idle();
		return controller.get();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** The system's part: the started intents reach AudioService. */
	void serve() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				service.onStartCommand(intent, 0, 1);
			}
			idle();
		}
		idle();
	}

	Intent startedService(Class<?> cls) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (cls.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	View row(int position) {
		return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Long-presses a row and picks its context-menu entry of the given group. */
	void contextAction(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no context entry of group " + group);
	}

	int tint(ImageView view) {
		return ((PorterDuffColorFilter) view.getColorFilter()).getColor();
	}

	Menu optionsMenu() {
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	String shared() {
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	Dialog waitForInfoDialog() throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				return dialog;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no track info dialog");
	}

	String dialogText(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Hands the screen a playlist the way its manager does: PLAYLIST_LOADED. */
	void loadPlaylist(String[] files, String[] titles, String[] types) {
		Playlist playlist = new Playlist.PlaylistExpander(ID, "Test").addTracks(files, titles,
				new String[files.length], types).build();
		Audio243387_PlaylistManager.setCurrentPlaylist(playlist);
		app.sendBroadcast(new Intent("com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		idle();
	}

	String startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/icy", exchange -> {
			byte[] meta = "StreamTitle='Now - Playing';".getBytes("UTF-8");
			byte[] body = new byte[16 + 1 + 32];
			body[16] = 2;
			System.arraycopy(meta, 0, body, 17, meta.length);
			exchange.getResponseHeaders().add("icy-br", "96");
			exchange.getResponseHeaders().add("icy-metaint", "16");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/song.mp3", exchange -> {
			byte[] body = new byte[512];
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Test
	public void playlistShowsAndATappedRowPlays() {
		assertEquals("Lagu Vespa 1", screen.getTitle().toString());
		assertEquals(3, screen.recyclerView.getAdapter().getItemCount());
		assertEquals("Noon", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());

		row(1).performClick();
		serve();

		assertTrue(service.isPlaying());
		assertEquals("Noon", service.getCurrentItem().title);
		assertEquals(service.getNowPlayingText(), text(R.id.track_title));
		assertEquals("3:07", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
	}

	@Test
	public void controlsPauseBlinkSeekSkipAndStop() {
		row(0).performClick();
		serve();

		screen.findViewById(R.id.pause).performClick();
		serve();
		assertTrue(service.isPaused());
		assertTrue(shown(R.id.play));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(shown(R.id.time_current));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shown(R.id.time_current));

		screen.findViewById(R.id.play).performClick();
		serve();
		assertTrue(service.isPlaying());
		assertTrue(shown(R.id.time_current));

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		idle();
		assertEquals(60, service.getCurrentPosition() / 1000);
		assertEquals("1:00", text(R.id.time_current));

		screen.findViewById(R.id.next).performClick();
		serve();
		assertEquals("Noon", service.getCurrentItem().title);
		screen.findViewById(R.id.prev).performClick();
		serve();
		assertEquals("Morning", service.getCurrentItem().title);

		screen.onOptionsItemSelected(optionsMenu().findItem(R.id.stop));
		serve();
		assertTrue(service.isStopped());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));
		assertTrue(shown(R.id.play));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		assertTrue(tint(shuffle) >>> 24 < 0xff);
		shuffle.performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Color.WHITE, tint(shuffle));
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		for (int i = 0; i < 3; i++) {
			screen.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], service.getRepeatMode());
			ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
			assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
			assertEquals(i < 2, tint(repeat) == Color.WHITE);
		}

		Menu menu = optionsMenu();
		assertNull(menu.findItem(R.id.refresh));
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
		screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
		screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));

		controller.pause().stop().destroy();
		screen = open();
		menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
	}

	@Test
	public void sharesNowPlayingAndARow() throws Exception {
		screen.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
		assertEquals("Listening to Morning", shared());

		row(2).performClick();
		serve();
		screen.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
		assertEquals("Listening to " + service.getNowPlayingText(), shared());

		contextAction(1, 4);
		assertEquals("Listening to Noon", shared());

		// the share text's rule: title (artist, album artist, album), then a web address
		String base = startServer();
		loadPlaylist(new String[]{base + "/song.mp3", "a.wav", "b.wav"}, new String[]{"Song", "", "Tune"},
				new String[]{"file", "asset", "asset"});
		Playlist playlist = service.getPlaylist();
		playlist.getItem(0).artist = "A";
		playlist.getItem(0).album = "B";
		playlist.getItem(2).albumArtist = "C";
		contextAction(0, 4);
		assertEquals("Listening to Song (A, B) " + base + "/song.mp3", shared());
		contextAction(1, 4);
		assertEquals("Listening to a.wav", shared());
		contextAction(2, 4);
		assertEquals("Listening to Tune (C)", shared());
	}

	@Test
	public void trackInfoOfABundledFile() throws Exception {
		contextAction(0, 6);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = waitForInfoDialog();
		assertEquals("Morning", dialogText(dialog, R.id.title_text));
		assertEquals("A rising two-note chime.", dialogText(dialog, R.id.description_text));
		assertNull(dialogText(dialog, R.id.shoutcast_text));
		assertNull(dialogText(dialog, R.id.artist_text));
	}

	@Test
	public void trackInfoOfALiveStreamARemoteFileAndAMissingAsset() throws Exception {
		String base = startServer();
		loadPlaylist(new String[]{base + "/live", base + "/song.mp3", "missing.wav", base + "/icy"},
				new String[]{"Radio", "Remote song", "Missing", "Remote radio"}, new String[]{"stream", "file", "asset", "file"});

		contextAction(0, 6);
		Dialog dialog = waitForInfoDialog();
		String newline = System.getProperty("line.separator");
		assertEquals("Radio" + newline + newline + "Artist - Song", dialogText(dialog, R.id.title_text));
		assertEquals("Stream is online" + newline + "Listeners: 12 (9 unique)" + newline + "Peak listeners: 40"
				+ newline + "Maximum listeners: 100" + newline + "Bitrate: 128 kbit/s", dialogText(dialog, R.id.shoutcast_text));
		dialog.dismiss();
		// Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it on every show.
		screen.removeDialog(Audio243387.DIALOG_TRACK_INFO);

		contextAction(1, 6);
		dialog = waitForInfoDialog();
		assertEquals("Remote song", dialogText(dialog, R.id.title_text));
		assertNull(dialogText(dialog, R.id.shoutcast_text));
		dialog.dismiss();
		screen.removeDialog(Audio243387.DIALOG_TRACK_INFO);

		contextAction(3, 6);
		dialog = waitForInfoDialog();
		assertEquals("Remote radio" + newline + newline + "Now - Playing", dialogText(dialog, R.id.title_text));
		assertTrue(dialogText(dialog, R.id.shoutcast_text).endsWith("Bitrate: 96 kbit/s"));
		dialog.dismiss();

		contextAction(2, 6);
		idle();
		assertEquals("Could not open the audio item", ShadowToast.getTextOfLatestToast());
		assertNull(screen.pendingItem);
	}

	@Test
	public void setAsRingtoneAsksForWriteSettingsThenStorage() {
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		contextAction(1, 1);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult settings;
		do {
			settings = shadowOf(screen).getNextStartedActivityForResult();
		} while (settings.requestCode != 50);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.cydaza.gallery.lagu.vespa", settings.intent.getDataString());

		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_GRANTED});

		Intent intent = startedService(SetRingtoneService.class);
		assertEquals("Noon", ((AudioItem) intent.getParcelableExtra("com.cydaza.gallery.lagu.vespa.SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio243387", intent.getStringExtra("com.cydaza.gallery.lagu.vespa.SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_RINGTONE, intent.getIntExtra("com.cydaza.gallery.lagu.vespa.SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void permissionAnswersDecideWhetherTheSoundIsSet() throws Exception {
		// denied: nothing is set
		contextAction(0, 2);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED});
		assertNull(startedService(SetRingtoneService.class));

		// a declined explanation drops the request
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		contextAction(0, 3);
		AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
		explanation.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		assertNull(startedService(SetRingtoneService.class));

		// granted already: set at once, but never a live stream
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextAction(2, 3);
		assertEquals(RingtoneManager.TYPE_ALARM,
				startedService(SetRingtoneService.class).getIntExtra("com.cydaza.gallery.lagu.vespa.SetRingtoneService.RINGTONE_TYPE", -1));
		loadPlaylist(new String[]{startServer() + "/live"}, new String[]{"Radio"}, new String[]{"stream"});
		contextAction(0, 2);
		assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
		assertNull(startedService(SetRingtoneService.class));
	}

	@Test
	@Config(qualifiers = "w360dp-h330dp")
	public void listPositionIsKeptAcrossLeavingAndComingBack() {
		screen.layoutManager.scrollToPosition(2);
		idle();
		int first = screen.layoutManager.findFirstCompletelyVisibleItemPosition();
		assertTrue(first > 0);
		controller.pause().stop().destroy();

		screen = open();
		assertEquals(first, screen.layoutManager.findFirstCompletelyVisibleItemPosition());
	}

	@Test
	public void rotationKeepsTheTrackInfoDialogs() throws Exception {
		// Robolectric does not bring back an activity's managed dialogs after a restart; each restart below
		// shows them as Android does, from what the screen kept.
		contextAction(1, 6);
		waitForInfoDialog();
		controller.recreate();
		screen = controller.get();
		assertTrue(screen.showingTrackInfo);
		screen.showDialog(Audio243387.DIALOG_TRACK_INFO);
		assertEquals("Noon", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));

		// turned while the track info is being read: the new screen reads it again
		contextAction(2, 6);
		controller.recreate();
		screen = controller.get();
		screen.showDialog(Audio243387.DIALOG_TRACK_PROGRESS);
		assertEquals("Evening", dialogText(waitForInfoDialog(), R.id.title_text));
	}

	@Test
	public void upReturnsToTheHomeScreen() {
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
