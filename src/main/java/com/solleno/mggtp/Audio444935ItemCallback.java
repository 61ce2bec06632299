/*
 * Passes the result of a DownloadTask for one AudioItem to Audio444935. Station metadata goes to
 * showShoutcastInfo with that item, and an error at most records the URL in lastFailedUrl.
 */
package com.solleno.mggtp;

final class Audio444935ItemCallback implements DownloadTask.Listener {
    final Audio444935 activity;
    final AudioItem item;

    Audio444935ItemCallback(Audio444935 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the URL in lastFailedUrl. Other codes are dropped.
        if (code == -3 || code == -1) {
            activity.lastFailedUrl = url;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        activity.showShoutcastInfo(item, info);
    }
}
