/*
 * Ends an Audio444922 track info request that has no result to show: dialog 3 is removed and a
 * long unable_to_get_track_info toast appears instead.
 */
package com.solleno.mggtp;

import android.widget.Toast;

final class Audio444922ErrorRunnable implements Runnable
{
	final Audio444922 audio;

	Audio444922ErrorRunnable (Audio444922 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Inform the user
		audio.removeDialog(3);

		// No trackInfo fields change and dialog 2 is not shown.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
