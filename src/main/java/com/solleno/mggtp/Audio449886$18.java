package com.solleno.mggtp;

final class Audio449886$18
  implements Runnable
{
  final Audio449886 owner;
  final AudioItem asx;

  Audio449886$18(Audio449886 paramAudio449886, AudioItem paramAudioItem)
  {
    this.owner = paramAudio449886;
    this.asx = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.stopProgressDialog();
    this.owner.startContentIntentSender();
    this.owner.trackInfoTitle = this.asx.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.asx.description;
    this.owner.createTrackInfoDialog();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
