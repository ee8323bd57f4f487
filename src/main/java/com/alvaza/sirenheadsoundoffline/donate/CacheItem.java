package com.alvaza.sirenheadsoundoffline.donate;

/**
 * One cached URI: where its file is, how far its download has come and whether it is kept.
 */
public class CacheItem {
  public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  final String key;
  String filePath = "";
  String tempPath = "";
  Status status = Status.READY;
  int progress;
  int size;
  boolean persistent;

  CacheItem(String key) {
    this.key = key;
  }

  static CacheItem empty() {
    return new CacheItem("");
  }
}
