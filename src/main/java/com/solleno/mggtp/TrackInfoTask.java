/*
 * Its one method has the same signature as AsyncTask.cancel and Future.cancel.
 */
package com.solleno.mggtp;

/**
 * A running track-info task (DownloadTask, AssetInfoTask, FileInfoLoader), as the screens keep
 * it: all they do with it is cancel it.
 */
interface TrackInfoTask {
	boolean cancel(boolean mayInterruptIfRunning);
}
