package com.solleno.mggtp;

/**
 * Fills the track-info fields from a lookup result and shows dialog 2 in place of dialog 3.
 */
final class Audio444869$17 implements InfoCallback {
    final Audio444869 this$0;
    final AudioItem val$item;

    Audio444869$17(Audio444869 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.resetBlinkState();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result blanks artist, album and year, so values from the previous track are not
        // shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshPlaylistView();
        this.this$0.showingTrackInfo = true;
        // The position is saved before the dialog is shown.
        this.this$0.savePlaybackPosition();
        this.this$0.showDialog(2);
    }
}
