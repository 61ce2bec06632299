/*
 * A Runnable tied to one Audio444898 activity that reports a failed track-info lookup by removing
 * dialog 3 and showing a long toast.
 */
package com.solleno.mggtp;

import android.widget.Toast;

final class Audio444898ErrorRunnable implements Runnable
{
	final Audio444898 audio;

	Audio444898ErrorRunnable (Audio444898 audio)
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
