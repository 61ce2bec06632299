package com.solleno.mggtp;

final class Audio444935$18 implements Runnable {
    final Audio444935 activity;
    final AudioItem item;

    Audio444935$18(Audio444935 audio444935, AudioItem audioitem) {
        activity = audio444935;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Shows the track dialog with only the item's own title and description. The other fields
        // are reset so values from an earlier track do not remain.
        activity.removeDialog(3);
        activity.hideTooltip();
        activity.sendShowTrackIntent();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setTrackInfoImage();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
