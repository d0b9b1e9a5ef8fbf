/*
 * Holds an audio screen's tracks in array order, the current item index and a separate shuffle
 * order. It moves through them according to the playlist and repeat modes. The order array maps
 * positions of play to item indexes and is read only in SHUFFLE mode. positionOf and indexAt
 * translate between positions and indexes, so moveToNext and moveToPrevious work the same in both
 * modes. PlaylistExpander builds a playlist off the UI thread from a screen's resource arrays,
 * expanding M3U entries. PlaylistLoader saves and restores it as JSON in private storage.
 */
package com.cydaza.gallery.lagu.vespa;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of an audio screen, the current track, and the shuffle and repeat modes. The list
 * keeps the order of the screen's arrays; shuffling changes only the order of play.
 */
public class Playlist {

    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * OFF stops at either end. ONE_TRACK repeats only when the player advances. ALL_TRACKS wraps
     * around at both ends.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum LoadMode {
        AUTOMATIC
    }

    /**
     * Who moves to the next track: the user, or the player at the end of a track.
     */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    /**
     * isSamePlaylist compares playlists by this value, and the constructor derives folder from it.
     */
    public String id;
    public String title;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    /**
     * The asset folder that asset tracks are relative to: the part of the id before its last '/'.
     */
    public String folder;
    public String ownerClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The player's state, as last handed over by the playback service. Never null.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Always kept in array order. The constructor stores the list it is given without copying,
     * which is why build hands in a fresh list.
     */
    private final List<AudioItem> items;
    /**
     * The order of play in SHUFFLE mode: position to item index.
     */
    private int[] order;
    /**
     * An index into items, not a position in the order of play. -1 means there is no current
     * track.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.folder = folderOf(id);
        this.items = items;
        // Starts as the identity, so positions equal indexes until shuffle runs. Its length always
        // equals the number of items.
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when an entry of the arrays is a playlist file that must be expanded into its tracks.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        // Each files entry is paired with the type at the same index. When the types array is
        // shorter, the type is null and the file name decides.
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayId);
        String[] files = res.getStringArray(filesArrayId);
        for (int i = 0; i < files.length; i++) {
            if (isPlaylistEntry(at(types, i), files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a playlist is handed to the player. The playlist keeps its own fields
     * consistent, so there is nothing left to check.
     */
    public static void validate() {
    }

    static boolean isPlaylistEntry(String type, String file) {
        // A PLAYLIST source from AudioItem.Source.of decides on its own. Otherwise the file
        // extension is checked.
        if (AudioItem.Source.of(type, file) == AudioItem.Source.PLAYLIST) {
            return true;
        }
        // The path is lower-cased and cut at '?'. Example: "radio/Live.M3U?x=1" is checked as
        // "radio/live.m3u".
        String path = file != null ? file.toLowerCase() : "";
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.endsWith(".m3u") || path.endsWith(".m3u8");
    }

    static String folderOf(String id) {
        int slash = id != null ? id.lastIndexOf('/') : -1;
        // Example: "audio/rock/list" gives "audio/rock". A null id, an id without a slash, or one
        // whose only slash is first, like "/a", gives "".
        return slash > 0 ? id.substring(0, slash) : "";
    }

