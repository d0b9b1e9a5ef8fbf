/*
 * onStartCommand runs on the main thread: it records each new uri in pending and queues a Download
 * on a single-thread executor, which is why downloads run one after another. Each Download works
 * in the background, reads the shared cancelled set between buffers, broadcasts its outcome, and
 * posts back to the main thread to drop its uri from pending. The service stops itself whenever
 * pending empties, either in onStartCommand or after the last download.
 */
package com.cydaza.gallery.lagu.vespa;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one file at a time in the order asked. It sends the
 * ACCEPT_HEADER, refuses a reply whose MIME type is in UNACCEPTABLE_MIME_TYPES, and keeps an
 * existing file unless OVERWRITE is set. The data goes to a ".part" file beside TO_PATH that is
 * renamed to TO_PATH at the end, so the finished file is at the path it was given.
 * It tells of each download with the FileDownloader DOWNLOADING, then DOWNLOADED (with AUTOPLAY
 * passed back), CANCELLED or ERROR (with ERROR_MESSAGE) broadcasts. The CANCEL action stops the
 * download of FROM_URI, queued or running.
 */
public class FileDownloader extends Service {

	/**
	 * Used both for connecting and for each read, so a stalled transfer fails after 30 seconds
	 * without data.
	 */
	private static final int TIMEOUT = 30000;

	private ExecutorService executor;
	/**
	 * Created on the main thread with the service, so posted work runs there and pending never
	 * needs locking.
	 */
	private final Handler handler = new Handler();
	/** Uris queued or downloading; used on the main thread only. */
	private final Set<String> pending = new HashSet<String>();
	/**
	 * Synchronized because the main thread adds to it while the download thread checks and removes
	 * entries.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * stopSelf with the most recent start id ends the service only if no newer start has arrived
	 * in between.
	 */
	private int lastStartId;

	@Override
	public void onCreate() {
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		if (intent != null) {
			String uri = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.FROM_URI");
			if ("com.cydaza.gallery.lagu.vespa.FileDownloader.action.CANCEL".equals(intent.getAction())) {
				// A cancel for a uri that is not pending is dropped, so it cannot spoil a later
				// request for the same uri.
				if (pending.contains(uri)) {
					cancelled.add(uri);
				}
			}
			else if (uri != null && uri.length() > 0 && pending.add(uri)) {
				// Clears a leftover flag, so the new download does not end as cancelled at once.
				cancelled.remove(uri);
				executor.execute(new Download(intent, uri));
			}
		}
		// When nothing is pending, as after a cancel or an ignored request, the service stops
		// straight away.
		if (pending.isEmpty()) {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	/** Downloads still queued end as cancelled, and the running one stops at its next read. */
	@Override
	public void onDestroy() {
		cancelled.addAll(pending);
		executor.shutdown();
	}

	private class Download implements Runnable {
		private final Intent request;
		private final String uri;

		Download(Intent request, String uri) {
			this.request = request;
			this.uri = uri;
		}

		@Override
		public void run() {
			String toPath = request.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.TO_PATH");
			File target = new File(toPath);
			// Cancelled while still queued: reported without any network access, and the flag is
			// consumed.
			if (cancelled.remove(uri)) {
				send("CANCELLED", null, null);
			}
			else if (!request.getBooleanExtra("com.cydaza.gallery.lagu.vespa.extra.OVERWRITE", false) && target.exists()) {
				send("DOWNLOADED", toPath, null);
			}
			else {
				send("DOWNLOADING", toPath, null);
				File part = new File(toPath + ".part");
				String error = null;
				boolean done = false;
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(uri).openConnection();
					String accept = request.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.ACCEPT_HEADER");
					if (accept != null) {
						connection.setRequestProperty("Accept", accept);
					}
					connection.setConnectTimeout(TIMEOUT);
					connection.setReadTimeout(TIMEOUT);
					int code = connection.getResponseCode();
					String type = connection.getContentType();
					// "Audio/MPEG; charset=x" becomes "audio/mpeg" before the lookup in the
					// refused types; a missing type becomes "".
					type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
					ArrayList<String> unacceptable = request.getStringArrayListExtra("com.cydaza.gallery.lagu.vespa.extra.UNACCEPTABLE_MIME_TYPES");
					if (code != HttpURLConnection.HTTP_OK) {
						error = getString(R.string.download_http_error, code, uri);
					}
					else if (unacceptable != null && unacceptable.contains(type)) {
						error = getString(R.string.download_unacceptable_type, type, uri);
					}
					else {
						InputStream in = connection.getInputStream();
						OutputStream out = new FileOutputStream(part);
						try {
							byte[] buffer = new byte[16384];
							int count;
							// Cancellation is checked before every read, so a download stops
							// within one 16 KB buffer of being cancelled.
							while (!cancelled.contains(uri) && (count = in.read(buffer)) != -1) {
								out.write(buffer, 0, count);
							}
						} finally {
							out.close();
							in.close();
						}
						if (!cancelled.contains(uri)) {
							// The old target is removed first so that the rename can put the new
							// file in its place when OVERWRITE is set.
							target.delete();
							done = part.renameTo(target);
							if (!done) {
								error = getString(R.string.download_not_saved, uri, toPath);
							}
						}
					}
				} catch (IOException e) {
					error = getString(R.string.download_failed, uri, e.getMessage());
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
				// The part file is removed on every outcome except success.
				if (!done) {
					part.delete();
				}

				// The flag is consumed either way; a download that finished wins over a cancel
				// that came too late to stop it.
				boolean wasCancelled = cancelled.remove(uri);
				if (done) {
					send("DOWNLOADED", toPath, null);
				}
				else if (wasCancelled) {
					send("CANCELLED", null, null);
				}
				else {
					send("ERROR", null, error);
				}
			}

			// pending belongs to the main thread, so removing the uri and stopping the service are
			// posted there.
			handler.post(new Runnable() {
				@Override
				public void run() {
					pending.remove(uri);
					if (pending.isEmpty()) {
						stopSelf(lastStartId);
					}
				}
			});
		}

		private void send(String what, String toPath, String error) {
			// The action is the broadcast prefix plus the outcome name, for example the prefix
			// followed by "ERROR".
			Intent result = new Intent("com.cydaza.gallery.lagu.vespa.FileDownloader.broadcast." + what);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			result.putExtra("com.cydaza.gallery.lagu.vespa.extra.FROM_URI", uri);
			// Only the DOWNLOADING and DOWNLOADED broadcasts carry TO_PATH and AUTOPLAY; CANCELLED
			// and ERROR send null here.
			if (toPath != null) {
				result.putExtra("com.cydaza.gallery.lagu.vespa.extra.TO_PATH", toPath);
				result.putExtra("com.cydaza.gallery.lagu.vespa.extra.AUTOPLAY",
						request.getBooleanExtra("com.cydaza.gallery.lagu.vespa.extra.AUTOPLAY", false));
			}
			if (error != null) {
				result.putExtra("com.cydaza.gallery.lagu.vespa.extra.ERROR_MESSAGE", error);
			}
			sendBroadcast(result);
		}
	}
}
