package com.solleno.mggtp;

final class Audio445513$17
    implements InfoCallback
{
  final Audio445513 activity;
  final AudioItem item;

  Audio445513$17(Audio445513 paramActivity, AudioItem paramAudioItem)
  {
    this.activity = paramActivity;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfoRequest();
    this.activity.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null) {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Every field is set before showDialog(2), which reads them.
    this.activity.updateTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.refreshViews();
    this.activity.showDialog(2);
  }
}
