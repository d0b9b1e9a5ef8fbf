/*
 * Plain public fields: the constructor sets uri, title, description and source, and leaves artist,
 * album, albumArtist and year null. Source.of reads a types-array token with the uri as fallback,
 * and the is-methods derive from source and uri what can be done with the item. isSameItem,
 * areSame and sameContent give three strengths of equality, and the parcel carries every field,
 * with source as its constant name.
 */
package com.cydaza.gallery.lagu.vespa;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is (an asset name relative to the playlist's folder, or a
 * URL), what kind of source it is, and the texts shown for it.
 */
public class AudioItem implements Parcelable {

    /**
     * What an entry of a screen's track_types array says the entry is.
     */
    public enum Source {
        /** A file bundled under the playlist's asset folder. */
        ASSET("asset"),
        /** A remote file at a URL. */
        FILE("file"),
        /** A live stream at a URL. */
        STREAM("stream"),
        /** A playlist file (M3U), bundled or at a URL, that expansion turns into its tracks. */
        PLAYLIST("playlist");

        final String token;

        Source(String token) {
            this.token = token;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The source an entry of the types array names. An empty or unknown token falls back on
         * the uri: a web address is a remote file, anything else an asset.
         */
        static Source of(String token, String uri) {
            if (token != null) {
                String t = token.trim();
                for (Source source : values()) {
                    // Case and surrounding spaces are ignored, and either the word or the constant
                    // name matches, so " Stream " and "STREAM" both give STREAM.
                    if (source.token.equalsIgnoreCase(t) || source.name().equalsIgnoreCase(t)) {
                        return source;
                    }
                }
            }
            return isWebUrl(uri) ? FILE : ASSET;
        }
    }

    public String title;
    public String uri;
    public String artist;
    public String album;
    public String albumArtist;
    public String year;
    public String description;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        albumArtist = in.readString();
        year = in.readString();
        description = in.readString();
        String sourceName = in.readString();
        // valueOf takes the constant name that writeToParcel wrote, not the lowercase token, and
        // throws for a name Source lacks; a null name leaves source null.
        source = sourceName != null ? Source.valueOf(sourceName) : null;
    }

    /**
     * A placeholder that matches no real item.
     */
    public static AudioItem empty() {
        // Its empty uri makes isSameItem false against any item, even another empty one.
        return new AudioItem("", "", "", Source.FILE);
    }

    /**
     * Null-safe: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.isSameItem(b);
    }

    static boolean isWebUrl(String uri) {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * The same track: same location, same kind of source and same title.
     */
    public boolean isSameItem(AudioItem other) {
        // Tags and description are not compared, so a track with new tags is still the same item;
        // a null or empty uri never matches.
        return other != null && !TextUtils.isEmpty(uri) && uri.equals(other.uri)
                && source == other.source && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * A remote file, which can be downloaded into the cache. Assets and live streams cannot.
     */
    public boolean isDownloadable() {
        // For example, a FILE at "songs/a.mp3" and a STREAM at an https address are both not
        // downloadable.
        return source == Source.FILE && hasWebUrl();
    }

    /**
     * Whether the uri is a web address worth sharing.
     */
    public boolean hasWebUrl() {
        return source != Source.ASSET && isWebUrl(uri);
    }

    /**
     * Same fields, for a saved playlist read back.
     */
    boolean sameContent(AudioItem o) {
        // Unlike isSameItem, it compares every field and lets two null or two empty uris count as
        // equal.
        return o != null && TextUtils.equals(title, o.title) && TextUtils.equals(uri, o.uri)
                && TextUtils.equals(artist, o.artist) && TextUtils.equals(album, o.album)
                && TextUtils.equals(albumArtist, o.albumArtist) && TextUtils.equals(year, o.year)
                && TextUtils.equals(description, o.description) && source == o.source;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor exactly.
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(albumArtist);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(source != null ? source.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
