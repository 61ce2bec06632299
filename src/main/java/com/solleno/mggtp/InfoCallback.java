/*
 * FileInfoLoader calls it exactly once, from onPostExecute.
 */
package com.solleno.mggtp;

/**
 * Receives, on the main thread, the tags that an AssetInfoTask or FileInfoLoader read: null when
 * there are none or they could not be read.
 */
interface InfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
