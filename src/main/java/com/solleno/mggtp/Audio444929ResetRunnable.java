/*
 * Opens dialog 2 of Audio444929 for one AudioItem from its own title and description, for the case
 * where no metadata can be read. Dialog 3, the running task and the pending item are cleared
 * first, and the scroll offset is reset. Nothing from the abandoned request stays attached to the
 * activity.
 */
package com.solleno.mggtp;

// Shows the track info dialog for the item without any extra track info.
final  class Audio444929ResetRunnable implements Runnable {
	final Audio444929 activity;
	final AudioItem item;
	Audio444929ResetRunnable(Audio444929 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


    /**
     * Same outcome as the InfoCallback path with null info, except that clearTrackInfoItem runs
     * before the text fields are filled.
     */
    @Override
    public final void run () {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.clearTrackInfoItem();
        activity.trackInfoTitle = item.title;
        // No TrackInfo is available here, so these fields are always empty.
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
