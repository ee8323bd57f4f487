/*
 * Runs on the IntentService worker thread and handles only the SET_DOWNLOADED action; any other
 * intent is dropped with no broadcast. It takes the map registered under the given file name, or
 * else loads that file, or else starts an empty map. It then marks the item done and writes the
 * whole map back. A SAVED broadcast hands on the path, the autoplay flag and the autoplay intent;
 * ERROR carries just the key.
 */
package com.alvaza.sirenheadsoundoffline.donate;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the item KEY is marked
 * kept and DOWNLOADED at PATH, and the file is written again.
 */
public class AudioCacheUpdater extends IntentService {
  public static final String ACTION_SET_DOWNLOADED =
      "com.alvaza.sirenheadsoundoffline.donate.AudioCacheUpdater.action.SET_DOWNLOADED";
  public static final String EXTRA_AUDIO_CACHE_FILENAME =
      "com.alvaza.sirenheadsoundoffline.donate.extra.AUDIO_CACHE_FILENAME";
  public static final String EXTRA_KEY = "com.alvaza.sirenheadsoundoffline.donate.extra.KEY";
  public static final String EXTRA_PATH = "com.alvaza.sirenheadsoundoffline.donate.extra.PATH";
  public static final String EXTRA_AUTOPLAY = "com.alvaza.sirenheadsoundoffline.donate.extra.AUTOPLAY";
  public static final String EXTRA_AUTOPLAY_INTENT =
      "com.alvaza.sirenheadsoundoffline.donate.extra.AUTOPLAY_INTENT";
  public static final String BROADCAST_SAVED =
      "com.alvaza.sirenheadsoundoffline.donate.AudioCacheUpdater.broadcast.SAVED";
  public static final String BROADCAST_ERROR =
      "com.alvaza.sirenheadsoundoffline.donate.AudioCacheUpdater.broadcast.ERROR";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Comes to the foreground the same way AudioCacheSaver does.
    AudioCacheSaver.showForegroundNotification(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
      return;
    }
    String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
    String key = intent.getStringExtra(EXTRA_KEY);
    String path = intent.getStringExtra(EXTRA_PATH);
    Intent i = new Intent(BROADCAST_SAVED);
    try {
      AudioCacheMap cache = AudioCacheService.getCache(filename);
      if (cache == null) {
        try {
          // A registered map is edited in place, so the change also shows in that map; a loaded
          // one lives only for this call.
          cache = AudioCacheMap.load(this, filename);
        } catch (FileNotFoundException e) {
          // No file yet is not an error: the item goes into a fresh map, and save creates the
          // file.
          cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        }
      }
      // All three fields are set before save, so the written file never holds the item as kept
      // without its path.
      cache.setFilePath(key, path);
      cache.setPersistent(key, true);
      cache.setStatus(key, CacheItem.Status.DOWNLOADED);
      cache.save(this, filename);
      i.putExtra(EXTRA_PATH, path);
      i.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
      i.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
    } catch (IOException e) {
      e.printStackTrace();
      i.setAction(BROADCAST_ERROR);
    }
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_KEY, key);
    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
  }
}
