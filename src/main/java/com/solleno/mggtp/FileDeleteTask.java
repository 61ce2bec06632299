/*
 * Runs the deletes on AsyncTask's worker thread and ANDs their results, so one failed or missing
 * file makes the report false. An empty list of paths reports true.
 */
package com.solleno.mggtp;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, and reports on the main thread whether
 * all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface DeleteResultListener {
    void onDeleteResult(boolean success);
  }

  private final DeleteResultListener listener;

  public FileDeleteTask(DeleteResultListener listener) {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    // &= still deletes the remaining paths after a failure.
    for (String path : paths)
      success &= new File(path).delete();
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    if (listener != null)
      listener.onDeleteResult(success);
  }
}
