/*
 * Handles download requests one at a time on IntentService's worker thread, while CANCEL intents
 * are recorded on the main thread as they arrive. Each request carries a TIMESTAMP. It counts as
 * cancelled once a CANCEL for its URL holds a time at or after that stamp, checked before
 * connecting and after every buffer. Every report copies the request's extras, so receivers can
 * match it by the FROM_URI and TIMESTAMP they sent.
 */
package com.solleno.mggtp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per intent (no action) to its TO_PATH over HTTP, sending the ACCEPT_HEADER and
 * refusing the UNACCEPTABLE_MIME_TYPES. Reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR; each report carries the request's extras. The CANCEL action stops the downloads of its URL
 * requested before it.
 */
public class FileDownloader extends IntentService {
  /**
   * Cancel times by URL. Written on the main thread when a CANCEL arrives, read by the worker.
   */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
  private LocalBroadcastManager broadcastManager;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A CANCEL is noted on arrival: waiting in the queue, it would only be seen after the download it
   * is meant to stop. It is still queued, and onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && "com.solleno.mggtp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      String downloadUrl = intent.getStringExtra("com.solleno.mggtp.extra.FROM_URI");
      // A CANCEL without TIMESTAMP uses the current time and so stops every request of that URL
      // stamped up to now. A later CANCEL for the same URL overwrites the earlier time.
      if (downloadUrl != null)
        cancelTimes.put(downloadUrl, intent.getLongExtra("com.solleno.mggtp.extra.TIMESTAMP", System.currentTimeMillis()));
    }
    // IntentService queues the intent here, a CANCEL included, for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  private boolean isCancelled(String downloadUrl, long timestamp) {
    Long cancelTime = cancelTimes.get(downloadUrl);
    // Equal times count as cancelled: a request and a cancel both stamped 1000 cancel.
    return cancelTime != null && cancelTime >= timestamp;
  }

  private Intent report(String event, Intent request) {
    Intent localIntent = new Intent("com.solleno.mggtp.FileDownloader.broadcast." + event);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtras(request.getExtras());
    return localIntent;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // An intent with any action is a CANCEL that onStartCommand already recorded.
    if (intent.getAction() != null)
      return;
    String downloadUrl = intent.getStringExtra("com.solleno.mggtp.extra.FROM_URI");
    // Without TIMESTAMP a request is stamped 0, so any recorded cancel of its URL applies to it.
    long timestamp = intent.getLongExtra("com.solleno.mggtp.extra.TIMESTAMP", 0);
    File file = new File(intent.getStringExtra("com.solleno.mggtp.extra.TO_PATH"));
    ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.solleno.mggtp.extra.UNACCEPTABLE_MIME_TYPES");
    HttpURLConnection connection = null;
    // A request cancelled while still queued never opens a connection and goes straight to
    // CANCELLED.
    boolean cancelled = isCancelled(downloadUrl, timestamp);
    try {
      if (!cancelled) {
        connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
        // In milliseconds: 15 s to connect and 30 s per read before an IOException ends the
        // request in ERROR.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        String accept = intent.getStringExtra("com.solleno.mggtp.extra.ACCEPT_HEADER");
        if (accept != null)
          connection.setRequestProperty("Accept", accept);
        int code = connection.getResponseCode();
        // Any status other than 200 that is left after HttpURLConnection's own redirect handling
        // is an error.
        if (code != HttpURLConnection.HTTP_OK)
          throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        String contentType = connection.getContentType();
        // The media type is compared without parameters and in lower case, so the list entries
        // must be lower case to match. For example, "Text/HTML; charset=UTF-8" becomes
        // "text/html".
        if (contentType != null && unacceptableTypes != null
            && unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US)))
          throw new IOException("Unacceptable content type " + contentType);
        // getContentLength gives -1 when the length is unknown; that becomes 0 in TOTAL_BYTES.
        long totalBytes = Math.max(connection.getContentLength(), 0);
        broadcastManager.sendBroadcast(report("DOWNLOADING", intent));
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
          byte[] buffer = new byte[8192];
          long bytesRead = 0;
          // lastReport starts at 0, so the first buffer always sends a PROGRESS report.
          long lastReport = 0;
          int count;
          // Stops at end of stream or on a cancel seen after the previous buffer. The partial file
          // is deleted below.
          while (!cancelled && (count = in.read(buffer)) >= 0) {
            out.write(buffer, 0, count);
            bytesRead += count;
            // at most two progress reports a second
            if (System.currentTimeMillis() - lastReport >= 500) {
              lastReport = System.currentTimeMillis();
              broadcastManager.sendBroadcast(report("PROGRESS", intent)
                  .putExtra("com.solleno.mggtp.extra.PROGRESS_BYTES", bytesRead)
                  .putExtra("com.solleno.mggtp.extra.TOTAL_BYTES", totalBytes));
            }
            cancelled = isCancelled(downloadUrl, timestamp);
          }
        }
      }
      // Both streams are closed by now. Reaching here without a cancel means the whole body was
      // written.
      if (cancelled) {
        file.delete();
        broadcastManager.sendBroadcast(report("CANCELLED", intent));
      } else {
        broadcastManager.sendBroadcast(report("DOWNLOADED", intent));
      }
    } catch (IOException e) {
      // Any IOException, including a bad status or a refused type, deletes whatever was written
      // and reports the exception's message.
      file.delete();
      broadcastManager.sendBroadcast(report("ERROR", intent).putExtra("com.solleno.mggtp.extra.ERROR_MESSAGE", e.getMessage()));
    } finally {
      if (connection != null)
        connection.disconnect();
    }
  }
}
