/*
 * Maps each audio uri to a CacheItem with its path, cached flag, status, progress and length, and
 * answers the CacheStore calls from that table. The same fields travel two ways, writeTo/readFrom
 * for the index file and writeToParcel/CREATOR for intents, each keeping insertion order. Download
 * names come from the uri and sit under getDirectory, which needs AndromoApplication to have been
 * created.
 */
package com.cydaza.gallery.lagu.vespa;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index, kept in memory by AudioCacheService. It is Parcelable so that it can
 * travel to AudioCacheSaver and back from AudioCacheLoader, which write and read it with writeTo
 * and readFrom. Setting anything on an unknown uri creates its entry.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * LinkedHashMap keeps the order in which uris were first set; both writers follow that order
	 * and both readers rebuild it.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	/**
	 * One listener at a time: setListener replaces it and null silences it. It is never written
	 * out, so a map read back from a file or a parcel starts without one.
	 */
	private Listener listener;

	public AudioCacheMap() {
	}

	/**
	 * The queries use items.get instead, so asking about a uri never adds it; only the setters and
	 * the readers do.
	 */
	private CacheItem itemFor(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * An unknown uri gives neutral answers: false, Status.NONE, CacheItem.empty() or an empty
	 * path.
	 */
	@Override
	public boolean contains(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.cached;
	}

	@Override
	public CacheItem.Status getStatus(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.status : CacheItem.Status.NONE;
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getPath(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.path : "";
	}

	/**
	 * The name the file of uri gets in the cache folder: its last path segment, kept to safe
	 * characters, after the hash of the whole uri so that files of the same name from different
	 * places do not meet.
	 */
	@Override
	public String getFileName(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null) {
			name = "";
		}
		// For example, a uri ending in /My%20Song!.mp3 has the decoded segment My Song!.mp3 and
		// gives the hex hashCode, an underscore, then My_Song_.mp3. A uri with no path gives the
		// hex and the underscore alone.
		return Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/** A download of uri goes to this path in the cache folder, and the file stays there. */
	@Override
	public String getTempPath(String uri) {
		return new File(getDirectory(), getFileName(uri)).getPath();
	}

	/**
	 * The "audio" folder of the app's external cache folder, or of its internal one when there
	 * is no external storage. Worked out on each call, as the map is made before a Context exists.
	 */
	@Override
	public String getDirectory() {
		Context context = AndromoApplication.getInstance();
		File base = context.getExternalCacheDir();
		if (base == null) {
			base = context.getCacheDir();
		}
		return new File(base, "audio").getPath();
	}

	@Override
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String uri, int progress) {
		itemFor(uri).progress = progress;
	}

	@Override
	public void setStatus(String uri, int length, CacheItem.Status status) {
		itemFor(uri).length = length;
		setStatus(uri, status);
	}

	/** The listener hears of the new status when it differs from the old one. */
	@Override
	public void setStatus(String uri, CacheItem.Status status) {
		// itemFor runs before the comparison, so even an unchanged status on a new uri adds its
		// entry.
		CacheItem item = itemFor(uri);
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(uri, status);
			}
		}
	}

	@Override
	public void setPath(String uri, String path) {
		itemFor(uri).path = path;
	}

	@Override
	public void setCached(String uri, boolean cached) {
		itemFor(uri).cached = cached;
	}

	/** Writes the entries (not the listener) for readFrom. */
	void writeTo(DataOutputStream out) throws IOException {
		// The file holds an int count, then uri, path, cached, status name, progress and length
		// for each entry; readFrom reads the same order, so the two change together. Key, path and
		// status must be non-null for writeUTF and name().
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeBoolean(item.cached);
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
			out.writeInt(item.length);
		}
	}

	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A count of 0 or less gives an empty map; a uri seen twice updates one entry, so its
		// later values win.
		for (int i = in.readInt(); i > 0; i--) {
			CacheItem item = map.itemFor(in.readUTF());
			item.path = in.readUTF();
			item.cached = in.readBoolean();
			// A name Status does not have throws IllegalArgumentException, which AudioCacheLoader
			// catches and reports as ERROR.
			item.status = CacheItem.Status.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.length = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as writeTo, with cached sent as 1 or 0; createFromParcel must read in exactly
		// this order.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.path);
			dest.writeInt(item.cached ? 1 : 0);
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			dest.writeInt(item.length);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			for (int i = source.readInt(); i > 0; i--) {
				CacheItem item = map.itemFor(source.readString());
				item.path = source.readString();
				item.cached = source.readInt() != 0;
				item.status = CacheItem.Status.valueOf(source.readString());
				item.progress = source.readInt();
				item.length = source.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
