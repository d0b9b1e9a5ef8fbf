/*
 * Works on an Audio243387 owner and removes only DIALOG_TRACK_PROGRESS; the info fields,
 * showingTrackInfo and any pending request stay as they were.
 */
package com.cydaza.gallery.lagu.vespa;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying track info is unavailable.
 */
final class Audio243383_TrackInfoFailureRunnable implements Runnable {
   final Audio243387 owner;

   Audio243383_TrackInfoFailureRunnable(Audio243387 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      owner.removeDialog(Audio243387.DIALOG_TRACK_PROGRESS);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
