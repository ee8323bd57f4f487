package com.alvaza.sirenheadsoundoffline.donate;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by URI, least recently used first. Past its capacity the least recently used item
 * is dropped and its file deleted. The saver, loader and updater keep it in the app's private
 * file of the cache key, written by save and read by load.
 */
public class AudioCacheMap {
  /**
   * Shared empty map. Its capacity is 0, so it drops whatever is put in it.
   */
  static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  public interface DeleteListener {
    void onDeleted(String fromUri, String path, boolean deleted);
  }

  AudioCacheApi.StatusListener statusListener;
  DeleteListener deleteListener;
  private final Map<String, CacheItem> items;

  public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
    this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if (size() <= capacity) {
          return false;
        }
        String path = eldest.getValue().filePath;
        if (path.length() > 0) {
          File file = new File(path);
          boolean deleted = file.delete() || !file.exists();
          if (AudioCacheMap.this.deleteListener != null) {
            AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, deleted);
          }
        }
        return true;
      }
    };
  }

  private CacheItem item(String key) {
    CacheItem item = this.items.get(key);
    if (item == null) {
      item = new CacheItem(key);
      this.items.put(key, item);
    }
    return item;
  }

  synchronized void setStatus(String key, CacheItem.Status status) {
    item(key).status = status;
    if (this.statusListener != null) {
      this.statusListener.onStatusChanged(key, status);
    }
  }

  synchronized void setProgress(String key, int progress, CacheItem.Status status) {
    item(key).progress = progress;
    setStatus(key, status);
  }

  synchronized void setSize(String key, int size) {
    item(key).size = size;
  }

  synchronized void setPersistent(String key, boolean persistent) {
    item(key).persistent = persistent;
  }

  synchronized void setFilePath(String key, String path) {
    item(key).filePath = path;
  }

  synchronized boolean containsItem(String key) {
    return this.items.containsKey(key);
  }

  /**
   * True for an item that is kept, which is what a finished download is.
   */
  synchronized boolean isCached(String key) {
    CacheItem item = this.items.get(key);
    return item != null && item.persistent;
  }

  synchronized CacheItem getItem(String key) {
    CacheItem item = this.items.get(key);
    return item != null ? item : CacheItem.empty();
  }

  synchronized String getFilePath(String key) {
    return getItem(key).filePath;
  }

  synchronized String getTempPath(String key) {
    return getItem(key).tempPath;
  }

  /**
   * A path in the cache directory for a download of uri, named from its last segment. It is kept
   * as the item's temp path.
   */
  synchronized String createTempPath(String uri) {
    String segment = Uri.parse(uri).getLastPathSegment();
    String name = (segment != null ? segment : "audio") + "-" + Integer.toHexString(uri.hashCode());
    String path = new File(getDirectory(), name + ".tmp").getPath();
    item(uri).tempPath = path;
    return path;
  }

  String getDirectory() {
    return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
  }

  /**
   * Adds the other map's items that this one lacks, and takes the other's item where only that
   * one is kept.
   */
  synchronized void mergeFrom(AudioCacheMap other) {
    for (CacheItem theirs : other.items.values()) {
      CacheItem mine = this.items.get(theirs.key);
      if (mine == null || (theirs.persistent && !mine.persistent)) {
        this.items.put(theirs.key, theirs);
      }
    }
  }

  synchronized void save(Context context, String filename) throws IOException {
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
        context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
      out.writeInt(this.items.size());
      for (CacheItem item : this.items.values()) {
        out.writeUTF(item.key);
        out.writeUTF(item.filePath);
        out.writeUTF(item.tempPath);
        out.writeUTF(item.status.name());
        out.writeInt(item.progress);
        out.writeInt(item.size);
        out.writeBoolean(item.persistent);
      }
    }
  }

  /**
   * Throws FileNotFoundException when there is no such file.
   */
  static AudioCacheMap load(Context context, String filename) throws IOException {
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(
        context.openFileInput(filename)))) {
      for (int count = in.readInt(); count > 0; count--) {
        CacheItem item = map.item(in.readUTF());
        item.filePath = in.readUTF();
        item.tempPath = in.readUTF();
        item.status = CacheItem.Status.valueOf(in.readUTF());
        item.progress = in.readInt();
        item.size = in.readInt();
        item.persistent = in.readBoolean();
      }
    }
    return map;
  }
}
