/*
 * A Runnable tied to one Audio444898 activity and one AudioItem that opens dialog 2 for the item
 * without any lookup result. It first removes dialog 3 and clears the pending task and item, and
 * the scroll starts at the top.
 */
package com.solleno.mggtp;

final class Audio444898ResetRunnable implements Runnable
{
	final Audio444898 audio;
	final AudioItem item;

	Audio444898ResetRunnable (Audio444898 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Show what we know about the item without any metadata
		audio.removeDialog(3);

		audio.clearTrackInfoTask();
		audio.clearTrackInfoItem();

		audio.trackInfoTitle = item.title;
		// Fields are cleared rather than kept, so the dialog never shows another track's artist,
		// album or year.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";

		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;

		audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
