/*
 * Each request runs on the IntentService worker thread, so downloads happen one after another. The
 * response is checked in order, status code first and content type second, before any byte is
 * written. Every failure is an IOException that lands in one catch. All broadcasts are built by
 * createResult, so they carry the same three identifying extras and can be matched to their
 * request.
 */
package com.alvaza.sirenheadsoundoffline.donate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP to TO_PATH. It broadcasts DOWNLOADING when it starts, PROGRESS while
 * it reads and DOWNLOADED with the request's extras at the end, or ERROR with no file left behind.
 */
public class FileDownloader extends IntentService {
  public static final String EXTRA_FROM_URI = "com.alvaza.sirenheadsoundoffline.donate.extra.FROM_URI";
  public static final String EXTRA_TO_PATH = "com.alvaza.sirenheadsoundoffline.donate.extra.TO_PATH";
  public static final String EXTRA_ACCEPT_HEADER =
      "com.alvaza.sirenheadsoundoffline.donate.extra.ACCEPT_HEADER";
  public static final String EXTRA_AUDIO_CACHE_FILENAME =
      "com.alvaza.sirenheadsoundoffline.donate.extra.AUDIO_CACHE_FILENAME";
  public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
      "com.alvaza.sirenheadsoundoffline.donate.extra.UNACCEPTABLE_MIME_TYPES";
  public static final String EXTRA_PROGRESS_BYTES =
      "com.alvaza.sirenheadsoundoffline.donate.extra.PROGRESS_BYTES";
  public static final String EXTRA_TOTAL_BYTES = "com.alvaza.sirenheadsoundoffline.donate.extra.TOTAL_BYTES";
  public static final String EXTRA_ERROR_MESSAGE =
      "com.alvaza.sirenheadsoundoffline.donate.extra.ERROR_MESSAGE";
  public static final String BROADCAST_DOWNLOADING =
      "com.alvaza.sirenheadsoundoffline.donate.FileDownloader.broadcast.DOWNLOADING";
  public static final String BROADCAST_PROGRESS =
      "com.alvaza.sirenheadsoundoffline.donate.FileDownloader.broadcast.PROGRESS";
  public static final String BROADCAST_DOWNLOADED =
      "com.alvaza.sirenheadsoundoffline.donate.FileDownloader.broadcast.DOWNLOADED";
  public static final String BROADCAST_ERROR =
      "com.alvaza.sirenheadsoundoffline.donate.FileDownloader.broadcast.ERROR";
  private LocalBroadcastManager broadcastManager;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A broadcast that names the download: its URI, its path and its cache file.
   */
  private Intent createResult(String action, Intent request) {
    Intent i = new Intent(action);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
    i.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
    i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
    return i;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    final File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
    // This is sent before connecting, so a receiver sees DOWNLOADING even when the request then
    // fails at once; ERROR follows in that case.
    broadcastManager.sendBroadcast(createResult(BROADCAST_DOWNLOADING, intent));
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      // Anything outside 2xx fails, for example 404 or 304, with the code in the message.
      if (code < 200 || code > 299) {
        throw new IOException("HTTP " + code + " for " + fromUri);
      }
      // "text/html; charset=utf-8" is of type text/html
      String type = connection.getContentType();
      ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
      // Only the part before the first semicolon is compared, by exact String equality, so the
      // list must hold bare types in the case the server sends.
      if (type != null && unacceptableTypes != null
          && unacceptableTypes.contains(type.split(";")[0].trim())) {
        throw new IOException("Unacceptable type " + type + " for " + fromUri);
      }
      // HttpURLConnection gives -1 when the length is unknown, so PROGRESS may carry a total of
      // -1.
      final long total = connection.getContentLength();
      long done = 0;
      // Both streams close at the end of this block, before DOWNLOADED is sent, so the file is
      // complete by then; FileOutputStream truncates any file already at the path.
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
          done += n;
          // There is one PROGRESS per read: a 200000-byte body read in full 65536-byte chunks
          // gives done values of 65536, 131072, 196608 and 200000; shorter reads give more
          // broadcasts.
          Intent progress = createResult(BROADCAST_PROGRESS, intent);
          progress.putExtra(EXTRA_PROGRESS_BYTES, done);
          progress.putExtra(EXTRA_TOTAL_BYTES, total);
          broadcastManager.sendBroadcast(progress);
        }
      }
      // putExtras copies every request extra onto the result, so receivers also get the accept
      // header, the type list and anything else the sender added.
      broadcastManager.sendBroadcast(createResult(BROADCAST_DOWNLOADED, intent).putExtras(intent));
    } catch (IOException e) {
      e.printStackTrace();
      // This runs even when the failure came before the output stream opened, so a file already at
      // the path is removed as well.
      file.delete();
      Intent error = createResult(BROADCAST_ERROR, intent);
      error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
      broadcastManager.sendBroadcast(error);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
