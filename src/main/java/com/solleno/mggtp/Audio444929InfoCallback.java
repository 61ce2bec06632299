/*
 * Fills the trackInfo fields of Audio444929 from one TrackInfo result and the stored item, then
 * opens dialog 2. Title and description always come from the item, while artist, album and year
 * come from the result. The activity's task, scroll offset and pending item are reset along the
 * way, so nothing from this request is left behind when the dialog appears.
 */
package com.solleno.mggtp;

// Shows the track info dialog once the track info of the item is available.
final  class Audio444929InfoCallback implements InfoCallback {
	final Audio444929 activity;
	final AudioItem item;
	Audio444929InfoCallback(Audio444929 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void onTrackInfo (TrackInfo info) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		// A null info still shows the dialog, with empty artist, album and year.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared, so the shoutcast field never keeps a value from an earlier use of the
		// activity.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.clearTrackInfoItem();
		activity.showDialog(2);
	}
}
