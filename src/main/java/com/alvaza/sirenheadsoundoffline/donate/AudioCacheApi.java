/*
 * The calls a bound client makes on the audio cache service: queries and edits of cache items
 * keyed by URI, download requests and the cache directory, with one listener told of status
 * changes.
 */
package com.alvaza.sirenheadsoundoffline.donate;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService.
 */
public interface AudioCacheApi {
  interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
  }

  void setStatusListener(StatusListener listener);

  boolean isCached(String fromUri);

  boolean deleteCache(String fromUri);

  boolean download(String fromUri, boolean overwrite, boolean isAutoplay, PendingIntent autoplayIntent);

  String getCacheDirectory();

  boolean enqueueDownload(String fromUri);

  CacheItem getItem(String fromUri);

  /**
   * Progress and status change together in one call.
   */
  void setItemProgress(String key, int progress, CacheItem.Status status);

  void setItemStatus(String key, CacheItem.Status status);

  void setItemSize(String key, int size);

  void setPersistent(String key, boolean persistent);

  boolean containsItem(String key);

  String getFilePath(String key);

  String getTempPath(String key);
}
