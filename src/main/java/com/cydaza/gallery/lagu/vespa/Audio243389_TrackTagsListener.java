/*
 * Turns a tag reply into the Audio243389 owner's info dialog: artist, album and year come from the
 * TrackInfo, and title and description from the item captured at construction. The old info dialog
 * is removed only after the fields are set, so showDialog(2) builds a new dialog instead of
 * reusing one with earlier text.
 */
package com.cydaza.gallery.lagu.vespa;

final class Audio243389_TrackTagsListener implements TrackInfoListener {
    final Audio243389 owner;

    final AudioItem item;

    Audio243389_TrackTagsListener(Audio243389 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog (3) is closed before the track-info dialog (2) opens. A null trackInfo
        // leaves artist, album and year empty rather than null.
        owner.removeDialog(3);
        Audio243389.clearTrackInfoRequest(owner);
        owner.trackInfoTitle = item.title;

        if (trackInfo != null) {
            // Copied unchanged, so a null field of a non-null trackInfo stays null.
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Always empty here. The fields are filled and the scroll position reset before
        // showingTrackInfo is set and dialog 2 is shown.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio243389.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio243389.removeTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
