/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by each intent's action, and reports results as broadcasts. Each step records
 * a PlaylistStatus in a volatile field and in private SharedPreferences under "STATUS". Other
 * components can read that status through the static readStatus helpers without binding to the
 * service. The loaded or expanded playlist is held in a static field shared by every instance: a
 * load or expand replaces it, and a save reads from it. Cancel intents are handled in
 * onStartCommand on the main thread, so they can flag the loader and expander while worker-thread
 * work is still in progress.
 */
package com.cydaza.gallery.lagu.vespa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for managing playlist loading, saving, and expansion off the UI thread.
 * <p/>
 * Intents received are:
 * <p/>
 * <ul>
 *   <li>ACTION - Cancel loading, saving, or expanding (CANCEL)</li>
 *   <li>ACTION - Load a saved playlist with a max age for the saved file (FILENAME, MAX_AGE_MILLISECS)</li>
 *   <li>ACTION - Expand the current playlist and optionally save it (FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID, FILENAME, SAVE_AFTER_EXPANDING)</li>
 *   <li>ACTION - Save a playlist (FILENAME)</li>
 * </ul>
 * <p/>
 * Last known status and playlist stuff is broadcast by Broadcast actions:
 * <p/>
 * <ul>
 *   <li>BROADCAST - Error (STATUS, FILENAME, PLAYLIST_ID)</li>
 *   <li>BROADCAST - Playlist not loaded (STATUS, FILENAME)</li>
 *   <li>BROADCAST - Playlist loaded (FILENAME)</li>
 *   <li>BROADCAST - Playlist expanded (PLAYLIST_ID)</li>
 *   <li>BROADCAST - Playlist saved (FILENAME)</li>
 * </ul>
 * <p/>
 * Status is recorded in SharedPreferences using STATUS key
 */
public class Audio243387_PlaylistManager extends IntentService {
    /**
     * Action strings compared in onStartCommand and onHandleIntent; a sender must set one of these
     * as the intent action.
     */
    public static final String ACTION_CANCEL = "com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager.action.SAVE";

    /**
     * Broadcast actions sent by this service; every broadcast also adds CATEGORY_DEFAULT, so
     * receiver filters need to match that category.
     */
    public static final String BROADCAST_ERROR = "com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys read from incoming intents and put on outgoing broadcasts; the four resource-id
     * extras are read with a default of 0 when absent.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Read as a long; when absent, onHandleIntent uses one day, and a value of zero or less turns
     * off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Shared across all instances.
     */
    private static Playlist currentPlaylist;
    /**
     * Instance of loader, if present.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Instance of expander, if present.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last known status. This is also persisted in SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Whether to cancel all operations.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to the superclass is used for the worker thread that IntentService creates.
     */
    public Audio243387_PlaylistManager() {
        super("Audio243387_PlaylistManager");
    }

    /**
     * Returns the current playlist.
     *
     * @return Playlist or null if not set.
     */
    static Playlist getCurrentPlaylist() {
        // Holds whatever the last successful load or expand stored, or what setCurrentPlaylist
        // assigned last.
        return currentPlaylist;
    }

    /**
     * Returns the last known status.
     *
     * @param context ContextWrapper
     * @return PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that setStatus writes; if the names here and there differ,
        // readers always see UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
            // name; setStatus only writes name() values, so anything it writes reads back.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the current playlist.
     *
     * @param value Playlist
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Returns whether expanding playlist.
     *
     * @param context ContextWrapper
     * @return boolean
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the field, so it works from any ContextWrapper
        // without an instance of the service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether loading or expanding playlist.
     *
     * @param context ContextWrapper
     * @return boolean
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether saving or expanding playlist.
     *
     * @param context ContextWrapper
     * @return boolean
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Loads a saved playlist, unless the saved file is older than the given max age.
     *
     * @param key        String key
     * @param maxAgeMSec long
     * @return Playlist
     */
    private Playlist loadPlaylist(String key, long maxAgeMSec) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is captured before open(), and the age is this time minus
                // loader.timestamp, so the time spent opening does not count toward the age.
                long time = System.currentTimeMillis();
                loader.open(this, key);
                // Checking cancellation first means a cancel that arrives during open() skips
                // reading the playlist body.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = time - loader.timestamp;
                    // Zero or a negative max age accepts any age; otherwise the age must lie
                    // between 0 and maxAgeMSec. Example: max 86400000 and age 90000000 gives STALE
                    // with a null result, and a negative age from a future timestamp is also
                    // stale.
                    if (maxAgeMSec <= 0L || age >= 0L && age <= maxAgeMSec) {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null unless the file was fresh and read. If open() was cancelled, status is left at
        // LOADING.
        return result;
    }

