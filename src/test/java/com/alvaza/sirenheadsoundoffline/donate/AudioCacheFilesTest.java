/*
 * Drives AudioCacheService directly through onStartCommand and activateCache, then takes each
 * helper intent it started from Robolectric's record of started services and calls that helper's
 * onHandleIntent by hand. Local broadcasts are recorded by BroadcastRecorder and checked as a list
 * of actions. Results are also checked by loading the cache files back with AudioCacheMap.load.
 */
package com.alvaza.sirenheadsoundoffline.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The cache service with its saver, loader and updater; each runs from the intent that the
 * service started, as the host would run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
  private static final String A = "AudioCache.broadcast.";
  private static final String EXTRA = "com.alvaza.sirenheadsoundoffline.donate.extra.";
  private final Application app = RuntimeEnvironment.getApplication();
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;
  private BroadcastRecorder broadcasts;

  @Before
  public void setUp() {
    for (String key : new String[] {"saved.cache", "load.cache", "current.cache", "other.cache"}) {
      AudioCacheService.registerCache(key, null);
    }
    this.controller = Robolectric.buildService(AudioCacheService.class).create();
    this.service = this.controller.get();
    // Records the four actions built from prefix A; the tests compare the order in which they
    // arrive.
    this.broadcasts = new BroadcastRecorder(A + "SAVED", A + "LOADED", A + "ERROR", A + "DOWNLOADED");
  }

  @After
  public void tearDown() {
    this.broadcasts.close();
    this.controller.destroy();
  }

  private Intent nextStarted(Class<?> type) {
    // Running the main looper first delivers any pending local broadcast, whose receiver may be
    // what starts the next service; getNextStartedService then takes that intent off the record.
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent = shadowOf(this.app).getNextStartedService();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return intent;
  }

  private void saveCache() {
    // The last two arguments are flags 0 and start id 2; ONLY_IF_CHANGED asks for a write only
    // when the map differs from the last save.
    this.service.onStartCommand(new Intent("com.alvaza.sirenheadsoundoffline.donate.AudioCache.action.SAVE_CACHE")
        .putExtra(EXTRA + "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
  }

  @Test
  public void savingWritesTheCurrentMapOnlyWhenItChanged() throws Exception {
    saveCache();
    // Nothing has changed yet, so no saver is started.
    assertNull(shadowOf(this.app).getNextStartedService());

    this.service.setItemStatus("http://sounds/a.mp3", CacheItem.Status.DOWNLOADED);
    saveCache();
    Intent save = nextStarted(AudioCacheSaver.class);
    // The saver runs at once, writing a.mp3 to saved.cache.
    Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
    // a change made after the saver wrote the file, before its SAVED result arrives
    SystemClock.sleep(1);
    this.service.setItemStatus("http://sounds/b.mp3", CacheItem.Status.QUEUED);

    assertEquals(Arrays.asList(A + "SAVED"), this.broadcasts.actions());
    assertTrue(AudioCacheMap.load(this.app, "saved.cache").containsItem("http://sounds/a.mp3"));
    // The b.mp3 change came after the last write, so this save starts the saver again even though
    // a SAVED result arrived.
    saveCache();
    save = nextStarted(AudioCacheSaver.class);
    Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
    assertTrue(AudioCacheMap.load(this.app, "saved.cache").containsItem("http://sounds/b.mp3"));
    // the SAVED result marks the map saved
    saveCache();
    assertNull(shadowOf(this.app).getNextStartedService());
  }

  @Test
  public void activatingASavedKeyLoadsItsMapAndAMissingFileIsAnError() throws Exception {
    // A map of capacity 10 is written straight to load.cache, holding one kept item.
    AudioCacheMap saved = new AudioCacheMap(10, null);
    saved.setFilePath("http://sounds/a.mp3", "/sounds/a.mp3");
    saved.setPersistent("http://sounds/a.mp3", true);
    saved.save(this.app, "load.cache");

    this.service.activateCache("load.cache", false);
    Intent load = nextStarted(AudioCacheLoader.class);
    Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
    assertEquals(Arrays.asList(A + "LOADED"), this.broadcasts.actions());
    // The registered map and the service's current map are one object, not a copy.
    assertSame(AudioCacheService.getCache("load.cache"), this.service.currentMap);
    assertTrue(this.service.isCached("http://sounds/a.mp3"));
    assertEquals("/sounds/a.mp3", this.service.getFilePath("http://sounds/a.mp3"));

    // LOAD_CACHE of another key makes its map current, and that key can be loaded again
    saved.setFilePath("http://sounds/b.mp3", "/sounds/b.mp3");
    saved.save(this.app, "other.cache");
    // Loading other.cache twice checks that a key already loaded can be loaded again; each pass
    // adds one LOADED.
    for (int i = 0; i < 2; i++) {
      loadCache("other.cache");
    }
    assertEquals("other.cache", this.service.currentFilename);
    assertEquals("/sounds/b.mp3", this.service.getFilePath("http://sounds/b.mp3"));

    loadCache("missing.cache");
    // One LOADED comes from load.cache and two from other.cache; the missing file ends in ERROR.
    assertEquals(Arrays.asList(A + "LOADED", A + "LOADED", A + "LOADED", A + "ERROR"), this.broadcasts.actions());
  }

  private void loadCache(String filename) {
    this.service.onStartCommand(new Intent("com.alvaza.sirenheadsoundoffline.donate.AudioCache.action.LOAD_CACHE")
        .putExtra(EXTRA + "FILENAME", filename), 0, 2);
    Intent load = nextStarted(AudioCacheLoader.class);
    Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
    // Delivers the loader's broadcast, which LocalBroadcastManager posts to the main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
    this.service.activateCache("current.cache", false);
    // Drops what activation started, so the next started service is the one the broadcast causes.
    shadowOf(this.app).clearStartedServices();
    // the downloader's result for a download made while other.cache was current
    LocalBroadcastManager.getInstance(this.app).sendBroadcast(
        new Intent("com.alvaza.sirenheadsoundoffline.donate.FileDownloader.broadcast.DOWNLOADED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.cache")
            .putExtra(EXTRA + "FROM_URI", "http://sounds/b.mp3")
            .putExtra(EXTRA + "TO_PATH", "/sounds/b.mp3"));
    // DOWNLOADED names other.cache while current.cache is active, so the service hands the result
    // to the updater.
    Intent update = nextStarted(AudioCacheUpdater.class);
    Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);

    // Reading the file back shows that the updater saved the item as kept, DOWNLOADED and at its
    // path.
    AudioCacheMap other = AudioCacheMap.load(this.app, "other.cache");
    assertTrue(other.isCached("http://sounds/b.mp3"));
    assertEquals(CacheItem.Status.DOWNLOADED, other.getItem("http://sounds/b.mp3").status);
    assertEquals("/sounds/b.mp3", other.getFilePath("http://sounds/b.mp3"));
    assertEquals(Arrays.asList(A + "DOWNLOADED"), this.broadcasts.actions());
    // The recorded DOWNLOADED carries the URI of the download.
    assertEquals("http://sounds/b.mp3", this.broadcasts.last().getStringExtra(EXTRA + "FROM_URI"));
  }
}