    private static String at(String[] values, int i) {
        // Entries missing from a shorter or null array read as null. Only the files array sets the
        // count.
        return values != null && i < values.length ? values[i] : null;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the item, or null for an index out of range
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * @return the current index, or -1 when there is none
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range, other than -1, is ignored.
     */
    public void setCurrentIndex(int index) {
        // -1 clears the current track. Any other out-of-range value leaves the current track as it
        // was.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameItem. When a track appears twice, the first match wins.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Compares uri strings exactly. Items without a uri are skipped, and a null argument
            // finds nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist of the same screen, whatever its tracks are now.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Same tracks in the same order of play.
     */
    public boolean hasSameTracks(Playlist other) {
        // The order arrays are compared whatever the mode. The same tracks in a different shuffle
        // therefore differ, as does a playlist shuffled once and switched back to SEQUENTIAL.
        if (other == null || other.size() != size() || !Arrays.equals(order, other.order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Equal in everything a saved playlist keeps: id, texts, modes, current track and tracks.
     */
    public boolean matches(Playlist other) {
        // playerState is neither compared here nor saved by PlaylistLoader.
        if (other == null || !TextUtils.equals(id, other.id) || !TextUtils.equals(title, other.title)
                || !TextUtils.equals(creator, other.creator) || !TextUtils.equals(info, other.info)
                || !TextUtils.equals(annotation, other.annotation) || !TextUtils.equals(image, other.image)
                || !TextUtils.equals(folder, other.folder) || !TextUtils.equals(ownerClassName, other.ownerClassName)
                || loadMode != other.loadMode || playlistMode != other.playlistMode || repeatMode != other.repeatMode
                || currentIndex != other.currentIndex || !hasSameTracks(other)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // hasSameTracks only checks identity. This loop also compares each pair's content with
            // sameContent.
            if (!items.get(i).sameContent(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new order of play. The current track comes first, so the others follow it.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        // Collections.shuffle uses its default random source, so each call gives a new order.
        Collections.shuffle(indexes);
        // Example: with items 0 to 4 and current index 2, a shuffled list [3,0,2,4,1] becomes
        // [2,3,0,4,1]. With no current track the random order stands.
        if (isValidIndex(currentIndex)) {
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        // The list has exactly order.length entries, so it fills the array. Only order changes;
        // items and currentIndex stay the same.
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    private int positionOf(int index) {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            // In SEQUENTIAL mode the position is the index. An invalid index, including -1, gives
            // -1.
            return isValidIndex(index) ? index : -1;
        }
        // Linear search for the position that holds the index. An index not found, such as -1,
        // gives -1.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        // The position must lie in 0..size-1. In SEQUENTIAL mode it is returned unchanged.
        return playlistMode == PlaylistMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves to the next track in the order of play. At the end of a track, ONE_TRACK stays on it.
     * Past the last track ALL_TRACKS starts again from the first; otherwise nothing moves.
     *
     * @return false when there is no next track
     */
    public boolean moveToNext(AdvanceMode advanceMode) {
        if (items.isEmpty()) {
            return false;
        }
        // Only an automatic advance repeats the track. A user's "next" still moves on in ONE_TRACK
        // mode.
        if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track positionOf gives -1, so the move goes to position 0, the first in
        // the order of play.
        int position = positionOf(currentIndex) + 1;
        // Example: with 3 tracks and the current one at position 2, position 3 returns false and
        // leaves the index unless ALL_TRACKS wraps to 0.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // Converted back to an item index, so currentIndex always indexes items.
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in the order of play. Before the first track ALL_TRACKS goes
     * to the last; otherwise nothing moves. With no current track it goes to the first.
     *
     * @return false when there is no previous track
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex);
        // With no current track, the move goes to the first track in the order of play, not the
        // last.
        if (position == -1) {
            position = 0;
        } else if (--position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Builds a playlist: its id, texts and modes, and its tracks from a screen's four arrays,
     * with each playlist file (M3U, an asset or at a URL) replaced by the tracks it lists.
     * Expansion reads files and the network, so it runs off the UI thread, and can be cancelled.
     */
    public static class PlaylistExpander {
        /**
         * addTracks moves PENDING to RUNNING to FINISHED. cancel sets CANCELLED, which addTracks
         * checks before, during and after its loop.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int FINISHED = 2;
        private static final int CANCELLED = 3;

        public String id;
        public String title;
        public String creator;
        public String info;
        public String annotation;
        public String image;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final Context context;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * volatile because cancel is meant to be called from a thread other than the one that is
         * expanding.
         */
        private volatile int state = PENDING;
        /**
         * Set when any playlist file cannot be read. build then returns null, although the other
         * tracks were added.
         */
        private volatile boolean failed;
        /**
         * The web connection being read, so cancel can disconnect it to end a blocked read. It is
         * null while no web playlist is open.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            Context app = context.getApplicationContext();
            // Keeps the application context when there is one, otherwise the context that was
            // given.
            this.context = app != null ? app : context;
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
            this.context = AndromoApplication.getInstance();
        }

        public PlaylistExpander readResources(Context context, int filesArrayId, int titlesArrayId,
                                              int descriptionsArrayId, int typesArrayId) {
            Resources res = context.getResources();
            // The four arrays are parallel and matched by index. The files array sets the count.
            return addTracks(res.getStringArray(filesArrayId), res.getStringArray(titlesArrayId),
                    res.getStringArray(descriptionsArrayId), res.getStringArray(typesArrayId));
        }

        /**
         * Adds one track per entry of the parallel arrays; a playlist file adds the tracks it
         * lists, titled by its #EXTINF lines (or their file names) and described by its entry.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled expander adds nothing. Later calls append more entries, and each one
            // ends in FINISHED.
            if (state == CANCELLED) {
                return this;
            }
            state = RUNNING;
            // Stops between entries once cancel is called. Tracks added so far stay, but build
            // returns null.
            for (int i = 0; i < files.length && state != CANCELLED; i++) {
                String file = files[i];
                String type = at(types, i);
                if (isPlaylistEntry(type, file)) {
                    // Every track of the expanded file gets this entry's description. The entry's
                    // own title is not used.
                    expand(file, at(descriptions, i));
                } else {
                    tracks.add(new AudioItem(file, at(titles, i), at(descriptions, i), AudioItem.Source.of(type, file)));
                }
            }
            if (state != CANCELLED) {
                state = FINISHED;
            }
            return this;
        }

        private void expand(String file, String description) {
            InputStream in = null;
            try {
                if (AudioItem.isWebUrl(file)) {
                    HttpURLConnection conn = (HttpURLConnection) new URL(file).openConnection();
                    // 15-second limits for connecting and for each read, so a stalled server ends
                    // in an IOException that marks the expander failed.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    // Published before the state check. A cancel after this point can disconnect
                    // the connection, and a cancel just before it is caught by the check.
                    connection = conn;
                    if (state == CANCELLED) {
                        return;
                    }
                    // getResponseCode sends the request. Any status but 200 becomes an
                    // IOException, which the catch below turns into failure.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + conn.getResponseCode() + " for " + file);
                    }
                    in = conn.getInputStream();
                } else {
                    // Asset playlists are resolved relative to the folder of the expander's id.
                    // Example: id "audio/rock/list" and file "set.m3u" open "audio/rock/set.m3u".
                    String folder = folderOf(id);
                    in = context.getAssets().open(folder.length() > 0 ? folder + "/" + file : file);
                }
                readM3u(in, file, description);
            } catch (IOException e) {
                // Errors after a cancel are expected, because the disconnect breaks the read. They
                // do not mark the expander failed.
                if (state != CANCELLED) {
                    e.printStackTrace();
                    failed = true;
                }
            } catch (RuntimeException e) {
                // cancel() disconnects from another thread, which the JDK may report here unchecked
                if (state != CANCELLED) {
                    throw e;
                }
            } finally {
                // Cleared so that a later cancel does not disconnect a connection that is already
                // finished.
                connection = null;
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        private void readM3u(InputStream in, String file, String description) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            boolean remote = AudioItem.isWebUrl(file);
            // The directory part of the playlist's own path, with its trailing slash, or "" when
            // there is none. Example: "lists/set.m3u" gives "lists/", and a relative entry "a.mp3"
            // becomes "lists/a.mp3".
            String dir = file.substring(0, file.lastIndexOf('/') + 1);
            String entryTitle = null;
            boolean endless = false;
            String line;
            while ((line = reader.readLine()) != null && state != CANCELLED) {
                // Removes a byte-order mark, which a UTF-8 file may start with, so that its first
                // "#EXTINF:" still matches.
                line = line.replace("\uFEFF", "").trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // Takes the text after the 8-character "#EXTINF:" up to the first comma, then
                    // its first word, since attributes may follow it. Example: "#EXTINF:-1
                    // x=1,Radio One" gives duration "-1" and title "Radio One".
                    String duration = (comma > 0 ? line.substring(8, comma) : line.substring(8)).trim().split("\\s")[0];
                    // A negative duration marks an endless entry, which makes a web track a STREAM
                    // rather than a FILE.
                    endless = duration.startsWith("-");
                    entryTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    String uri;
                    AudioItem.Source source;
                    // In a web playlist every entry is resolved against the playlist's URL, so
                    // relative entries point to the same server. In an asset playlist only full
                    // web URLs become web tracks.
                    if (AudioItem.isWebUrl(line) || remote) {
                        uri = remote ? new URL(new URL(file), line).toString() : line;
                        source = endless ? AudioItem.Source.STREAM : AudioItem.Source.FILE;
                    } else {
                        uri = dir + line;
                        source = AudioItem.Source.ASSET;
                    }
                    // Without an #EXTINF title, the track takes the last path segment of its line
                    // as its name.
                    String name = TextUtils.isEmpty(entryTitle) ? line.substring(line.lastIndexOf('/') + 1) : entryTitle;
                    tracks.add(new AudioItem(uri, name, description, source));
                    // Reset after each track, so an #EXTINF line applies only to the entry right
                    // after it.
                    entryTitle = null;
                    endless = false;
                }
            }
        }

        /**
         * @return the playlist, or null when expansion was cancelled or a playlist file could
         * not be read
         */
        public Playlist build() {
            // One unreadable playlist file fails the whole build, not only its own entries.
            if (state == CANCELLED || failed) {
                return null;
            }
            // Copies the tracks, so later addTracks calls do not change a playlist that was
            // already built.
            Playlist playlist = new Playlist(id, new ArrayList<AudioItem>(tracks));
            playlist.title = title;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.ownerClassName = ownerClassName;
            playlist.loadMode = loadMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            // Shuffles while currentIndex is still -1, so no track is forced to the front.
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            // The current track is the first in the order of play: index 0 in SEQUENTIAL mode,
            // order[0] in SHUFFLE mode, or -1 when there are no tracks.
            playlist.currentIndex = playlist.size() > 0 ? playlist.indexAt(0) : -1;
            return playlist;
        }

        public void cancel() {
            // The state is set before disconnecting. The expanding thread then sees CANCELLED when
            // its read fails and does not mark itself failed.
            state = CANCELLED;
            // Read once into a local, because expand may clear the field at the same time.
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == CANCELLED;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isPending() {
            return state == PENDING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's private storage, with the time
     * it was saved.
     */
    public static class PlaylistLoader {
        public enum PlaylistState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * open and write move PENDING to RUNNING, then to FINISHED or FAILED. CANCELLED can only
         * be set from outside through this public field, and start and finish never leave it.
         */
        public volatile PlaylistState state = PlaylistState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * The playlist passed to the constructor for saving, or the last one read successfully by
         * open.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads a saved playlist.
         *
         * @throws java.io.FileNotFoundException when no such file was saved
         * @throws IOException when it cannot be read or is not a saved playlist
         */
        public void open(Context context, String filename) throws IOException {
            // A cancelled loader returns without reading and without throwing. readPlaylist then
            // gives null.
            if (!start()) {
                return;
            }
            try {
                InputStream in = context.openFileInput(filename);
                String text;
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    // Cancellation is checked between 8 KB reads. A partly read text is dropped
                    // below.
                    while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                        out.write(buffer, 0, n);
                    }
                    text = out.toString("UTF-8");
                } finally {
                    in.close();
                }
                // Returns with the state still CANCELLED and the earlier playlist untouched.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                Playlist result = fromJson(json);
                // Both fields are assigned only after parsing succeeds, so a bad file leaves the
                // timestamp and playlist as they were.
                timestamp = json.getLong("timestamp");
                playlist = result;
                finish(PlaylistState.FINISHED);
            } catch (JSONException e) {
                // Any JSON mismatch, including an unknown mode or an order of the wrong length, is
                // reported as an IOException with the cause attached.
                finish(PlaylistState.FAILED);
                throw new IOException("Not a saved playlist: " + filename, e);
            } catch (IOException e) {
                finish(PlaylistState.FAILED);
                throw e;
            }
        }

        /**
         * @return the playlist read by open, or null if none was read
         */
        public Playlist readPlaylist(Context context) {
            // Requires FINISHED, so after a successful write this returns the playlist that was
            // saved.
            return state == PlaylistState.FINISHED ? playlist : null;
        }

        /**
         * Saves the playlist with the current time.
         */
        public void write(Context context, String filename) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            // Unlike open, a cancelled write throws, so a caller cannot take it for a completed
            // save.
            if (!start()) {
                throw new IOException("Cancelled");
            }
            try {
                long now = System.currentTimeMillis();
                byte[] data = toJson(playlist, now).toString().getBytes("UTF-8");
                // Writes under getFilesDir, where openFileInput reads, so open finds the file by
                // the same name. An existing file is overwritten.
                FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                // Set only once the bytes have been written and the file closed.
                timestamp = now;
                finish(PlaylistState.FINISHED);
            } catch (JSONException e) {
                finish(PlaylistState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(PlaylistState.FAILED);
                throw e;
            }
        }

        /**
         * Synchronized together with finish, so their check-and-set steps do not interleave.
         */
        private synchronized boolean start() {
            if (state == PlaylistState.CANCELLED) {
                return false;
            }
            state = PlaylistState.RUNNING;
            return true;
        }

        private synchronized void finish(PlaylistState end) {
            // A cancel that arrived during the work takes precedence over the outcome.
            if (state != PlaylistState.CANCELLED) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == PlaylistState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistState.FAILED;
        }

        public boolean isRunning() {
            return state == PlaylistState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistState.PENDING;
        }

        /**
         * Writes every field that matches compares, plus the shuffle order, so the order of play
         * survives a restart. JSONObject.put drops keys with null values, which is why text
         * returns null for absent keys.
         */
        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("creator", p.creator);
            json.put("info", p.info);
            json.put("annotation", p.annotation);
            json.put("image", p.image);
            json.put("folder", p.folder);
            json.put("ownerClassName", p.ownerClassName);
            json.put("loadMode", p.loadMode != null ? p.loadMode.name() : null);
            json.put("playlistMode", p.playlistMode != null ? p.playlistMode.name() : null);
            json.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
            // Saved as an item index, consistent with the order array below.
            json.put("currentIndex", p.currentIndex);
            JSONArray order = new JSONArray();
            for (int index : p.order) {
                order.put(index);
            }
            json.put("order", order);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("source", item.source != null ? item.source.name() : null);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("albumArtist", item.albumArtist);
                track.put("year", item.year);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static String text(JSONObject json, String name) {
            // An absent key reads back as null rather than "", so null fields stay null after a
            // save and restore.
            return json.has(name) ? json.optString(name) : null;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                String source = text(track, "source");
                AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
                        source != null ? AudioItem.Source.valueOf(source) : null);
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.albumArtist = text(track, "albumArtist");
                item.year = text(track, "year");
                items.add(item);
            }
            // The constructor derives folder from the id. A saved folder, when present, replaces
            // it below.
            Playlist p = new Playlist(text(json, "id"), items);
            p.title = text(json, "title");
            p.creator = text(json, "creator");
            p.info = text(json, "info");
            p.annotation = text(json, "annotation");
            p.image = text(json, "image");
            if (json.has("folder")) {
                p.folder = json.getString("folder");
            }
            p.ownerClassName = text(json, "ownerClassName");
            try {
                if (json.has("loadMode")) {
                    p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                }
                if (json.has("playlistMode")) {
                    p.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                }
                if (json.has("repeatMode")) {
                    p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                }
            } catch (IllegalArgumentException e) {
                // Converted to a JSONException, so open reports an unknown mode as a bad file.
                throw new JSONException("Unknown mode: " + e.getMessage());
            }
            JSONArray order = json.getJSONArray("order");
            // p.order was sized from the tracks, so an order array with more or fewer entries is
            // rejected.
            if (order.length() != items.size()) {
                throw new JSONException("Order does not fit the tracks");
            }
            for (int i = 0; i < order.length(); i++) {
                p.order[i] = order.getInt(i);
            }
            // setCurrentIndex ignores an out-of-range value and leaves -1, so a saved index beyond
            // the tracks gives no current track.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }
    }
}
