/*
 * Relays a download's Shoutcast info to the activity for its item, and records the URL only for
 * error statuses -3 and -1.
 */
package com.solleno.mggtp;

final class TrackCallback implements DownloadTask.Listener {
	final Audio444952 activity;
	final AudioItem item;

	TrackCallback(Audio444952 audio444952, AudioItem audioitem) {
		activity = audio444952;
		item = audioitem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		activity.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String url, int status) {
		// Other status values are ignored, leaving lastFailedUrl as it was.
		if (status == -3 || status == -1) {
			activity.lastFailedUrl = url;
		}
	}
}
