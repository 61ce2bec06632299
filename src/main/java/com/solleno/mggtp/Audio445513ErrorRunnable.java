/*
 * Runnable that closes dialog 3 on the given Audio445513 and tells the user the track info could
 * not be fetched.
 */
package com.solleno.mggtp;

import android.widget.Toast;

final class Audio445513ErrorRunnable
    implements Runnable
{
  /**
   * Activity whose dialog is removed and which serves as the toast's context.
   */
  final Audio445513 activity;

  Audio445513ErrorRunnable(Audio445513 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dismisses dialog 3 and reports the failure in a long toast.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
