/*
 * Runnable that closes dialog 3, clears the owner's task and item, and sets the track-info fields
 * from the item's title and description with the rest blank. It then shows dialog 2 with those
 * values.
 */
package com.solleno.mggtp;

final class Audio449886ResetRunnable
  implements Runnable
{
  final Audio449886 owner;
  final AudioItem item;

  Audio449886ResetRunnable(Audio449886 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfoTask();
    this.owner.clearTrackInfoItem();
    // Every field is set before showDialog(2), so the dialog never shows values left from an
    // earlier item.
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.resetTrackInfoScroll();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
