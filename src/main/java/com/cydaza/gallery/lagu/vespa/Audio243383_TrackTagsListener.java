package com.cydaza.gallery.lagu.vespa;

/**
 * Closes dialog 3, fills the owner's track-info fields and shows dialog 2. A null info blanks
 * artist, album and year so no earlier values remain.
 */
final class Audio243383_TrackTagsListener implements TrackInfoListener {
   final Audio243387 owner;
   final AudioItem item;

   Audio243383_TrackTagsListener(Audio243387 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      owner.removeDialog(3);
      Audio243387.access$5100(owner);
      owner.infoTitle = this.item.title;
      if(info != null) {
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
      Audio243387.access$4900(owner);
      owner.showingTrackInfo = true;
      Audio243387.access$5300(owner);
      owner.showDialog(2);
   }
}
