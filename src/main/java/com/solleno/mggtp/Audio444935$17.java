package com.solleno.mggtp;

final class Audio444935$17 implements InfoCallback {
    final Audio444935 activity;
    final AudioItem item;

    Audio444935$17(Audio444935 audio444935, AudioItem audioitem) {
        activity = audio444935;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.hideTooltip();
        activity.trackInfoTitle = item.title;
        // A null result clears the fields so the dialog does not show the previous track's values.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setTrackInfoImage();
        activity.showingTrackInfo = true;
        activity.sendShowTrackIntent();
        activity.showDialog(2);
    }
}
