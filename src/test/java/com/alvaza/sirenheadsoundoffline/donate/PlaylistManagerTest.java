/*
 * Tests the playlist manager service by calling onHandleIntent directly with intents from its
 * factory methods. Each test then checks the status from getStatus, the recorded broadcasts, and
 * the static current playlist. Both that playlist and AudioService.playlist are static, so setUp
 * clears them before each test. The tests cover saving, loading back, expanding from resource
 * arrays and saving the result, saving with no playlist, and a cancel that also stops the load and
 * expand that follow it. Loading covers fresh, stale, missing and malformed files.
 */
package com.alvaza.sirenheadsoundoffline.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.OutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Action prefix for the manager's broadcasts; the recorder adds the package name in front.
   */
  private static final String B = "Audioplayer_1595859075_9bd60f0650.PlaylistManager.broadcast.";
  private final Application app = RuntimeEnvironment.getApplication();
  private Audioplayer_1595859075_9bd60f0650_PlaylistManager manager;
  private BroadcastRecorder broadcasts;

  @Before
  public void setUp() {
    Audioplayer_1595859075_9bd60f0650_PlaylistManager.setCurrentPlaylist(null);
    AudioService.playlist = null;
    // Only created; requests run on the test thread through onHandleIntent, so each finishes
    // before the next line.
    this.manager = Robolectric.buildService(Audioplayer_1595859075_9bd60f0650_PlaylistManager.class).create().get();
    this.broadcasts = new BroadcastRecorder(B + "PLAYLIST_LOADED", B + "PLAYLIST_NOT_LOADED",
        B + "PLAYLIST_EXPANDED", B + "PLAYLIST_SAVED", B + "ERROR");
  }

  @After
  public void tearDown() {
    this.broadcasts.close();
  }

  /**
   * Builds a one-track playlist; flags is set to 3 on the expander and later checked to survive
   * loading and expanding.
   */
  private static Playlist playlist(String id) {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Sounds");
    expander.flags = 3;
    return expander.expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"},
        new String[] {"asset"}).toPlaylist();
  }

  private PlaylistStatus status() {
    return Audioplayer_1595859075_9bd60f0650_PlaylistManager.getStatus(this.app);
  }

  /**
   * The playlist is current only while saving and cleared afterwards, so a later load has to
   * rebuild it from the file.
   */
  private void save(String filename) {
    Audioplayer_1595859075_9bd60f0650_PlaylistManager.setCurrentPlaylist(playlist("p1"));
    this.manager.onHandleIntent(Audioplayer_1595859075_9bd60f0650_PlaylistManager.createSaveIntent(this.app, filename));
    Audioplayer_1595859075_9bd60f0650_PlaylistManager.setCurrentPlaylist(null);
  }

  /**
   * In these tests, a maximum age of 0 loads regardless of age, while 10 after a 20 ms pause gives
   * STALE.
   */
  private void load(String filename, long maxAge) {
    this.manager.onHandleIntent(Audioplayer_1595859075_9bd60f0650_PlaylistManager.createLoadIntent(this.app, filename)
        .putExtra(Audioplayer_1595859075_9bd60f0650_PlaylistManager.EXTRA_MAX_AGE, maxAge));
  }

  @Test
  public void savedPlaylistLoadsBackFreshAndGoesToTheAudioService() {
    save("round.json");
    assertEquals(PlaylistStatus.SAVED, status());
    load("round.json", 0L);

    assertEquals(PlaylistStatus.FRESH, status());
    // The loaded broadcast carries the playlist id read from the file.
    assertEquals(Arrays.asList(B + "PLAYLIST_SAVED", B + "PLAYLIST_LOADED"), this.broadcasts.actions());
    assertEquals("p1", this.broadcasts.last().getStringExtra(
        Audioplayer_1595859075_9bd60f0650_PlaylistManager.EXTRA_PLAYLIST_ID));
    Playlist loaded = Audioplayer_1595859075_9bd60f0650_PlaylistManager.getCurrentPlaylist();
    // The loaded playlist is handed to AudioService as the same object.
    assertSame(loaded, AudioService.playlist);
    assertEquals("Sounds", loaded.name);
    assertEquals(3, loaded.flags);
    assertEquals("first", loaded.tracks.get(0).description);
  }

  @Test
  public void playlistsThatAreOldMissingOrUnreadableAreNotLoaded() throws Exception {
    save("old.json");
    // The pause makes the saved file older than the maximum age of 10 given to the load.
    Thread.sleep(20);
    load("old.json", 10L);
    assertEquals(PlaylistStatus.STALE, status());
    load("missing.json", 0L);
    assertEquals(PlaylistStatus.NOT_FOUND, status());
    // Mode 0 writes a private file, replacing any earlier content.
    try (OutputStream out = this.app.openFileOutput("bad.json", 0)) {
      out.write("not a playlist".getBytes("UTF-8"));
    }
    load("bad.json", 0L);
    // the loader ends FAILED without throwing, so the status stays LOADING
    assertEquals(PlaylistStatus.LOADING, status());

    // One SAVED, then one NOT_LOADED each for the stale, missing and unreadable file.
    assertEquals(Arrays.asList(B + "PLAYLIST_SAVED", B + "PLAYLIST_NOT_LOADED", B + "PLAYLIST_NOT_LOADED",
        B + "PLAYLIST_NOT_LOADED"), this.broadcasts.actions());
    assertEquals("LOADING", this.broadcasts.last().getStringExtra(
        Audioplayer_1595859075_9bd60f0650_PlaylistManager.EXTRA_STATUS));
    // No failed load leaves a playlist behind, in the manager or in AudioService.
    assertNull(Audioplayer_1595859075_9bd60f0650_PlaylistManager.getCurrentPlaylist());
    assertNull(AudioService.playlist);
  }

  @Test
  public void expandingMakesOneTrackPerFileAndSavesAfter() {
    Audioplayer_1595859075_9bd60f0650_PlaylistManager.setCurrentPlaylist(playlist("p2"));
    // The final true asks for the expanded playlist to be saved to expanded.json once expanding
    // finishes.
    this.manager.onHandleIntent(Audioplayer_1595859075_9bd60f0650_PlaylistManager.createExpandIntent(this.app,
        R.array.asset_files, R.array.asset_titles, R.array.asset_descriptions, R.array.asset_track_types,
        "expanded.json", true));

    // Expanding is broadcast before saving.
    assertEquals(Arrays.asList(B + "PLAYLIST_EXPANDED", B + "PLAYLIST_SAVED"), this.broadcasts.actions());
    assertEquals(PlaylistStatus.SAVED, status());
    Playlist expanded = Audioplayer_1595859075_9bd60f0650_PlaylistManager.getCurrentPlaylist();
    assertSame(expanded, AudioService.playlist);
    // The id and flags come from the current playlist, while the tracks come from the resource
    // arrays.
    assertEquals("p2", expanded.id);
    assertEquals(3, expanded.flags);
    assertEquals(2, expanded.tracks.size());
    String[] files = this.app.getResources().getStringArray(R.array.asset_files);
    String[] titles = this.app.getResources().getStringArray(R.array.asset_titles);
    // Each track takes its file and title from the same index in the resource arrays.
    for (int i = 0; i < 2; i++) {
      assertEquals(files[i], expanded.tracks.get(i).file);
      assertEquals(titles[i], expanded.tracks.get(i).title);
    }
    // The save writes the file into the app's private files directory.
    assertTrue(this.app.getFileStreamPath("expanded.json").exists());
  }

  @Test
  public void savingWithoutAPlaylistIsAnError() {
    // setUp cleared the current playlist, so there is nothing to save.
    this.manager.onHandleIntent(Audioplayer_1595859075_9bd60f0650_PlaylistManager.createSaveIntent(this.app, "none.json"));
    assertEquals(PlaylistStatus.ERROR_SAVING, status());
    assertEquals(Arrays.asList(B + "ERROR"), this.broadcasts.actions());
    assertEquals("ERROR_SAVING", this.broadcasts.last().getStringExtra(
        Audioplayer_1595859075_9bd60f0650_PlaylistManager.EXTRA_STATUS));
  }

  @Test
  public void cancelStopsTheLoadAndTheExpandThatFollow() {
    save("cancel.json");
    // Cancel goes through onStartCommand, while the requests after it are handled by calling
    // onHandleIntent directly.
    this.manager.onStartCommand(new Intent(Audioplayer_1595859075_9bd60f0650_PlaylistManager.ACTION_CANCEL), 0, 1);
    load("cancel.json", 0L);
    assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

    Audioplayer_1595859075_9bd60f0650_PlaylistManager.setCurrentPlaylist(playlist("p3"));
    // Saving is off here, so the only result of this request is its status and broadcast.
    this.manager.onHandleIntent(Audioplayer_1595859075_9bd60f0650_PlaylistManager.createExpandIntent(this.app,
        R.array.asset_files, R.array.asset_titles, R.array.asset_descriptions, R.array.asset_track_types,
        "cancel.json", false));
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    // Each cancelled request sends one ERROR; nothing is loaded, expanded or saved after the
    // cancel.
    assertEquals(Arrays.asList(B + "PLAYLIST_SAVED", B + "ERROR", B + "ERROR"), this.broadcasts.actions());
    // The current playlist still has the single track from playlist("p3"), so the cancelled expand
    // changed nothing.
    assertEquals(1, Audioplayer_1595859075_9bd60f0650_PlaylistManager.getCurrentPlaylist().tracks.size());
  }
}
