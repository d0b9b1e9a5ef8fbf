/*
 * Tests AudioCacheService by calling onStartCommand with its action intents directly, with no
 * binding. Each test then takes the helper service intent the service started (FileDownloader,
 * AudioCacheLoader or AudioCacheSaver) from the shadow application's queue, builds and starts that
 * helper through Robolectric, and polls until the expected status or broadcast appears. A local
 * HttpServer on a free port serves the download bodies and records the Accept header of each
 * request. Broadcasts are read back from the shadow application's record: sent picks the last one
 * with a given action, and statuses lists the STATUS_CHANGE values for one URI in the order they
 * were sent.
 */
package com.cydaza.gallery.lagu.vespa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.cydaza.gallery.lagu.vespa.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Each job of AudioCacheService, started with its own intents; the helper services it starts are run in turn. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefixes shared by every extra key and every broadcast action the service uses; helpers
	 * append the short name, for example EXTRA + "TO_PATH".
	 */
	private static final String EXTRA = "com.cydaza.gallery.lagu.vespa.extra.";
	private static final String BROADCAST = "com.cydaza.gallery.lagu.vespa.AudioCache.broadcast.";

	private Application app;
	private AudioCacheService service;
	private HttpServer server;
	/**
	 * Accept header of the last request the server answered. It is written on the server's thread
	 * and read only after waitFor has seen the download finish.
	 */
	private String accept;

	@Before
	public void setUp() throws IOException {
		// Set before the service is created, so the mounted state holds from the service's
		// onCreate onward.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		// Only created. Tests call onStartCommand on this instance themselves, so each command
		// runs synchronously on the test thread.
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		// Port 0 lets the system pick a free port; serve reads the real port back from getAddress
		// when it builds each URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	@After
	public void tearDown() {
		// A delay of 0 stops the server at once, even if a handler is still blocked on its latch.
		server.stop(0);
	}

	@Test
	public void downloadsIntoTheCacheFolder() throws Exception {
		byte[] body = new byte[40000];
		// The body is zeros with a 7 in its last byte, so a file cut short of the final byte fails
		// the array comparison below.
		body[39999] = 7;
		String uri = serve("/song.mp3", "audio/mpeg", body, null);

		command("DOWNLOAD", uri);
		// QUEUED is reported before any helper has run; the download itself only starts in
		// runNext.
		assertEquals(Status.QUEUED, service.getStatus(uri));
		// The downloader reads on its own thread, so the finished state is reached by polling
		// rather than at once.
		runNext(FileDownloader.class);
		waitFor(() -> service.getStatus(uri) == Status.DOWNLOADED);

		assertTrue(service.isCached(uri));
		// The finished file is left at the temporary path, and that path lies inside the cache
		// directory.
		assertEquals(service.getTempPath(uri), service.getPath(uri));
		assertTrue(service.getPath(uri).startsWith(service.getDirectory()));
		assertArrayEquals(body, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
		assertEquals("audio/*", accept);
		assertEquals(service.getPath(uri), sent("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(uri).toString());
	}

	@Test
	public void refusesAnUnacceptableMimeType() throws Exception {
		// The content type carries a charset parameter, and the error message must still name the
		// bare type.
		String uri = serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes(), null);

		command("DOWNLOAD", uri);
		runNext(FileDownloader.class);
		waitFor(() -> service.getStatus(uri) == Status.ERROR);

		assertFalse(service.isCached(uri));
		assertFalse(new File(service.getPath(uri)).exists());
		assertTrue(sent("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
	}

	@Test
	public void cancelsARunningDownload() throws Exception {
		// The latch holds back most of the body until the cancel has been delivered, so the
		// download is certain to be running when the cancel arrives.
		CountDownLatch cancelSent = new CountDownLatch(1);
		String uri = serve("/long.mp3", "audio/mpeg", new byte[200000], cancelSent);

		command("DOWNLOAD", uri);
		ServiceController<? extends Service> downloader = runNext(FileDownloader.class);
		waitFor(() -> service.getStatus(uri) == Status.DOWNLOADING);
		// cancel does not stop the download by itself. It queues a CANCEL intent for
		// FileDownloader, which the test hands to the same controller with a new start id.
		service.cancel(uri);
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals("com.cydaza.gallery.lagu.vespa.FileDownloader.action.CANCEL", cancel.getAction());
		downloader.withIntent(cancel).startCommand(0, 2);
		// Releases the server handler, which either writes the rest or fails because the client
		// stopped reading. Either way the exchange is closed.
		cancelSent.countDown();
		waitFor(() -> service.getStatus(uri) == Status.CANCELLED);

		assertFalse(service.isCached(uri));
		assertFalse(new File(service.getPath(uri)).exists());
		// Neither the final file nor its ".part" file may be left behind after a cancel.
		assertFalse(new File(service.getPath(uri) + ".part").exists());
	}

	@Test
	public void reportsAFileAlreadyInTheCache() throws Exception {
		// Nothing is served on this address, so the test can only pass if the service answers from
		// its index without starting a download.
		String uri = "http://127.0.0.1:1/cached.mp3";
		String path = cachedFile(uri);

		command("DOWNLOAD", uri);

		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(Status.READY, service.getStatus(uri));
		assertEquals(path, sent("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void deletesACachedFile() throws Exception {
		String uri = "http://127.0.0.1:1/old.mp3";
		String path = cachedFile(uri);

		command("DELETE", uri);
		// The test waits for the broadcast rather than expecting the delete to finish inside
		// onStartCommand.
		waitFor(() -> sent("DELETED") != null);

		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
		// Deleting clears the cached flag but leaves the status at READY.
		assertEquals(Status.READY, service.getStatus(uri));
		assertEquals(uri, sent("DELETED").getStringExtra(EXTRA + "FROM_URI"));
	}

	@Test
	public void savesTheIndexAndLoadsItBack() throws Exception {
		// a first load of a file that does not exist yet gives an empty index
		Intent load = new Intent("com.cydaza.gallery.lagu.vespa.AudioCache.action.LOAD_CACHE");
		// Both load and save take the index file name from this extra; the same name connects the
		// save to both loads.
		load.putExtra(EXTRA + "FILENAME", "test_cache.dat");
		service.onStartCommand(load, 0, 1);
		runNext(AudioCacheLoader.class);
		waitFor(() -> sent("LOADED") != null);

		// Entries are filled through the setters alone, with no download, to give the saver known
		// values.
		service.setPath("http://a/1.mp3", "/x/1.mp3");
		service.setCached("http://a/1.mp3", true);
		service.setProgress("http://a/1.mp3", 4200);
		service.setStatus("http://a/2.mp3", Status.QUEUED);
		Intent save = new Intent("com.cydaza.gallery.lagu.vespa.AudioCache.action.SAVE_CACHE");
		save.putExtra(EXTRA + "FILENAME", "test_cache.dat");
		service.onStartCommand(save, 0, 2);
		runNext(AudioCacheSaver.class);
		waitFor(() -> sent("SAVED") != null);

		// A second instance reads the same file, so its entries can only come from what the loader
		// reads back.
		AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
		other.onStartCommand(load, 0, 1);
		runNext(AudioCacheLoader.class);
		// Polls the entry rather than the LOADED broadcast, because the first load's LOADED is
		// already on record and sent would return at once.
		waitFor(() -> other.contains("http://a/1.mp3"));

		assertTrue(other.isCached("http://a/1.mp3"));
		assertEquals("/x/1.mp3", other.getPath("http://a/1.mp3"));
		assertEquals(4200, other.getItem("http://a/1.mp3").progress);
		assertEquals(Status.QUEUED, other.getStatus("http://a/2.mp3"));
		// the loaded index still reports status changes
		other.setStatus("http://a/2.mp3", Status.DOWNLOADING);
		// statuses reads every recorded broadcast from both instances, so this exact list also
		// rules out any extra status broadcasts during the save and the load.
		assertEquals("[QUEUED, DOWNLOADING]", statuses("http://a/2.mp3").toString());
	}

	/**
	 * Every command uses start id 1 and carries its URI in the FROM_URI extra.
	 */
	private void command(String action, String uri) {
		Intent intent = new Intent("com.cydaza.gallery.lagu.vespa.AudioCache.action." + action);
		intent.putExtra(EXTRA + "FROM_URI", uri);
		service.onStartCommand(intent, 0, 1);
	}

	/**
	 * Takes the oldest service intent the app started and asserts its class, then builds the
	 * helper with that same intent so it sees the extras the service set. If nothing was started,
	 * the intent is null and the call fails with an exception.
	 */
	private ServiceController<? extends Service> runNext(Class<? extends Service> type) {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	/** A file in the cache folder, entered in the index as cached. */
	private String cachedFile(String uri) throws IOException {
		// Uses the temporary path, so the file sits exactly where a finished download would leave
		// it.
		String path = service.getTempPath(uri);
		// The cache folder may not exist yet in a fresh test, so it is created before the empty
		// file is written.
		new File(service.getDirectory()).mkdirs();
		new FileOutputStream(path).close();
		service.setPath(uri, path);
		service.setCached(uri, true);
		return path;
	}

	/** Serves body at path; with a latch, sends a first part and the rest once the latch opens. */
	private String serve(String path, String type, byte[] body, CountDownLatch hold) {
		// The handler runs on the server's own thread. Each path can be registered only once per
		// server, which is why every test uses its own path.
		server.createContext(path, exchange -> {
			accept = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type", type);
			// Declares the full length up front, so the client knows the size even while the rest
			// of the body is held back.
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			try {
				// With a latch, only the first 1000 bytes go out before the wait. For example, a
				// body of 200000 bytes is sent as 1000 bytes, then 199000 more after the latch
				// opens.
				int first = hold == null ? body.length : 1000;
				out.write(body, 0, first);
				out.flush();
				if (hold != null) {
					// If the latch never opens, the wait ends after 10 seconds and the rest is
					// written anyway.
					hold.await(10, TimeUnit.SECONDS);
					out.write(body, first, body.length - first);
				}
			} catch (IOException | InterruptedException e) {
				// the client stopped reading
			}
			exchange.close();
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Keeps the last match, so a repeated action yields its newest intent. It returns null when
	 * nothing matches, and waitFor conditions rely on that.
	 */
	private Intent sent(String what) {
		Intent found = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ((BROADCAST + what).equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	private List<String> statuses(String uri) {
		List<String> list = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction()) && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
				list.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		}
		return list;
	}

	/**
	 * Each round runs the main looper so that posted work and broadcast delivery happen. It then
	 * checks the condition and sleeps 10 ms so background threads can progress, and fails once 10
	 * seconds of wall-clock time have passed.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}
}
