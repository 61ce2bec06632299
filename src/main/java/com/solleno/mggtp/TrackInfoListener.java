/*
 * Receives a track-info lookup result and fills the activity's track-info fields before showing
 * dialog 2.
 */
package com.solleno.mggtp;

final class TrackInfoListener implements InfoCallback {
	final Audio444952 activity;
	final AudioItem item;

	TrackInfoListener(Audio444952 audio444952, AudioItem audioitem) {
		activity = audio444952;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;

		// A null result still opens the dialog, with artist, album and year left blank and title
		// and description taken from the item.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		// The item is cleared only after its title and description have been copied above.
		activity.clearTrackInfoItem();
		activity.showDialog(2);
	}
}
