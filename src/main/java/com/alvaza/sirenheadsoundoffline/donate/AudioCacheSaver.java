package com.alvaza.sirenheadsoundoffline.donate;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under the FILENAME extra to the app's private file of that
 * name, and tells how it went with a SAVED or ERROR broadcast.
 */
public class AudioCacheSaver extends IntentService {
  public static final String EXTRA_FILENAME = "com.alvaza.sirenheadsoundoffline.donate.extra.FILENAME";
  public static final String BROADCAST_SAVED =
      "com.alvaza.sirenheadsoundoffline.donate.AudioCacheSaver.broadcast.SAVED";
  public static final String BROADCAST_ERROR =
      "com.alvaza.sirenheadsoundoffline.donate.AudioCacheSaver.broadcast.ERROR";

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    showForegroundNotification(this);
  }

  /**
   * A service started with startForegroundService has to come to the foreground.
   */
  static void showForegroundNotification(Service service) {
    service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_sys_download).build());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    AudioCacheMap cache = AudioCacheService.getCache(filename);
    Intent i = new Intent(BROADCAST_ERROR);
    if (cache != null) {
      try {
        cache.save(this, filename);
        i.setAction(BROADCAST_SAVED);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME, filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
  }
}
