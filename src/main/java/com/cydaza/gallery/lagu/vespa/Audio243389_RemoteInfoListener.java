/*
 * Keeps the Audio243389 owner and the item the lookup was started for, so a loaded result reaches
 * the owner's showTrackInfo paired with that same item; no error closes a dialog or reaches
 * showTrackInfo.
 */
package com.cydaza.gallery.lagu.vespa;

final class Audio243389_RemoteInfoListener implements RemoteInfoTask.LoadListener {
    final Audio243389 owner;

    final AudioItem item;

    Audio243389_RemoteInfoListener(Audio243389 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml. All other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
