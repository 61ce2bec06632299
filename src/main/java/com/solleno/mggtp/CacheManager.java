/*
 * Declares only the listener type; the interface itself has no methods for an implementer to
 * supply.
 */
package com.solleno.mggtp;

/**
 * The audio cache as its users see it. AudioCacheService implements it.
 */
public interface CacheManager {
  /**
   * Told of every status change of a cache item, by its download URL.
   */
  interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
  }
}
