/*
 * Drives the three playlist manager IntentServices with LOAD, EXPAND, SAVE and CANCEL intents and
 * checks the broadcasts they send, the status they record and the static current playlist each
 * keeps. setUp clears all three current playlists, because that static state outlives a test, and
 * every EXPAND is preceded by a skeleton playlist set as current. Network cases start a local
 * HttpServer whose handler can be held on a latch, and subclass a manager so its getResources
 * returns fake arrays naming that server. Services mostly run on the test thread through
 * Robolectric, but the cancel-under-way test goes through onStartCommand so a worker thread
 * expands while the test cancels.
 */
package com.cydaza.gallery.lagu.vespa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The three playlist managers, started with the intents their screens (or, for Audio243383, its
 * own action strings) send.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts are this prefix plus ".action.X" or ".broadcast.X".
     */
    private static final String P87 = "com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager";
    private static final String P89 = "com.cydaza.gallery.lagu.vespa.Audio243389.PlaylistManager";
    /**
     * Audio243383's manager works with strings under this other package prefix, so its intents and
     * extras must be built from P83 and EXTRA83, not from P87 or EXTRA.
     */
    private static final String P83 = "com.example.gallery.lagu.vespa.Audio243383.PlaylistManager";
    private static final String EXTRA = "com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.";
    private static final String EXTRA83 = "com.example.gallery.lagu.vespa.PlaylistManager.extra.";

    private Application app;
    /**
     * Set only by serve; tearDown stops it so the port is let go even when a test fails.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Audio243383_PlaylistManager.setCurrentPlaylist(null);
        Audio243387_PlaylistManager.setCurrentPlaylist(null);
        Audio243389_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 closes the server at once instead of waiting for open exchanges.
            server.stop(0);
        }
    }

    /** Creates the service and hands it the intent (Robolectric runs onHandleIntent at once). */
    private static <T extends IntentService> T run(IntentServiceController<T> controller) {
        // Flags are 0 and the start id is 1; get returns the service instance so a test can keep
        // using it.
        return controller.create().startCommand(0, 1).get();
    }

    private <T extends IntentService> T run(Class<T> service, Intent intent) {
        return run(Robolectric.buildIntentService(service, intent));
    }

    private Intent lastBroadcast() {
        // The list holds every broadcast sent during this test, in order; null means none has been
        // sent yet, which the polling loop relies on.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /**
     * maxAge is in milliseconds, 86400000 being one day; the stale test shows 0 loads a file of
     * any age.
     */
    private Intent load87(long maxAge) {
        Intent load = new Intent(P87 + ".action.LOAD", null, app, Audio243387_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", "Audio243387_playlist.json");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return load;
    }

    /** The playlist a screen hands over before EXPAND (Audio243389.expandPlaylist). */
    private Playlist skeleton(String id) {
        // Only id, load mode and owner class are set; the tracks come from the EXPAND that
        // follows.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = id;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.ownerClassName = "com.cydaza.gallery.lagu.vespa.Audio243389";
        return expander.build();
    }

    /**
     * Every extra uses the EXTRA prefix, so this helper serves only the Audio243387 and
     * Audio243389 managers. SAVE_AFTER_EXPANDING is always true, yet the network test passes an
     * empty filename and its status stops at EXPANDED rather than SAVED.
     */
    private Intent expand(String prefix, Class<?> manager, String filename, int files, int titles, int descriptions, int types) {
        Intent intent = new Intent(prefix + ".action.EXPAND", null, app, manager);
        intent.putExtra(EXTRA + "FILES_RES_ID", files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** Resources whose four "arrays" list the given files, for playlists on the test's server. */
    private static Resources arrays(final Resources real, final String[] files, final String[] types) {
        // The fake ids map as 1 to files and 4 to types; any other id gets an array of nulls of
        // the same length, e.g. two files give two null titles, so every array lines up with the
        // files.
        return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return id == 1 ? files : id == 4 ? types : new String[files.length];
            }
        };
    }

    /**
     * requested counts down when a request arrives and release holds the reply back; a release
     * latch of 0 lets the reply go out at once.
     */
    private String serve(final String path, final String body, final CountDownLatch requested,
                         final CountDownLatch release) throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requested.countDown();
                try {
                    // The result of the wait is ignored: after 10 seconds the reply is sent
                    // anyway, so a test that never releases still ends.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // The content length is the UTF-8 byte count, which can differ from the string's
                // character count.
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        // The URL carries the port actually bound, read back from the running server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void loadReportsFreshStaleAndMissingFiles() throws Exception {
        // No file exists yet, so the manager reports NOT_LOADED with status NOT_FOUND, both in the
        // broadcast and in readStatus.
        run(Audio243387_PlaylistManager.class, load87(86400000L));
        assertEquals(P87 + ".broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio243387_PlaylistManager.readStatus(app));

        // Builds a playlist from the bundled Audio243387 arrays and writes it under the file name
        // that load87 reads.
        Playlist saved = new Playlist.PlaylistExpander("Audio243387/playlist_723988_495624_243387", "Tones")
                .readResources(app, R.array.Audio243387_track_files, R.array.Audio243387_track_titles,
                        R.array.Audio243387_track_descriptions, R.array.Audio243387_track_types).build();
        new Playlist.PlaylistLoader(saved).write(app, "Audio243387_playlist.json");
        run(Audio243387_PlaylistManager.class, load87(86400000L));
        assertEquals(P87 + ".broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        assertEquals(PlaylistStatus.FRESH, Audio243387_PlaylistManager.readStatus(app));
        // matches compares contents, since the loaded playlist is a new object built from the
        // file.
        assertTrue(Audio243387_PlaylistManager.getCurrentPlaylist().matches(saved));

        // Saved two days ago: stale for a day's limit, but accepted when any age will do.
        File file = new File(app.getFilesDir(), "Audio243387_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Two days back is 2 × 86400000 ms, older than the one-day limit of load87(86400000) but
        // accepted by load87(0).
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
        // Clearing first lets the null check below show that a stale file leaves no current
        // playlist.
        Audio243387_PlaylistManager.setCurrentPlaylist(null);
        run(Audio243387_PlaylistManager.class, load87(86400000L));
        assertEquals(P87 + ".broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio243387_PlaylistManager.getCurrentPlaylist());
        run(Audio243387_PlaylistManager.class, load87(0L));
        assertEquals(P87 + ".broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());

        // A file that is not a saved playlist cannot be loaded.
        out = new FileOutputStream(file);
        // The JSON is cut off with no closing brace, so reading it fails and the status is
        // ERROR_LOADING.
        out.write("{\"tracks\": 3".getBytes(StandardCharsets.UTF_8));
        out.close();
        run(Audio243387_PlaylistManager.class, load87(0L));
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandTurnsTheBundledM3uIntoItsTracksAndSavesThem() throws Exception {
        // EXPAND works on the current playlist, so the skeleton has to be in place before the
        // service runs.
        Audio243389_PlaylistManager.setCurrentPlaylist(skeleton("Audio243389/playlist_723988_495624_243389"));
        run(Audio243389_PlaylistManager.class, expand(P89, Audio243389_PlaylistManager.class, "Audio243389_playlist.json",
                R.array.Audio243389_track_files, R.array.Audio243389_track_titles,
                R.array.Audio243389_track_descriptions, R.array.Audio243389_track_types));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Because of SAVE_AFTER_EXPANDING, EXPANDED is the first broadcast and SAVED the second.
        assertEquals(P89 + ".broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals("Audio243389/playlist_723988_495624_243389", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(P89 + ".broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio243389_PlaylistManager.getStatus(app));

        Playlist expanded = Audio243389_PlaylistManager.getCurrentPlaylist();
        // Asset tracks are opened below as folder + "/" + uri, so the folder must name the asset
        // directory.
        assertEquals("Audio243389", expanded.folder);
        // The screen's class goes on to the expanded playlist (the player's notification opens it).
        assertEquals("com.cydaza.gallery.lagu.vespa.Audio243389", expanded.ownerClassName);
        String[] titles = {"Rain", "Wind", "Waves"};
        // The size is checked first so that a longer playlist fails even though the loop reads
        // only three items.
        assertEquals(titles.length, expanded.size());
        for (int i = 0; i < titles.length; i++) {
            AudioItem item = expanded.getItem(i);
            assertEquals(titles[i], item.title);
            assertTrue(item.isAsset());
            // What the screen and the player open for an asset track.
            assertNotNull(app.getAssets().openFd(expanded.folder + "/" + item.uri));
        }
        // The save step writes into the app's files directory under the name passed in the intent.
        assertTrue(new File(app.getFilesDir(), "Audio243389_playlist.json").exists());
    }

    @Test
    public void expandReadsAnM3uFromTheNetwork() throws Exception {
        // The list has a relative entry with a 215-second duration and an entry with -1 whose URL
        // is never fetched here; the test expects the first as a downloadable web track and the
        // second as a live stream.
        String url = serve("/radio/list.m3u", "#EXTM3U\n#EXTINF:215,Remote Song\nsongs/one.mp3\n"
                + "#EXTINF:-1,Live Radio\nhttp://127.0.0.1:9/live\n", new CountDownLatch(1), new CountDownLatch(0));
        // Two entries: the served list, which expands into two tracks, and an asset, giving three
        // tracks in all.
        final String[] files = {url, "morning.wav"};
        final String[] types = {"playlist", "asset"};
        // The anonymous subclass swaps in the fake arrays; IntentServiceController.of runs this
        // very instance, whereas buildIntentService would create a plain one.
        Audio243387_PlaylistManager manager = new Audio243387_PlaylistManager() {
            @Override
            public Resources getResources() {
                return arrays(super.getResources(), files, types);
            }
        };
        Audio243387_PlaylistManager.setCurrentPlaylist(skeleton("Audio243387/playlist_723988_495624_243387"));
        // Resource ids 1 to 4 are the ones the fake arrays answer; the empty filename leaves the
        // status at EXPANDED.
        run(IntentServiceController.of(manager, expand(P87, Audio243387_PlaylistManager.class, "", 1, 2, 3, 4)));

        assertEquals(P87 + ".broadcast.PLAYLIST_EXPANDED", lastBroadcast().getAction());
        assertEquals(PlaylistStatus.EXPANDED, Audio243387_PlaylistManager.readStatus(app));
        Playlist expanded = Audio243387_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        AudioItem song = expanded.getItem(0);
        assertEquals("Remote Song", song.title);
        assertEquals(url.replace("list.m3u", "songs/one.mp3"), song.uri);
        assertTrue(song.isDownloadable() && song.hasWebUrl() && !song.source.isLiveStream());
        AudioItem radio = expanded.getItem(1);
        assertEquals("Live Radio", radio.title);
        assertTrue(radio.source.isLiveStream() && !radio.isDownloadable());
        assertTrue(expanded.getItem(2).isAsset());
    }

    @Test
    public void saveThenLoadGivesBackTheSamePlaylistWithItsSaveTime() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio243383/playlist", "Tones");
        // Non-default modes, a creator and a current index give the round trip more to carry
        // through.
        expander.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.creator = "Vespa";
        Playlist playlist = expander.readResources(app, R.array.Audio243387_track_files, R.array.Audio243387_track_titles,
                R.array.Audio243387_track_descriptions, R.array.Audio243387_track_types).build();
        playlist.setCurrentIndex(2);
        Audio243383_PlaylistManager.setCurrentPlaylist(playlist);

        long before = System.currentTimeMillis();
        Intent save = new Intent(P83 + ".action.SAVE", null, app, Audio243383_PlaylistManager.class);
        save.putExtra(EXTRA83 + "FILENAME", "Audio243383_playlist.json");
        run(Audio243383_PlaylistManager.class, save);
        assertEquals(P83 + ".broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
        assertEquals(PlaylistStatus.SAVED, Audio243383_PlaylistManager.getStatus(app));

        // Clearing it means the LOAD below must build a new object, which assertNotSame checks.
        Audio243383_PlaylistManager.setCurrentPlaylist(null);
        Intent load = new Intent(P83 + ".action.LOAD", null, app, Audio243383_PlaylistManager.class);
        load.putExtra(EXTRA83 + "FILENAME", "Audio243383_playlist.json");
        load.putExtra(EXTRA83 + "MAX_AGE_MILLISECS", 86400000L);
        run(Audio243383_PlaylistManager.class, load);
        assertEquals(P83 + ".broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        Playlist loaded = Audio243383_PlaylistManager.getCurrentPlaylist();
        assertNotSame(playlist, loaded);
        assertTrue(loaded.matches(playlist));
        assertTrue(loaded.hasSameTracks(playlist));

        // A separate loader opens the saved file only to read its timestamp, which must fall
        // between the moment before the save and now.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "Audio243383_playlist.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
    }

    /** The STATUS of each ERROR broadcast that a manager sent. */
    private String errors(String prefix) {
        // Statuses are joined with spaces and trimmed, e.g. two errors give "A B", so comparing
        // with one value proves exactly one ERROR broadcast was sent.
        StringBuilder statuses = new StringBuilder();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ((prefix + ".broadcast.ERROR").equals(sent.getAction())) {
                statuses.append(sent.getStringExtra(EXTRA + "STATUS")).append(' ');
            }
        }
        return statuses.toString().trim();
    }

    @Test
    public void anExpandHandledAfterACancelIsReportedOnceAsCancelled() {
        Audio243387_PlaylistManager.setCurrentPlaylist(skeleton("Audio243387/playlist_723988_495624_243387"));
        // Created but not started, so no intent has been handled yet.
        Audio243387_PlaylistManager manager87 = Robolectric.buildIntentService(Audio243387_PlaylistManager.class).create().get();
        // CANCEL arrives through onStartCommand, then EXPAND is handed straight to onHandleIntent,
        // so the expansion is handled after the cancel.
        manager87.onStartCommand(new Intent(P87 + ".action.CANCEL", null, app, Audio243387_PlaylistManager.class), 0, 1);
        manager87.onHandleIntent(expand(P87, Audio243387_PlaylistManager.class, "Audio243387_playlist.json",
                R.array.Audio243387_track_files, R.array.Audio243387_track_titles,
                R.array.Audio243387_track_descriptions, R.array.Audio243387_track_types));
        assertEquals("CANCELLED_EXPANDING", errors(P87));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio243387_PlaylistManager.readStatus(app));

        Audio243389_PlaylistManager.setCurrentPlaylist(skeleton("Audio243389/playlist_723988_495624_243389"));
        Audio243389_PlaylistManager manager89 = Robolectric.buildIntentService(Audio243389_PlaylistManager.class).create().get();
        manager89.onStartCommand(new Intent(P89 + ".action.CANCEL", null, app, Audio243389_PlaylistManager.class), 0, 1);
        manager89.onHandleIntent(expand(P89, Audio243389_PlaylistManager.class, "Audio243389_playlist.json",
                R.array.Audio243389_track_files, R.array.Audio243389_track_titles,
                R.array.Audio243389_track_descriptions, R.array.Audio243389_track_types));
        assertEquals("CANCELLED_EXPANDING", errors(P89));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio243389_PlaylistManager.getStatus(app));
        // Nothing is saved, although SAVE_AFTER_EXPANDING was set, because the expansion was
        // cancelled.
        assertFalse(new File(app.getFilesDir(), "Audio243389_playlist.json").exists());
    }

    @Test
    public void cancelStopsAnExpansionUnderWay() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The list's only entry points at port 9; the handler holds its reply until release counts
        // down.
        final String[] files = {serve("/slow.m3u", "#EXTM3U\nhttp://127.0.0.1:9/a.mp3\n", requested, release)};
        final String[] types = {"playlist"};
        Audio243389_PlaylistManager manager = new Audio243389_PlaylistManager() {
            @Override
            public Resources getResources() {
                return arrays(super.getResources(), files, types);
            }
        };
        Playlist skeleton = skeleton("Audio243389/playlist_723988_495624_243389");
        Audio243389_PlaylistManager.setCurrentPlaylist(skeleton);
        Intent expand = expand(P89, Audio243389_PlaylistManager.class, "Audio243389_playlist.json", 1, 2, 3, 4);
        // Only create runs here; the intent is delivered through onStartCommand on the next line.
        IntentServiceController.of(manager, expand).create();
        // Through onStartCommand as the system does: the worker thread runs the expansion.
        manager.onStartCommand(expand, 0, 1);
        // Waiting for requested proves the worker thread is inside the network fetch before the
        // cancel is sent.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertEquals(PlaylistStatus.EXPANDING, Audio243389_PlaylistManager.getStatus(app));

        // The cancel gets its own start id, 2, and is sent while the fetch is still held open.
        manager.onStartCommand(new Intent(P89 + ".action.CANCEL", null, app, Audio243389_PlaylistManager.class), 0, 2);
        // Releasing after the cancel makes the fetch return into an expansion that has already
        // been cancelled.
        release.countDown();
        // The worker thread ends the expansion: wait for its error broadcast.
        long end = System.currentTimeMillis() + 10000;
        while ((lastBroadcast() == null || !(P89 + ".broadcast.ERROR").equals(lastBroadcast().getAction()))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        assertEquals(P89 + ".broadcast.ERROR", lastBroadcast().getAction());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio243389_PlaylistManager.getStatus(app));
        // The current playlist is still the very skeleton object, so a cancelled expansion leaves
        // it untouched.
        assertSame(skeleton, Audio243389_PlaylistManager.getCurrentPlaylist());
        assertFalse(new File(app.getFilesDir(), "Audio243389_playlist.json").exists());
    }
}
