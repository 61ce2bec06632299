/*
 * Ends an Audio444935 track info request that has no result: dialog 3 is removed and a long
 * unable_to_get_track_info toast replaces the info dialog.
 */
package com.solleno.mggtp;

import android.widget.Toast;

final class Audio444935ErrorRunnable
    implements Runnable {

    final Audio444935 activity;

    Audio444935ErrorRunnable(Audio444935 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 on failure.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
