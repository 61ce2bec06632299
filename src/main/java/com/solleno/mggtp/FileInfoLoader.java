/*
 * Opens a path or URL in a MediaMetadataRetriever on AsyncTask's worker thread and lets
 * TrackInfo.read turn it into tags. The result goes to the callback on the main thread, and is
 * null when the source cannot be opened. Network URLs use the overload that takes headers, here an
 * empty map; anything else is taken as a local path.
 */
package com.solleno.mggtp;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file or URL in the background. Executed with its path or URL.
 */
final class FileInfoLoader extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
	private final InfoCallback callback;

	FileInfoLoader(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (URLUtil.isNetworkUrl(params[0]))
				retriever.setDataSource(params[0], new HashMap<String, String>());
			else
				retriever.setDataSource(params[0]);
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// Released on success and failure alike; an IOException from release does not
				// change the result.
				retriever.release();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}
