/*
 * Runnable that closes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.solleno.mggtp;

import android.widget.Toast;

final class Audio444962ErrorRunnable implements Runnable {

	final Audio444962 owner;
	
	Audio444962ErrorRunnable(Audio444962 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
