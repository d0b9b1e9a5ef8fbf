/*
 * Runs playlist loading, saving and expanding as queued background work, handling one request at a
 * time on the service's worker thread and reporting each outcome as a broadcast. Each step writes
 * a PlaylistStatus both to a field and to private SharedPreferences, so other components can poll
 * progress through the static getStatus helpers. The static currentPlaylist is shared state: a
 * successful load or expansion replaces it, and SAVE and EXPAND read it, so one of those or
 * setCurrentPlaylist must come first. A CANCEL request is acted on in onStartCommand, before
 * queueing, by setting volatile flags that the worker thread checks after its step.
 */
package com.cydaza.gallery.lagu.vespa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243389_PlaylistManager extends IntentService
{
    private static final String ACTION_BASE = "com.cydaza.gallery.lagu.vespa.Audio243389.PlaylistManager";
    private static final String ACTION_BASE_BROADCAST = ACTION_BASE + ".broadcast";
    private static final String SHARED_PREFS_NAME = ACTION_BASE;
    private static final String EXTRA_BASE = "com.cydaza.gallery.lagu.vespa.PlaylistManager";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening to long. It is
     * used when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24*60*60*1000; // 24 hours

    private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_BASE_BROADCAST + ".PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE_BROADCAST + ".PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_BASE_BROADCAST + ".PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE_BROADCAST + ".PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = ACTION_BASE_BROADCAST + ".ERROR";

    private static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";

    private static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives this service instance, which stops after its queue drains,
     * and can be read by callers through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These three fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread. loader and expander point at whichever job
     * ran last, so a cancel reaches it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Holds the latest status for this instance; broadcastError and broadcastPlaylistNotLoaded put
     * its name into their intents, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so a later getStatus call from another component sees
        // this value as soon as the method returns.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored text is an enum name written by
     * setStatus and is parsed back with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio243389_PlaylistManager() {
        super("Audio243389_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a cancel can land
        // while an earlier intent is still being handled. The CANCEL intent is still passed to
        // super below and is queued, but onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.PlaylistState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() lets the service stop once the queue is drained; the running job still
            // has to notice the cancelled state on its own.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                // An empty or missing filename is reported as ERROR_LOADING without touching the
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any one of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even if a playlist was read. When none is set, a null playlist means stale,
                    // missing or failed, and the status set in loadPlaylist goes out with the
                    // not-loaded broadcast.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else { // operation cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at the time this intent is handled, not when
                // it was sent.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing; this is handled in onStartCommand
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that a later change to the static field can't switch
                // playlists partway through the expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    Playlist expandedPlaylist = null;
                    final String currentPlaylistId = sourcePlaylist.id;

                    // A missing extra gives resource ID 0. Each of the four IDs must name a string
                    // array, since Resources.getStringArray throws NotFoundException for an ID it
                    // can't resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0x0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0x0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0x0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0x0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save needs the flag to be set and a filename that isn't empty. A null
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        // Reported once: the checks below would report it again, or as an error.
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new builder is stored in the field before its work begins, so a
                            // cancel arriving during addTracks reaches this expander. The id,
                            // title and metadata are carried over from the source playlist.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.annotation = sourcePlaylist.annotation;
                                expander.creator = sourcePlaylist.creator;
                                expander.info = sourcePlaylist.info;
                                expander.image = sourcePlaylist.image;
                                expander.ownerClassName = sourcePlaylist.ownerClassName;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins over a result: if the expander was cancelled, a built
                    // playlist is dropped and CANCELLED_EXPANDING is reported with the source ID.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // Status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING,
                        // and a saved broadcast follows the expanded one.
                        if (save) {
                            // after expanding, save the Playlist and update status
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // No current playlist to expand, so the error carries neither filename nor ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
        }
    }

    /**
     * Load a {@link Playlist} if the number of milliseconds that have elapsed 
     * since the time when the {@link Playlist} was saved is between <code>0</code>
     * and <code>maxAgeMillisecs</code>, inclusive. A non-positive
     * <code>maxAgeMillisecs</code> accepts a {@link Playlist} of any age.
     * 
     * @param filename - the name of the {@link Playlist} file to load.
     * @param maxAgeMillisecs - the maximum number of milliseconds before a 
     * {@link Playlist} that was saved is considered stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open() so that slow file access does not add to the
                // measured age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled loader returns null while the status is still LOADING, and
                // onHandleIntent then sets CANCELLED_LOADING. A failed loader returns null with
                // ERROR_LOADING already set.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }

                // Example: with a max age of 86,400,000 and a save made 90,000,000 ms ago, the
                // playlist is STALE. A timestamp later than now gives a negative age and is also
                // STALE. A max age of 0 or less skips the test entirely.
                final long elapsedSinceSaved = (now - loader.timestamp);
                if (maxAgeMillisecs > 0L && (elapsedSinceSaved < 0L || elapsedSinceSaved > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    // playlist is stale
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Make the loaded {@link Playlist} the current one and broadcast that it
     * was loaded.
     * 
     * @param filename
     * @param playlist
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is set before sending, so receivers calling getCurrentPlaylist
            // see it; the intent itself carries only the filename.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }

    /**
     * Broadcast an intent to indicate the {@link Playlist} was not loaded.
     * 
     * @param filename - The name of the file that was not loaded.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Save the specified {@link Playlist} to the specified file.
     * 
     * @param playlist
     * @param filename
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader with one wrapping the playlist points a later cancel at this
            // write rather than at an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    // SAVED is set only after write() returns without throwing; an IOException
                    // leads to ERROR_SAVING and an error broadcast instead.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Make the expanded {@link Playlist} the current one and broadcast its ID.
     * 
     * @param playlist - the expanded {@link Playlist}.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist becomes current before receivers are told;
            // only its ID is sent.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            sendBroadcast(intent);
        }
    }

    /**
     * Broadcast an intent indicating that an error occurred, with the current
     * status and, when they are not <code>null</code>, the filename and the
     * playlist ID.
     * 
     * @param filename - the filename passed in with the intent.
     * @param playlistId - the ID of the {@link Playlist} concerned.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is sent, so every caller sets the status first and
        // the status names the kind of failure or cancellation.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled, except while the status
        // is SAVING, so a write in progress is allowed to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.PlaylistState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
