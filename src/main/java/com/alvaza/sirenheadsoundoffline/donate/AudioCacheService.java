/*
 * Runs the audio download cache as an Android service: one in-memory AudioCacheMap is current, and
 * it tracks each source URI's status, file path and persistence. Maps go into a static key-to-map
 * table, so the loader, saver and updater services it starts can reach a map through its filename
 * key. Those services and FileDownloader reply through local broadcasts, which four inner
 * receivers turn into map updates and outgoing AudioCache broadcasts. Each status change stamps
 * lastChangedTime, and a save runs only when that stamp is newer than lastSavedTime. An
 * active-download counter keeps the service in the foreground; when it falls to zero, unsaved
 * changes are saved and the notification is dropped.
 */
package com.alvaza.sirenheadsoundoffline.donate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
  implements AudioCacheApi
{
  /**
   * Static, so it outlives any single service instance and other components can reach it through
   * getCache. It stays null until the first registerCache with a non-empty key. The concurrent map
   * lets it be read from threads other than the main one.
   */
  private static Map<String, AudioCacheMap> caches = null;
  /**
   * Set in onCreate. Every status, download, load and save event goes in and out of this service
   * through this in-process broadcast manager.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * Key of the map that is current, set by activateCache. SAVE_CACHE and LOAD_CACHE intents with
   * no filename fall back to it. Each download also carries it, so its result can be matched back
   * to this map.
   */
  String currentFilename = "";
  /**
   * Goes up by one for each download that starts and down by one for each result that counts as
   * pending. The receivers clamp it at 0. When it reaches 0 they save any changes and leave the
   * foreground.
   */
  private int activeDownloads;
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  /**
   * Key of the load now running, or "" once onCreate has run and nothing is loading. startLoader
   * checks it so it won't start a second load for the same key, and the loader receiver ignores
   * CANCELLED, ERROR and FILE_NOT_FOUND results for any other key.
   */
  private String loadingFilename;
  /**
   * Key to load once the running save ends. Each saver receiver branch starts it and then clears
   * it. startLoader also clears it when it starts that key directly.
   */
  private String pendingFilename = "";
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Both times are System.currentTimeMillis values; hasUnsavedChanges compares them. lastSavedTime
   * only moves when a SAVED result arrives for the running save.
   */
  private long lastSavedTime;
  private long lastChangedTime;
  /**
   * When the running save started. Its SAVED result makes this the lastSavedTime.
   */
  private long saveStartedTime;
  /**
   * Key of the save now running, or "" when idle. startSaver drops a request for this same key,
   * and the saver receiver acts only on results that carry it.
   */
  private String savingFilename;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * URIs whose download was queued here or reported as DOWNLOADING. It is created on first add and
   * set back to null whenever it empties, so every reader checks for null.
   */
  private Set<String> pendingDownloads;
  private AudioCacheSaverReceiver saverReceiver;
  // Records the change time, tells local receivers about the new status and forwards it to the client listener.
  private AudioCacheApi.StatusListener mapStatusListener = new AudioCacheApi.StatusListener()
  {
    public final void onStatusChanged(String key, CacheItem.Status status)
    {
      // Any status change, such as QUEUED set by download, makes hasUnsavedChanges true until a
      // later save completes.
      AudioCacheService.this.lastChangedTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.alvaza.sirenheadsoundoffline.donate.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.STATUS", status.name());
      intent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FILE", key);
      AudioCacheService.this.broadcastManager.sendBroadcast(intent);
      if (AudioCacheService.this.clientListener != null) {
        AudioCacheService.this.clientListener.onStatusChanged(key, status);
      }
    }
  };
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * The one client listener, replaced by setStatusListener. When it is null, status changes are
   * only broadcast.
   */
  private AudioCacheApi.StatusListener clientListener;
  /**
   * Handles deletions that the map reports. On success it broadcasts DELETED with the URI and
   * path. On failure it broadcasts ERROR with the formatted unable_to_delete_file message for that
   * path.
   */
  private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
  {
    public final void onDeleted(String fromUri, String path, boolean deleted)
    {
      if (deleted) {
        AudioCacheService.this.broadcastDeleted(fromUri, path);
        return;
      } 
      AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
    } 
  };
  /**
   * Made at construction with the default capacity of 1024 and the delete listener. The status
   * listener is attached only in onCreate, so status changes made before then reach no listener.
   */
  AudioCacheMap currentMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), mapListener);

  @Override
  public IBinder onBind(Intent intent)
  {
    // A new binder wrapping this service is returned for each bind, so clients call the
    // AudioCacheApi methods directly.
    return new ServiceBinder<AudioCacheService>(this);
  } 
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist from Android O. The id "audio_cache" must match the channel id
    // used in getNotificationBuilder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      // Keeps the download notification off the lock screen.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      this.notificationManager.createNotificationChannel(channel);
    } 
    // A null map or the EMPTY sentinel is replaced by a new map, so currentMap can be used once
    // onCreate returns.
    if (this.currentMap == null || this.currentMap == AudioCacheMap.EMPTY) {
      this.currentMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), this.mapListener);
    } 
    // Runs after the replacement above, so whichever map ends up current reports status changes to
    // this service.
    this.currentMap.statusListener = this.mapStatusListener;
    IntentFilter filter;
    // Each of the four receivers is registered only while its field is null. onDestroy unregisters
    // each one and nulls its field, so a later onCreate registers it again.
    if (this.downloaderReceiver == null) {
      filter = new IntentFilter("com.alvaza.sirenheadsoundoffline.donate.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.alvaza.sirenheadsoundoffline.donate.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.alvaza.sirenheadsoundoffline.donate.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.alvaza.sirenheadsoundoffline.donate.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.alvaza.sirenheadsoundoffline.donate.FileDownloader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.downloaderReceiver = new FileDownloaderReceiver();
      this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
    } 
    if (this.saverReceiver == null) {
      filter = new IntentFilter("com.alvaza.sirenheadsoundoffline.donate.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.alvaza.sirenheadsoundoffline.donate.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.alvaza.sirenheadsoundoffline.donate.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.saverReceiver = new AudioCacheSaverReceiver();
      this.broadcastManager.registerReceiver(this.saverReceiver, filter);
      // Starts the save guard idle. Otherwise a null savingFilename would mean equals never
      // matches, and a save result would be ignored.
      this.savingFilename = "";
    } 
    if (this.loaderReceiver == null) {
      filter = new IntentFilter("com.alvaza.sirenheadsoundoffline.donate.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.alvaza.sirenheadsoundoffline.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.alvaza.sirenheadsoundoffline.donate.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.alvaza.sirenheadsoundoffline.donate.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.loaderReceiver = new AudioCacheLoaderReceiver();
      this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
      this.loadingFilename = "";
    } 
    // Receives results from AudioCacheUpdater, which records downloads that belong to a cache file
    // other than the current one.
    if (this.updaterReceiver == null) {
      filter = new IntentFilter("com.alvaza.sirenheadsoundoffline.donate.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.alvaza.sirenheadsoundoffline.donate.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.alvaza.sirenheadsoundoffline.donate.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.updaterReceiver = new AudioCacheUpdaterReceiver();
      this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
    } 
  } 
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();
    // START only keeps the service started, and SET_ITEM is matched but does nothing. Both fall
    // through to the return.
    if (!action.equals("com.alvaza.sirenheadsoundoffline.donate.AudioCache.action.START")) {
      if (action.equals("com.alvaza.sirenheadsoundoffline.donate.AudioCache.action.SAVE_CACHE")) {
        String filename = intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FILENAME");
        // For example, with no FILENAME extra and currentFilename "a", the cache is saved as "a".
        // If both are empty, startSaver ignores the request.
        if (((filename == null) || (filename.length() == 0)) && (this.currentFilename != null) && (this.currentFilename.length() > 0))
          filename = this.currentFilename;
        // With ONLY_IF_CHANGED set, the save runs only when lastChangedTime is after
        // lastSavedTime. Without it, the save runs every time.
        if ((!intent.getBooleanExtra("com.alvaza.sirenheadsoundoffline.donate.extra.ONLY_IF_CHANGED", false)) || (hasUnsavedChanges()))
          saveCache(filename);
      } else if (action.equals("com.alvaza.sirenheadsoundoffline.donate.AudioCache.action.LOAD_CACHE")) {
        String filename = intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FILENAME");
        if (((filename == null) || (filename.length() == 0)) && (this.currentFilename != null) && (this.currentFilename.length() > 0))
          filename = this.currentFilename;
        // startLoader ignores an empty key and a key that is already loading.
        startLoader(filename);
      } else if (!action.equals("com.alvaza.sirenheadsoundoffline.donate.AudioCache.action.SET_ITEM")) {
        if (action.equals("com.alvaza.sirenheadsoundoffline.donate.AudioCache.action.DOWNLOAD")) {
          String fromUri = intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FROM_URI");
          boolean overwrite = intent.getBooleanExtra("com.alvaza.sirenheadsoundoffline.donate.extra.OVERWRITE", false);
          boolean autoplay = intent.getBooleanExtra("com.alvaza.sirenheadsoundoffline.donate.extra.AUTOPLAY", false);
          PendingIntent autoplayIntent = intent.getParcelableExtra("com.alvaza.sirenheadsoundoffline.donate.extra.AUTOPLAY_INTENT");
          download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.alvaza.sirenheadsoundoffline.donate.AudioCache.action.DELETE")) {
          deleteCache(intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FROM_URI"));
        }
      }
    }
    // The system does not recreate this service to redeliver a command after killing it.
    return Service.START_NOT_STICKY;
  } 
  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true makes the system call onRebind, not onBind, when clients bind again after all
    // have unbound.
    return true;
  } 
  @Override
  public void onTaskRemoved(Intent intent)
  {
    super.onTaskRemoved(intent);
  } 
  @Override
  public void onDestroy()
  {
    // Each receiver is unregistered and nulled only if present. The loading and saving keys go
    // back to "".
    if (this.downloaderReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    } 
    if (this.saverReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.savingFilename = "";
    } 
    if (this.loaderReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.loadingFilename = "";
    } 
    if (this.updaterReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.updaterReceiver);
      this.updaterReceiver = null;
    } 
    // savingFilename was just reset to "", so startSaver's duplicate check cannot block this final
    // save of the current map.
    saveIfChanged();
    // startSaver may have left the map registered in the static table. Clearing both listeners
    // stops it from calling back into this destroyed service.
    if (this.currentMap != null) {
      this.currentMap.statusListener = null;
      this.currentMap.deleteListener = null;
    } 
    this.currentMap = null;
    super.onDestroy();
  } 
  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  } 
  /**
   * Capacity given to every AudioCacheMap this service creates.
   */
  static int getDefaultCapacity()
  {
    return 1024;
  } 
  /**
   * A null or empty key is ignored. A null map removes the entry, which also keeps null values out
   * of the ConcurrentHashMap, since it rejects them. The table is created on the first call with a
   * usable key, even when that call only removes.
   */
  public static void registerCache(String cacheKey, AudioCacheMap cache)
  {
    if ((cacheKey != null) && (cacheKey.length() > 0)) {
      if (caches == null)
        caches = new ConcurrentHashMap<String, AudioCacheMap>(); 
      if (cache != null) {
        caches.put(cacheKey, cache);
        return;
      } 
      caches.remove(cacheKey);
    } 
  } 
  /**
   * Returns null for a null or empty key, when nothing has been registered yet, or when the key
   * has no map.
   */
  public static AudioCacheMap getCache(String cacheKey)
  {
    return (cacheKey != null) && (cacheKey.length() > 0) && (caches != null) ? caches.get(cacheKey) : null;
  } 
  /**
   * Writes the flag "notfound_" plus the key as true into this service's private preferences.
   * apply writes to disk in the background. A null or empty key writes nothing.
   */
  private static void markNotFound(Context context, String cacheKey)
  {
    if ((cacheKey != null) && (cacheKey.length() > 0)) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs == null)
        return; 
      SharedPreferences.Editor editor = prefs.edit();
      if (editor == null)
        return; 
      editor.putBoolean("notfound_" + cacheKey, true);
      editor.apply();
    } 
  } 
  /**
   * Saves the current map under currentFilename, and only if something changed since the last
   * completed save.
   */
  private void saveIfChanged()
  {
    if (hasUnsavedChanges()) {
      startSaver(this.currentFilename, this.currentMap);
    } 
  } 
  private boolean hasUnsavedChanges()
  {
    // For example, changed at 5000 and saved at 4000 gives true. Equal stamps, including the
    // starting 0 and 0, give false.
    return this.lastChangedTime > this.lastSavedTime;
  } 
  /**
   * The map is registered under the key before the saver starts, so the saver can get it through
   * getCache. startForegroundService is used so the saver can start while the app is in the
   * background, and on Android O and later the started service must then call startForeground.
   */
  private void startSaver(String cacheKey, AudioCacheMap cache)
  {
    if ((cacheKey != null) && (cacheKey.length() > 0) && (cache != null)) {
      // Only one save per key can run: a request for the key already saving is dropped.
      if (cacheKey.equals(this.savingFilename))
        return; 
      Intent intent = new Intent(this, AudioCacheSaver.class);
      AudioCacheService.registerCache(cacheKey, cache);
      intent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FILENAME", cacheKey);
      this.savingFilename = cacheKey;
      // Later stored as lastSavedTime by a matching SAVED result.
      this.saveStartedTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(this, intent);
    } 
  } 
  /**
   * Makes the map registered under cacheKey current. If no map is registered, a new empty one is
   * registered and a load is started for it. An existing map takes over this service's listeners.
   * When mergeCurrent is set, the previous current map is merged into it, unless they are the same
   * object.
   * currentFilename is updated either way.
   */
  void activateCache(String cacheKey, boolean mergeCurrent)
  {
    AudioCacheMap map = AudioCacheService.getCache(cacheKey);
    if (map == null) {
      this.currentMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), this.mapListener);
      this.currentMap.statusListener = this.mapStatusListener;
      AudioCacheService.registerCache(cacheKey, this.currentMap);
      // The new map stays empty until the loader reports. startLoader skips the key if it is
      // already loading.
      startLoader(cacheKey);
    } else {
      map.deleteListener = this.mapListener;
      map.statusListener = this.mapStatusListener;
      if ((mergeCurrent) && (this.currentMap != null)) {
        // This check keeps a map from being merged into itself when the key is already current.
        if (map != this.currentMap)
        map.mergeFrom(this.currentMap);
      } 
      this.currentMap = map;
    } 
    this.currentFilename = cacheKey;
  } 
  private NotificationCompat.Builder getNotificationBuilder()
  {
    // Built once and reused, so each progress update changes the same builder. "audio_cache" is
    // the channel created in onCreate. Only-alert-once and ongoing keep the updates silent and the
    // notification from being swiped away.
    if (this.notificationBuilder == null)
      this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    return this.notificationBuilder;
  } 
  private void showForegroundNotification(Notification notification)
  {
    // Each started download calls startForeground with the same notification id, so they share one
    // notification while the counter tracks how many are running.
    this.activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  } 
  private void addPendingDownload(String fromUri)
  {
    // The set is created lazily, and adding a URI that is already present changes nothing.
    if (this.pendingDownloads == null) this.pendingDownloads = new ArraySet<String>();
    this.pendingDownloads.add(fromUri);
  } 
  boolean isPending(String fromUri)
  {
    // False for a null URI or when no download is tracked.
    return (this.pendingDownloads != null) &&
            (fromUri != null) &&
            (this.pendingDownloads.contains(fromUri));
  } 
  public void setStatusListener(AudioCacheApi.StatusListener listener)
  {
    this.clientListener = listener;
  } 
  public boolean isCached(String fromUri)
  {
    // False when no map is current.
    return (this.currentMap != null) && (this.currentMap.isCached(fromUri));
  } 
  /**
   * Returns false when there is no map, the URI is empty, there is no connection, or the URI is
   * not cached. Otherwise it returns true right away. A file that exists is deleted in a
   * background task, whose callback resets the item to non-persistent READY and broadcasts
   * DELETED, or broadcasts an error. A file that is already gone is reset without any broadcast.
   * An empty path changes nothing.
   */
  public boolean deleteCache(final String fromUri)
  {
    // Deletion is refused whenever ConnectivityChecker reports no connection, even though the file
    // is local.
    if ((this.currentMap == null) ||
            (fromUri == null) ||
            (fromUri.length() <= 0) ||
            (!ConnectivityChecker.isConnected())) return false;
    if (this.currentMap.isCached(fromUri)) {
      final String filePath = this.currentMap.getFilePath(fromUri);
      if ((filePath != null) &&
              (filePath.length() > 0)) {
        if(new File(filePath).exists()){
          new FileDeleteTask(new FileDeleteTask.DeleteCallback()
        {
          public final void onResult(boolean result)
          {
            if (result)
            {
              AudioCacheService.this.currentMap.setPersistent(fromUri, false);
              AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.Status.READY);
              AudioCacheService.this.broadcastDeleted(fromUri, filePath);
              return;
            }
            AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
          }
        }).execute(filePath);
          
        }   else {
          AudioCacheService.this.currentMap.setPersistent(fromUri, false);
          AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.Status.READY);
        }
      }
      return true;
    }
    return false;
  } 

  /**
   * The current map is saved under the given key, which can differ from currentFilename.
   */
  void saveCache(String cacheKey)
  {
    this.startSaver(cacheKey, this.currentMap);
  } 
  /**
   * A plain startService is used here; only saves and updater work go through
   * startForegroundService.
   */
  void startLoader(String filenameKey)
  {
    if ((filenameKey != null) && (filenameKey.length() > 0) &&
            (!filenameKey.equals(this.loadingFilename))) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FILENAME", filenameKey);
      this.loadingFilename = filenameKey;
      startService(intent);
      // Clearing a matching pendingFilename stops the saver receivers from starting the same load
      // again after the save ends.
      if(filenameKey.equals(this.pendingFilename)){
        this.pendingFilename = "";
      }
    } 
  } 
  /**
   * overwrite forces a new download even when the URI is cached. Returns true if the URI is already
   * pending, already cached, or queued now. Returns false for an empty URI, a missing map, or no
   * connection.
   */
  public boolean download(String fromUri, boolean overwrite, boolean isAutoplay, PendingIntent autoplayIntent)
  {
    // Checked before the null checks, so a URI already queued returns true without touching the
    // map. isPending treats a null URI as not pending.
    if(isPending(fromUri)){
      return true;
    }
    if ((this.currentMap == null) ||
            (fromUri == null) ||
            (fromUri.length() <= 0))return false;
    // When the URI is cached and its file still exists, the item becomes READY, ALREADY_IN_CACHE
    // is broadcast and no network is used. If the file is gone, a fresh download follows.
    if ((!overwrite) &&
            (this.currentMap.isCached(fromUri))) {
      String path = this.currentMap.getFilePath(fromUri);
      if(new File(path).exists()){
        this.currentMap.setStatus(fromUri, CacheItem.Status.READY);
        this.broadcastAlreadyInCache(fromUri, path);
          return true;
      }
    }
    // Without a connection this returns false and the item's status is left unchanged.
    if (ConnectivityChecker.isConnected()) {
      // Only a download that is started adds one to activeDownloads, through
      // showForegroundNotification, so its result can take it back.
      Notification notification = getNotificationBuilder().setContentText("").build();
      this.showForegroundNotification(notification);
      // Setting QUEUED goes through the status listener, which stamps lastChangedTime and
      // broadcasts STATUS_CHANGE.
      this.currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);
      File dir = new File(this.currentMap.getDirectory());
      // Makes the cache directory before the temporary path inside it is created. The result of
      // mkdirs is not checked.
      dir.mkdirs();
      // The item's file path becomes the temporary path, and TO_PATH is read back from the map so
      // both agree.
      String path = this.currentMap.createTempPath(fromUri);
      this.currentMap.setFilePath(fromUri, path);
      Intent intent = new Intent(this, FileDownloader.class);
      intent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FROM_URI", fromUri);
      intent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.TO_PATH", this.currentMap.getFilePath(fromUri));
      intent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.ACCEPT_HEADER", "audio/*");
      intent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.AUTOPLAY", isAutoplay);
      // FileDownloaderReceiver compares this with currentFilename. A result for another file is
      // passed to the updater service.
      intent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
      intent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.TIMESTAMP", System.currentTimeMillis());
      if (autoplayIntent != null) {
        intent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.AUTOPLAY_INTENT", autoplayIntent);
      }
      // Always false. overwrite only decides whether the cache check above is skipped.
      intent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.OVERWRITE", false);
      ArrayList<String> unacceptableTypes = new ArrayList<String>();
      unacceptableTypes.add("text/html");
      intent.putStringArrayListExtra("com.alvaza.sirenheadsoundoffline.donate.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
      this.startService(intent);
      // Added only after the downloader is started, so repeat calls for this URI return true at
      // the pending check.
      this.addPendingDownload(fromUri);
        return true;
    }
    return false;
  } 
  /**
   * "" when no map is current.
   */
  public String getCacheDirectory()
  {
    if (this.currentMap != null)
      return this.currentMap.getDirectory(); 
    return "";
  } 
  /**
   * Queues a download that keeps a cached copy, with no autoplay and no autoplay intent.
   */
  public boolean enqueueDownload(String fromUri)
  {
    return this.download(fromUri, false, false, null);
  } 
  /**
   * Returns CacheItem.empty() instead of null when no map is current.
   */
  public CacheItem getItem(String fromUri)
  {
    if (this.currentMap != null)
    return this.currentMap.getItem(fromUri);
    else return CacheItem.empty();
  } 
  /**
   * This setter and those below change nothing when no map is current. The getters return false or
   * "" in that case.
   */
  public void setItemProgress(String key, int progress, CacheItem.Status status)
  {
    if (this.currentMap != null)
      this.currentMap.setProgress(key, progress, status);
  } 
  public void setItemStatus(String key, CacheItem.Status status)
  {
    if (this.currentMap != null)
      this.currentMap.setStatus(key, status);
  } 
  public void setItemSize(String key, int size)
  {
    if (this.currentMap != null)
      this.currentMap.setSize(key, size);
  } 
  public void setPersistent(String key, boolean persistent)
  {
    if (this.currentMap != null)
      this.currentMap.setPersistent(key, persistent);
  } 
  public boolean containsItem(String key)
  {
    if (this.currentMap != null)
      return this.currentMap.containsItem(key);
    return false;
  } 
  public String getFilePath(String key)
  {
    if (this.currentMap != null)
      return this.currentMap.getFilePath(key);
    return "";
  } 
  public String getTempPath(String key)
  {
    if (this.currentMap != null)
      return this.currentMap.getTempPath(key);
    return "";
  } 
  void broadcastLoaded(String filenameKey)
  {
    // Every broadcast this service sends adds the DEFAULT category, which the filters registered
    // in onCreate also declare.
    Intent intent = new Intent();
    intent.setAction("com.alvaza.sirenheadsoundoffline.donate.AudioCache.broadcast.LOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FILENAME", filenameKey);
    this.broadcastManager.sendBroadcast(intent);
  } 
  void broadcastCancelled(String filenameKey)
  {
    Intent intent = new Intent();
    intent.setAction("com.alvaza.sirenheadsoundoffline.donate.AudioCache.broadcast.CANCELLED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FILENAME", filenameKey);
    this.broadcastManager.sendBroadcast(intent);
  } 
  void broadcastDownloaded(String fromUri, String toPath)
  {
    Intent intent = new Intent();
    intent.setAction("com.alvaza.sirenheadsoundoffline.donate.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FROM_URI", fromUri);
    intent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.TO_PATH", toPath);
    this.broadcastManager.sendBroadcast(intent);
  } 
  void broadcastDeleted(String fromUri, String toPath)
  {
    Intent intent = new Intent();
    intent.setAction("com.alvaza.sirenheadsoundoffline.donate.AudioCache.broadcast.DELETED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FROM_URI", fromUri);
    intent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.TO_PATH", toPath);
    this.broadcastManager.sendBroadcast(intent);
  } 
  /**
   * Carries no message, and FILE is "", so listeners cannot tell which key failed.
   */
  void broadcastError()
  {
    Intent intent = new Intent();
    intent.setAction("com.alvaza.sirenheadsoundoffline.donate.AudioCache.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FILE", "");
    this.broadcastManager.sendBroadcast(intent);
  } 
  /**
   * FILE holds the cache key or URI that failed, and ERROR_MESSAGE holds the text for users.
   */
  void broadcastErrorMessage(String cacheKey, String message)
  {
    Intent intent = new Intent();
    intent.setAction("com.alvaza.sirenheadsoundoffline.donate.AudioCache.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FILE", cacheKey);
    this.broadcastManager.sendBroadcast(intent);
  } 
  /**
   * TO_PATH is the existing file that was found, not a new download target.
   */
  private void broadcastAlreadyInCache(String fromUri, String destination)
  {
    Intent intent = new Intent();
    intent.setAction("com.alvaza.sirenheadsoundoffline.donate.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FROM_URI", fromUri);
    intent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.TO_PATH", destination);
    this.broadcastManager.sendBroadcast(intent);
  } 
  /**
   * Handles the loader's results. It acts only on results for currentFilename or loadingFilename,
   * except for merge-and-delete results, which come from keys other than the current one.
   */
  public class AudioCacheLoaderReceiver
          extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.alvaza.sirenheadsoundoffline.donate.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FILENAME");
        if ((filename != null) && (filename.length() > 0)) {
          boolean mergeAndDelete = intent.getBooleanExtra("com.alvaza.sirenheadsoundoffline.donate.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            // Merge the loaded cache into the current one, then drop its file and registration.
            AudioCacheMap cache;
            boolean cacheFound = false;
            // Runs only when the loaded key is not the current one and a map is registered under
            // it.
            if (!filename.equals(currentFilename)) {
              cache = AudioCacheService.getCache(filename);
              if (cache != null) {
                cache.deleteListener = mapListener;
                cache.statusListener = mapStatusListener;
                if ((cache != currentMap) &&
                        (currentMap != null)) {
                  // Entries of the previous current map are merged into the loaded map, which then
                  // replaces it. currentFilename is kept, so the merged map is registered under
                  // the current key, and the loaded key's file and registration are removed.
                  cache.mergeFrom(currentMap);
                }
                currentMap = cache;
                AudioCacheService.registerCache(currentFilename, currentMap);
                File cacheFile = AudioCacheService.this.getFileStreamPath(filename);
                final String cacheFilePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                  // The result of deleting the old cache file is ignored.
                  new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                  {
                    public final void onResult(boolean result)
                    {}
                  }).execute(cacheFilePath);
                }
                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                if (AudioCacheService.caches != null) {
                  AudioCacheService.caches.remove(filename);
                }
                cacheFound = true;
              }
            }
            // Stamping the change time makes the next saveIfChanged write the merged map under
            // currentFilename.
            if (cacheFound) {
              AudioCacheService.this.lastChangedTime = System.currentTimeMillis();
              AudioCacheService.this.broadcastLoaded(filename);
            }
          } else if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
            // A LOADED result for a key that is neither current nor loading, without
            // merge-and-delete, is ignored here. The loaded key becomes current. With flag true,
            // the in-memory current map is merged into the loaded one.
            activateCache(filename, true);
            // Clears a queued load of this key, since it has just loaded.
            if (filename.equals(pendingFilename)) {
              pendingFilename = "";
            }
            lastChangedTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            // Cleared only after activateCache. When filename is the loading key and no map is
            // registered, the startLoader inside activateCache sees the key as still loading and
            // starts no second load.
            loadingFilename = "";
          }
        }
      } else if ("com.alvaza.sirenheadsoundoffline.donate.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FILENAME");
        // A cancel for any key other than the one loading is ignored.
        if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename))) {
          AudioCacheService.this.broadcastCancelled(filename);
          AudioCacheService.this.loadingFilename = "";
        }
      } else if ("com.alvaza.sirenheadsoundoffline.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.alvaza.sirenheadsoundoffline.donate.extra.MERGE_AND_DELETE", false);
        // A missing file in a merge-and-delete only records the not-found flag. Otherwise, a miss
        // for the loading key sends a generic ERROR and frees the key so it can be loaded again.
        if (mergeAndDelete) {
          AudioCacheService.markNotFound(AudioCacheService.this, filename);
        } else if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename))) {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.loadingFilename = "";
        }
      } else if ("com.alvaza.sirenheadsoundoffline.donate.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.alvaza.sirenheadsoundoffline.donate.extra.MERGE_AND_DELETE", false);
        // Load errors during merge-and-delete send nothing.
        if ((!mergeAndDelete) && (filename != null) && (filename.equals(AudioCacheService.this.loadingFilename))) {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.loadingFilename = "";
        }
      }

    }
  } 
  /**
   * Handles the saver's results, and only those for savingFilename. All three outcomes clear the
   * save key and then start any load queued in pendingFilename, so that load begins only after the
   * save has ended.
   */
  public class AudioCacheSaverReceiver
          extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.alvaza.sirenheadsoundoffline.donate.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FILENAME");
        if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename))) {
          // The time the save started, not when the result arrives. Changes stamped while the save
          // was running are later, so the next saveIfChanged writes them.
          AudioCacheService.this.lastSavedTime = AudioCacheService.this.saveStartedTime;
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.alvaza.sirenheadsoundoffline.donate.AudioCache.broadcast.SAVED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          broadcastIntent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FILENAME", filename);
          AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIntent);
          AudioCacheService.this.savingFilename = "";
          if ((AudioCacheService.this.pendingFilename != null) && (AudioCacheService.this.pendingFilename.length() > 0)) {
            AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
            AudioCacheService.this.pendingFilename = "";
          }
        }
      } else if ("com.alvaza.sirenheadsoundoffline.donate.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FILENAME");
        if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename))) {
          AudioCacheService.this.broadcastCancelled(filename);
          AudioCacheService.this.savingFilename = "";
          if ((AudioCacheService.this.pendingFilename != null) && (AudioCacheService.this.pendingFilename.length() > 0)) {
            AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
            AudioCacheService.this.pendingFilename = "";
          }
        }
      } else if ("com.alvaza.sirenheadsoundoffline.donate.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FILENAME");
        if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename))) {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.savingFilename = "";
          if ((AudioCacheService.this.pendingFilename != null) && (AudioCacheService.this.pendingFilename.length() > 0)) {
            AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
            AudioCacheService.this.pendingFilename = "";
          }
        }
      }

    }
  } 
  /**
   * Handles AudioCacheUpdater results, where KEY is the source URI and PATH is its file. SAVED
   * sends the autoplay intent and broadcasts DOWNLOADED. CANCELLED and ERROR send nothing. For a
   * URI still pending, each outcome removes it and gives back its share of activeDownloads.
   */
  public class AudioCacheUpdaterReceiver
          extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.alvaza.sirenheadsoundoffline.donate.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String key = intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.KEY");
        if ((key != null) && (key.length() > 0)) {
          final String path = intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.alvaza.sirenheadsoundoffline.donate.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alvaza.sirenheadsoundoffline.donate.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                // A CanceledException, thrown when the PendingIntent was cancelled by its creator,
                // is swallowed, so autoplay is skipped.
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException exception) {}

            }
          }
          if (AudioCacheService.this.isPending(key)) {
            if (AudioCacheService.this.pendingDownloads != null) {
              AudioCacheService.this.pendingDownloads.remove(key);
              if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                AudioCacheService.this.pendingDownloads = null;
              }
            }
            AudioCacheService.this.broadcastDownloaded(key, path);
            AudioCacheService.this.activeDownloads--;
            // At zero, unsaved changes are saved first and then stopForeground(true) removes the
            // shared notification.
            if (AudioCacheService.this.activeDownloads <= 0) {
              AudioCacheService.this.activeDownloads = 0;
              saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, path);
          }
        }
      } else if ("com.alvaza.sirenheadsoundoffline.donate.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
          String key = intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.KEY");
        if ((key != null) && (key.length() > 0)) {
          if (AudioCacheService.this.isPending(key)) {
            if (AudioCacheService.this.pendingDownloads != null) {
              AudioCacheService.this.pendingDownloads.remove(key);
              if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                AudioCacheService.this.pendingDownloads = null;
              }
            }
            AudioCacheService.this.activeDownloads--;
            if (AudioCacheService.this.activeDownloads <= 0) {
              AudioCacheService.this.activeDownloads = 0;
              saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            }
          }
        }
      } else if ("com.alvaza.sirenheadsoundoffline.donate.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
          String key = intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.KEY");
        if ((key != null) && (key.length() > 0)) {
          if (AudioCacheService.this.isPending(key)) {
            if (AudioCacheService.this.pendingDownloads != null) {
              AudioCacheService.this.pendingDownloads.remove(key);
              if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                AudioCacheService.this.pendingDownloads = null;
              }
            }
            AudioCacheService.this.activeDownloads--;
            if (AudioCacheService.this.activeDownloads <= 0) {
              AudioCacheService.this.activeDownloads = 0;
              saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            }
          }
        }
      }

    }
  } 
  /**
   * Handles FileDownloader results. A result is applied to the current map when its cache file is
   * currentFilename, or when the current map already holds the URI.
   */
  public class FileDownloaderReceiver
          extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String filename = intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.AUDIO_CACHE_FILENAME");
      // False when the extra is missing, for example, so results without a cache file name are
      // checked against the current map's items instead.
      boolean sameFile = ((filename != null) && (filename.equals(AudioCacheService.this.currentFilename)));
      String fromUri;
      if ("com.alvaza.sirenheadsoundoffline.donate.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        fromUri = intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FROM_URI");
        if((fromUri != null) && (fromUri.length() > 0) && (sameFile || AudioCacheService.this.currentMap.containsItem(fromUri))) {
          final String toPath = intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.TO_PATH");
          AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
          // Also marks the URI as pending when this service did not queue it. Later results then
          // remove it and count it against activeDownloads.
          AudioCacheService.this.addPendingDownload(fromUri);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.alvaza.sirenheadsoundoffline.donate.AudioCache.broadcast.DOWNLOADING");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          broadcastIntent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FROM_URI", fromUri);
          broadcastIntent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.TO_PATH", toPath);
          AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      // A separate if, not else-if. For DOWNLOADING and every other action except DOWNLOADED, the
      // else branch below runs its own action checks, which match nothing for DOWNLOADING.
      if ("com.alvaza.sirenheadsoundoffline.donate.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        fromUri = intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FROM_URI");
        if((fromUri != null) && (fromUri.length() > 0) && (sameFile || AudioCacheService.this.currentMap.containsItem(fromUri))) {
          String toPath = intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.TO_PATH");
          // A finished download is marked persistent before its status becomes DOWNLOADED, so the
          // status broadcast sees the final state.
          AudioCacheService.this.currentMap.setPersistent(fromUri, true);
          AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
          boolean autoplay = intent.getBooleanExtra("com.alvaza.sirenheadsoundoffline.donate.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alvaza.sirenheadsoundoffline.donate.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException exception) {}

            }
          }
          // A result for the current cache file counts as pending even when its URI is not in the
          // set, so it lowers activeDownloads. The clamp at 0 keeps extra results from making the
          // counter negative.
          boolean pending = sameFile || AudioCacheService.this.isPending(fromUri);
          if ((pending) &&
                  (AudioCacheService.this.pendingDownloads != null)) {
            AudioCacheService.this.pendingDownloads.remove(fromUri);
            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
              AudioCacheService.this.pendingDownloads = null;
            }
          }
          AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
          if (pending) {
            AudioCacheService.this.activeDownloads--;
            if (AudioCacheService.this.activeDownloads <= 0) {
              AudioCacheService.this.activeDownloads = 0;
              saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            }
          }
        }
        // Downloads for another cache file are recorded by the updater service.
        if (!sameFile) {
          String toPath = intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.TO_PATH");
          // Nothing is sent unless the cache file name, URI and path are all non-empty.
          if((filename == null) || (filename.length() <= 0) || (fromUri == null) || (fromUri.length() <= 0) || (toPath == null) || (toPath.length() <= 0)) return;

          Intent updaterIntent = new Intent("com.alvaza.sirenheadsoundoffline.donate.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

          // All downloader extras are copied, including AUTOPLAY and AUTOPLAY_INTENT. KEY and PATH
          // are added because AudioCacheUpdaterReceiver reads those names from the updater's SAVED
          // result.
          updaterIntent.putExtras(intent.getExtras());
          updaterIntent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.AUDIO_CACHE_FILENAME", filename);
          updaterIntent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.KEY", fromUri);
          updaterIntent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.PATH", toPath);
          ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
        }
      } else {
        final String toPath;
        if ("com.alvaza.sirenheadsoundoffline.donate.FileDownloader.broadcast.PROGRESS".equals(action)) {
          fromUri = intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FROM_URI");
          if((fromUri != null) && (fromUri.length() > 0) && (sameFile || AudioCacheService.this.currentMap.containsItem(fromUri))) {
            long progress = intent.getLongExtra("com.alvaza.sirenheadsoundoffline.donate.extra.PROGRESS_BYTES", 0L);
            long total = intent.getLongExtra("com.alvaza.sirenheadsoundoffline.donate.extra.TOTAL_BYTES", 0L);
            toPath = intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.TO_PATH");
            String filePath = "";
            if (toPath != null) {
              // Keeps the text after the last '/', or else after the last '\\'. For example,
              // "/data/cache/song.mp3" shows "song.mp3", a path with no separator is shown whole,
              // and a null path shows "".
              int pathPos = toPath.lastIndexOf('/');
              if(pathPos < 0) pathPos = toPath.lastIndexOf('\\');
              if (pathPos >= 0) filePath = toPath.substring(pathPos + 1);
              else filePath = toPath;
            }
            // Byte counts are narrowed to int for setProgress. For example, a total of 2048 with
            // 512 received shows a quarter-full, determinate bar.
            Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(filePath).setProgress((int) total, (int) progress, false).build();
            // Using the foreground notification's id updates that notification in place instead of
            // posting a new one.
            AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
        if ("com.alvaza.sirenheadsoundoffline.donate.FileDownloader.broadcast.CANCELLED".equals(action)) {
          fromUri = intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FROM_URI");
          if((fromUri != null) && (fromUri.length() > 0) && (sameFile || AudioCacheService.this.currentMap.containsItem(fromUri))) {
            // A cancel only sets CANCELLED, and the status listener broadcasts it. No DOWNLOADED
            // or ERROR broadcast is sent.
            AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
            if(sameFile || AudioCacheService.this.isPending(fromUri)) {
              if(AudioCacheService.this.pendingDownloads != null) {
                AudioCacheService.this.pendingDownloads.remove(fromUri);
                if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                  AudioCacheService.this.pendingDownloads = null;
                }
              }
              AudioCacheService.this.activeDownloads--;
              if (AudioCacheService.this.activeDownloads <= 0) {
                AudioCacheService.this.activeDownloads = 0;
                saveIfChanged();
                AudioCacheService.this.stopForeground(true);
              }
            }
          }
        }
        if ("com.alvaza.sirenheadsoundoffline.donate.FileDownloader.broadcast.ERROR".equals(action)) {
            fromUri = intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0)) {
              if ((sameFile) || AudioCacheService.this.currentMap.containsItem(fromUri)) {
                // Sets ERROR, then sends an ERROR broadcast with the downloader's message and the
                // URI when a message is present, or the generic error otherwise.
                AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra("com.alvaza.sirenheadsoundoffline.donate.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction("com.alvaza.sirenheadsoundoffline.donate.AudioCache.broadcast.ERROR");
                  broadcastIntent.addCategory("android.intent.category.DEFAULT");
                  broadcastIntent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.ERROR_MESSAGE", errorMessage);
                  broadcastIntent.putExtra("com.alvaza.sirenheadsoundoffline.donate.extra.FILE", fromUri);
                  AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                  AudioCacheService.this.broadcastError();
                }
                // Counted like a completed download, so a failed download also frees its share of
                // the foreground counter.
                boolean pending = sameFile || AudioCacheService.this.isPending(fromUri);
                if ((pending) && (AudioCacheService.this.pendingDownloads != null)) {
                  AudioCacheService.this.pendingDownloads.remove(fromUri);
                  if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                    AudioCacheService.this.pendingDownloads = null;
                  }
                }
                if (pending) {
                  AudioCacheService.this.activeDownloads--;
                  if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                  }
                }
              }
            }
          }
      }
    } 
  } 
}
