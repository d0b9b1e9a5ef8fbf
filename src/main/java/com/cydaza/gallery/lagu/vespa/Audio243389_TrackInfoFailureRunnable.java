/*
 * Closes dialog 3 of the Audio243389 owner and shows the unable_to_get_track_info toast for the
 * long duration; no info field changes.
 */
package com.cydaza.gallery.lagu.vespa;

import android.widget.Toast;

final class Audio243389_TrackInfoFailureRunnable implements Runnable {
    final Audio243389 owner;

    Audio243389_TrackInfoFailureRunnable(Audio243389 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
