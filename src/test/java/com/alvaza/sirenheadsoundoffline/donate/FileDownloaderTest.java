/*
 * Runs the cache service's download path against a local HttpServer and checks three results:
 * broadcast order, downloaded bytes and item status. The server answers paths ending in .mp3 with
 * 200000 bytes of value 7 as audio/mpeg, and any other path with an HTML page. It gives 404 for
 * paths starting with /missing and 200 otherwise, and it records the last request's Accept header.
 * After each request, runDownloader takes the FileDownloader intent that the service started and
 * handles it on the test thread. A second request for a cached URI must start nothing.
 */
package com.alvaza.sirenheadsoundoffline.donate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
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
 * Downloads from a small HTTP server on this machine, with FileDownloader run from the intent
 * that the cache service started.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
  private static final String A = "AudioCache.broadcast.";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * 200000 bytes, so the file cannot be mistaken for the short HTML body.
   */
  private final byte[] sound = new byte[200000];
  /**
   * Written on the server's thread by each request and read only after runDownloader has returned.
   */
  private String accepted;
  private HttpServer server;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;
  private BroadcastRecorder broadcasts;

  @Before
  public void setUp() throws Exception {
    Arrays.fill(this.sound, (byte) 7);
    // Port 0 lets the system pick a free port; url() reads back the port actually bound.
    this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    this.server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      this.accepted = exchange.getRequestHeaders().getFirst("Accept");
      byte[] body = path.endsWith(".mp3") ? this.sound : "<html></html>".getBytes("UTF-8");
      exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
      // /missing/siren.mp3 gets the .mp3 body and audio/mpeg with a 404, while page.html gets
      // text/html with a 200, so each error case fails on one ground only.
      exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    this.server.start();
    // Only created, not started; downloads are requested through onStartCommand or enqueueDownload
    // in each test.
    this.controller = Robolectric.buildService(AudioCacheService.class).create();
    this.service = this.controller.get();
    this.broadcasts = new BroadcastRecorder(A + "DOWNLOADING", A + "DOWNLOADED", A + "ALREADY_IN_CACHE", A + "ERROR");
  }

  @After
  public void tearDown() {
    this.broadcasts.close();
    this.controller.destroy();
    // A delay of 0 stops the server without waiting for exchanges in progress.
    this.server.stop(0);
  }

  private String url(String path) {
    return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
  }

  /**
   * Idles the main looper so posted work that starts the downloader runs, then checks that the
   * next started service is FileDownloader. It handles that intent synchronously and idles again
   * so the results posted back are delivered.
   */
  private void runDownloader() {
    shadowOf(Looper.getMainLooper()).idle();
    Intent download = shadowOf(this.app).getNextStartedService();
    assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
    // onHandleIntent is called directly rather than on a worker thread, so the download has
    // finished when this returns.
    Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void downloadFetchesTheSoundIntoTheCacheOnce() throws Exception {
    String uri = url("/sounds/siren.mp3");
    this.service.onStartCommand(new Intent("com.alvaza.sirenheadsoundoffline.donate.AudioCache.action.DOWNLOAD")
        .putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FROM_URI", uri), 0, 2);
    runDownloader();

    assertEquals(Arrays.asList(A + "DOWNLOADING", A + "DOWNLOADED"), this.broadcasts.actions());
    assertEquals("audio/*", this.accepted);
    String path = this.service.getFilePath(uri);
    // The finished download is kept at the URI's temp path.
    assertEquals(this.service.getTempPath(uri), path);
    assertArrayEquals(this.sound, Files.readAllBytes(new File(path).toPath()));
    assertEquals(CacheItem.Status.DOWNLOADED, this.service.getItem(uri).status);
    assertTrue(this.service.isCached(uri));

    // A URI already cached still returns true from enqueueDownload, but is answered with
    // ALREADY_IN_CACHE instead of a new download.
    assertTrue(this.service.enqueueDownload(uri));
    assertEquals(A + "ALREADY_IN_CACHE", this.broadcasts.actions().get(2));
    // nothing is downloaded, so no download notification stays
    assertTrue(shadowOf(this.service).isForegroundStopped());
    assertNull(shadowOf(this.app).getNextStartedService());
    // The downloaded file is removed so it does not stay in the cache directory after the test.
    new File(path).delete();
  }

  @Test
  public void aPageOrAFailedAnswerIsAnErrorAndLeavesNoFile() {
    for (String uri : new String[] {url("/sounds/page.html"), url("/missing/siren.mp3")}) {
      assertTrue(this.service.enqueueDownload(uri));
      runDownloader();
      assertEquals(CacheItem.Status.ERROR, this.service.getItem(uri).status);
      // getFilePath still gives a path for the failed item, but no file is left there.
      assertFalse(new File(this.service.getFilePath(uri)).exists());
      assertFalse(this.service.isCached(uri));
      // actions() idles the looper on each call, so the last entry includes every broadcast from
      // this iteration.
      assertEquals(A + "ERROR", this.broadcasts.actions().get(this.broadcasts.actions().size() - 1));
      assertTrue(this.broadcasts.last().getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.ERROR_MESSAGE")
          .contains(uri));
    }
  }
}
