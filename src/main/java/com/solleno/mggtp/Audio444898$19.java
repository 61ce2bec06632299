package com.solleno.mggtp;

import android.widget.Toast;

final class Audio444898$19 implements Runnable
{
	final Audio444898 audio;

	Audio444898$19 (Audio444898 target)
	{
		audio = target;
	}

	@Override
	public final void run()
	{
		// Inform the user
		audio.removeDialog(3);

		// No trackInfo fields change and dialog 2 is not shown.
		Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
