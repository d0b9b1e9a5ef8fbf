/*
 * Robolectric tests drive the Audio243389 playlist screen from end to end. Each test opens it from
 * the home screen's list, then runs by hand, through runNext, the services it starts, because
 * Robolectric only records started services. setUp creates one AudioService and registers its
 * binder, so the screen's bind reaches that same instance and tests can query it. The main looper
 * is advanced in fixed steps by idle so that posted work and broadcasts land before assertions.
 * The tests cover loading, expanding and saving the playlist, playback controls, kept shuffle and
 * repeat modes, track info loaders against a local HTTP server, and the two-step ringtone
 * permission flow.
 */
package com.cydaza.gallery.lagu.vespa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist screen Audio243389 as the app joins it: started from the home screen, its playlist run
 * through its own manager, bound to the real playback service.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio243389Test {

	/**
	 * Prefix with a trailing dot, put before action and extra names; the settings test strips the
	 * dot to get the bare package name.
	 */
	private static final String PKG = "com.cydaza.gallery.lagu.vespa.";

	/**
	 * Started services and service bindings are recorded on this application's shadow, which
	 * runNext and the permission test read back.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The single playback instance. runNext hands AudioService intents to it, so the state
	 * asserted afterwards is the state the screen sees.
	 */
	private AudioService service;
	/**
	 * Only created by tests that call serve; stays null otherwise, so tearDown skips it.
	 */
	private HttpServer server;
	/**
	 * Request paths in arrival order, which lets a test prove which URL a loader fetched.
	 */
	private final List<String> served = new ArrayList<String>();

	@Before
	public void setUp() {
		// The current playlist is static, so it is cleared to keep one test's playlist from
		// reaching the next.
		Audio243389_PlaylistManager.setCurrentPlaylist(null);
		// Every data source reports a 4000 ms duration with a 100 ms preparation delay; 4000 ms is
		// why the total time reads "0:04".
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(4000, 100));
		Intent start = new Intent(PKG + "audio.action.START", null, app, AudioService.class);
		// The START intent is used for both the start and the bind; the cast exposes the binder's
		// serviceReference.
		ServiceBinder<?> binder = (ServiceBinder<?>) Robolectric.buildService(AudioService.class, start).create().get().onBind(start);
		service = (AudioService) binder.serviceReference.get();
		// Any bindService call for this component now gets this binder, so the screen connects to
		// the instance held in service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
	}

	@After
	public void tearDown() {
		if (server != null) {
			// A zero delay closes the server at once without waiting on open exchanges.
			server.stop(0);
		}
	}

	/** Taps the screen's entry on the home screen and starts what that asks for. */
	private ActivityController<Audio243389> open() {
		// setup runs create through resume, so the home list has its rows.
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Position 5 of the home list is this screen's entry; the class check below fails if it is
		// not.
		shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(5);
		// Robolectric records startActivity instead of launching, so the intent is taken from the
		// queue.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(Audio243389.class.getName(), intent.getComponent().getClassName());
		// Built from the intent that home sent, so whatever it carries reaches the screen; visible
		// attaches the window so views and menus can be laid out.
		ActivityController<Audio243389> controller = Robolectric.buildActivity(Audio243389.class, intent).setup().visible();
		// Lets the screen's posted startup work run, including the request that queues LOAD.
		idle();
		return controller;
	}

	private static void idle() {
		// 300 ms of virtual time runs due and delayed posts; anything scheduled later, such as the
		// 500 ms blink, needs its own step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** Runs the next service the screen started, as the host would; returns its action. */
	private String runNext() {
		// Started services come back in start order, one per call.
		Intent intent = shadowOf(app).getNextStartedService();
		// START intents only come from starting or binding AudioService and carry no command, so
		// they are skipped.
		while (intent != null && intent.getAction().endsWith(".audio.action.START")) {
			intent = shadowOf(app).getNextStartedService(); // the bind
		}
		// null once the queue is empty; openWithPlaylist loops until this.
		if (intent == null) {
			return null;
		}
		if (intent.getComponent().getClassName().equals(Audio243389_PlaylistManager.class.getName())) {
			// A new manager instance handles each request intent.
			Robolectric.buildIntentService(Audio243389_PlaylistManager.class, intent).create().startCommand(0, 1);
		} else if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
			// Playback intents go to the bound instance rather than a new one, so there is only
			// ever one player.
			service.onStartCommand(intent, 0, 1);
		}
		// Lets the results the handler posts back to the screen arrive before the caller asserts.
		idle();
		// Keeps the last dotted segment: an action ending in ".audio.action.PLAY" returns "PLAY".
		return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
	}

	private static RecyclerView list(Activity a) {
		return (RecyclerView) a.findViewById(R.id.recycler);
	}

	private static View row(Activity a, int position) {
		// RecyclerView only binds holders for rows that are laid out, so without the scroll and
		// idle the lookup returns null.
		list(a).scrollToPosition(position);
		idle();
		return list(a).findViewHolderForAdapterPosition(position).itemView;
	}

	private static String rowTitle(Activity a, int position) {
		return ((TextView) row(a, position).findViewById(R.id.row_title)).getText().toString();
	}

	private static View refreshSpinner(Activity a) {
		// The refresh item shows an action view only while an expansion runs; null means none is
		// set.
		return shadowOf(a).getOptionsMenu().findItem(R.id.refresh).getActionView();
	}

	/** Opens a row's context menu through its view and picks the entry of the given group. */
	private static void contextMenu(Audio243389 a, int position, int group) {
		// A standalone builder lets the row's own context menu code fill the entries without a
		// long press.
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		row(a, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Matched by group, not item id; the tests use group 6 for track info, 2 for the
			// notification sound and 4 for share.
			if (menu.getItem(i).getGroupId() == group) {
				a.onContextItemSelected(menu.getItem(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no entry of group " + group);
	}

	private static boolean visible(Activity a, int id) {
		// INVISIBLE and GONE both count as not visible.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	@Config(qualifiers = "w411dp-h731dp") // a phone wide enough for Share and Refresh beside the overflow
	public void expandsOnFirstStartSavesLoadsNextTimeAndRefreshExpandsAgain() {
		ActivityController<Audio243389> first = open();
		// Every open begins with LOAD, whether or not a saved file exists.
		assertEquals("LOAD", runNext());
		// No saved file yet: the screen asks for the expansion and spins the refresh item, a toolbar
		// action, meanwhile.
		assertTrue(refreshSpinner(first.get()).isShown());
		assertEquals("EXPAND", runNext());
		assertNull(refreshSpinner(first.get()));
		// The bundled M3U gave its two tracks after the plain one.
		assertEquals(3, list(first.get()).getAdapter().getItemCount());
		assertEquals("Wind", rowTitle(first.get(), 1));
		// Expansion writes this file, which the next open loads instead of expanding.
		assertTrue(new File(app.getFilesDir(), "Audio243389_playlist.json").exists());
		first.pause().stop().destroy();
		// Clears the leftover queue so that runNext on the second screen sees only that screen's
		// requests.
		shadowOf(app).clearStartedServices();

		ActivityController<Audio243389> next = open();
		// The file exists now, so the list fills from LOAD alone, no spinner appears and the next
		// request is SAVE rather than EXPAND.
		assertEquals("LOAD", runNext());
		assertEquals(3, list(next.get()).getAdapter().getItemCount());
		assertEquals("Waves", rowTitle(next.get(), 2));
		assertNull(refreshSpinner(next.get()));
		assertEquals("SAVE", runNext());

		// Refresh forces a new expansion even though a saved file exists.
		assertTrue(shadowOf(next.get()).clickMenuItem(R.id.refresh));
		assertTrue(refreshSpinner(next.get()).isShown());
		assertEquals("EXPAND", runNext());
		assertNull(refreshSpinner(next.get()));
		assertEquals(3, list(next.get()).getAdapter().getItemCount());
	}

	private Audio243389 openWithPlaylist() {
		Audio243389 a = open().get();
		// Drains every request made at startup; the loop ends when runNext finds none.
		while (runNext() != null) {
			// load, expand and save the playlist
		}
		return a;
	}

	@Test
	public void rowTapAndControlsDriveTheServiceAndFollowItsBroadcasts() {
		Audio243389 a = openWithPlaylist();
		// After expansion, row 1 is "Wind", as the first test shows.
		row(a, 1).performClick();
		assertEquals("PLAY", runNext());
		assertTrue(service.isPlaying());
		assertEquals("Wind", service.getCurrentItem().title);
		assertEquals("Wind", ((TextView) a.findViewById(R.id.track_title)).getText().toString());
		assertTrue(visible(a, R.id.pause) && !visible(a, R.id.play));
		assertEquals("0:04", ((TextView) a.findViewById(R.id.time_total)).getText().toString());
		// Only the playing row shows its state marker; the other rows keep it INVISIBLE.
		assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.row_state).getVisibility());
		assertEquals(View.INVISIBLE, row(a, 0).findViewById(R.id.row_state).getVisibility());
		// A drag of the seek bar moves the player.
		SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
		// fromUser true stands for a drag; the elapsed label updates at once to 2000 ms, shown as
		// "0:02".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		assertEquals("0:02", ((TextView) a.findViewById(R.id.time_current)).getText().toString());
		idle();
		// The seek reaches the player only after the looper runs, and playback may advance
		// meanwhile, hence the 2000–2500 ms range.
		assertTrue(service.getCurrentPosition() >= 2000 && service.getCurrentPosition() < 2500);

		a.findViewById(R.id.pause).performClick();
		// Only the service state is checked here, not the action name.
		runNext();
		assertTrue(service.isPaused());
		assertTrue(visible(a, R.id.play) && !visible(a, R.id.pause));
		// The elapsed time blinks while paused.
		boolean shown = visible(a, R.id.time_current);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// After 500 ms the label's visibility must differ from what it was.
		assertTrue(shown != visible(a, R.id.time_current));

		a.findViewById(R.id.next).performClick();
		runNext();
		assertEquals("Waves", service.getCurrentItem().title);
		// Next then Prev lands back on the track that was playing first.
		a.findViewById(R.id.prev).performClick();
		runNext();
		assertEquals("Wind", service.getCurrentItem().title);

		// Share now playing, from the options menu.
		shadowOf(a).clickMenuItem(R.id.share);
		// Share from the options menu builds its text from the current item's title.
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(a.getString(R.string.listening_to, "Wind"), share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(a).clickMenuItem(R.id.stop);
		runNext();
		assertTrue(service.isStopped());
		// Stop resets the elapsed label to "0:00".
		assertEquals("0:00", ((TextView) a.findViewById(R.id.time_current)).getText().toString());
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
		Audio243389 a = openWithPlaylist();
		a.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// The repeat button cycles through its modes: the first tap repeats the current song, the
		// second repeats all songs.
		a.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(a.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		Menu menu = shadowOf(a).getOptionsMenu();
		// Called by hand so that the check marks reflect the modes set through the buttons.
		a.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

		shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(a).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		// The shuffle choice is kept in shared preferences under the AudioActivity file, where a
		// new screen can read it.
		assertEquals("SEQUENTIAL", app.getSharedPreferences(PKG + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
		// The next screen starts with the kept modes.
		a.findViewById(R.id.indicator_repeat).performClick();
		// The repeat tap just before this turned repeat from off to single, which the new screen
		// must pick up.
		Audio243389 again = open().get();
		// The old Menu object is reused; the new screen's onPrepareOptionsMenu sets its checks
		// from the kept modes.
		again.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	private String serve() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the base URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String path = exchange.getRequestURI().getPath();
				served.add(path);
				// Only "/7.html" answers with a status page body; every other path gets a short
				// "RIFF" body.
				byte[] body = (path.equals("/7.html") ? "<html><body>12,1,40,100,9,128,Night Song</body></html>" : "RIFF")
						.getBytes("UTF-8");
				// "/live" answers 404 while everything else answers 200, and the length is fixed
				// to the body size.
				exchange.sendResponseHeaders(path.equals("/live") ? 404 : 200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				// Closing the body stream ends the exchange.
				out.close();
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Track info of a row: waits for the loader, then returns the info dialog's title and status texts. */
	private String trackInfo(Audio243389 a, int position) throws Exception {
		// Group 6 requests track info, which starts a loader off the main thread.
		contextMenu(a, position, 6);
		// Polls for up to 200 × 20 ms = 4 s of real time, running the looper each time so the
		// loader's result can be delivered.
		for (int i = 0; i < 200 && a.pendingTrackInfoItem != null; i++) {
			Thread.sleep(20);
			idle();
		}
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// No showing AlertDialog means the info could not be loaded; the caller then checks the
		// toast instead.
		if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
			return null;
		}
		// Title and status are joined with "|", and the status part stays empty when hidden: a
		// plain asset gives "Rain|".
		String text = ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
				+ (dialog.findViewById(R.id.shoutcast_text).getVisibility() == View.VISIBLE
				? ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText() : "");
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Robolectric prepares a managed dialog only when it creates it: let the next one be created.
		a.removeDialog(2);
		idle();
		return text;
	}

	@Test
	public void trackInfoUsesTheLoaderEachKindOfItemNeeds() throws Exception {
		String base = serve();
		// The saved playlist mixes asset, stream and file items, and one asset that does not
		// exist.
		Playlist saved = new Playlist.PlaylistExpander("Audio243389/playlist_723988_495624_243389", "Lagu")
				.addTracks(new String[] {"rain.wav", base + "/live", base + "/song.wav", "missing.wav"},
						new String[] {"Rain", "Radio", "Song", "Gone"}, new String[] {"d1", "d2", "d3", "d4"},
						new String[] {"asset", "stream", "file", "asset"}).build();
		// Written before opening so that LOAD finds it and no expansion replaces it.
		new Playlist.PlaylistLoader(saved).write(app, "Audio243389_playlist.json");
		Audio243389 a = openWithPlaylist();
		assertEquals(4, list(a).getAdapter().getItemCount());

		// The status text joins its lines with the platform separator.
		String nl = System.getProperty("line.separator");
		assertEquals("Rain|", trackInfo(a, 0));
		// A live stream: its server's status page.
		assertEquals("Radio" + nl + nl + "Night Song|" + a.getString(R.string.metadata_status_online) + nl
				+ a.getString(R.string.metadata_current_listeners, 12, 9) + nl
				+ a.getString(R.string.metadata_peak_listeners, 40) + nl
				+ a.getString(R.string.metadata_max_listeners, 100) + nl
				+ a.getString(R.string.metadata_bitrate, 128), trackInfo(a, 1));
		// A remote file: the file itself, not a status page.
		served.clear();
		assertEquals("Song|", trackInfo(a, 2));
		// For a remote file only the file itself was requested.
		assertEquals(java.util.Arrays.asList("/song.wav"), served);
		// A bundled file that is not there.
		assertNull(trackInfo(a, 3));
		// A missing asset gives no dialog, only this toast.
		assertEquals(a.getString(R.string.track_info_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theInfoDialogSurvivesRotation() throws Exception {
		ActivityController<Audio243389> controller = open();
		while (runNext() != null) {
			// load, expand and save the playlist
		}
		// Same steps as trackInfo, but the controller is kept so the screen can be recreated.
		contextMenu(controller.get(), 0, 6);
		for (int i = 0; i < 200 && controller.get().pendingTrackInfoItem != null; i++) {
			Thread.sleep(20);
			idle();
		}
		idle();
		// Destroys and rebuilds the activity as on a configuration change; the managed dialog must
		// come back with the same item.
		controller.recreate();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Rain", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A low steady tone.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void setAsNotificationSoundGoesThroughBothPermissionSteps() {
		// External storage is reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio243389 a = openWithPlaylist();
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ERRORED denies the write-settings grant, so the flow starts at step 1.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		// Group 2 on row 1, which is "Wind".
		contextMenu(a, 1, 2);
		// Step 1: the write-settings grant, asked for in a dialog that opens the system screen.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The package name without PKG's trailing dot.
		assertEquals("package:" + PKG.substring(0, PKG.length() - 1), settings.getDataString());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// A rationale of true makes the screen show its prompt before asking for the permission.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		// The grant above is in place before the result arrives, so the screen's recheck passes.
		shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
		// Step 2: the storage permission, asked for after a prompt that speaks of the sound,
		// then the service that sets the sound.
		AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(((TextView) rationale.findViewById(android.R.id.message)).getText().toString().contains("a sound as ringtone"));
		rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		// The same request code is passed back below.
		assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Robolectric does not deliver the result itself, so the test does.
		a.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		// The ringtone service is only recorded as started, not run.
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("Wind", ((AudioItem) set.getParcelableExtra(PKG + "SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio243389", set.getStringExtra(PKG + "SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(PKG + "SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void shareARowAndUpReturnsHome() {
		Audio243389 a = openWithPlaylist();
		// Group 4 shares row 0, "Rain".
		contextMenu(a, 0, 4);
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(a.getString(R.string.listening_to, "Rain"), share.getStringExtra(Intent.EXTRA_TEXT));

		// Up starts the home screen and finishes this one.
		assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
		assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
