/*
 * Forwards the outcome of a DownloadTask for one AudioItem to Audio444922. Station metadata goes
 * to showTrackInfo together with that item, and certain errors store the failing URL in
 * lastFailedUrl.
 */
package com.solleno.mggtp;

//
// A callback from a DownloadTask fetching track metadata
//
final class Audio444922ItemCallback implements DownloadTask.Listener
{
	final Audio444922 audio;
	final AudioItem item;

	Audio444922ItemCallback (Audio444922 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo (ShoutcastInfo metadata)
	{
		audio.showTrackInfo (item, metadata);
	}

    @Override
    public final void onError(String url, int code)
    {
		// Remember this Url, we were unable to get metadata from it
		if ((code == -3) || (code == -1))
    	{
    		// Only codes -3 and -1 record the url; any other error code leaves lastFailedUrl
    		// unchanged.
    		audio.lastFailedUrl = url;
    	}
    }
}
