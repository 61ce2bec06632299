/*
 * A DownloadTask.Listener tied to one Audio444869 activity and one item. Stream info is handed,
 * together with the item, to showTrackInfoDialog, and failures may store their URL in the
 * activity's lastFailedUrl.
 */
package com.solleno.mggtp;

/**
 * Shows track info for the bound item once the lookup returns a result.
 */
final class Audio444869ItemCallback implements DownloadTask.Listener {
    final Audio444869 activity;
    final AudioItem item;

    Audio444869ItemCallback(Audio444869 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo dataResult) {
        this.activity.showTrackInfoDialog(this.item, dataResult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the failing URL. All other codes are dropped.
        if (errorCode == -3 || errorCode == -1) this.activity.lastFailedUrl = url;
    }
}
