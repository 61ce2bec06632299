/*
 * A Runnable tied to one Audio444869 activity that ends a failed track-info lookup by removing
 * dialog 3 and showing a long toast, changing no track-info fields.
 */
package com.solleno.mggtp;

import android.widget.Toast;

final class Audio444869ErrorRunnable implements Runnable {
    final Audio444869 activity;

    Audio444869ErrorRunnable(Audio444869 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before telling the user the lookup failed.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
