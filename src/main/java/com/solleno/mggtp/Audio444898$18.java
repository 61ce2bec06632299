package com.solleno.mggtp;

final class Audio444898$18 implements Runnable
{
	final Audio444898 audio;
	final AudioItem item;

	Audio444898$18 (Audio444898 target, AudioItem new_item)
	{
		audio = target;
		item = new_item;
	}

	@Override
	public final void run()
	{
		// Show what we know about the item without any metadata
		audio.removeDialog(3);

		audio.clearTrackInfoState();
		audio.resetTrackInfoDialog();

		audio.trackInfoTitle = item.title;
		// Fields are cleared rather than kept, so the dialog never shows another track's artist,
		// album or year.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";

		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;

		audio.bindTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
