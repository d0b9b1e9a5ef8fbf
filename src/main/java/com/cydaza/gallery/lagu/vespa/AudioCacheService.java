/*
 * Runs an Android service that holds an in-memory cache of audio items keyed by URI and drives
 * three helper services: a saver, a loader and a file downloader. It starts each helper with an
 * intent and reacts to its result broadcasts. Save and load requests are tracked by savingFile and
 * loadingFile, so only the result that matches the request in flight changes state. play chains a
 * save of the current file before a load of another through pendingFile. Status changes from the
 * store are rebroadcast as STATUS_CHANGE and passed on to an optional listener. onCreate registers
 * the receivers, and onDestroy starts a final save of cachedFile before dropping the store.
 */
package com.cydaza.gallery.lagu.vespa;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.cydaza.gallery.lagu.vespa.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
    
	/**
	 * The live store that every CacheStore method below delegates to. A LOADED broadcast replaces
	 * it wholesale and onDestroy sets it to null, which is why each delegate checks for null.
	 */
	private CacheStore cacheStore;
	/**
	 * External listener. It gets each status change after that change has been rebroadcast.
	 */
	private CacheStore.Listener listener;
	
	/**
	 * File the current store was last loaded from, empty until a LOADED broadcast arrives. play
	 * compares against it and onDestroy saves to it.
	 */
	private String cachedFile = "";
	/**
	 * Name given to the save in flight. Saver results for any other name are ignored, and save
	 * skips a second request for this same name.
	 */
	private String savingFile;
	private boolean saving;
	/**
	 * Name given to the load in flight. Loader results for any other name are ignored, and load
	 * skips a repeat request for it.
	 */
	private String loadingFile;
	private boolean loading;
	/**
	 * File that play wants loaded once the save of cachedFile ends, whatever the outcome. Empty
	 * means nothing is waiting.
	 */
	private String pendingFile = "";
	
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	private final Handler handler = new Handler();
	
	/**
	 * The store exists before onCreate runs, so the delegating methods already work on a fresh
	 * instance.
	 */
	public AudioCacheService() {
		cacheStore = new AudioCacheMap();
	}
	
	@Override
	public IBinder onBind(Intent intent) { 
		 return new ServiceBinder<AudioCacheService>(this);
	}
	
	/**
	 * Handles all three saver outcomes the same way: send this service's own broadcast, clear the
	 * save state, then start loading any file play queued.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cydaza.gallery.lagu.vespa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.FILENAME");
				// A result for a name other than savingFile, such as a stale earlier save, falls
				// through with no effect.
				if (filename != null && filename.equals(savingFile)) {
					notifySave(filename);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						// For example, play("b") while cachedFile is "a" sets pendingFile to "b"
						// and saves "a". The SAVED result for "a" lands here and starts loading
						// "b".
						load(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.cydaza.gallery.lagu.vespa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					notifyCancelled(filename);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						load(pendingFile);
						pendingFile = "";
					}				
				}
			}
			else if ("com.cydaza.gallery.lagu.vespa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					notifyError();
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						load(pendingFile);
						pendingFile = "";
					}				
				}
			}
		}
	}
	
	/**
	 * Applies loader outcomes. Only LOADED changes cachedFile and the store; CANCELLED and ERROR
	 * just end the load.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cydaza.gallery.lagu.vespa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {

			        // cachedFile is set only on success, so a later play or onDestroy targets the
			        // file actually in memory.
			        cachedFile = filename;
					
					// Get the AudioCacheMap
					cacheStore = (AudioCacheMap)intent.getParcelableExtra("com.cydaza.gallery.lagu.vespa.extra.AUDIO_CACHE");
					// Drops the pending request if it names the file just loaded, so a later save
					// result does not load it again.
					if (filename.equals(pendingFile))
						pendingFile = "";
					
					// Set the listener
			        cacheStore.setListener(new CacheStore.Listener() {
						@Override
						public void onStatusChanged(String file, Status status) {
		        			notifyStatus(file, status);	        			
							if (listener != null)
								listener.onStatusChanged(file, status);
						}
					});
			        
			        // Broadcast a 'loaded' event
			        notifyLoad(filename);
			        
			        // Reset loading
			        loading = false;
			        loadingFile = "";
				}
			}
			else if ("com.cydaza.gallery.lagu.vespa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					// Broadcast a 'cancelled' event
					notifyCancelled(filename);
			        loading = false;
			        loadingFile = "";
				}			
			}
			else if ("com.cydaza.gallery.lagu.vespa.AudioCacheLoader.broadcast.ERROR".equals(action)) {				
				String filename = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					// Broadcast a 'error' event
					notifyError();
			        loading = false;
			        loadingFile = "";
				}				
			}
		}
	}
	
	/**
	 * Turns FileDownloader broadcasts into status updates, but only for URIs the store already
	 * contains. Any other download is ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cydaza.gallery.lagu.vespa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				String uri = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cacheStore.contains(uri)) {
					String filename = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.TO_PATH");
					cacheStore.setStatus(uri, Status.DOWNLOADING);
					notifyDownloading(uri, filename);
				}
			}
			if ("com.cydaza.gallery.lagu.vespa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				
				String uri = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cacheStore.contains(uri)) {
										
					String filename = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.TO_PATH");
					// The item is flagged cached before its status becomes DOWNLOADED. A later
					// download call without overwrite can then take the already-in-cache path if
					// the file exists.
					cacheStore.setCached(uri, true);
					cacheStore.setStatus(uri, Status.DOWNLOADED);
										
					boolean autoplay = intent.getBooleanExtra("com.cydaza.gallery.lagu.vespa.extra.AUTOPLAY", false);	
					notifyDownload(uri, filename, autoplay);
				}
			}
			else if ("com.cydaza.gallery.lagu.vespa.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String uri = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cacheStore.contains(uri)) {
					cacheStore.setStatus(uri, Status.CANCELLED);
				}
			}
			else if ("com.cydaza.gallery.lagu.vespa.FileDownloader.broadcast.ERROR".equals(action)) {
				
				// Read extra data
				String uri = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cacheStore.contains(uri)) {
					cacheStore.setStatus(uri, Status.ERROR);
					
					// Get error message
					String message = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.ERROR_MESSAGE");
					// With no message extra, or an empty one, the message-less ERROR broadcast is
					// sent instead.
					if (message != null && message.length() > 0)
						notifyError(message);
					else
						notifyError();

				}
			}
		}
	}
	
	@Override
	public void onCreate() {		
		
		// Swaps the shared EMPTY instance for a fresh map, so status writes never go to that
		// shared object.
		if (cacheStore == null || cacheStore == AudioCacheMap.EMPTY) {
			cacheStore = new AudioCacheMap();
		}

		// Every store status change is sent out as a STATUS_CHANGE broadcast first, then handed to
		// the external listener if one is set.
		cacheStore.setListener(new CacheStore.Listener() {			
			@Override
			public void onStatusChanged(String file, Status status) {
    			notifyStatus(file, status);	        			
				if (listener != null)
					listener.onStatusChanged(file, status);
			}
		});
		
		// Each receiver is created and registered only while its field is null; onDestroy clears
		// the field again.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cydaza.gallery.lagu.vespa.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.cydaza.gallery.lagu.vespa.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.cydaza.gallery.lagu.vespa.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.cydaza.gallery.lagu.vespa.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerLocalReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cydaza.gallery.lagu.vespa.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.cydaza.gallery.lagu.vespa.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.cydaza.gallery.lagu.vespa.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerLocalReceiver(saverReceiver, filter);
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cydaza.gallery.lagu.vespa.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.cydaza.gallery.lagu.vespa.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.cydaza.gallery.lagu.vespa.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerLocalReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}
	
	/**
	 * On API 33 and newer the receiver is registered with RECEIVER_NOT_EXPORTED, so other apps
	 * cannot deliver to it. Older versions use the two-argument form.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * The receivers are unregistered before the final save starts. The saver's result for that
	 * save is therefore never handled by this instance.
	 */
	@Override
	public void onDestroy () {
		
		// Unregister receivers
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		
		// Save the cache to its current file
        save(cachedFile);

		// Detaches the forwarding listener so the store no longer calls back into this destroyed
		// service.
		if (cacheStore != null)
			cacheStore.setListener(null);
		
		cacheStore = null;
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		
		// SAVE_CACHE and LOAD_CACHE fall back to a fixed default file name when the FILENAME extra
		// is missing or empty. START and SET_ITEM do nothing.
		String action = intent.getAction();
		if (action.equals("com.cydaza.gallery.lagu.vespa.AudioCache.action.START"))
		{

		}
		else if (action.equals("com.cydaza.gallery.lagu.vespa.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.cydaza.gallery.lagu.vespa_cache.dat";
			save(filename);			
		}
		else if (action.equals("com.cydaza.gallery.lagu.vespa.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.cydaza.gallery.lagu.vespa_cache.dat";
			load(filename);
		}
		else if (action.equals("com.cydaza.gallery.lagu.vespa.AudioCache.action.SET_ITEM")) {
			
		}
		else if (action.equals("com.cydaza.gallery.lagu.vespa.AudioCache.action.DOWNLOAD")) {

			final String from_uri = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.cydaza.gallery.lagu.vespa.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.cydaza.gallery.lagu.vespa.extra.AUTOPLAY", false);
			download(from_uri, overwrite, autoplay);
		}
		else if (action.equals("com.cydaza.gallery.lagu.vespa.AudioCache.action.DELETE")) {
			String from_uri = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.FROM_URI");
			delete(from_uri);
		}

		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// unless new start intents are pending.
		return START_NOT_STICKY;
	}

	/**
	 * Each notify method builds an intent under the AudioCache.broadcast action prefix, adds
	 * CATEGORY_DEFAULT and sends it with sendBroadcast.
	 */
	final void notifySave(final String filename) {
		Intent saved = new Intent();
		saved.setAction("com.cydaza.gallery.lagu.vespa.AudioCache.broadcast.SAVED");	
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra("com.cydaza.gallery.lagu.vespa.extra.FILENAME", filename);
		sendBroadcast(saved);
	}

	final void notifyLoad(final String filename) {
		Intent loaded = new Intent();
		loaded.setAction("com.cydaza.gallery.lagu.vespa.AudioCache.broadcast.LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra("com.cydaza.gallery.lagu.vespa.extra.FILENAME", filename);
		sendBroadcast(loaded);
	}

	final void notifyCancelled(final String filename) {
		Intent cancelled = new Intent();
		cancelled.setAction("com.cydaza.gallery.lagu.vespa.AudioCache.broadcast.CANCELLED");	
		cancelled.addCategory(Intent.CATEGORY_DEFAULT);
		cancelled.putExtra("com.cydaza.gallery.lagu.vespa.extra.FILENAME", filename);
		sendBroadcast(cancelled);
	}

	/**
	 * The three error variants differ only in extras. This one has an empty FILE and no message,
	 * the next has only the message, and the third has both.
	 */
	final void notifyError() {
		// Broadcast a 'error' event
		Intent error = new Intent();
		error.setAction("com.cydaza.gallery.lagu.vespa.AudioCache.broadcast.ERROR");	
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.cydaza.gallery.lagu.vespa.extra.FILE", "");
        sendBroadcast(error);
	}
	
	final void notifyError(String message) {
		Intent error = new Intent();

		error.setAction("com.cydaza.gallery.lagu.vespa.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.cydaza.gallery.lagu.vespa.extra.ERROR_MESSAGE", message);

        sendBroadcast(error);
	}
	
	final void notifyError(String message, String file) {
		Intent error = new Intent();

		error.setAction("com.cydaza.gallery.lagu.vespa.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.cydaza.gallery.lagu.vespa.extra.ERROR_MESSAGE", message);
		error.putExtra("com.cydaza.gallery.lagu.vespa.extra.FILE", file);

        sendBroadcast(error);
	}
	
	final void notifyDelete(String uri, String path) {
        Intent deleted = new Intent();
        deleted.setAction("com.cydaza.gallery.lagu.vespa.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.cydaza.gallery.lagu.vespa.extra.FROM_URI", uri);
        deleted.putExtra("com.cydaza.gallery.lagu.vespa.extra.TO_PATH", path);
        sendBroadcast(deleted);
	}
	
	final void notifyDownloading(String uri, String filename) {
        Intent downloading = new Intent();
        downloading.setAction("com.cydaza.gallery.lagu.vespa.AudioCache.broadcast.DOWNLOADING");	
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra("com.cydaza.gallery.lagu.vespa.extra.FROM_URI", uri);
        downloading.putExtra("com.cydaza.gallery.lagu.vespa.extra.TO_PATH", filename);
        sendBroadcast(downloading);
	}
	
	final void notifyDownload(String uri, String filename, boolean autoplay) {
        Intent downloaded = new Intent();
        downloaded.setAction("com.cydaza.gallery.lagu.vespa.AudioCache.broadcast.DOWNLOADED");	
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.cydaza.gallery.lagu.vespa.extra.FROM_URI", uri);
        downloaded.putExtra("com.cydaza.gallery.lagu.vespa.extra.TO_PATH", filename);
        downloaded.putExtra("com.cydaza.gallery.lagu.vespa.extra.AUTOPLAY", autoplay);
        sendBroadcast(downloaded);
	}
	
	final void notifyStatus(final String file, final Status status) {
		Intent statusChange = new Intent();
		statusChange.setAction("com.cydaza.gallery.lagu.vespa.AudioCache.broadcast.STATUS_CHANGE");	
		statusChange.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name string rather than as the enum itself.
		statusChange.putExtra("com.cydaza.gallery.lagu.vespa.extra.STATUS", status.name());
		statusChange.putExtra("com.cydaza.gallery.lagu.vespa.extra.FILE", file);
        sendBroadcast(statusChange);
	}

	// Save the cache class to file
	private void save(String filename) {
		
		// Does nothing for an empty name, a null store, or a name already being saved. The store
		// is cast to AudioCacheMap to travel as a Parcelable extra, so only that implementation
		// can be saved.
		if (filename != null && filename.length() > 0) {
        	if (cacheStore != null && !filename.equals(savingFile)) {
	            Intent service = new Intent(this, AudioCacheSaver.class);
	            service.putExtra("com.cydaza.gallery.lagu.vespa.extra.AUDIO_CACHE", (AudioCacheMap)cacheStore);
	            service.putExtra("com.cydaza.gallery.lagu.vespa.extra.FILENAME", filename);
	            saving = true;
	            savingFile = filename;
	            startService(service);
        	}
		}
		
	}
	
	// Load the cache class from file
	final void load(String filename) {
		
		// The loader gets only the file name; the loaded store comes back inside the LOADED
		// broadcast. Like save, a repeat request for the name in flight is skipped.
		if (filename != null && filename.length() > 0) {
        	if (cacheStore != null && !filename.equals(loadingFile)) {
        		
	            Intent service = new Intent(this, AudioCacheLoader.class);
	            service.putExtra("com.cydaza.gallery.lagu.vespa.extra.FILENAME", filename);
	            loading = true;
	            loadingFile = filename;
	            startService(service);
	            
	            // Clears the pending request when it names this file, so the saver receiver does
	            // not start the same load a second time.
	            if (filename.equals(pendingFile))
	            	pendingFile = "";
        	}
		}
	}
	
	public final void play(String uri) {

		// Three cases. With nothing loaded yet, uri is loaded directly. With a different file
		// loaded, cachedFile is saved first and uri waits in pendingFile. With uri already loaded,
		// any pending request is dropped. If cachedFile is already being saved, save skips, but
		// the in-flight save's result still picks up pendingFile.
		if (uri.length() > 0) {
			
	        if (cachedFile == null || cachedFile.length() == 0) {
	        	load(uri);
	        }
	        else if (!uri.equals(cachedFile)) {
	        	// Save the file, and then load uri at the end
        		pendingFile = uri;
	        	save(cachedFile);
	        }
	        else {
	        	pendingFile = "";
	        }
		}
		
	}
	
	/**
	 * Download the given file if it is not in the cache yet 
	 * The download is done in the FileDownloader service, and the download
	 * result can be received by listening for the AudioCache DOWNLOADED broadcast
	 * @return true if the download was started or the file is already in the cache, false otherwise
	 */
	public final boolean download(final String uri, boolean overwriteExisting, boolean autoplay) {
		
		if (cacheStore != null && uri != null && uri.length() > 0) {
			
			// Check if we already have downloaded the file to the cache
			if (!overwriteExisting && cacheStore.isCached(uri)) {
				String filename = cacheStore.getPath(uri);
				File file = new File(filename);
				if (file.exists()) {
					// The existing file is reused. The item is marked READY and ALREADY_IN_CACHE
					// is sent instead of starting a download.
					cacheStore.setStatus(uri, Status.READY);
					Intent info = new Intent();
					info.setAction("com.cydaza.gallery.lagu.vespa.AudioCache.broadcast.ALREADY_IN_CACHE");		
					info.addCategory(Intent.CATEGORY_DEFAULT);
					info.putExtra("com.cydaza.gallery.lagu.vespa.extra.FROM_URI", uri);
					info.putExtra("com.cydaza.gallery.lagu.vespa.extra.TO_PATH", filename);
					info.putExtra("com.cydaza.gallery.lagu.vespa.extra.AUTOPLAY", autoplay);
					sendBroadcast(info);
					return true;
				}
			}
			
			// Download the mp3 to the cache
			if (CacheSettings.isCacheEnabled()) {
				cacheStore.setStatus(uri, Status.QUEUED);

				// Create the downloads folder if it doesn't yet exist
				File dir = new File(cacheStore.getDirectory());
				// The result of mkdirs is not checked, and it returns false when the folder
				// already exists.
				dir.mkdirs();
				
				// Set the current item's path to its temporary download path
				String path = cacheStore.getTempPath(uri);
				// The item points at its temporary path while downloading. The TO_PATH extra below
				// reads this path back through getPath.
				cacheStore.setPath(uri, path);
				
				// Start the download in the FileDownloader service
		        Intent download = new Intent(this, FileDownloader.class);
		        download.putExtra("com.cydaza.gallery.lagu.vespa.extra.FROM_URI", uri);
		        download.putExtra("com.cydaza.gallery.lagu.vespa.extra.TO_PATH", cacheStore.getPath(uri));
		        download.putExtra("com.cydaza.gallery.lagu.vespa.extra.ACCEPT_HEADER", "audio/*");
		        download.putExtra("com.cydaza.gallery.lagu.vespa.extra.AUTOPLAY", autoplay);
		        // The downloader is always told not to overwrite, whatever overwriteExisting was;
		        // that flag only bypasses the cache check above.
		        download.putExtra("com.cydaza.gallery.lagu.vespa.extra.OVERWRITE", false);
		        ArrayList<String> unacceptable = new ArrayList<String>();
		        unacceptable.add("text/html");
		        download.putStringArrayListExtra("com.cydaza.gallery.lagu.vespa.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		        startService(download);
			    
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Delete the cached file if it has already been downloaded
	 */
	public final boolean delete(final String uri) {

		// Returns false when input is unusable, caching is disabled, or the item is not cached.
		// Otherwise it returns true before any asynchronous delete finishes; the outcome arrives
		// as a DELETED or ERROR broadcast.
		if (cacheStore != null && uri != null && uri.length() > 0 && CacheSettings.isCacheEnabled()) {
			
			if (cacheStore.isCached(uri)) {
				String path = cacheStore.getPath(uri);
				if (path != null && path.length() > 0) {				
					File file = new File(path);
					if (file.exists()) {
						
					    new DeleteFileTask(new DeleteFileTask.DeleteResultListener() {
							@Override
							public void onResult(boolean success) {
								if (success) {
									// After a successful delete the item stays in the store,
									// marked uncached and READY, so it can be downloaded again.
									cacheStore.setCached(uri, false);
									cacheStore.setStatus(uri, Status.READY);
									notifyDelete(this.uri, this.path);
								}
								else {
									// Unable to delete
									notifyError(getString(R.string.unable_to_delete_file, this.path), this.uri);
								}
							}

							// The anonymous listener keeps its own uri and path. setUri sets them
							// through the chained call before execute runs.
							String uri, path;
							public DeleteFileTask.DeleteResultListener setUri(String uri, String path) {
								this.uri = uri;
								this.path = path;
								return this;
							}
					    	
					    }.setUri(uri, path))
					    .execute(path);
					}
					else {

						// File does not exist
						cacheStore.setCached(uri, false);
						cacheStore.setStatus(uri, Status.READY);
					}
				}
				
			}
			else {
				// nothing to do
				return false;
			}
		}
		else {
			return false;
		}
		
		return true;
	}

	public final void cancel(final String uri) {

		if (cacheStore != null && uri != null && uri.length() > 0) {
			Status status = cacheStore.getStatus(uri);
			// Only a DOWNLOADING item sends CANCEL to FileDownloader; a QUEUED item is left as is.
			// The downloader's CANCELLED broadcast later sets the status through the receiver.
			if (status == Status.QUEUED) {
				
			}
			else if (status == Status.DOWNLOADING) {
				
				Intent download = new Intent("com.cydaza.gallery.lagu.vespa.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				download.putExtra("com.cydaza.gallery.lagu.vespa.extra.FROM_URI", uri);
				startService(download);
			}
		}
		
	}

	@Override
	public boolean onUnbind (Intent intent) {
		
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}

	@Override
	public final boolean contains(String uri) {
		// Once onDestroy has nulled the store, the delegates return neutral defaults: false, NONE,
		// CacheItem.empty() or an empty string. The setters do nothing.
		if (cacheStore != null) {
			return cacheStore.contains(uri);
		}
		return false;
	}

	@Override
	public final boolean isCached(String uri) {
		if (cacheStore != null) {
			return cacheStore.isCached(uri);
		}
		return false;
	}

	@Override
	public final Status getStatus(String uri) {
		if (cacheStore != null) {
			return cacheStore.getStatus(uri);
		}
		
		return Status.NONE;
	}

	@Override
	public final CacheItem getItem(String uri) {
		if (cacheStore != null) {
			return cacheStore.getItem(uri);
		}
		
		return CacheItem.empty();
	}

	@Override
	public final String getPath(String uri) {
		if (cacheStore != null) {
			return cacheStore.getPath(uri);
		}
		
		return "";
	}

	@Override
	public final String getFileName(String uri) {
		if (cacheStore != null) {
			return cacheStore.getFileName(uri);
		}
		
		return "";
	}

	@Override
	public final String getTempPath(String uri) {
		if (cacheStore != null) {
			return cacheStore.getTempPath(uri);
		}
		
		return "";
	}

	@Override
	public final String getDirectory() {
		if (cacheStore != null) {
			return cacheStore.getDirectory();
		}
		
		return "";
	}

	@Override
	public final void setListener(CacheStore.Listener listener) {
		// Stored here and not handed to the store. The forwarding listener attached in onCreate
		// and after each load calls it.
		this.listener = listener;
	}
	
	@Override
	public final void setProgress(String uri, int progress) {
		if (cacheStore != null) {
			cacheStore.setProgress(uri, progress);
		}
	}

	@Override
	public final void setStatus(String uri, int length, Status status) {
		if (cacheStore != null) {
			cacheStore.setStatus(uri, length, status);
		}
	}

	@Override
	public final void setStatus(String uri, Status status) {
		if (cacheStore != null) {
			cacheStore.setStatus(uri, status);
		}
	}

	@Override
	public final void setPath(String uri, String path) {
		if (cacheStore != null) {
			cacheStore.setPath(uri, path);
		}
	}

	@Override
	public final void setCached(String uri, boolean cached) {
		if (cacheStore != null) {
			cacheStore.setCached(uri, cached);
		}
	}
	
}
