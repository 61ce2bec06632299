/*
 * Makes a one-shot HTTP GET for the status page on AsyncTask's worker thread and reports through
 * Listener on the main thread. The error field records how far doInBackground got, so that a null
 * result can be classed in onPostExecute. It holds -1 until the page is fully read and -3 once
 * parsing has been reached.
 */
package com.solleno.mggtp;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of a live stream's server in the background and hands the
 * listener its fields. Executed with the stream's URL.
 */
final class DownloadTask extends AsyncTask<String, Void, ShoutcastInfo> implements TrackInfoTask {

	/**
	 * Error codes: -1 the fetch failed, -2 cancelled, -3 the answer is not a status page. After -1
	 * and -3 onShoutcastInfo follows with ShoutcastInfo.empty(), so the screen still swaps its
	 * progress dialog for the track info.
	 */
	interface Listener {
		void onShoutcastInfo(ShoutcastInfo info);

		/** The url is the stream's URL that the task was executed with. */
		void onError(String url, int code);
	}

	private final Listener listener;
	private String url;
	private int error;

	DownloadTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... params) {
		url = params[0];
		error = -1;
		try {
			URL stream = new URL(url);
			// The page is requested from the stream's own host and port over plain http, whatever
			// the stream's scheme and path. A URL without a port gives -1, which URL takes as the
			// protocol's default port.
			HttpURLConnection connection = (HttpURLConnection) new URL("http", stream.getHost(), stream.getPort(),
					"/7.html").openConnection();
			// A SHOUTcast server sends the status page only to a browser; anyone else gets the audio.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder page = new StringBuilder();
				for (String line; (line = reader.readLine()) != null;)
					page.append(line);
				reader.close();
				// Set only after the whole page is read, so an IOException while reading still
				// reports -1.
				error = -3;
				return ShoutcastInfo.parse(page.toString());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Covers a malformed stream URL as well as connection and read failures.
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info == null) {
			listener.onError(url, error);
			info = ShoutcastInfo.empty();
		}
		listener.onShoutcastInfo(info);
	}

	@Override
	protected void onCancelled() {
		// url is still null when the task was cancelled before it started.
		listener.onError(url, -2);
	}
}
