/*
 * Repeats the task by reposting one Runnable to a main-looper Handler after each run, so every
 * call to the task happens on the main thread and a new run is scheduled only after the previous
 * one has finished.
 */
package com.cydaza.gallery.lagu.vespa;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second while started; the audio screens use it to make the
 * elapsed time blink while playback is paused.
 */
public class Blinker {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// The flag ends the chain when stop is called from inside the task, where
			// removeCallbacks has nothing queued yet to remove.
			if (running) {
				task.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	public Blinker(Runnable task) {
		this.task = task;
	}

	/** Starts the ticks; starting a running blinker changes nothing. */
	public void start() {
		if (!running) {
			running = true;
			// The first run comes one interval after start, not at once.
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	/** Stops the ticks; the task is not run again until the next start. */
	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
