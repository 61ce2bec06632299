package com.solleno.mggtp;

/**
 * Shows track info for the item when no lookup result is available. Only the title and description
 * are filled, and every other field is blanked.
 */
final class Audio444869$18 implements Runnable {
    final Audio444869 this$0;
    final AudioItem val$item;

    Audio444869$18(Audio444869 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetBlinkState();
        this.this$0.savePlaybackPosition();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshPlaylistView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
