package com.solleno.mggtp;

final class Audio444962ResetRunnable implements Runnable {

	final AudioItem item;
	
	final Audio444962 owner;
	
	Audio444962ResetRunnable(final Audio444962 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio444962.clearTrackInfoState(owner);
		// The dialog is prepared before the fields are filled. refreshTrackInfoViews afterwards
		// pushes the new values into the views.
		Audio444962.prepareTrackInfoDialog(owner);
		// No track info available, so show only the item's title and description.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio444962.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
