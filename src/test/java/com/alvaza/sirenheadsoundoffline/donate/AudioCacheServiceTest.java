/*
 * Tests the audio cache service under Robolectric through three channels: its bound API, intents
 * passed to onStartCommand, and the local broadcasts it sends. AudioCacheMap is also tested on its
 * own. Before each test, setUp starts the service with the START action, binds to it, and
 * registers a recorder for status, deletion and error broadcasts. tearDown unregisters the
 * recorder and destroys the service. The delete test goes through the cache helper, which sets a
 * file path and marks the item persistent before sending DELETE. The map tests build AudioCacheMap
 * with a capacity and a callback that reports each eviction.
 */
package com.alvaza.sirenheadsoundoffline.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * The recorder prepends the package name, so expected actions are written as this prefix plus
   * the action name.
   */
  private static final String A = "AudioCache.broadcast.";
  private final Application app = RuntimeEnvironment.getApplication();
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;
  private AudioCacheApi api;
  private BroadcastRecorder broadcasts;

  @Before
  @SuppressWarnings("unchecked")
  public void setUp() {
    // FileDeleteTask works at once; its result still reaches the main looper
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    Intent start = new Intent("com.alvaza.sirenheadsoundoffline.donate.AudioCache.action.START", null, this.app,
        AudioCacheService.class);
    // startCommand(0, 1) uses start id 1, so later onStartCommand calls in these tests use start
    // id 2.
    this.controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
    this.service = this.controller.get();
    // onBind gives a ServiceBinder whose getService is the API the tests call; the cast is
    // unchecked, hence the suppression on setUp.
    this.api = ((ServiceBinder<AudioCacheService>) this.service.onBind(start)).getService();
    this.broadcasts = new BroadcastRecorder(A + "STATUS_CHANGE", A + "DELETED", A + "ERROR");
  }

  @After
  public void tearDown() {
    // The recorder is unregistered before the service is destroyed, so anything broadcast during
    // teardown is not collected.
    this.broadcasts.close();
    this.controller.destroy();
  }

  @Test
  public void boundClientSetsItemsAndHearsOfTheirStatus() {
    List<String> heard = new ArrayList<String>();
    // The listener runs synchronously: heard is checked right after setItemStatus with no looper
    // idling, while the broadcast only shows up once actions() idles the main looper.
    this.api.setStatusListener((key, status) -> heard.add(key + " " + status));
    this.api.setItemStatus("http://sounds/a.mp3", CacheItem.Status.QUEUED);

    assertEquals(Arrays.asList("http://sounds/a.mp3 QUEUED"), heard);
    assertEquals(Arrays.asList(A + "STATUS_CHANGE"), this.broadcasts.actions());
    // The STATUS extra carries the enum constant's name.
    assertEquals("QUEUED", this.broadcasts.last().getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.STATUS"));
    assertTrue(this.api.containsItem("http://sounds/a.mp3"));
    assertFalse(this.api.containsItem("http://sounds/unknown.mp3"));
    // An unknown key yields an item whose key is empty rather than a null item.
    assertEquals("", this.api.getItem("http://sounds/unknown.mp3").key);
  }

  /**
   * Gives uri a file path on the service's current map, marks it persistent through the API, then
   * sends DELETE for it; the file is returned so a call can take a freshly made File.
   */
  private File cache(String uri, File file) {
    this.service.currentMap.setFilePath(uri, file.getPath());
    this.api.setPersistent(uri, true);
    this.service.onStartCommand(new Intent("com.alvaza.sirenheadsoundoffline.donate.AudioCache.action.DELETE")
        .putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FROM_URI", uri), 0, 2);
    return file;
  }

  @Test
  public void deleteRemovesTheCachedFileOrSaysItCannot() throws Exception {
    File sound = new File(this.app.getCacheDir(), "sound.mp3");
    assertTrue(sound.createNewFile());
    // a directory with a file in it cannot be deleted
    File stuck = new File(this.app.getCacheDir(), "stuck");
    assertTrue(new File(stuck, "inside").mkdirs());

    cache("http://sounds/sound.mp3", sound);
    cache("http://sounds/stuck.mp3", stuck);
    cache("http://sounds/gone.mp3", new File(this.app.getCacheDir(), "gone.mp3"));

    // Only positions 1 to 3 are checked, one per cache call in order: the real file, the non-empty
    // directory, then the file that was never created.
    assertEquals(Arrays.asList(A + "STATUS_CHANGE", A + "DELETED", A + "ERROR"), this.broadcasts.actions().subList(1, 4));
    assertFalse(sound.exists());
    assertFalse(this.api.isCached("http://sounds/sound.mp3"));
    // Deleting the file leaves the item in the map with status READY, but no longer cached.
    assertEquals(CacheItem.Status.READY, this.api.getItem("http://sounds/sound.mp3").status);
    // The error text is the unable_to_delete_file string formatted with the directory's path.
    assertEquals(this.app.getString(R.string.unable_to_delete_file, stuck.getPath()),
        this.broadcasts.last().getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.ERROR_MESSAGE"));
    assertTrue(this.api.isCached("http://sounds/stuck.mp3"));
    // a file already gone is forgotten at once
    assertFalse(this.api.isCached("http://sounds/gone.mp3"));
  }

  @Test
  public void pastItsCapacityTheMapDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
    List<String> deleted = new ArrayList<String>();
    // Capacity 2, so a third key forces an eviction; the callback receives the evicted uri, its
    // path and whether its file was deleted.
    AudioCacheMap map = new AudioCacheMap(2, (uri, path, result) -> deleted.add(uri + " " + path + " " + result));
    File a = File.createTempFile("sound-a", ".mp3");
    File b = File.createTempFile("sound-b", ".mp3");
    map.setFilePath("a", a.getPath());
    map.setFilePath("b", b.getPath());
    // Reading a makes it the most recently used, leaving b the least recently used.
    map.getItem("a");
    // c comes in through setStatus, with no file path, yet it still counts toward the capacity.
    map.setStatus("c", CacheItem.Status.QUEUED);

    // Trace: a and b are stored, getItem(a) orders them b then a, and adding c brings the size to
    // 3 > 2, so b is evicted and its existing temp file is deleted, giving true.
    assertEquals(Arrays.asList("b " + b.getPath() + " true"), deleted);
    assertFalse(b.exists());
    assertTrue(a.exists());
    assertTrue(map.containsItem("a"));
    assertFalse(map.containsItem("b"));
  }

  @Test
  public void mergingTakesMissingItemsAndKeptOnesOverUnkeptOnes() {
    // No eviction callback is needed: three keys never reach a capacity of 10.
    AudioCacheMap mine = new AudioCacheMap(10, null);
    mine.setFilePath("a", "mine/a");
    mine.setFilePath("b", "mine/b");
    mine.setPersistent("b", true);
    AudioCacheMap theirs = new AudioCacheMap(10, null);
    for (String key : new String[] {"a", "b", "c"}) {
      theirs.setFilePath(key, "theirs/" + key);
      theirs.setPersistent(key, true);
    }
    // Expected outcome: a is unkept in mine and kept in theirs, so theirs wins; b is kept in both,
    // so mine stays; c is missing in mine, so it is taken from theirs.
    mine.mergeFrom(theirs);

    assertEquals("theirs/a", mine.getFilePath("a"));
    assertEquals("mine/b", mine.getFilePath("b"));
    assertEquals("theirs/c", mine.getFilePath("c"));
  }
}
