/*
 * The counterpart of AudioCacheLoader, running on the IntentService worker thread. The map arrives
 * through the parcel written by AudioCacheMap and is written with writeTo over any earlier file of
 * that name; the reply carries only the name, never the map. A missing name, a missing map or an
 * IOException gives ERROR.
 */
package com.cydaza.gallery.lagu.vespa;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given (extra AUDIO_CACHE) to the app file named by FILENAME and
 * answers with the AudioCacheSaver SAVED or ERROR broadcast, which carries FILENAME back.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.cydaza.gallery.lagu.vespa.extra.AUDIO_CACHE");
		boolean saved = false;
		if (filename != null && filename.length() > 0 && map != null) {
			try {
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
						new FileOutputStream(new File(getFilesDir(), filename))));
				try {
					map.writeTo(out);
				} finally {
					out.close();
				}
				// Set only after close succeeds, since close flushes the buffered bytes and can
				// still throw.
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent result = new Intent(saved ? "com.cydaza.gallery.lagu.vespa.AudioCacheSaver.broadcast.SAVED"
				: "com.cydaza.gallery.lagu.vespa.AudioCacheSaver.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.cydaza.gallery.lagu.vespa.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
