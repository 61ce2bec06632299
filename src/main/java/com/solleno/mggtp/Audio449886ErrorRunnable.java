/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be got.
 */
package com.solleno.mggtp;

import android.widget.Toast;

final class Audio449886ErrorRunnable
  implements Runnable
{
  final Audio449886 owner;

  Audio449886ErrorRunnable(Audio449886 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
