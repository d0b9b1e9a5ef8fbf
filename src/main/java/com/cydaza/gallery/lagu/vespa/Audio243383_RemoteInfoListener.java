/*
 * The owner is an Audio243387; a result goes to its showTrackInfo together with the item captured
 * at construction. No error closes a dialog or reaches showTrackInfo, and a -1 or -3 error
 * overwrites any earlier lastBadHtml.
 */
package com.cydaza.gallery.lagu.vespa;

/**
 * Forwards a loaded result to the owner. Error codes -1 and -3 store the returned HTML in
 * lastBadHtml; other codes are ignored.
 */
final class Audio243383_RemoteInfoListener implements RemoteInfoTask.LoadListener {
   final Audio243387 owner;
   final AudioItem item;

   Audio243383_RemoteInfoListener(Audio243387 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onLoaded(LoadResult result) {
      owner.showTrackInfo(item, result);
   }

   @Override
   public final void onError(String html, int code) {
      switch (code) {
         case -3:
         case -1:
        	  owner.lastBadHtml = html;
        	  break;
         default:
        	 break;
      }

   }
}
