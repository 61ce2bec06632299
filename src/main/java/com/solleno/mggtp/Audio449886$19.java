package com.solleno.mggtp;

import android.widget.Toast;

final class Audio449886$19
  implements Runnable
{
  final Audio449886 owner;

  Audio449886$19(Audio449886 paramAudio449886)
  {
    this.owner = paramAudio449886;
  }

  @Override
  public final void run()
  {
    // Toast duration 1 is Toast.LENGTH_LONG.
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
