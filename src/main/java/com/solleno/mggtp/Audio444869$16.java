package com.solleno.mggtp;

/**
 * Shows track info for the bound item once the lookup returns a result.
 */
final class Audio444869$16 implements DownloadTask.Listener {
    final Audio444869 this$0;
    final AudioItem val$item;

    Audio444869$16(Audio444869 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo dataResult) {
        this.this$0.showTrackInfoDialog(this.val$item, dataResult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the failing URL. All other codes are dropped.
        switch (errorCode) {
            default:
                return;
            case -3:
            case -1:
        }
        this.this$0.lastFailedUrl = url;
    }
}
