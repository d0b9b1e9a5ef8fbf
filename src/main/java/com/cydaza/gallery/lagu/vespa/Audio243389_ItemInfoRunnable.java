/*
 * For an Audio243389 owner, it removes dialog 3 and drops the pending request and the old info
 * dialog. It then sets title and description from the item, blanks artist, album, year and
 * shoutcast, resets the scroll, marks showingTrackInfo and opens dialog 2.
 */
package com.cydaza.gallery.lagu.vespa;

final class Audio243389_ItemInfoRunnable implements Runnable {
    final Audio243389 owner;

    final AudioItem item;

    Audio243389_ItemInfoRunnable(Audio243389 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // The old track-info dialog is removed before the fields below are assigned.
        owner.removeDialog(3);
        Audio243389.clearTrackInfoRequest(owner);
        Audio243389.removeTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio243389.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
