/*
 * requestFocus asks for lasting focus on one stream with this object as the system's focus
 * listener, abandonFocus returns it, and onAudioFocusChange maps the system's codes onto
 * Listener's two calls. Both requests give false when no AudioManager could be obtained.
 */
package com.cydaza.gallery.lagu.vespa;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives up audio focus for AudioService and tells it when focus comes and goes.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	/** Told when another app takes or gives back the focus. */
	interface Listener {
		void onGainedAudioFocus();

		void onLostAudioFocus(boolean canDuck);
	}

	private final AudioManager audioManager;
	private final Listener listener;

	AudioFocusHelper(Context context, Listener listener) {
		this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		this.listener = listener;
	}

	/** True when the focus is granted for the given stream. */
	public boolean requestFocus(int streamType) {
		return audioManager != null && audioManager.requestAudioFocus(this, streamType,
				AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public boolean abandonFocus() {
		return audioManager != null
				&& audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				listener.onGainedAudioFocus();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
			// Permanent and transient losses look the same to the listener (canDuck false). Only a
			// duckable loss passes true, and other codes, such as AUDIOFOCUS_GAIN_TRANSIENT, are
			// ignored.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				listener.onLostAudioFocus(false);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				listener.onLostAudioFocus(true);
				break;
			default:
				break;
		}
	}
}
