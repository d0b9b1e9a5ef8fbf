/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome by broadcast. Every step writes a PlaylistStatus both to a
 * volatile field and to a private preferences file. Other components can then poll it through the
 * static getStatus helpers, while the broadcasts carry the same status name. The loaded or
 * expanded playlist is kept in a static field that callers read through getCurrentPlaylist. Cancel
 * requests are caught in onStartCommand on the main thread, where they set a flag and stop the
 * loader and expander held in fields; the worker checks these around each job.
 */
package com.cydaza.gallery.lagu.vespa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.cydaza.gallery.lagu.vespa.Playlist.PlaylistExpander;
import com.cydaza.gallery.lagu.vespa.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243383_PlaylistManager extends IntentService {
	
	
	private static final String ACTION_EXPAND = "com.example.gallery.lagu.vespa.Audio243383.PlaylistManager.action.EXPAND";
	
	private static final String EXTRA_FILES_RES_ID = "com.example.gallery.lagu.vespa.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = "com.example.gallery.lagu.vespa.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.gallery.lagu.vespa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.gallery.lagu.vespa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.gallery.lagu.vespa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_LOAD = "com.example.gallery.lagu.vespa.Audio243383.PlaylistManager.action.LOAD";
	
	private static final String EXTRA_FILENAME = "com.example.gallery.lagu.vespa.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.gallery.lagu.vespa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_PLAYLIST_ID = "com.example.gallery.lagu.vespa.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String ACTION_CANCEL_TASKS = "com.example.gallery.lagu.vespa.Audio243383.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_SAVE = "com.example.gallery.lagu.vespa.Audio243383.PlaylistManager.action.SAVE";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.example.gallery.lagu.vespa.Audio243383.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.gallery.lagu.vespa.Audio243383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.gallery.lagu.vespa.Audio243383.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = "com.example.gallery.lagu.vespa.Audio243383.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = "com.example.gallery.lagu.vespa.Audio243383.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_STATUS = "com.example.gallery.lagu.vespa.PlaylistManager.extra.STATUS";
        
    private static final String PREFS_FILE = "com.example.gallery.lagu.vespa.Audio243383.PlaylistManager";
    
    private static final String PREF_STATUS = "STATUS";
	
	
    
    /**
     * Shared by every instance and by callers in the same process. A successful load or expansion
     * replaces it before its broadcast goes out, so receivers can read it at once.
     */
    private static Playlist currentPlaylist = null;    
    
    
    /**
     * Set on the main thread by a cancel intent and read by the worker; volatile makes the write
     * visible across the two threads. Nothing resets it, so it also affects later jobs handled by
     * this same instance.
     */
    private volatile boolean cancelled = false;
    
    /**
     * The in-memory copy of the last status written by setStatus. Broadcasts report its name, and
     * onDestroy reads it to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Kept in a field so onStartCommand and onDestroy, which run on the main thread, can reach the
     * job in progress.
     */
    private volatile PlaylistLoader loader;
    
    private volatile PlaylistExpander expander;
    
    public Audio243383_PlaylistManager() {
		// The name is used for the worker thread that runs onHandleIntent.
		super("Audio243383_PlaylistManager");
	}
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns the playlist only if the read succeeds and the file is fresh enough. Otherwise it
     * returns null with the reason in status: STALE, NOT_FOUND or ERROR_LOADING. A cancelled read
     * leaves status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        
        if(loader != null) {
            try {
                // Age is measured from the start of the call, so the time spent opening the file
                // is not counted.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if ( !(loader.isCancelled() || loader.hasFailed()) ) {
                    boolean okAge = true;
                    final long age = now - loader.timestamp;
                    // A maxAge of zero or less turns the age check off. A timestamp in the future
                    // gives a negative age and counts as stale. With the one-day default, a file
                    // written 25 hours ago is also stale.
                    if(maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    	setStatus(PlaylistStatus.STALE);
                    	okAge = false;
                    } 
                    if(okAge) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }  catch (FileNotFoundException notFound) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	// Reads the persisted value, so any component can ask without holding a reference to the
    	// service.
    	SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    	// A missing key leaves UNKNOWN. Stored values are written with name() in setStatus, so
    	// valueOf maps them back to the same constant.
    	if(prefs != null && prefs.contains(PREF_STATUS)) {
    		String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
    		result = PlaylistStatus.valueOf(status);
    	}
    	return result;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and goes straight to
        // ERROR_SAVING.
        boolean ok = (playlist != null && filename != null && !"".equals(filename));
        if(ok) {
        	// SAVING is set before the write because onDestroy leaves the loader alone while the
        	// status is SAVING.
        	setStatus(PlaylistStatus.SAVING);
        	// During a save, the loader built around the playlist is the object that writes it.
        	loader = new PlaylistLoader(playlist);
        	if(loader == null) {
        		return;
        	}
        	try {
                this.loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(Audio243383_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(Audio243383_PlaylistManager.EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                ok = false;
            }
        }
        // Reached both for rejected input and for a failed write, so either failure sends one
        // error broadcast.
        if(!ok) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        }
    }
    
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(Audio243383_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is the only description of the failure, so each caller sets the
		// failure status before calling this.
		broadcast.putExtra(Audio243383_PlaylistManager.EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(Audio243383_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(Audio243383_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
    }
    
    /**
     * These helpers read the persisted status, which keeps its last value until the next
     * setStatus, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
    	return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus status = getStatus(wrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus status = getStatus(wrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    

   @Override
   protected void onHandleIntent(Intent intent) {
       if (intent != null) {
           final String action = intent.getAction();
           if (Audio243383_PlaylistManager.ACTION_LOAD.equals(action)) {
               // LOADING is persisted first so that isLoadingOrExpanding reports true for the
               // whole job.
               setStatus(PlaylistStatus.LOADING);
               final String filename = intent.getStringExtra(Audio243383_PlaylistManager.EXTRA_FILENAME);
               // Default maximum age is one day
               final long maxAge = intent.getLongExtra(Audio243383_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
               Playlist list = null;
               if(filename == null || "".equals(filename)) {
                   setStatus(PlaylistStatus.ERROR_LOADING);
                   broadcastError(filename, null);
               } else {
                   list = loadPlaylist(filename, maxAge);
                   // Catches a cancel flagged by onStartCommand during the read as well as the
                   // loader's own cancelled state. It is checked before the result, so a cancelled
                   // job never broadcasts a playlist.
                   if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                       setStatus(PlaylistStatus.CANCELLED_LOADING);
                       broadcastError(filename, null);
                   } else {
                       if(list != null) {
                           if(list != null) {
                               Intent broadcast = new Intent();
                               broadcast.setAction(Audio243383_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                               // The shared playlist is replaced before the broadcast so receivers
                               // calling getCurrentPlaylist see the new one. Only the filename
                               // travels in the intent.
                               Audio243383_PlaylistManager.setCurrentPlaylist(list);
                               broadcast.putExtra(Audio243383_PlaylistManager.EXTRA_FILENAME, filename);
                               sendBroadcast(broadcast);
                           }
                       } else {
                           Intent broadcast = new Intent();
                           broadcast.setAction(Audio243383_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                           broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                           // The status set by loadPlaylist, such as STALE or NOT_FOUND, tells
                           // receivers why nothing was loaded.
                           broadcast.putExtra(Audio243383_PlaylistManager.EXTRA_STATUS, status.name());
                           broadcast.putExtra(Audio243383_PlaylistManager.EXTRA_FILENAME, filename);
                           sendBroadcast(broadcast);                    	   
                       }
                   }
               }
           } else if (Audio243383_PlaylistManager.ACTION_EXPAND.equals(action)) {
               setStatus(PlaylistStatus.EXPANDING);
               // The shared playlist is read once into a local, so the whole expansion works from
               // one source even if another component replaces it meanwhile.
               final Playlist sourcePlaylist = currentPlaylist;
               Playlist list = null;
               String playlistId = null;
               boolean saveFlag = false;
               if(sourcePlaylist != null) {
                   playlistId = sourcePlaylist.id;
                   // Each extra names a string-array resource, and the four arrays are passed to
                   // addTracks side by side.
                   final int filesArrayResId = intent.getIntExtra(Audio243383_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                   final int titlesArrayResId = intent.getIntExtra(Audio243383_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                   final int descrsArrayResId = intent.getIntExtra(Audio243383_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                   final int typesArrayResId = intent.getIntExtra(Audio243383_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                   final String filename = intent.getStringExtra(Audio243383_PlaylistManager.EXTRA_FILENAME);
                   // Saving needs both the flag and a non-empty filename. A null filename passes
                   // this test, and savePlaylist then reports ERROR_SAVING.
                   saveFlag = !("".equals(filename)) && intent.getBooleanExtra(Audio243383_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                   if(this.cancelled) {
                       setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                       broadcastError(null, sourcePlaylist.id);
                       // Reported once: the checks below would report it again, or as an error.
                       return;
                   } else if(sourcePlaylist != null) {
                       Resources resources = this.getResources();
                       if(resources != null) {
                           // The expander starts with the source id and title and then copies the
                           // remaining metadata, so the built playlist keeps the source's
                           // identity.
                           expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                           if(expander != null) {
                               String[] filenamesArray = resources.getStringArray(filesArrayResId);
                               String[] titlesArray = resources.getStringArray(titlesArrayResId);
                               String[] descrsArray = resources.getStringArray(descrsArrayResId);
                               String[] typesArray = resources.getStringArray(typesArrayResId);
                               expander.annotation = sourcePlaylist.annotation;
                               expander.info = sourcePlaylist.info;
                               expander.creator = sourcePlaylist.creator;
                               expander.image = sourcePlaylist.image;                            
                               expander.ownerClassName = sourcePlaylist.ownerClassName;
                               list = expander.addTracks(
                                   filenamesArray,
                                   titlesArray, 
                                   descrsArray,
                                   typesArray
                               ).build();
                           }
                       }
                   }

                   // A cancel that arrives during addTracks shows up here through the expander,
                   // because the cancelled flag was checked only before expanding.
                   if(expander != null && expander.isCancelled()) {
                       setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                       broadcastError(null, playlistId);
                   } else if(list != null) {
                       setStatus(PlaylistStatus.EXPANDED);
                       if(list != null) {
                           Intent broadcast = new Intent();
                           broadcast.setAction(Audio243383_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                           broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                           // The expanded playlist replaces the shared one before the broadcast,
                           // which carries only its id.
                           currentPlaylist = list;
                           broadcast.putExtra(Audio243383_PlaylistManager.EXTRA_PLAYLIST_ID, list.id);
                           sendBroadcast(broadcast);
                       }
                       // The optional save runs after the EXPANDED broadcast, so the stored status
                       // then moves on to SAVING and then to SAVED or ERROR_SAVING.
                       if(saveFlag) {
                     	  savePlaylist(list, filename);
                       }
                   } else {
                       setStatus(PlaylistStatus.ERROR_EXPANDING);
                       broadcastError(null, playlistId);
                   }
               } else {
                   // There is no shared playlist to expand, so the error carries neither a
                   // filename nor an id.
                   setStatus(PlaylistStatus.ERROR_EXPANDING);
                   broadcastError(null, null);
               }
           } else if (Audio243383_PlaylistManager.ACTION_SAVE.equals(action)) {
               // savePlaylist sets SAVING again on valid input. Setting it here also marks the job
               // when that input is rejected.
               setStatus(PlaylistStatus.SAVING);
               savePlaylist(
                  Audio243383_PlaylistManager.currentPlaylist, 
                  intent.getStringExtra(Audio243383_PlaylistManager.EXTRA_FILENAME)
               );
           } else if (Audio243383_PlaylistManager.ACTION_CANCEL_TASKS.equals(action)) {
           }
       }
   }
	
	@Override
    public void onCreate() {
        super.onCreate();
    }
	
	@Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, because during a save it is the
        // object doing the write.
        if(status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = PlaylistLoader.PlaylistState.CANCELLED;
        }
        if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio243383_PlaylistManager.ACTION_CANCEL_TASKS.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.PlaylistState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// super.onStartCommand still queues the cancel intent, and onHandleIntent has no
				// work left for it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
