package com.cydaza.gallery.lagu.vespa;

/**
 * Formats a playback position or duration for the time labels of the music controls.
 */
public class TimeFormat {

	/**
	 * @param millis a position or duration in milliseconds
	 * @return "m:ss" below an hour (e.g. "0:00", "3:07"), "h:mm:ss" from an hour on; a negative value gives "0:00"
	 */
	public static String format(int millis) {
		int seconds = millis > 0 ? millis / 1000 : 0;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds %= 60;
		if (hours > 0) {
			return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds);
	}
}
