package com.solleno.mggtp;

final class Audio444935$16 implements DownloadTask.Listener {
    final Audio444935 activity;
    final AudioItem item;

    Audio444935$16(Audio444935 audio444935, AudioItem audioitem) {
        activity = audio444935;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the text in lastBadHtml. Other codes are dropped.
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo dataresult) {
        activity.showShoutcastInfo(item, dataresult);
    }
}
