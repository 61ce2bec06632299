package com.solleno.mggtp;

final class Audio444935ItemCallback implements DownloadTask.Listener {
    final Audio444935 activity;
    final AudioItem item;

    Audio444935ItemCallback(Audio444935 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the text in lastBadHtml. Other codes are dropped.
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        activity.showShoutcastInfo(item, info);
    }
}
