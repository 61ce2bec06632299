/*
 * Puts the activity into its basic track-info state from the item alone: it closes dialog 3,
 * clears the pending task and item, blanks the fields the item lacks and shows dialog 2.
 */
package com.solleno.mggtp;

final class ResetRunnable implements Runnable {
	final Audio444952 activity;
	final AudioItem item;

	ResetRunnable(Audio444952 audio444952, AudioItem audioitem) {
		activity = audio444952;
		item = audioitem;
	}

	@Override
	public final void run() {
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
