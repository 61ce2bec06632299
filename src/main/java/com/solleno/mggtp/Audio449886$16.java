package com.solleno.mggtp;

/**
 * Download listener for one item. It shows stream info and keeps selected response text on the
 * owner.
 */
final class Audio449886$16
  implements DownloadTask.Listener
{
  final Audio449886 owner;
  final AudioItem asx;

  Audio449886$16(Audio449886 paramAudio449886, AudioItem paramAudioItem)
  {
    this.owner = paramAudio449886;
    this.asx = paramAudioItem;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo paramShoutcastInfo)
  {
    this.owner.showTrackInfo(this.asx, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -1 and -3 store the response. -2 and every other code are ignored.
    switch (paramInt)
    {
    case -2:
    default:
      return;
    case -1:
    case -3:
    }
    this.owner.lastHtml = paramString;
  }
}
