/*
 * An InfoCallback tied to one Audio444869 activity and one AudioItem. When a lookup returns, it
 * replaces dialog 3 with dialog 2 and fills the activity's track-info fields. Tags come from the
 * result, the stream field is always blanked, and the pending task and item are cleared before the
 * dialog opens.
 */
package com.solleno.mggtp;

/**
 * Fills the track-info fields from a lookup result and shows dialog 2 in place of dialog 3.
 */
final class Audio444869InfoCallback implements InfoCallback {
    final Audio444869 activity;
    final AudioItem item;

    Audio444869InfoCallback(Audio444869 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        // The title and description always come from the bound item, never from the lookup result,
        // so they are filled the same way whether or not tags were found.
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from the previous track are not
        // shown.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.clearTrackInfoItem();
        this.activity.showDialog(2);
    }
}