    /**
     * Saves a playlist.
     *
     * @param playlist Playlist to save
     * @param key      String key
     */
    private void savePlaylist(Playlist playlist, String key) {
        // A null playlist or a null or empty key skips the write and falls through to ERROR_SAVING
        // and an error broadcast.
        if (playlist != null && key != null && !"".equals(key)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel that arrives now targets this save's loader,
            // while onDestroy leaves it alone as long as the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.write(this, key);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, key);
                sendBroadcast(intent);
                // Returning here keeps the success path away from the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached both for invalid arguments and for a write IOException; the broadcast carries
        // ERROR_SAVING, plus the key when it is non-null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(key, null);
    }

    /**
     * Saves the last known status to SharedPreferences.
     *
     * @param newStatus PlaylistStatus
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set before the preferences are written because broadcastError reads the
        // field, so an error broadcast carries the new status.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously on the calling thread, so the persisted status is
                // already in place when the broadcast that follows it is sent.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a general error message.
     *
     * @param key        String key of playlist attempted
     * @param playlistId String id of current playlist currently used in expansion
     */
    private void broadcastError(String key, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Always includes the current status name, so a receiver can tell cancellation from
        // failure; filename and playlist id are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (key != null) {
            intent.putExtra(EXTRA_FILENAME, key);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach a load or
        // expand that is still running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag stays set for the life of this instance, so loads and expands still
                // queued on it are reported as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.PlaylistState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id asks to stop the service, after which onDestroy
                // runs.
                stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass, so it is queued like any other
        // intent, and onHandleIntent has no work for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled here, so the write is not interrupted by this
        // service being destroyed.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.PlaylistState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the key is checked, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String key;
                key = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMSec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (key != null && !"".equals(key)) {
                    Playlist playlist = loadPlaylist(key, maxAgeMSec);
                    // Cancellation is checked after loading, through the service flag and through
                    // the loader's and expander's own state. Any one of them turns the result into
                    // CANCELLED_LOADING even if a playlist was read, and that playlist is then not
                    // stored.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedSuccessIntent = new Intent();
                                loadedSuccessIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a successful load that was not cancelled replaces the
                                // shared playlist.
                                currentPlaylist = playlist;
                                loadedSuccessIntent.putExtra(EXTRA_FILENAME, key);
                                sendBroadcast(loadedSuccessIntent);
                            }
                        } else {
                            final Intent loadedErrorIntent = new Intent();
                            loadedErrorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadedErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason set by loadPlaylist: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING if open() was cancelled.
                            loadedErrorIntent.putExtra(EXTRA_STATUS, status.name());
                            loadedErrorIntent.putExtra(EXTRA_FILENAME, key);
                            sendBroadcast(loadedErrorIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(key, null);
                    }
                } else {
                    // Reached for a missing or empty filename; when the key is null, the error
                    // broadcast carries no filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(key, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static reference is read once, and that copy is used as the source for the
                // rest of the expansion.
                Playlist bundledPlaylist = currentPlaylist;
                if (bundledPlaylist != null) {
                    String bundledPlaylistId = bundledPlaylist.id;
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String key = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfter = false;
                    // Only an empty filename forces saveAfter off; with a null filename and the
                    // flag set, savePlaylist reports ERROR_SAVING after the expansion broadcast.
                    if (!"".equals(key)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, bundledPlaylist.id);
                        expandedPlaylist = null;
                        // Reported once: the checks below would report it again, or as an error.
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // A new expander is built for each request from the bundled playlist's
                            // id and title, and it is kept in the field so onStartCommand and
                            // onDestroy can cancel it.
                            expander = new Playlist.PlaylistExpander(bundledPlaylist.id, bundledPlaylist.title);
                            if (expander != null) {
                                String[] files;
                                String[] titles;
                                String[] descriptions;
                                String[] trackTypes;
                                // Each extra names a string-array resource, and the four arrays
                                // are passed together to addTracks.
                                files = res.getStringArray(files_res_id);
                                titles = res.getStringArray(titles_res_id);
                                descriptions = res.getStringArray(descriptions_res_id);
                                trackTypes = res.getStringArray(track_types_res_id);
                                // Metadata is copied from the bundled playlist so the built
                                // playlist carries it over.
                                expander.creator = bundledPlaylist.creator;
                                expander.info = bundledPlaylist.info;
                                expander.annotation = bundledPlaylist.annotation;
                                expander.image = bundledPlaylist.image;
                                expander.ownerClassName = bundledPlaylist.ownerClassName;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation reported by the expander takes precedence over a built result,
                    // so a playlist built after a cancel is discarded and the shared playlist is
                    // left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, bundledPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist is stored as the shared playlist before the
                            // broadcast is sent.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // Saving happens after EXPANDED has been broadcast, so the status then
                        // moves on to SAVING and finally to SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, key);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, bundledPlaylistId);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand, and the
                    // error broadcast carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and set again inside savePlaylist when its arguments are
                // valid; with no current playlist or no filename, the request ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String key = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, key);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }
}
