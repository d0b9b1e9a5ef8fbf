/*
 * Soundboard variant of AudioService that turns incoming intent actions into base-class playback
 * calls. onStartCommand compares each action with the getters' strings and three extra literals.
 * Playing again while already playing seeks to 0 first, so the clip restarts. onPrepared marks the
 * state Playing, sets the notification text and then plays. Audio focus is requested in
 * updatePlaybackState, and most lifecycle hooks are left empty.
 */
package com.cydaza.gallery.lagu.vespa;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * AudioService variant that handles the soundboard actions.
 */
public class SoundboardService extends AudioService {
	
	@Override
	final int getServiceType() {
		return 1;
	}

	@Override
	final int getMediaType() {
		return 2;
	}
	
	@Override
	public final String getPlayAction() {
		// These strings must match the actions of intents sent to this service, because
		// onStartCommand dispatches by comparing against them.
		return "com.cydaza.gallery.lagu.vespa.soundboard.action.PLAY";
	}
	
	@Override
	public final String getPauseAction() {
		return "com.cydaza.gallery.lagu.vespa.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction() {
		return "com.cydaza.gallery.lagu.vespa.soundboard.action.STOP";
	}
	
	@Override
	public final String getSkipAction() {
		return "com.cydaza.gallery.lagu.vespa.soundboard.action.SKIP";
	}
	
	@Override
	public final String getRewindAction() {
		return "com.cydaza.gallery.lagu.vespa.soundboard.action.REWIND";
	}			
		
	@Override
	protected final void onPlaybackStarted(String source, long position) {
		//not used
	}	
	
	@Override
	final void updatePlaybackState() {
		// A failed request or a null audioFocus leaves focusState unchanged, so the next call
		// tries again.
		if (focusState != AudioService.FocusState.Focused) {
			if (audioFocus != null && audioFocus.requestFocus(AudioManager.STREAM_MUSIC)) {
				focusState = AudioService.FocusState.Focused;
			}
		}
	}
	
	@Override
	protected final void onSourceChanged(String url) {
		//n/a
	}
	
	@Override
	protected final void onStop() {
		//n/a
	}
	
	@Override
	protected final void onRelease() {
		//n/a
	}
	
	@Override
	protected final void onComplete() {
		//n/a
	}
	
	@Override
	protected final void onPause() {
		//n/a
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		//set formatted name
		setPlaybackState(State.Playing);		
		setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		play();
	}
	
	@Override
	final void startPlayback(Intent playbackIntent) {
		// Restarts a clip that is already playing, but only when a player exists and supports
		// seeking; otherwise the superclass handles the intent as is.
		if (playbackState == State.Playing && mediaPlayer != null && mediaPlayer.supports(PlayerWrapper.Capability.SEEK_TO)) {
			mediaPlayer.seekTo(0);
		}		
		super.startPlayback(playbackIntent);		
	}	
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				startPlayback(intent);
			}
			else if (getPauseAction().equals(action)) {
				pause(true);
			}
			else if (getSkipAction().equals(action)) {
				skip();
			}
			else if (getStopAction().equals(action)) {
				stop();
			}
			else if (getRewindAction().equals(action)) {
				rewind();
			}
			else if ("com.cydaza.gallery.lagu.vespa.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			}
			else if ("com.cydaza.gallery.lagu.vespa.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			}
			else if ("com.cydaza.gallery.lagu.vespa.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		// The system will not recreate this service after killing it unless new intents are
		// pending.
		return START_NOT_STICKY;	
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this instance.
		return new ServiceBinder<SoundboardService>(this);
	}
}
