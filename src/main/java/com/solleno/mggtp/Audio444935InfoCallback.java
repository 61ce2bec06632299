/*
 * Copies one TrackInfo result and the stored item's title and description into the Audio444935
 * trackInfo fields, then opens dialog 2. The running task is cleared first and the pending item
 * only after every field is set, with the scroll offset reset in between. The dialog therefore
 * starts at the top, and no request is pending once it is shown.
 */
package com.solleno.mggtp;

final class Audio444935InfoCallback implements InfoCallback {
    final Audio444935 activity;
    final AudioItem item;

    Audio444935InfoCallback(Audio444935 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.title;
        // A null result clears the fields so the dialog does not show the previous track's values.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.clearTrackInfoItem();
        activity.showDialog(2);
    }
}
