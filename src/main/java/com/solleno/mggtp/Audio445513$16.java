package com.solleno.mggtp;

final class Audio445513$16
    implements DownloadTask.Listener
{
  final Audio445513 activity;
  final AudioItem item;

  Audio445513$16(Audio445513 paramActivity, AudioItem paramAudioItem)
  {
    this.activity = paramActivity;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the url as the last failed one; other failures are ignored.
    if ((paramInt == -3) || (paramInt == -1)) this.activity.lastTrackInfoHtml = paramString;
  }
  
  @Override
  public final void onShoutcastInfo(ShoutcastInfo paramShoutcastInfo) {
    this.activity.showShoutcastInfo(this.item, paramShoutcastInfo);
  }
}
