/*
 * Download listener for one AudioItem: it records some failed urls on the activity and passes
 * ShoutcastInfo, together with the item, on to showShoutcastInfo.
 */
package com.solleno.mggtp;

final class Audio445513ItemCallback
    implements DownloadTask.Listener
{
  final Audio445513 activity;
  final AudioItem item;

  Audio445513ItemCallback(Audio445513 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 record the url as the last failed one; other failures are ignored.
    if ((code == -3) || (code == -1)) this.activity.lastFailedUrl = url;
  }
  
  @Override
  public final void onShoutcastInfo(ShoutcastInfo info) {
    // The stored item goes along with the info, so the activity receives both in one call.
    this.activity.showShoutcastInfo(this.item, info);
  }
}
