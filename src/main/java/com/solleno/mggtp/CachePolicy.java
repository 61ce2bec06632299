/*
 * Both switches always return true, so every check of them takes the enabled path.
 */
package com.solleno.mggtp;

/**
 * Fixed settings of the audio cache.
 */
public final class CachePolicy {
  /** Downloads are cached, and a record of a downloaded file is kept while the file exists. */
  static boolean isCacheEnabled() {
    return true;
  }

  /** Downloads left queued are queued again. */
  static boolean isQueuedDownloadEnabled() {
    return true;
  }
}
