/*
 * Receives the TrackInfo for one AudioItem and copies it, with the item's own title and
 * description, into the shared trackInfo fields of Audio444922, then opens dialog 2. Dialog 3 is
 * removed first. The activity's task, scroll offset and pending item are cleared, so the activity
 * holds no state from this request when the dialog appears.
 */
package com.solleno.mggtp;

final class Audio444922InfoCallback implements InfoCallback
{
	final Audio444922 audio;
	final AudioItem item;

	Audio444922InfoCallback (Audio444922 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (TrackInfo metadata)
	{
		audio.removeDialog(3);

		audio.clearTrackInfoTask();

		audio.trackInfoTitle = item.title;

		// A null result still opens the dialog, with artist, album and year blanked so no earlier
		// track's values remain.
		if (metadata != null)
		{
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;

		audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;

        audio.clearTrackInfoItem();
        // Shown last, after every trackInfo field is set.
        audio.showDialog (2);
	}
}
