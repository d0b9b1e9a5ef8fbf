/*
 * Carries the listener counts, status, bitrate and song title of a stream, as delivered to
 * LoaderListener. parseStatusPage builds one by stripping HTML tags from the page and splitting
 * the remaining comma line. empty() returns one shared instance that callers compare by identity.
 */
package com.cydaza.gallery.lagu.vespa;

/**
 * What a track-info loader found out about a stream: its status (0 offline, 1 online), its listener counts,
 * its bitrate in kbit/s and the title of the song now on air. {@link #empty()} stands for "no stream
 * status" and is compared by identity.
 */
public class LoadResult {

	/**
	 * The single no-status value. Its fields are public, so writing to it would change every empty
	 * result.
	 */
	private static final LoadResult EMPTY = new LoadResult();

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String songTitle = "";

	public static LoadResult empty() {
		return EMPTY;
	}

	/** @return the song now on air, "" when unknown */
	public String getSongTitle() {
		return songTitle != null ? songTitle : "";
	}

	/**
	 * Reads a SHOUTcast status page ("7.html"): its body is one comma list of current listeners, stream
	 * status, peak listeners, maximum listeners, unique listeners, bitrate and song title, the title being the
	 * rest of the line (it may hold commas).
	 * @return the result, or null when the page is not in that form
	 */
	public static LoadResult parseStatusPage(String page) {
		if (page == null) {
			return null;
		}
		// (?s) lets a tag span line breaks; every tag is removed and the comma line remains.
		// Example: "<body>3,1,10,100,7,128,Artist - Song, Live</body>" becomes
		// "3,1,10,100,7,128,Artist - Song, Live".
		String body = page.replaceAll("(?s)<[^>]*>", "").trim();
		// The limit of 7 leaves later commas inside the title. In the example the title is "Artist
		// - Song, Live".
		String[] fields = body.split(",", 7);
		// The six numbers are required. Only the title may be missing, which gives "".
		if (fields.length < 6) {
			return null;
		}
		LoadResult result = new LoadResult();
		try {
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.status = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		result.songTitle = fields.length > 6 ? fields[6].trim() : "";
		return result;
	}
}
