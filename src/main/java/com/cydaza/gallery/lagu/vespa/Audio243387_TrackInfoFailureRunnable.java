package com.cydaza.gallery.lagu.vespa;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio243387_TrackInfoFailureRunnable implements Runnable {
   final Audio243387 owner;

   Audio243387_TrackInfoFailureRunnable(Audio243387 audio) {
      this.owner = audio;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
