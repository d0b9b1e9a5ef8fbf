package com.cydaza.gallery.lagu.vespa;

import android.widget.Toast;

final class Audio243389_TrackInfoFailureRunnable implements Runnable {
    final Audio243389 owner;

    Audio243389_TrackInfoFailureRunnable(Audio243389 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Closes dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
