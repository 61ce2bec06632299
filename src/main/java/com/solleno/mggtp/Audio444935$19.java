package com.solleno.mggtp;

import android.widget.Toast;

final class Audio444935$19
    implements Runnable {

    final Audio444935 activity;

    Audio444935$19(Audio444935 audio444935) {
        activity = audio444935;
    }

    @Override
    public final void run() {
        // Removes dialog 3 on failure. The duration 1 is Toast.LENGTH_LONG.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
