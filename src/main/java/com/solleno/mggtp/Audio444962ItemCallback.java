package com.solleno.mggtp;

/**
 * Callback that holds a reference to an {@link Audio444962}
 * object, and is initialised with the playlist item info.
 */
final class Audio444962ItemCallback implements DownloadTask.Listener {

	final AudioItem item;

	final Audio444962 owner;
	
	Audio444962ItemCallback(final Audio444962 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		// Pairs the result with the item given at construction.
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(final String url, final int code) {
		// Other codes leave lastFailedUrl unchanged, so it holds the URL from the latest -1 or -3
		// result.
		switch (code) {
		case -1:
    	case -3:
    		/*  Only these codes keep the URL */
			owner.lastFailedUrl = url;
			break;
			
		default:
			break;
    	}
	}
}
