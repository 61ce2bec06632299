package com.solleno.mggtp;

final class Audio449886$17
  implements InfoCallback
{
  final Audio449886 owner;
  final AudioItem asx;

  Audio449886$17(Audio449886 paramAudio449886, AudioItem paramAudioItem)
  {
    this.owner = paramAudio449886;
    this.asx = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Every field is filled before createTrackInfoDialog, so the dialog is built from this item's
    // values.
    this.owner.removeDialog(3);
    this.owner.stopProgressDialog();
    this.owner.trackInfoTitle = this.asx.title;
    // Without track info, artist, album and year are blank. The shoutcast field is always blank.
    if (paramTrackInfo != null)
    {
      this.owner.trackInfoArtist = paramTrackInfo.artist;
      this.owner.trackInfoAlbum = paramTrackInfo.album;
      this.owner.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.asx.description;
    this.owner.createTrackInfoDialog();
    this.owner.showingTrackInfo = true;
    this.owner.startContentIntentSender();
    this.owner.showDialog(2);
  }
}
