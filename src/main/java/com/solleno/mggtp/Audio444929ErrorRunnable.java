/*
 * Ends an Audio444929 track info request without a result. It changes no trackInfo field and never
 * opens dialog 2, so the activity keeps whatever values it held before.
 */
package com.solleno.mggtp;

import android.widget.Toast;

// Tells the user that the track info could not be obtained.
final  class Audio444929ErrorRunnable implements Runnable {
	final Audio444929 activity;
	Audio444929ErrorRunnable(Audio444929 activity) {
		this.activity = activity;
	}


    /**
     * Removes dialog 3, as the other track info paths do, then reports the failure in a long
     * toast.
     */
    @Override
    public final void run () {
        activity.removeDialog(3);
        Toast.makeText(activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
