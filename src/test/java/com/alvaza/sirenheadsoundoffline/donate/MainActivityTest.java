/*
 * Launches MainActivity under Robolectric with bindService wired to a real AudioCacheService, then
 * checks three things. First, the services the launch starts; second, the one bound connection;
 * third, the grid's layout manager and span count under a landscape and a portrait screen. launch
 * resets the static cache registry and creates the service. It registers the service's binder for
 * its component, sets up the activity, and idles the main looper so posted work such as the bind
 * callback and the first layout runs. tearDown destroys the service that launch created.
 */
package com.alvaza.sirenheadsoundoffline.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The shadow application records started services and bound connections, which the tests read
   * back instead of really starting anything.
   */
  private final ShadowApplication shadowApp = shadowOf(app);
  private ServiceController<AudioCacheService> cacheController;
  private AudioCacheService cache;

  /**
   * Plays the host: the cache service that bindService reaches, then the launch.
   */
  private MainActivity launch() {
    // the registry is static and outlives each test
    AudioCacheService.registerCache(MainActivity.CACHE_FILENAME, null);
    this.cacheController = Robolectric.buildService(AudioCacheService.class).create();
    this.cache = this.cacheController.get();
    // Any bindService call for AudioCacheService now receives this binder, so the activity talks
    // to the cache instance the test inspects.
    shadowApp.setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  @After
  public void tearDown() {
    this.cacheController.destroy();
  }

  @Test
  public void launchStartsAndBindsTheCacheServiceAndLoadsThePlaylist() {
    MainActivity activity = launch();

    assertEquals(ColumnGridLayoutManager.class, gridOf(activity).getLayoutManager().getClass());
    List<String> started = new ArrayList<String>();
    // Drains the started-service queue, turning each intent into "short class name, action,
    // extras" so whole intents can be matched as strings.
    for (Intent i; (i = shadowApp.getNextStartedService()) != null; ) {
      started.add(i.getComponent().getShortClassName() + " " + i.getAction() + " " + i.getExtras());
    }
    assertEquals(1, shadowApp.getBoundServiceConnections().size());
    // START is started with no extras, which prints as null.
    assertTrue(started.toString(), started.contains(
        ".AudioCacheService com.alvaza.sirenheadsoundoffline.donate.AudioCache.action.START null"));
    // The expected load intent is built with the same factory, so its action and extras print the
    // same way as the started one.
    Intent load = Audioplayer_1595859075_9bd60f0650_PlaylistManager.createLoadIntent(app, "playlist.json");
    assertTrue(started.toString(), started.contains(
        ".Audioplayer_1595859075_9bd60f0650_PlaylistManager " + load.getAction() + " " + load.getExtras()));
    // once bound, the cache file is made current and its load started
    assertEquals(MainActivity.CACHE_FILENAME, cache.currentFilename);
    // AudioCacheLoader is started with no action and only the filename extra.
    assertTrue(started.toString(), started.contains(".AudioCacheLoader null Bundle[{"
        + AudioCacheLoader.EXTRA_FILENAME + "=" + MainActivity.CACHE_FILENAME + "}]"));
  }

  private static RecyclerView gridOf(MainActivity activity) {
    // Relies on the activity's first content child being the grid RecyclerView.
    return (RecyclerView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test
  @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
  public void landscapeRaisesTheSpanCountAfterTheFirstLayout() {
    MainActivity activity = launch();
    RecyclerView grid = gridOf(activity);
    // At mdpi, 1 dp is 1 px, so w1280dp gives a width of 1280 px.
    assertEquals(1280, grid.getWidth());
    // portrait 720 / 3 spans wants 240 px columns; 1280 / 5 = 256 is the closest
    assertEquals(5, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

    // attached again, the count is worked out from the 3 spans asked for, not from the raised 5
    android.view.ViewGroup content = activity.findViewById(android.R.id.content);
    // Removing and re-adding the grid attaches it again; idling runs the layout that recomputes
    // the span count.
    content.removeView(grid);
    content.addView(grid);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(5, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
  }

  @Test
  @Config(qualifiers = "w720dp-h1280dp-port-mdpi")
  public void portraitKeepsTheSpanCount() {
    // At 720 px wide, the 3 spans asked for already give 240 px columns, so the count stays 3.
    assertEquals(3, ((GridLayoutManager) gridOf(launch()).getLayoutManager()).getSpanCount());
  }
}
