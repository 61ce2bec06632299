package com.solleno.mggtp;

final class Audio444962ResetRunnable implements Runnable {

	final AudioItem item;
	
	final Audio444962 owner;
	
	Audio444962ResetRunnable(final Audio444962 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		// The fetch and the pending track are dropped before the fields are filled.
		// resetTrackInfoScroll afterwards puts the dialog back at the top.
		owner.clearTrackInfoItem();
		// No track info available, so show only the item's title and description.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
