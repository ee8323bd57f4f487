/*
 * Works through two services. The cache service is both started and bound with the same intent,
 * and audio.cache is activated only once the binding delivers the service object, which happens
 * after onCreate has returned. The playlist load is started separately and does not wait for the
 * cache.
 */
package com.alvaza.sirenheadsoundoffline.donate;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;

/**
 * The launcher: shows the sound grid, starts and binds the audio cache service and starts the
 * playlist load.
 */
public class MainActivity extends Activity {
  static final String CACHE_FILENAME = "audio.cache";
  static final String PLAYLIST_FILENAME = "playlist.json";

  /**
   * The binder is cast to a ServiceBinder of AudioCacheService, so the service must return that
   * type from its binding.
   */
  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
      ((ServiceBinder<AudioCacheService>) binder).getService().activateCache(CACHE_FILENAME, false);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    RecyclerView grid = new RecyclerView(this);
    grid.setLayoutManager(new ColumnGridLayoutManager(this, 3));
    setContentView(grid);

    Intent cache = new Intent("com.alvaza.sirenheadsoundoffline.donate.AudioCache.action.START", null, this,
        AudioCacheService.class);
    startService(cache);
    bindService(cache, this.cacheConnection, BIND_AUTO_CREATE);
    startService(Audioplayer_1595859075_9bd60f0650_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
  }

  @Override
  protected void onDestroy() {
    // Pairs with bindService in onCreate; the started service keeps running after this.
    unbindService(this.cacheConnection);
    super.onDestroy();
  }
}
