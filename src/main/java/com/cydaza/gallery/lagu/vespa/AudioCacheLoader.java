/*
 * Runs on the IntentService worker thread and answers by broadcast instead of a return value.
 * LOADED carries the map. ERROR carries only the name, which may be null, and is sent for a
 * missing or empty name, an I/O failure or a status name readFrom cannot map.
 */
package com.cydaza.gallery.lagu.vespa;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap from the app file named by FILENAME and answers with the
 * AudioCacheLoader LOADED broadcast carrying FILENAME and the map (AUDIO_CACHE), or with ERROR.
 * A file that does not exist yet loads as an empty map, so that its index can then be saved.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.FILENAME");
		AudioCacheMap map = null;
		// A missing or empty name never opens a file and leaves map null, so the reply is ERROR.
		if (filename != null && filename.length() > 0) {
			File file = new File(getFilesDir(), filename);
			if (!file.exists()) {
				map = new AudioCacheMap();
			}
			else {
				try {
					DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
					try {
						// readFrom either returns a whole map or throws, so a truncated file gives
						// ERROR and never a partial index; the stream is closed in finally either
						// way.
						map = AudioCacheMap.readFrom(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					// a status name this version does not know
					e.printStackTrace();
				}
			}
		}

		Intent result = new Intent(map != null ? "com.cydaza.gallery.lagu.vespa.AudioCacheLoader.broadcast.LOADED"
				: "com.cydaza.gallery.lagu.vespa.AudioCacheLoader.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.cydaza.gallery.lagu.vespa.extra.FILENAME", filename);
		if (map != null) {
			result.putExtra("com.cydaza.gallery.lagu.vespa.extra.AUDIO_CACHE", map);
		}
		sendBroadcast(result);
	}
}
