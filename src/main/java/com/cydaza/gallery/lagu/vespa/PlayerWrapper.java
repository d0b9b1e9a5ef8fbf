/*
 * Wraps one MediaPlayer for the playback service and keeps a prepared flag. Its own prepared
 * listener sets the flag before calling the caller's listener, and release clears it. Callers set
 * a data source, call prepareAsync, and use start, pause and seekTo once prepared. Until then the
 * position and duration getters return -1, and isPlaying returns false. Completion and error
 * listeners go straight to the player.
 */
package com.cydaza.gallery.lagu.vespa;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;

/**
 * The player behind AudioService: a MediaPlayer that knows whether it is prepared, so position and
 * duration read -1 instead of failing, and that tells what the loaded source supports.
 */
public class PlayerWrapper {

	/** What a loaded source allows; a live stream has no duration and cannot seek. */
	public enum Capability {
		SEEK_TO
	}

	private final MediaPlayer player;
	private boolean prepared;

	PlayerWrapper(Context context, final MediaPlayer.OnPreparedListener preparedListener,
			MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnErrorListener errorListener) {
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Keeps the CPU awake while playing with the screen off.
		player.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Set before the caller's listener runs, so getDuration and supports already give
				// prepared values inside onPrepared.
				prepared = true;
				preparedListener.onPrepared(mp);
			}
		});
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
	}

	void setDataSource(AssetFileDescriptor fd) throws IOException {
		// The offset and length restrict playback to the asset's region of the file the descriptor
		// points into.
		player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
	}

	/** A file path or a URL. */
	void setDataSource(String path) throws IOException {
		player.setDataSource(path);
	}

	void prepareAsync() {
		player.prepareAsync();
	}

	boolean isPrepared() {
		return prepared;
	}

	public boolean supports(Capability capability) {
		switch (capability) {
			case SEEK_TO:
				// A source without a positive duration, such as a live stream, is not seekable
				// even once prepared.
				return prepared && player.getDuration() > 0;
			default:
				return false;
		}
	}

	void start() {
		player.start();
	}

	void pause() {
		player.pause();
	}

	public void seekTo(int msec) {
		player.seekTo(msec);
	}

	void setVolume(float volume) {
		player.setVolume(volume, volume);
	}

	boolean isPlaying() {
		// The flag is checked first, so the player itself is never asked before preparation or
		// after release.
		return prepared && player.isPlaying();
	}

	/** In ms, or -1 before the source is prepared. */
	int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** In ms, or -1 before the source is prepared or when the source has none (a live stream). */
	int getDuration() {
		if (!prepared) {
			return -1;
		}
		int duration = player.getDuration();
		// Zero and negative durations are both reported as -1.
		return duration > 0 ? duration : -1;
	}

	void release() {
		// Cleared first, so the getters return -1 afterwards instead of calling the released
		// player.
		prepared = false;
		player.release();
	}
}
