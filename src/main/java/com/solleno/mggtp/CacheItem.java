/*
 * Plain mutable record of one cached download. empty() makes a blank one with no file, an empty
 * file name, state NONE and progress 0.
 */
package com.solleno.mggtp;

/**
 * One record of the audio cache, kept under its download URL: whether its file is downloaded, the
 * file's name in the cache folder, its status and the saved resume position.
 */
public class CacheItem {
  public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  public boolean downloaded;
  /** The file's name in the cache folder; AudioCacheService.getCacheFilePath gives its full path. */
  public String fileName = "";
  public CacheState state = CacheState.NONE;
  public int progress;

  public static CacheItem empty() {
    return new CacheItem();
  }
}
