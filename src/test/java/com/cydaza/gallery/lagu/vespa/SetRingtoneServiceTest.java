/*
 * Starts SetRingtoneService the way the audio screens do, backed by TestMediaStore and by byte
 * streams that act as the rows' files. Each test then reads back what the service did: the last
 * broadcast action, the values it inserted, the bytes it wrote and the default RingtoneManager
 * reports. setSound waits until a new broadcast appears, so every check runs after the service has
 * finished. Row ids follow insertion order, which is why the i-th setting writes into
 * files.get(i).
 */
package com.cydaza.gallery.lagu.vespa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started as the audio screens start it, with a shipped asset or a file from a local server. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * This prefix is shared by the service's extras and broadcast actions; names such as
	 * AUDIO_ITEM and RINGTONE_SET are appended to it.
	 */
	private static final String KEY = "com.cydaza.gallery.lagu.vespa.SetRingtoneService.";

	private Application app;
	private TestMediaStore media;
	/**
	 * Holds one buffer for each of the row ids 1 to 3, at index id-1. A fourth inserted row would
	 * have no stream.
	 */
	private final List<ByteArrayOutputStream> files = new ArrayList<ByteArrayOutputStream>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		media = TestMediaStore.install();
		// the rows' files: what the service writes, and what RingtoneManager reads back
		for (int id = 1; id <= 3; id++) {
			Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
			files.add(new ByteArrayOutputStream());
			shadowOf(app.getContentResolver()).registerOutputStream(row, files.get(id - 1));
			// The read side is registered under the row uri with user 0 added, the form under
			// which it is read back. Empty content is enough.
			shadowOf(app.getContentResolver()).registerInputStream(ContentProvider.maybeAddUserId(row, 0),
					new ByteArrayInputStream(new byte[0]));
		}
	}

	@Test
	public void setsAnAssetAsEachSoundType() throws Exception {
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		// These are the expected bytes, compared below with what the service wrote for each type.
		byte[] asset = read(app.getAssets().open("Audio243387/morning.wav"));

		// Each pass inserts one more row, so pass i creates row id i+1. That id equals rows.size()
		// afterwards, and its data lands in files.get(i).
		for (int i = 0; i < types.length; i++) {
			setSound(new AudioItem("morning.wav", "Morning", "", AudioItem.Source.ASSET), types[i]);

			assertEquals(KEY + "RINGTONE_SET", lastBroadcast());
			Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media.rows.size());
			// The default for this type must point at the row just inserted.
			assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
			ContentValues values = media.last();
			assertEquals("Morning", values.getAsString(MediaStore.MediaColumns.TITLE));
			assertEquals(folders[i], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
			// IS_PENDING must end at 0, meaning the row was released once written.
			assertEquals(0, (int) values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
			for (int j = 0; j < columns.length; j++) {
				// Only the flag matching this type is true. For TYPE_ALARM, at i = 2, IS_RINGTONE
				// and IS_NOTIFICATION are both false.
				assertEquals(columns[j], i == j, values.getAsBoolean(columns[j]));
			}
			assertArrayEquals(asset, files.get(i).toByteArray());
		}
	}

	@Test
	public void setsARemoteFile() throws Exception {
		// Port 0 lets the system choose a free port, which is read back to build the url.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/bell.mp3", exchange -> {
			// The content length 3 matches the three bytes written.
			exchange.sendResponseHeaders(200, 3);
			exchange.getResponseBody().write(new byte[]{1, 2, 3});
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/bell.mp3";
		setSound(new AudioItem(url, "Bell", "", AudioItem.Source.FILE), RingtoneManager.TYPE_NOTIFICATION);
		// The server stops only after setSound has seen the broadcast, so the download is over by
		// then.
		server.stop(0);

		assertEquals(KEY + "RINGTONE_SET", lastBroadcast());
		// The display name comes from the url's last segment, not from the title "Bell".
		assertEquals("bell.mp3", media.rows.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertArrayEquals(new byte[]{1, 2, 3}, files.get(0).toByteArray());
	}

	@Test
	public void reportsAnErrorForAMissingAsset() throws Exception {
		setSound(new AudioItem("none.wav", "None", "", AudioItem.Source.ASSET), RingtoneManager.TYPE_ALARM);

		assertEquals(KEY + "ERROR", lastBroadcast());
		// A failed setting leaves the alarm default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	private void setSound(AudioItem item, int type) throws Exception {
		// The count is taken before starting, so the wait reacts only to a broadcast from this
		// call.
		final int sent = shadowOf(app).getBroadcastIntents().size();
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(KEY + "AUDIO_ITEM", item);
		intent.putExtra(KEY + "AUDIO_FOLDER", "Audio243387");
		intent.putExtra(KEY + "RINGTONE_TYPE", type);
		// The service reports its result later by broadcast, so returning from startCommand does
		// not mean the work is done.
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		// Blocks until at least one broadcast beyond the earlier count exists.
		AudioCacheServiceTest.waitFor(() -> shadowOf(app).getBroadcastIntents().size() > sent);
	}

	private String lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the newest action is checked; this throws if nothing was ever broadcast.
		return sent.get(sent.size() - 1).getAction();
	}

	private static byte[] read(InputStream in) throws Exception {
		byte[] data = new byte[in.available()];
		in.read(data);
		in.close();
		return data;
	}
}
