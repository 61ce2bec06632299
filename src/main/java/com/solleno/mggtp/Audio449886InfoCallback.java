/*
 * Callback that fills the owner's track-info fields from one AudioItem and the looked-up
 * TrackInfo, then shows dialog 2. It first closes dialog 3 and clears the owner's pending task, so
 * a later result can't reuse them.
 */
package com.solleno.mggtp;

final class Audio449886InfoCallback
  implements InfoCallback
{
  final Audio449886 owner;
  final AudioItem item;

  Audio449886InfoCallback(Audio449886 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  /**
   * A null trackInfo is handled, not rejected. The fields then end up the same as after
   * Audio449886ResetRunnable, with only the order of the clear calls differing.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Every field is filled before showDialog(2), so the dialog is built from this item's values.
    this.owner.removeDialog(3);
    this.owner.clearTrackInfoTask();
    this.owner.trackInfoTitle = this.item.title;
    // Without track info, artist, album and year are blank. The shoutcast field is always blank.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.resetTrackInfoScroll();
    this.owner.showingTrackInfo = true;
    this.owner.clearTrackInfoItem();
    this.owner.showDialog(2);
  }
}
