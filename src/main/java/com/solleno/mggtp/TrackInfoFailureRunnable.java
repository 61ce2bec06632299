/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.solleno.mggtp;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Audio444952 activity;

	TrackInfoFailureRunnable(Audio444952 audio444952) {
		activity = audio444952;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
