package com.cydaza.gallery.lagu.vespa;

/**
 * Shows dialog 2 with only the item's title and description, clearing artist, album, year and
 * shoutcast.
 */
final class Audio243387_ItemInfoRunnable implements Runnable {
   final Audio243387 owner;
   final AudioItem item;

   Audio243387_ItemInfoRunnable(Audio243387 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      Audio243387.access$5100(owner);
      Audio243387.access$5300(owner);
      owner.infoTitle = item.title;
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
      owner.infoShoutcast = "";
      owner.infoDescription = item.description;
      Audio243387.access$4900(owner);
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
