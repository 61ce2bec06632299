package com.solleno.mggtp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is the service that manages: <ul>
 * <li>downloads of new media files
 * <li>loading and saving of the audio cache maps
 * <li>download notification
 * </ul>
 */

public class AudioCacheService extends Service implements CacheManager {
  private NotificationCompat.Builder notificationBuilder;
  /**
   * URLs with a download in flight. It is null rather than empty when nothing is queued, and
   * isDownloading treats null as "not downloading".
   */
  private Set<String> queuedUrls;
  private String currentFileName = "";
  private String pendingFileName = ""; // file to load once the running save has finished
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Cleared to "" when the saver reports saved, cancelled or error. A second save of the same name
   * while one is running is ignored until then.
   */
  private String savingFileName; // to prevent duplicate saves
  private String loadingFileName;  // to prevent duplicate loads
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Count of downloads still holding the foreground notification. It only increments in
   * startDownload, and it decrements once per finished, cancelled or failed download. It is
   * clamped back to 0, so extra decrements never leave it negative.
   */
  private int activeDownloads;
  /**
   * Changes count as unsaved while lastChangeTime is later than lastSaveTime. For example, a
   * change at 1000 and a confirmed save at 1200 leave nothing pending. A further change at 1300
   * makes a save due again.
   */
  private long lastChangeTime;
  /**
   * Set only when the saver confirms SAVED, to the time that save started, so changes made while
   * it ran stay pending. A cancelled or failed save therefore leaves the changes pending.
   */
  private long lastSaveTime;
  private long saveStartTime;
  /**
   * Static, so registered maps outlive any one service instance and can be looked up by file name.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  private NotificationManager notificationManager;
  /**
   * Declared before cacheMap because field initializers run in textual order. This listener is
   * therefore already set when the first map is built.
   */
  private AudioCacheMap.FileDeleteListener mapFileDeleteListener = new AudioCacheMap.FileDeleteListener()
  {
    @Override
    public void onFileDelete(String downloadUrl, String path, boolean success) {
      if (success)
        broadcastDeleted(downloadUrl, path);
      else
        broadcastErrorMessage(downloadUrl, getString(R.string.unable_to_delete_file, path));
    }
  };
  /**
   * Built before statusListener is initialized further down, so its status listener is attached in
   * onCreate instead.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(mapFileDeleteListener); // current cache map
  private CacheManager.StatusListener listener;

  /**
   * Broadcast manager used to send broadcasts.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * Records in private preferences, under "notfound_" plus the name, that a cache file is gone.
   * mergeAndDelete then skips it. Empty or null names are ignored.
   */
  private static void markNotFound(Context context, String fileName) {
    if (fileName != null && fileName.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + fileName, true);
          editor.apply();
        }
      }
    }
  }
  /**
   * A null map unregisters the name rather than being stored, since ConcurrentHashMap rejects null
   * values. Empty or null names are ignored.
   */
  public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
    if (fileName != null && fileName.length() > 0) {
      if (cacheMaps == null)
        cacheMaps = new ConcurrentHashMap<>();
      if (cacheMaps != null) {
        if (cacheMap != null)
          cacheMaps.put(fileName, cacheMap);
        else {
          cacheMaps.remove(fileName);
        }
      }
    }
  }

  /**
   * Returns null for an empty name, before any registration, or when nothing is registered under
   * the name.
   */
  public static AudioCacheMap getCacheMap(String fileName) {
    if (fileName != null && fileName.length() > 0 && cacheMaps != null)
      return cacheMaps.get(fileName);
    return null;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  /**
   * Returning true asks the system to call onRebind when clients bind again after all have
   * unbound.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O, and earlier versions post without one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The id "audio_cache" must match the channel id used by getNotificationBuilder. Low
      // importance keeps download progress silent.
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    } // if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    // make sure there is a usable cache map
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
      cacheMap = new AudioCacheMap(mapFileDeleteListener);
    // Needed here because statusListener was still null when cacheMap was first constructed.
    // Without it, status changes would neither update lastChangeTime nor be broadcast.
    cacheMap.statusListener = statusListener;
    // register receivers for downloader broadcasts
    if (downloaderReceiver == null) {
      IntentFilter downloadFilter = new IntentFilter("com.solleno.mggtp.FileDownloader.broadcast.DOWNLOADED");
      downloadFilter.addAction("com.solleno.mggtp.FileDownloader.broadcast.DOWNLOADING");
      downloadFilter.addAction("com.solleno.mggtp.FileDownloader.broadcast.PROGRESS");
      downloadFilter.addAction("com.solleno.mggtp.FileDownloader.broadcast.CANCELLED");
      downloadFilter.addAction("com.solleno.mggtp.FileDownloader.broadcast.ERROR");
      downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
      }
    }
    // register receivers for cache save
    if (saverReceiver == null) {
      IntentFilter saveFilter = new IntentFilter("com.solleno.mggtp.AudioCacheSaver.broadcast.SAVED");
      saveFilter.addAction("com.solleno.mggtp.AudioCacheSaver.broadcast.CANCELLED");
      saveFilter.addAction("com.solleno.mggtp.AudioCacheSaver.broadcast.ERROR");
      saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, saveFilter);
        savingFileName = "";
      }
    }
    /// register receivers for cache load
    if (loaderReceiver == null) {
      IntentFilter loadFilter = new IntentFilter("com.solleno.mggtp.AudioCacheLoader.broadcast.LOADED");
      loadFilter.addAction("com.solleno.mggtp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loadFilter.addAction("com.solleno.mggtp.AudioCacheLoader.broadcast.CANCELLED");
      loadFilter.addAction("com.solleno.mggtp.AudioCacheLoader.broadcast.ERROR");
      loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, loadFilter);
        loadingFileName = "";
      }
    }
    /// register receivers for cache update
    if (updaterReceiver == null) {
      IntentFilter updateFilter = new IntentFilter("com.solleno.mggtp.AudioCacheUpdater.broadcast.SAVED");
      updateFilter.addAction("com.solleno.mggtp.AudioCacheUpdater.broadcast.CANCELLED");
      updateFilter.addAction("com.solleno.mggtp.AudioCacheUpdater.broadcast.ERROR");
      updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, updateFilter);
      }
    }
  }

  /**
   * The service is not sticky, so the system does not restart it with a null intent after killing
   * it.
   */
  @Override
  public int onStartCommand(Intent serviceIntent, int flags, int startId) {
    // get action for intent
    String action = serviceIntent.getAction();
    // start service
    if (action.equals("com.solleno.mggtp.AudioCache.action.START")) {
      // there is no default action
    } else if (action.equals("com.solleno.mggtp.AudioCache.action.SAVE_CACHE")) {
      // save cache
      String fileName = serviceIntent.getStringExtra("com.solleno.mggtp.extra.FILENAME");
      // An empty or missing FILENAME extra falls back to the current file. If there is no current
      // file either, startSaver ignores the request.
      if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
        fileName = currentFileName;
      // With ONLY_IF_CHANGED the save is skipped when nothing changed since the last confirmed
      // save.
      boolean onlyIfChanged = serviceIntent.getBooleanExtra("com.solleno.mggtp.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || hasPendingChanges())
        saveFile(fileName);
    } else if (action.equals("com.solleno.mggtp.AudioCache.action.LOAD_CACHE")) {
      // load cache into memory cache for fast access
      String fileName = serviceIntent.getStringExtra("com.solleno.mggtp.extra.FILENAME");
      if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
        fileName = currentFileName;
      startLoader(fileName);
    } else if (action.equals("com.solleno.mggtp.AudioCache.action.SET_ITEM")) {
      // nothing to do for this action
    } else if (action.equals("com.solleno.mggtp.AudioCache.action.DOWNLOAD")) {
      String downloadUrl = serviceIntent.getStringExtra("com.solleno.mggtp.extra.FROM_URI");
      boolean overwrite = serviceIntent.getBooleanExtra("com.solleno.mggtp.extra.OVERWRITE", false);
      boolean autoplay = serviceIntent.getBooleanExtra("com.solleno.mggtp.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = serviceIntent.getParcelableExtra("com.solleno.mggtp.extra.AUTOPLAY_INTENT");
      startDownload(downloadUrl, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.solleno.mggtp.AudioCache.action.DELETE")) {
      String downloadUrl = serviceIntent.getStringExtra("com.solleno.mggtp.extra.FROM_URI");
      deleteCachedFile(downloadUrl);
    }
    // default to not sticky
    return START_NOT_STICKY;
  }

  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      // Built once and reused, so each progress update only changes the text and progress. With
      // onlyAlertOnce, repeated updates do not alert again.
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Saves the current map under the current file name only when there are unconfirmed changes.
   */
  private void saveIfChanged() {
    if (hasPendingChanges()) {
      startSaver(currentFileName, cacheMap);
    }
  }

  /**
   * Receivers are unregistered first, and the save still reads cacheMap before it is dropped
   * below.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    // The map stays reachable through the static registry after this service is gone. Detaching
    // the listeners stops it calling back into a destroyed service.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.fileDeleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }
  private boolean hasPendingChanges() {
    return lastChangeTime > lastSaveTime;
  }
  /**
   * A map already registered for the file is reused, and when loadContents is set the current map
   * is merged into it. Otherwise a fresh empty map, or with loadContents the current map, becomes
   * current and registered, and a load is started whose map takes in its entries.
   */
  private void setCurrentFile(String fileName, boolean loadContents) {
    AudioCacheMap savedMap = getCacheMap(fileName);
    if (savedMap == null) {
      if (!loadContents || cacheMap == null)
        cacheMap = new AudioCacheMap(mapFileDeleteListener);
      cacheMap.statusListener = statusListener;
      registerCacheMap(fileName, cacheMap);
      // no map registered for this file yet - load it
      startLoader(fileName);
    } else{
      savedMap.fileDeleteListener = mapFileDeleteListener;
      savedMap.statusListener = statusListener;
      if (loadContents && cacheMap != null && savedMap != cacheMap)
        savedMap.mergeFrom(cacheMap);
      cacheMap = savedMap;
    }
    currentFileName = fileName;
  }
  /**
   * Error broadcast with an empty FILE extra, used when no file name or message applies.
   */
  void broadcastError() {
    Intent localIntent = new Intent();
    localIntent.setAction("com.solleno.mggtp.AudioCache.broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.solleno.mggtp.extra.FILE", "");
    broadcastManager.sendBroadcast(localIntent);
  }
  void broadcastErrorMessage(String downloadUrl, String errorMessage) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.solleno.mggtp.AudioCache.broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.solleno.mggtp.extra.ERROR_MESSAGE", errorMessage);
    localIntent.putExtra("com.solleno.mggtp.extra.FILE", downloadUrl);
    broadcastManager.sendBroadcast(localIntent);
  }

  void broadcastLoaded(String fileName) {
    // send broadcast indicating success
    Intent localIntent = new Intent();
    localIntent.setAction("com.solleno.mggtp.AudioCache.broadcast.LOADED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.solleno.mggtp.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(localIntent);
  }

  void broadcastCancelled(String fileName) {
    // send cancelled broadcast
    Intent localIntent = new Intent();
    localIntent.setAction("com.solleno.mggtp.AudioCache.broadcast.CANCELLED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.solleno.mggtp.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(localIntent);
  }

  void broadcastDeleted(String fromUrl, String toPath) {
    // send deleted broadcast
    Intent localIntent = new Intent();
    localIntent.setAction("com.solleno.mggtp.AudioCache.broadcast.DELETED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.solleno.mggtp.extra.FROM_URI", fromUrl);
    localIntent.putExtra("com.solleno.mggtp.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(localIntent);
  }

  void broadcastDownloaded(String fromUrl, String toPath) {
    // send downloaded broadcast
    Intent localIntent = new Intent();
    localIntent.setAction("com.solleno.mggtp.AudioCache.broadcast.DOWNLOADED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.solleno.mggtp.extra.FROM_URI", fromUrl);
    localIntent.putExtra("com.solleno.mggtp.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(localIntent);
  }
  /**
   * Every status change marks the cache as changed and is rebroadcast as STATUS_CHANGE. The
   * optional external listener is then called.
   */
  private CacheManager.StatusListener statusListener = new CacheManager.StatusListener() {
    @Override
    public void onStatusChanged(String key, CacheItem.CacheState status) {
      lastChangeTime = System.currentTimeMillis();
      // send broadcast indicating status change
      Intent localIntent = new Intent();
      localIntent.setAction("com.solleno.mggtp.AudioCache.broadcast.STATUS_CHANGE");
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      localIntent.putExtra("com.solleno.mggtp.extra.STATUS", status.name());
      localIntent.putExtra("com.solleno.mggtp.extra.FILE", key);
      broadcastManager.sendBroadcast(localIntent);
      // call listener if there is one
      if (listener != null)
        listener.onStatusChanged(key, status);
    }
  };

  private void saveFile(String fileName){
    startSaver(fileName, cacheMap);
  }
  /**
   * Nothing happens for an empty name or a null map. The map is registered under the name before
   * the saver starts, so the saver can find it.
   */
  private void startSaver(String fileName, AudioCacheMap map) {
    if (fileName != null && fileName.length() > 0 && map != null) {
      // only start a new save operation if not already saving
      if (!fileName.equals(savingFileName)) {
        // ContextCompat uses startForegroundService from Android O. The started service must then
        // call startForeground promptly.
        Intent localIntent = new Intent(this, AudioCacheSaver.class);
        // register the cache map so the saver can find it
        registerCacheMap(fileName, map);
        localIntent.putExtra("com.solleno.mggtp.extra.FILENAME", fileName);
        savingFileName = fileName;
        saveStartTime = System.currentTimeMillis();
        // start the saver as a foreground service
        ContextCompat.startForegroundService(this, localIntent);
      }
    }
  }

  /**
   * A second request for the name already loading is ignored until the loader reports back and
   * clears loadingFileName.
   */
  void startLoader(String fileName) {
    if (fileName != null && fileName.length() > 0) {
      // only start a new load operation if not already loading
      if (!fileName.equals(loadingFileName)) {
        Intent localIntent = new Intent(this, AudioCacheLoader.class);
        localIntent.putExtra("com.solleno.mggtp.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(localIntent);
        // if a load of this file was pending, clear it
        if (fileName.equals(pendingFileName))
          pendingFileName = "";
      }
    }
  }

  /**
   * fileName must not be null. An empty name or the current name is a no-op.
   */
  public void switchFile(String fileName) {
    if (fileName.length() > 0)
    {
      if (cacheMap != null) {
        // ignore request to switch if already switched
        if (fileName.equals(currentFileName))
          return;
        // no current file yet - keep the contents of the current map
        if (currentFileName == null || currentFileName.length() <= 0) {
          // With no current file yet, the new file adopts the entries collected so far by merging
          // them into its map.
          setCurrentFile(fileName, true);
          return;
        }
        // The outgoing map is registered under its own name before the switch, so it can be saved
        // and later reused without a reload.
        registerCacheMap(currentFileName, cacheMap);
        // save the current file
        saveFile(currentFileName);
      }
      // if previous loaded map was for another file then it will have to be recovered by loading
      setCurrentFile(fileName, false);
    }
  }
  /**
   * A URL already queued returns true without counting again, so each download is counted once.
   * Otherwise the counter is incremented and the service goes foreground only when the downloader
   * is started.
   */
  public boolean startDownload(String downloadUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent){
    if (isDownloading(downloadUrl)) {
      // do nothing except return as success
      return true;
    }
    // Returns false when there is no map, the URL is null or empty, or caching is disabled.
    if (cacheMap != null && downloadUrl != null && downloadUrl.length() > 0)
    {
      // if the file is already cached then do nothing, just broadcast the url and location
      if (!overwrite && cacheMap.hasFile(downloadUrl)) {
        String path = cacheMap.getFilePath(downloadUrl);
        File file = new File(path);
        // A recorded path whose file is missing falls through and is downloaded again.
        if (file.exists()) {
          cacheMap.setStatus(downloadUrl, CacheItem.CacheState.READY);
          // send downloaded already broadcast
          Intent localIntent = new Intent();
          localIntent.setAction("com.solleno.mggtp.AudioCache.broadcast.ALREADY_IN_CACHE");
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent.putExtra("com.solleno.mggtp.extra.FROM_URI", downloadUrl);
          localIntent.putExtra("com.solleno.mggtp.extra.TO_PATH", path);
          broadcastManager.sendBroadcast(localIntent);
          return true;
        }
      }
      if (CachePolicy.isCacheEnabled()) {
        cacheMap.setStatus(downloadUrl, CacheItem.CacheState.QUEUED);
        // start the file download with additional extras for overwrite and autoplay
        // make sure the file download directory exists
        new File(cacheMap.getCacheDir()).mkdirs();
        // A fresh path is created and recorded before the downloader starts, so TO_PATH is read
        // back from the map.
        String savePath = cacheMap.createFilePath(downloadUrl);
        cacheMap.setFilePath(downloadUrl, savePath);
        Intent localIntent = new Intent(this, FileDownloader.class);
        localIntent.putExtra("com.solleno.mggtp.extra.FROM_URI", downloadUrl);
        localIntent.putExtra("com.solleno.mggtp.extra.TO_PATH", cacheMap.getFilePath(downloadUrl));
        localIntent.putExtra("com.solleno.mggtp.extra.ACCEPT_HEADER", "audio/*");
        localIntent.putExtra("com.solleno.mggtp.extra.AUTOPLAY", autoplay);
        // Tags the download with the file that was current when it started. After a switch, the
        // receiver uses this to tell background downloads apart.
        localIntent.putExtra("com.solleno.mggtp.extra.AUDIO_CACHE_FILENAME", currentFileName);
        localIntent.putExtra("com.solleno.mggtp.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
          localIntent.putExtra("com.solleno.mggtp.extra.AUTOPLAY_INTENT", autoplayIntent);
        localIntent.putExtra("com.solleno.mggtp.extra.OVERWRITE", false);
        // The downloader is told to reject text/html responses, so an HTML page served in place of
        // audio is not kept as the cached file.
        ArrayList<String> mimeList = new ArrayList<>();
        mimeList.add("text/html");
        localIntent.putStringArrayListExtra("com.solleno.mggtp.extra.UNACCEPTABLE_MIME_TYPES", mimeList);
        // this is the only place activeDownloads can increment since downloads will be
        // started only once per call
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        activeDownloads++;
        // keep the service in the foreground while downloading
        startForeground(R.id.audio_download_notification, notification);
        startService(localIntent);
        // note that download was queued for this url - this will be used to determine whether the service
        // should stop or not when downloads complete for this url
        addQueued(downloadUrl);
        // From here isDownloading is true for this URL, which makes repeated requests return
        // early.
        return true;
      }
    }
    return false;
  }

  public boolean queueDownload(String downloadUrl){
    return startDownload(downloadUrl, false, false, null);
  }

  private void addQueued(String downloadUrl) {
    if (queuedUrls == null) {
      queuedUrls = new ArraySet<>();
    }
    queuedUrls.add(downloadUrl);
  }

  private void removeQueued(String downloadUrl) {
    if (queuedUrls != null) {
      queuedUrls.remove(downloadUrl);
      // Emptied sets are dropped back to null, matching the null check in isDownloading.
      if (queuedUrls.isEmpty())
        queuedUrls = null;
    }
  }

  boolean isDownloading(String downloadUrl) {
    return queuedUrls != null && downloadUrl != null && queuedUrls.contains(downloadUrl);
  }

  /**
   * Only QUEUED or DOWNLOADING items are cancelled. The count is adjusted later, when the
   * downloader's CANCELLED broadcast arrives.
   */
  public void cancelDownload(String downloadUrl){
    if (cacheMap != null && downloadUrl != null && downloadUrl.length() > 0) {
      CacheItem.CacheState status = cacheMap.getStatus(downloadUrl);
      if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
        // downloading - cancel
        Intent localIntent = new Intent("com.solleno.mggtp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        localIntent.putExtra("com.solleno.mggtp.extra.FROM_URI", downloadUrl);
        localIntent.putExtra("com.solleno.mggtp.extra.TIMESTAMP", System.currentTimeMillis());
        localIntent.putExtra("com.solleno.mggtp.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(localIntent);
      }
    }
  }

  /**
   * Returns true whenever the map has the file, before the asynchronous delete has finished. The
   * outcome arrives as a DELETED or ERROR broadcast.
   */
  public boolean deleteCachedFile(final String downloadUrl){
    if (cacheMap != null && downloadUrl != null && downloadUrl.length() > 0 && CachePolicy.isCacheEnabled()) {
      if (cacheMap.hasFile(downloadUrl)) {
        final String path = cacheMap.getFilePath(downloadUrl);
        if (path != null && path.length() > 0) {
          File file = new File(path);
          if (file.exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
              @Override
              public void onDeleteResult(boolean success) {
                if (success) {
                  // The flag is set true when a download completes and cleared here once its file
                  // is gone.
                  cacheMap.setFlag(downloadUrl, false);
                  cacheMap.setStatus(downloadUrl, CacheItem.CacheState.READY);
                  broadcastDeleted(downloadUrl, path);
                } else {
                  broadcastErrorMessage(downloadUrl, getString(R.string.unable_to_delete_file, path));
                }
              }
            });
            task.execute(path);
          } else {
            // A file already missing on disk only resets the item, and sends no broadcast.
            cacheMap.setFlag(downloadUrl, false);
            cacheMap.setStatus(downloadUrl, CacheItem.CacheState.READY);
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * These accessors fall back to false, empty item or "" once onDestroy has cleared cacheMap.
   */
  public boolean isDownloaded(String downloadUrl) {
    if (cacheMap != null)
      return cacheMap.hasFile(downloadUrl);
    return false;
  }
  public CacheItem getCacheItem(String downloadUrl) {
    if (cacheMap != null)
      return cacheMap.getItem(downloadUrl);
    return CacheItem.empty();
  }

  public boolean hasItem(String downloadUrl) {
    if (cacheMap != null)
      return cacheMap.hasItem(downloadUrl);
    return false;
  }

  public String getFilePath(String downloadUrl) {
    if (cacheMap != null)
      return cacheMap.getFilePath(downloadUrl);
    return "";
  }

  /**
   * The full path of a file name that a cache item records.
   */
  public String getCacheFilePath(String fileName) {
    if (cacheMap != null)
      return new File(cacheMap.getCacheDir(), fileName).getPath();
    return "";
  }

  public void setItemProgress(String downloadUrl, int progress) {
    if (cacheMap != null)
      cacheMap.setProgress(downloadUrl, progress);
  }

  public void setItemFlag(String downloadUrl, boolean flag) {
    if (cacheMap != null)
      cacheMap.setFlag(downloadUrl, flag);
  }

  public void setItemStatus(String downloadUrl, CacheItem.CacheState status) {
    if (cacheMap != null)
      cacheMap.setStatus(downloadUrl, status);
  }

  /**
   * fileName must not be null. Files marked not found and the current file are skipped. The
   * loader's LOADED or FILE_NOT_FOUND broadcast finishes the merge.
   */
  public void mergeAndDelete(String fileName) {
   if (fileName.length() > 0) {
     boolean notExist = false;
     if (fileName.length() > 0) {
       SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
       if (prefs != null) {
         notExist = prefs.getBoolean("notfound_" + fileName, false);
       }
     }
     if (!notExist && !fileName.equals(currentFileName)) {
       Intent localIntent = new Intent(this, AudioCacheLoader.class);
       localIntent.putExtra("com.solleno.mggtp.extra.FILENAME", fileName);
       localIntent.putExtra("com.solleno.mggtp.extra.MERGE_AND_DELETE", true);
       startService(localIntent);
     }
   }
  }

  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.solleno.mggtp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        // cache loaded
        String fileName = intent.getStringExtra("com.solleno.mggtp.extra.FILENAME");
        if (fileName != null && fileName.length() > 0) {
          boolean mergedFile = false;
          // Merge load. The other file's map absorbs the current map's entries, becomes the
          // current map, and is re-registered under the current name.
          if (intent.getBooleanExtra("com.solleno.mggtp.extra.MERGE_AND_DELETE", false)) {
            if (fileName.length() > 0) {
              if (!fileName.equals(currentFileName)) {
                AudioCacheMap map = getCacheMap(fileName);
                if (map != null) {
                  map.fileDeleteListener = mapFileDeleteListener;
                  map.statusListener = statusListener;
                  // merge in the current map
                  if (map != cacheMap && cacheMap != null)
                    map.mergeFrom(cacheMap);
                  cacheMap = map;
                  registerCacheMap(currentFileName, cacheMap);
                  // delete the merged cache file using its absolute path
                  File deletedFile = getFileStreamPath(fileName);
                  // The merged file is looked up in the app's private files directory, and the
                  // result of its delete is ignored.
                  final String path = deletedFile.getAbsolutePath();
                  if (deletedFile.exists()) {
                    // if exists then delete it using a task
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                      @Override
                      public void onDeleteResult(boolean success) {
                      }
                    });
                    task.execute(path);
                  }
                  // Marked not found so later mergeAndDelete calls skip the file even if the
                  // delete failed. Its registration is removed as well.
                  markNotFound(AudioCacheService.this, fileName);
                  if (cacheMaps != null)
                    cacheMaps.remove(fileName);
                  mergedFile = true;
                }
              }
            }
            if (mergedFile) {
              // The merged map is newer than any saved copy, so it is marked changed to be saved.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }
          } else {
            // the current file was loaded
            if (fileName.equals(currentFileName)) {
              // Only a load for the file that is still current is applied. Results for a file
              // switched away from are dropped.
              setCurrentFile(fileName, true);
              if (fileName.equals(pendingFileName))
                pendingFileName = "";
              // Marks the loaded map as changed, so the next saveIfChanged writes it back.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
              loadingFileName = "";
            }
          }
        }
      } else if ("com.solleno.mggtp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        // loader cancelled
        String fileName = intent.getStringExtra("com.solleno.mggtp.extra.FILENAME");
        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      } else if ("com.solleno.mggtp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        // the cache file does not exist
        String fileName = intent.getStringExtra("com.solleno.mggtp.extra.FILENAME");
        // A missing file during a merge is only recorded, so it is not tried again. A missing file
        // for a normal load is reported as an error.
        boolean isMerge = intent.getBooleanExtra("com.solleno.mggtp.extra.MERGE_AND_DELETE", false);
        if (isMerge)
          markNotFound(AudioCacheService.this, fileName);
        else {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      } else if ("com.solleno.mggtp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        // loader error
        String fileName = intent.getStringExtra("com.solleno.mggtp.extra.FILENAME");
        boolean isMerge = intent.getBooleanExtra("com.solleno.mggtp.extra.MERGE_AND_DELETE", false);
        // Merge load errors are not reported, and loadingFileName is left unchanged.
        if (!isMerge) {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  }
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.solleno.mggtp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        // only handle broadcasts for the file that was requested
        String fileName = intent.getStringExtra("com.solleno.mggtp.extra.FILENAME");
        // Broadcasts for a file other than the one being saved are ignored. Each outcome clears
        // savingFileName so the next save can start.
        if (fileName != null && fileName.equals(savingFileName)) {
          // update the last save time
          lastSaveTime = saveStartTime;
          // send broadcast indicating success
          Intent localIntent = new Intent();
          localIntent.setAction("com.solleno.mggtp.AudioCache.broadcast.SAVED");
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent.putExtra("com.solleno.mggtp.extra.FILENAME", fileName);
          broadcastManager.sendBroadcast(localIntent);
          savingFileName = "";
          // if there is a pending load, start it now
          if (pendingFileName != null && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("com.solleno.mggtp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        // cancelled broadcast
        String fileName = intent.getStringExtra("com.solleno.mggtp.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastCancelled(fileName);
          savingFileName = "";
          // if there is a pending load, start it now
          if (pendingFileName != null && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("com.solleno.mggtp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        // error saving file
        String fileName = intent.getStringExtra("com.solleno.mggtp.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          // if there is a pending load, start it now
          if (pendingFileName != null && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }
  }
  /**
   * This receiver gets broadcasts from the downloader on individual download operations, updates
   * the cache items and resends audio cache specific broadcasts to its receivers, for
   * downloading, downloaded and error.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // check if this is for the current file
      String fileName = intent.getStringExtra("com.solleno.mggtp.extra.AUDIO_CACHE_FILENAME");
      // A broadcast belongs to the current map when it is tagged with the current file. URLs
      // already present in the current map are also handled below.
      boolean isCurrentFileName = fileName != null && fileName.equals(currentFileName);
      if ("com.solleno.mggtp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        // file downloading - update cache item
        String downloadUrl = intent.getStringExtra("com.solleno.mggtp.extra.FROM_URI");
        if (downloadUrl != null && downloadUrl.length() > 0 && (isCurrentFileName || cacheMap.hasItem(downloadUrl))) {
          String filePath = intent.getStringExtra("com.solleno.mggtp.extra.TO_PATH");
          cacheMap.setStatus(downloadUrl, CacheItem.CacheState.DOWNLOADING);
          // Re-adds the URL, so a download started before a switch is still tracked.
          addQueued(downloadUrl);
          // resend the downloading broadcast
          Intent localIntent = new Intent();
          localIntent.setAction("com.solleno.mggtp.AudioCache.broadcast.DOWNLOADING");
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent.putExtra("com.solleno.mggtp.extra.FROM_URI", downloadUrl);
          localIntent.putExtra("com.solleno.mggtp.extra.TO_PATH", filePath);
          broadcastManager.sendBroadcast(localIntent);
        }
      }
      if ("com.solleno.mggtp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        // file downloaded - update cache item
        String downloadUrl = intent.getStringExtra("com.solleno.mggtp.extra.FROM_URI");
        if (downloadUrl != null && downloadUrl.length() > 0) {
          if (isCurrentFileName || cacheMap.hasItem(downloadUrl)) {
            String filePath = intent.getStringExtra("com.solleno.mggtp.extra.TO_PATH");
            cacheMap.setFlag(downloadUrl, true);
            cacheMap.setStatus(downloadUrl, CacheItem.CacheState.DOWNLOADED);
            if (intent.getBooleanExtra("com.solleno.mggtp.extra.AUTOPLAY", false)) {
              // downloaded file - if autoplay, then send the intent
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.solleno.mggtp.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  // A PendingIntent cancelled by its creator throws CanceledException, and
                  // autoplay is then skipped.
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }
            // Read before removeQueued, since removing the URL would make isDownloading false.
            boolean doneDownload = isCurrentFileName || isDownloading(downloadUrl);
            removeQueued(downloadUrl);
            // resend the downloaded broadcast
            broadcastDownloaded(downloadUrl, filePath);
            // when a done download occurs, then decrement the downloads count, and stop the service if there are none active
            if (doneDownload) {
              // Once no downloads remain, unsaved changes are saved and the notification is
              // removed with the foreground state.
              activeDownloads--;
              // if this is the end of all downloads
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // if a background download occurred, then start the cache updater to record the downloaded file
          if (!isCurrentFileName) {
            // Downloads tagged with another file are recorded in that file by the updater. The
            // updater's SAVED broadcast decrements the counter only if the URL is still queued, so
            // each download is counted down once.
            String filePath = intent.getStringExtra("com.solleno.mggtp.extra.TO_PATH");
            if (fileName != null && fileName.length() > 0 && downloadUrl != null && downloadUrl.length() > 0 && filePath != null && filePath.length() > 0) {
              Intent localIntent = new Intent("com.solleno.mggtp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              // forward all extras of the download broadcast
              if (intent != null)
                localIntent.putExtras(intent.getExtras());
              // The download broadcast's extras are copied first, including AUTOPLAY and
              // AUTOPLAY_INTENT, before the updater's own extras are set.
              localIntent.putExtra("com.solleno.mggtp.extra.AUDIO_CACHE_FILENAME", fileName);
              localIntent.putExtra("com.solleno.mggtp.extra.KEY", downloadUrl);
              localIntent.putExtra("com.solleno.mggtp.extra.PATH", filePath);
              // start the updater as a foreground service
              ContextCompat.startForegroundService(AudioCacheService.this, localIntent);
            }
          }
        }
      } else if ("com.solleno.mggtp.FileDownloader.broadcast.PROGRESS".equals(action)) {
        // in progress - update notification
        String downloadUrl = intent.getStringExtra("com.solleno.mggtp.extra.FROM_URI");
        if (downloadUrl != null && downloadUrl.length() > 0 && (isCurrentFileName || cacheMap.hasItem(downloadUrl))) {
          // Both default to 0 when missing. NotificationCompat shows no progress bar for a maximum
          // of 0 with indeterminate off.
          long bytesRead = intent.getLongExtra("com.solleno.mggtp.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.solleno.mggtp.extra.TOTAL_BYTES", 0);
          String filePath = intent.getStringExtra("com.solleno.mggtp.extra.TO_PATH");
          // show only the file name in the notification
          if (filePath == null)
            filePath = "";
          else {
            // Only the name after the last '/' is shown, falling back to '\\'. For example,
            // "/data/cache/a.mp3" shows as "a.mp3".
            int pathIdx = filePath.lastIndexOf('/');
            if (pathIdx < 0)
              pathIdx = filePath.lastIndexOf('\\');
            if (pathIdx >= 0)
              filePath = filePath.substring(pathIdx + 1);
          }
          Notification notification = getNotificationBuilder()
              .setContentText(filePath)
              .setProgress((int) totalBytes, (int) bytesRead, false)
              .build();
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.solleno.mggtp.FileDownloader.broadcast.CANCELLED".equals(action)) {
        // file downloader cancelled - update cache item
        String downloadUrl = intent.getStringExtra("com.solleno.mggtp.extra.FROM_URI");
        if (downloadUrl != null && downloadUrl.length() > 0 && (isCurrentFileName || cacheMap.hasItem(downloadUrl))) {
          // The status is always updated. The counter only drops when this download was counted,
          // meaning it is for the current file or still queued.
          cacheMap.setStatus(downloadUrl, CacheItem.CacheState.CANCELLED);
          // for the current file, or a queued background download, count the download as done
          if (isCurrentFileName || isDownloading(downloadUrl)) {
            removeQueued(downloadUrl);
            // when a cancelled download occurs, then decrement the downloads count, and stop the service if there are none active
            activeDownloads--;
            // if this is the end of all downloads
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.solleno.mggtp.FileDownloader.broadcast.ERROR".equals(action)) {
        // error
        String downloadUrl = intent.getStringExtra("com.solleno.mggtp.extra.FROM_URI");
        if (downloadUrl != null && downloadUrl.length() > 0 && (isCurrentFileName || cacheMap.hasItem(downloadUrl))) {
          // A message, when present, is sent in the ERROR_MESSAGE extra of the ERROR broadcast.
          cacheMap.setStatus(downloadUrl, CacheItem.CacheState.ERROR);
          String errorMessage = intent.getStringExtra("com.solleno.mggtp.extra.ERROR_MESSAGE");
          if (errorMessage == null || errorMessage.length() == 0)
            broadcastError();
          else {
            // send broadcast indicating error with message
            Intent localIntent = new Intent();
            localIntent.setAction("com.solleno.mggtp.AudioCache.broadcast.ERROR");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.solleno.mggtp.extra.ERROR_MESSAGE", errorMessage);
            broadcastManager.sendBroadcast(localIntent);
          }
          // for the current file, or a queued background download, count the download as done
          if (isCurrentFileName || isDownloading(downloadUrl)) {
            removeQueued(downloadUrl);
            // when a failed download occurs, then decrement the downloads count, and stop the service if there are none active
            activeDownloads--;
            // if this is the end of all downloads
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
  /**
   * This receiver gets broadcasts from the cache updater to indicate results of cache file updates.
   * The updated file can be for the current file or a background file.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.solleno.mggtp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        // downloaded file was recorded in the cache file
        String downloadUrl = intent.getStringExtra("com.solleno.mggtp.extra.KEY");
        if (downloadUrl != null && downloadUrl.length() > 0) {
          String filePath = intent.getStringExtra("com.solleno.mggtp.extra.PATH");
          if (intent.getBooleanExtra("com.solleno.mggtp.extra.AUTOPLAY", false)) {
            // downloaded file - if autoplay, then send the intent
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.solleno.mggtp.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // The counter drops only if the URL is still queued, since the downloader receiver may
          // already have counted it. Listeners get DOWNLOADED either way.
          if (isDownloading(downloadUrl)) {
            removeQueued(downloadUrl);
            // resend the downloaded broadcast
            broadcastDownloaded(downloadUrl, filePath);
            // when a done download occurs, then decrement the downloads count, and stop the service if there are none active
            activeDownloads--;
            // if this is the end of all downloads
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            // still let listeners know that the file was downloaded
            broadcastDownloaded(downloadUrl, filePath);
          }
        }
      } else if ("com.solleno.mggtp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // file update cancelled
        String downloadUrl = intent.getStringExtra("com.solleno.mggtp.extra.KEY");
        // count a queued download as done
        if (downloadUrl != null && downloadUrl.length() > 0 && isDownloading(downloadUrl)) {
          removeQueued(downloadUrl);
          // when a cancelled download occurs, then decrement the downloads count, and stop the service if there are none active
          activeDownloads--;
          // if this is the end of all downloads
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      } else if ("com.solleno.mggtp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        // error
        String downloadUrl = intent.getStringExtra("com.solleno.mggtp.extra.KEY");
        // count a queued download as done
        if (downloadUrl != null && downloadUrl.length() > 0 && isDownloading(downloadUrl)) {
          removeQueued(downloadUrl);
          // when a failed update occurs, then decrement the downloads count, and stop the service if there are none active
          activeDownloads--;
          // if this is the end of all downloads
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }
}
