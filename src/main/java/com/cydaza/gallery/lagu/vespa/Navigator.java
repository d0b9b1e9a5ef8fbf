/*
 * Sends every screen change through one method, which starts the given intent from the given
 * activity.
 */
package com.cydaza.gallery.lagu.vespa;

import android.app.Activity;
import android.content.Intent;

/**
 * Moves from one screen of the app to another.
 */
public class Navigator {

	/** Starts the screen the intent names, from the given screen. */
	public static void start(Activity from, Intent intent) {
		from.startActivity(intent);
	}
}
