/*
 * Runnable that closes dialog 3, clears the activity's pending track-info task and item, fills the
 * trackInfo fields from the AudioItem alone and then opens dialog 2.
 */
package com.solleno.mggtp;

/**
 * Shows only the item's own title and description, with the other fields blanked, in dialog 2.
 */
final class Audio445513ResetRunnable
    implements Runnable
{
  final Audio445513 activity;
  final AudioItem item;

  Audio445513ResetRunnable(Audio445513 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfoTask();
    this.activity.clearTrackInfoItem();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The scroll is reset and showingTrackInfo is set before showDialog(2), in the same order as
    // Audio445513InfoCallback.
    this.activity.resetTrackInfoScroll();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
