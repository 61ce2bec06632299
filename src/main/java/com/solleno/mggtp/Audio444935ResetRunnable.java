/*
 * Opens the Audio444935 track info dialog for an item when no metadata is available. Dialog 3, the
 * task and the pending item are cleared before any field is written, and only the item's own title
 * and description reach the dialog.
 */
package com.solleno.mggtp;

final class Audio444935ResetRunnable implements Runnable {
    final Audio444935 activity;
    final AudioItem item;

    Audio444935ResetRunnable(Audio444935 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the track dialog with only the item's own title and description. The other fields
        // are reset so values from an earlier track do not remain.
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.clearTrackInfoItem();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
