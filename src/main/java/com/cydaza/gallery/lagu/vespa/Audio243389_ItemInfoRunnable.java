package com.cydaza.gallery.lagu.vespa;

final class Audio243389_ItemInfoRunnable implements Runnable {
    final Audio243389 owner;

    final AudioItem item;

    Audio243389_ItemInfoRunnable(Audio243389 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // The dialog is refreshed before the fields below are assigned.
        owner.removeDialog(3);
        Audio243389.resetTrackInfo(owner);
        Audio243389.refreshTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio243389.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
