/*
 * Saves one registered cache map on the IntentService worker thread, one request at a time.
 * AudioCacheService must have registered the map under the file name before the request is
 * handled. The outcome goes out as a local broadcast carrying the file name. AudioCacheUpdater
 * uses the same notification id and getNotification, so both show one shared notification.
 */
package com.solleno.mggtp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under a file name to that file in the app's
 * private files, then reports SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * The notification of the saver and the updater while they run in the foreground, on the channel
   * that AudioCacheService creates.
   */
  static Notification getNotification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setShowWhen(false)
        .build();
  }

  /**
   * Each start came from startForegroundService, so each calls startForeground at once rather than
   * in its turn on the worker thread.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(R.id.audio_cache_notification, getNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.solleno.mggtp.extra.FILENAME");
    // Null when nothing is registered under the name. The file is then left as it is and ERROR is
    // reported.
    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
    String result = "ERROR";
    if (map != null) {
      // MODE_PRIVATE replaces the file's earlier content rather than appending to it.
      try (OutputStream out = new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE))) {
        map.writeTo(out);
        result = "SAVED";
      } catch (IOException e) {
        result = "ERROR";
      }
    }
    // Sent whatever the outcome, so a receiver waiting on the file name always hears back.
    Intent localIntent = new Intent("com.solleno.mggtp.AudioCacheSaver.broadcast." + result);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.solleno.mggtp.extra.FILENAME", fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
  }
}
