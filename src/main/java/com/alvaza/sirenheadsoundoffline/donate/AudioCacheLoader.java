/*
 * Runs on the IntentService worker thread, one request at a time: it reads the named cache file
 * into a map, registers that map with AudioCacheService under the same name and reports the
 * outcome by local broadcast. The broadcast carries the request's file name and merge-and-delete
 * flag, so a receiver can tell which load finished and what to do next.
 */
package com.alvaza.sirenheadsoundoffline.donate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by the FILENAME extra and registers its map under that name with
 * AudioCacheService, then broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
  public static final String EXTRA_FILENAME = "com.alvaza.sirenheadsoundoffline.donate.extra.FILENAME";
  public static final String EXTRA_MERGE_AND_DELETE =
      "com.alvaza.sirenheadsoundoffline.donate.extra.MERGE_AND_DELETE";
  public static final String BROADCAST_LOADED =
      "com.alvaza.sirenheadsoundoffline.donate.AudioCacheLoader.broadcast.LOADED";
  public static final String BROADCAST_FILE_NOT_FOUND =
      "com.alvaza.sirenheadsoundoffline.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
  public static final String BROADCAST_ERROR =
      "com.alvaza.sirenheadsoundoffline.donate.AudioCacheLoader.broadcast.ERROR";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    // The action starts as LOADED and changes only when load throws, so a map is registered only
    // after a full read.
    Intent i = new Intent(BROADCAST_LOADED);
    try {
      AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
    } catch (FileNotFoundException e) {
      i.setAction(BROADCAST_FILE_NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      i.setAction(BROADCAST_ERROR);
    }
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME, filename);
    i.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
  }
}
