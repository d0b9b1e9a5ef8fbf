/*
 * Title and description always come from the item given at construction, never from the TrackInfo,
 * and shoutcast is always blanked. The old info dialog is removed only after the fields are filled
 * and right before showDialog, so a new dialog is built from them rather than an earlier one being
 * reused.
 */
package com.cydaza.gallery.lagu.vespa;

/**
 * Closes the progress dialog, fills the owner's track-info fields and shows the track-info dialog.
 * A null info blanks artist, album and year so no earlier values remain.
 */
final class Audio243383_TrackTagsListener implements TrackInfoListener {
   final Audio243387 owner;
   final AudioItem item;

   Audio243383_TrackTagsListener(Audio243387 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      owner.removeDialog(Audio243387.DIALOG_TRACK_PROGRESS);
      Audio243387.clearTrackInfoRequest(owner);
      owner.infoTitle = this.item.title;
      if(info != null) {
         // Tag values are copied as they are, so a null album inside a non-null info stays null.
         owner.infoArtist = info.artist;
         owner.infoAlbum = info.album;
         owner.infoYear = info.year;
      } else {
         owner.infoArtist = "";
         owner.infoAlbum = "";
         owner.infoYear = "";
      }

      owner.infoShoutcast = "";
      owner.infoDescription = item.description;
      Audio243387.resetTrackInfoScroll(owner);
      owner.showingTrackInfo = true;
      Audio243387.removeTrackInfoDialog(owner);
      owner.showDialog(Audio243387.DIALOG_TRACK_INFO);
   }
}
