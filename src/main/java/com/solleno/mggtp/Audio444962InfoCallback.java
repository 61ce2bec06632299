/*
 * Handles arriving track info. It closes dialog 3 and clears the owner's pending task. It then
 * fills the owner's fields with the item's title and description and the info's artist, album and
 * year, or blanks when the info is null. Finally it resets scrolling and opens dialog 2.
 */
package com.solleno.mggtp;

/** 
 * Callback that holds a reference to an {@link Audio444962}
 * object, and is initialised with the playlist item info.
 */
final class Audio444962InfoCallback implements InfoCallback {

	final AudioItem item;

	final Audio444962 owner;
	
	Audio444962InfoCallback(final Audio444962 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearTrackInfoItem();
		owner.showDialog(2);
	}
}
