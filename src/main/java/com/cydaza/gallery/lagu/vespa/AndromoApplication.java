/*
 * instance is set only in onCreate, so getInstance returns null until the application object has
 * been created; ActivityFallback and AudioCacheMap depend on it.
 */
package com.cydaza.gallery.lagu.vespa;

import android.app.Application;

/**
 * The application object. Keeps a static reference to itself for code that has no Context at hand.
 */
public class AndromoApplication extends Application {

	private static AndromoApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static AndromoApplication getInstance() {
		return instance;
	}
}
