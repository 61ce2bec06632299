/*
 * Passes a download's stream info on to the owner's showTrackInfo for one item, and keeps the URL
 * of some failed requests.
 */
package com.solleno.mggtp;

/**
 * Download listener for one item. It shows stream info and keeps the URL of a failed lookup on the
 * owner.
 */
final class Audio449886ItemCallback
  implements DownloadTask.Listener
{
  final Audio449886 owner;
  final AudioItem item;

  Audio449886ItemCallback(Audio449886 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info)
  {
    this.owner.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -1 and -3 store the URL. -2 and every other code are ignored.
    if (code == -1 || code == -3) this.owner.lastFailedUrl = url;
  }
}
