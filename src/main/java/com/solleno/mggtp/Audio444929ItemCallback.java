/*
 * Links a DownloadTask to Audio444929 for one AudioItem. Station metadata goes to showTrackInfo
 * with that item, and only selected error codes leave a trace, in lastFailedUrl.
 */
package com.solleno.mggtp;

// Receives the outcome of a DownloadTask started for an item.
final  class Audio444929ItemCallback implements DownloadTask.Listener {
	final Audio444929 activity;
	final AudioItem item;
	Audio444929ItemCallback(Audio444929 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void onShoutcastInfo (ShoutcastInfo shoutcastInfo) {
		activity.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError (String url, int code) {
		// Only error codes -3 and -1 keep the URL in lastFailedUrl; other errors are
		// ignored.
		if ((code == -3)
				|| (code == -1)) {
			activity.lastFailedUrl = url;
		}

	}
}
