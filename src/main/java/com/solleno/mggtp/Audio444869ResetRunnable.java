/*
 * A Runnable that swaps dialog 3 for dialog 2 for one item when no lookup result exists. It first
 * clears the activity's pending task and item, then writes the track-info fields, resets the
 * scroll offset to the top and sets showingTrackInfo, and only then calls showDialog.
 */
package com.solleno.mggtp;

/**
 * Shows track info for the item when no lookup result is available. Only the title and description
 * are filled, and every other field is blanked.
 */
final class Audio444869ResetRunnable implements Runnable {
    final Audio444869 activity;
    final AudioItem item;

    Audio444869ResetRunnable(Audio444869 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.clearTrackInfoItem();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
