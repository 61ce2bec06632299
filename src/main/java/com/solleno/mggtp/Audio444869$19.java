package com.solleno.mggtp;

import android.widget.Toast;

final class Audio444869$19 implements Runnable {
    final Audio444869 this$0;

    Audio444869$19(Audio444869 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before telling the user the lookup failed.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
