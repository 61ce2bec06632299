/*
 * Marks one URL as downloaded in a cache file, on the IntentService worker thread, one request at
 * a time. The file name, URL and path come from the request's extras. The registered map is
 * preferred, so a map another part of the app already holds sees the change at once. Otherwise a
 * fresh map is read from the file.
 */
package com.solleno.mggtp;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED): in the
 * map registered for the file, else in the file's own records, and writes the file. It reports
 * SAVED, with the request's autoplay extras, or ERROR. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(R.id.audio_cache_notification, AudioCacheSaver.getNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.solleno.mggtp.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.solleno.mggtp.extra.KEY");
    String path = intent.getStringExtra("com.solleno.mggtp.extra.PATH");
    String result = "SAVED";
    // When a map is registered it is changed in memory as well as written, so its listeners fire.
    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
    try {
      // A missing file is not an error, but any other read failure reports ERROR and writes
      // nothing, because the write sits in the same try.
      if (map == null) {
        map = new AudioCacheMap(null);
        try (InputStream in = new BufferedInputStream(openFileInput(fileName))) {
          map.readFrom(in);
        } catch (FileNotFoundException e) {
          // no records yet - the file is written new
        }
      }
      map.setFlag(key, true);
      map.setFilePath(key, path);
      // Set last, so a status listener already sees the flag and the path.
      map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
      // The file is rewritten whole from the map.
      try (OutputStream out = new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE))) {
        map.writeTo(out);
      }
    } catch (IOException e) {
      result = "ERROR";
    }
    // Sent in both cases with KEY and PATH. AUTOPLAY defaults to false.
    Intent localIntent = new Intent("com.solleno.mggtp.AudioCacheUpdater.broadcast." + result);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.solleno.mggtp.extra.KEY", key);
    localIntent.putExtra("com.solleno.mggtp.extra.PATH", path);
    localIntent.putExtra("com.solleno.mggtp.extra.AUTOPLAY", intent.getBooleanExtra("com.solleno.mggtp.extra.AUTOPLAY", false));
    // Passed on as it came, so it is null when the request had none.
    localIntent.putExtra("com.solleno.mggtp.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.solleno.mggtp.extra.AUTOPLAY_INTENT"));
    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
  }
}
