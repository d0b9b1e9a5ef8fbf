/*
 * The old info dialog is dropped before the fields change, since Activity.showDialog reuses a
 * dialog it has already created and would keep the earlier text. Resetting the scroll and setting
 * showingTrackInfo come last, just before DIALOG_TRACK_INFO is shown.
 */
package com.cydaza.gallery.lagu.vespa;

/**
 * Shows the track-info dialog with only the item's title and description, clearing artist, album,
 * year and shoutcast.
 */
final class Audio243387_ItemInfoRunnable implements Runnable {
   final Audio243387 owner;
   final AudioItem item;

   Audio243387_ItemInfoRunnable(Audio243387 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      owner.removeDialog(Audio243387.DIALOG_TRACK_PROGRESS);
      Audio243387.clearTrackInfoRequest(owner);
      Audio243387.removeTrackInfoDialog(owner);
      owner.infoTitle = item.title;
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
      owner.infoShoutcast = "";
      owner.infoDescription = item.description;
      Audio243387.resetTrackInfoScroll(owner);
      owner.showingTrackInfo = true;
      owner.showDialog(Audio243387.DIALOG_TRACK_INFO);
   }
}
