/*
 * Holds per-URL records in a HashMap guarded by the map's own lock. Setters create a record on
 * first use through obtain, while getters never add one. Files are kept by name only, so
 * getFilePath and createFilePath join names to getCacheDir, and setFilePath deletes a file it
 * replaces. readFrom and writeTo share one binary record format, and mergeFrom copies another
 * map's records in.
 */
package com.solleno.mggtp;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: a map from download URL to CacheItem. Items record their downloaded file by its
 * name in the cache folder. The helper services read and write a map on their worker threads, so
 * every access is synchronized.
 */
public class AudioCacheMap {
  /**
   * Told when the map deletes a file it no longer records, by the item's URL and the file's path.
   */
  public interface FileDeleteListener {
    void onFileDelete(String downloadUrl, String path, boolean success);
  }

  static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  private final Map<String, CacheItem> items = new HashMap<>();
  /**
   * Set from outside and called inside setStatus while the lock is held, so it runs on the thread
   * that changed the status.
   */
  CacheManager.StatusListener statusListener;
  FileDeleteListener fileDeleteListener;

  AudioCacheMap(FileDeleteListener fileDeleteListener) {
    this.fileDeleteListener = fileDeleteListener;
  }

  /**
   * The app's own folder on the external storage, which it may use without a permission. The map
   * is built without a Context, so the folder is named by its path.
   */
  String getCacheDir() {
    return new File(Environment.getExternalStorageDirectory(), "Android/data/com.solleno.mggtp/cache/audio").getPath();
  }

  /**
   * Only called from synchronized methods, so the lookup and the put happen under one lock and two
   * threads can't create two records for one URL.
   */
  private CacheItem obtain(String url) {
    CacheItem item = items.get(url);
    if (item == null) {
      item = new CacheItem();
      items.put(url, item);
    }
    return item;
  }

  synchronized boolean hasItem(String url) {
    return items.containsKey(url);
  }

  synchronized CacheItem getItem(String url) {
    CacheItem item = items.get(url);
    // An unknown URL is not added, so hasItem stays false after this call.
    return item != null ? item : CacheItem.empty();
  }

  /** True when the item's file is downloaded and its name recorded. */
  synchronized boolean hasFile(String url) {
    CacheItem item = items.get(url);
    return item != null && item.downloaded && item.fileName.length() > 0;
  }

  /** The full path of the item's file, or "" when none is recorded. */
  synchronized String getFilePath(String url) {
    CacheItem item = items.get(url);
    if (item == null || item.fileName.length() == 0)
      return "";
    return new File(getCacheDir(), item.fileName).getPath();
  }

  /**
   * Records the file at the path for the item. A different file recorded before is deleted, and
   * the fileDeleteListener told.
   */
  synchronized void setFilePath(String url, String path) {
    CacheItem item = obtain(url);
    // Only the last segment of the path is kept, so a path in another folder is later resolved
    // inside getCacheDir.
    String name = new File(path).getName();
    File old = new File(getCacheDir(), item.fileName);
    // Example: recorded song.mp3 and new path ending 1_song.mp3 deletes song.mp3. Setting song.mp3
    // again deletes nothing.
    if (item.fileName.length() > 0 && !item.fileName.equals(name) && old.exists()) {
      boolean success = old.delete();
      if (fileDeleteListener != null)
        fileDeleteListener.onFileDelete(url, old.getPath(), success);
    }
    item.fileName = name;
  }

  /**
   * A path in the cache folder, named after the URL's last segment, that no file and no other item
   * uses yet.
   */
  synchronized String createFilePath(String url) {
    // Example: .../a/song.mp3?id=1 keeps song.mp3, and a space becomes _. A URL ending in / gives
    // an empty name, so "audio" is used.
    String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[?#].*", "").replaceAll("[^A-Za-z0-9._-]", "_");
    if (name.length() == 0)
      name = "audio";
    String fileName = name;
    // Tries name, then 1_name, 2_name and so on. The URL's own record is excluded, so its recorded
    // name can be handed back to it.
    for (int i = 1; new File(getCacheDir(), fileName).exists() || isRecorded(fileName, url); i++)
      fileName = i + "_" + name;
    return new File(getCacheDir(), fileName).getPath();
  }

  private boolean isRecorded(String fileName, String exceptUrl) {
    for (Map.Entry<String, CacheItem> entry : items.entrySet())
      if (fileName.equals(entry.getValue().fileName) && !entry.getKey().equals(exceptUrl))
        return true;
    return false;
  }

  synchronized CacheItem.CacheState getStatus(String url) {
    return getItem(url).state;
  }

  /** Every status change is passed to the statusListener. */
  synchronized void setStatus(String url, CacheItem.CacheState status) {
    // The listener is called even when the status is unchanged.
    obtain(url).state = status;
    if (statusListener != null)
      statusListener.onStatusChanged(url, status);
  }

  synchronized void setFlag(String url, boolean flag) {
    obtain(url).downloaded = flag;
  }

  synchronized void setProgress(String url, int progress) {
    obtain(url).progress = progress;
  }

  /** The other map's items are added, and replace this map's items under the same URLs. */
  void mergeFrom(AudioCacheMap other) {
    Map<String, CacheItem> otherItems;
    synchronized (other) {
      otherItems = new HashMap<>(other.items);
    }
    synchronized (this) {
      items.putAll(otherItems);
    }
  }

  /** Adds the items of a cache file as written by writeTo. */
  synchronized void readFrom(InputStream stream) throws IOException {
    DataInputStream in = new DataInputStream(stream);
    // A count of zero or less adds nothing. A URL already in the map has its fields overwritten,
    // and a URL listed twice keeps its last record. Fields must be read in writeTo's order.
    for (int count = in.readInt(); count > 0; count--) {
      CacheItem item = obtain(in.readUTF());
      item.downloaded = in.readBoolean();
      item.fileName = in.readUTF();
      item.state = CacheItem.CacheState.valueOf(in.readUTF());
      item.progress = in.readInt();
    }
  }

  /** Writes the items as records of URL, flag, file name, status name and position. */
  synchronized void writeTo(OutputStream stream) throws IOException {
    DataOutputStream out = new DataOutputStream(stream);
    // The count comes first so readFrom knows how many records follow. writeUTF throws
    // UTFDataFormatException, an IOException, for a string over 65535 encoded bytes.
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      out.writeBoolean(item.downloaded);
      out.writeUTF(item.fileName);
      out.writeUTF(item.state.name());
      out.writeInt(item.progress);
    }
    // Flushes but does not close, because the caller owns and closes the stream.
    out.flush();
  }
}
