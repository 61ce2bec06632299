/*
 * Handles a TrackInfo result for one AudioItem by copying it into the activity's trackInfo fields
 * and opening dialog 2 to show them. The AudioItem supplies the title and description, and the
 * result supplies the artist, album and year.
 */
package com.solleno.mggtp;

final class Audio445513InfoCallback
    implements InfoCallback
{
  final Audio445513 activity;
  final AudioItem item;

  Audio445513InfoCallback(Audio445513 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfoTask();
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year overwritten by blanks so
    // no earlier item's values remain.
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Every field is set before showDialog(2), which reads them.
    this.activity.resetTrackInfoScroll();
    this.activity.showingTrackInfo = true;
    this.activity.clearTrackInfoItem();
    this.activity.showDialog(2);
  }
}
