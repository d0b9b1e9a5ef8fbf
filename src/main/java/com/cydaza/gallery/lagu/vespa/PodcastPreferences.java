package com.cydaza.gallery.lagu.vespa;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The audio settings kept in the app's default preferences.
 */
public class PodcastPreferences {

	static final String PLAYER_TYPE = "PLAYER_TYPE";

	/** @return the player type stored under {@link #PLAYER_TYPE}, or STREAM when none or an unknown one is stored */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
		if (name != null) {
			for (PlayerType type : PlayerType.values()) {
				if (type.name().equals(name)) {
					return type;
				}
			}
		}
		return PlayerType.STREAM;
	}
}
