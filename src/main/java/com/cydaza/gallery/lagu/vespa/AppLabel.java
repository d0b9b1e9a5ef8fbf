/*
 * getLabelId reads labelRes from the application info, and getLabel resolves such an id with
 * getString; the second expects an id obtained from the first.
 */
package com.cydaza.gallery.lagu.vespa;

import android.content.Context;

/**
 * The app's label: its string resource id, and the text for an id.
 */
public class AppLabel {

	/** @return the string resource id of the app's label */
	public static int getLabelId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** @return the text of a label id from {@link #getLabelId} */
	public static String getLabel(Context context, int labelId) {
		return context.getString(labelId);
	}
}
