/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome to the app through local broadcasts. Callers build intents with the static create
 * methods; onHandleIntent then dispatches on the action and keeps the result in the static
 * currentPlaylist, which later expand and save requests read. Every status change goes through
 * setStatus, which also writes it to shared preferences so that the static is-methods can query
 * progress from any component. Cancel intents skip the worker queue: onStartCommand flags the
 * running loader or expander, and the loops in onHandleIntent check those flags after the work
 * returns.
 */
package com.alvaza.sirenheadsoundoffline.donate;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The volatile fields below are written by onStartCommand and onDestroy on the main thread while
 * onHandleIntent reads them on the worker thread, so the cancel flags are seen without locking.
 */
public class Audioplayer_1595859075_9bd60f0650_PlaylistManager extends IntentService {
  public static final String ACTION_CANCEL =
      "com.alvaza.sirenheadsoundoffline.donate.Audioplayer_1595859075_9bd60f0650.PlaylistManager.action.CANCEL";
  private static final String ACTION_EXPAND =
      "com.alvaza.sirenheadsoundoffline.donate.Audioplayer_1595859075_9bd60f0650.PlaylistManager.action.EXPAND";
  private static final String ACTION_LOAD =
      "com.alvaza.sirenheadsoundoffline.donate.Audioplayer_1595859075_9bd60f0650.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE =
      "com.alvaza.sirenheadsoundoffline.donate.Audioplayer_1595859075_9bd60f0650.PlaylistManager.action.SAVE";
  private static final String EXTRA_ASSET_DESCRIPTIONS_RESOURCE_ID =
      "com.alvaza.sirenheadsoundoffline.donate.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_ASSET_FILES_RESOURCE_ID =
      "com.alvaza.sirenheadsoundoffline.donate.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_ASSET_TITLES_RESOURCE_ID =
      "com.alvaza.sirenheadsoundoffline.donate.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_ASSET_TRACK_TYPES_RESOURCE_ID =
      "com.alvaza.sirenheadsoundoffline.donate.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_FILENAME =
      "com.alvaza.sirenheadsoundoffline.donate.PlaylistManager.extra.FILENAME";
  public static final String BROADCAST_PLAYLIST_LOADED =
      "com.alvaza.sirenheadsoundoffline.donate.Audioplayer_1595859075_9bd60f0650.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.alvaza.sirenheadsoundoffline.donate.Audioplayer_1595859075_9bd60f0650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.alvaza.sirenheadsoundoffline.donate.Audioplayer_1595859075_9bd60f0650.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED =
      "com.alvaza.sirenheadsoundoffline.donate.Audioplayer_1595859075_9bd60f0650.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
      "com.alvaza.sirenheadsoundoffline.donate.Audioplayer_1595859075_9bd60f0650.PlaylistManager.broadcast.ERROR";
  public static final String EXTRA_PLAYLIST_ID =
      "com.alvaza.sirenheadsoundoffline.donate.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_MAX_AGE =
      "com.alvaza.sirenheadsoundoffline.donate.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS =
      "com.alvaza.sirenheadsoundoffline.donate.PlaylistManager.extra.STATUS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.alvaza.sirenheadsoundoffline.donate.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String PREFERENCES_NAME =
      "com.alvaza.sirenheadsoundoffline.donate.Audioplayer_1595859075_9bd60f0650.PlaylistManager";
  private static final String PREFERENCES_STATUS = "STATUS";
  /**
   * Static so that one instance's loaded or expanded playlist survives to later instances and to
   * callers of getCurrentPlaylist; it is replaced only on a successful load or expand.
   */
  @Nullable
  private static Playlist currentPlaylist = null;
  private volatile boolean cancelled;
  @Nullable
  private volatile Playlist.PlaylistExpander playlistExpander;
  @Nullable
  private volatile Playlist.PlaylistLoader playlistLoader;
  @NonNull
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  public Audioplayer_1595859075_9bd60f0650_PlaylistManager() {
    super("Audioplayer_1595859075_9bd60f0650_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, since that check needs a value
   * above 0; without this extra the default is 86400 * 1000 = 86,400,000 ms, one day.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1595859075_9bd60f0650_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    i.putExtra(EXTRA_MAX_AGE, 0L);
    return i;
  }

  static Intent createExpandIntent(Context context, int filesResourceId, int titlesResourceId,
      int descriptionsResourceId, int trackTypesResourceId, String filename, boolean saveAfterExpanding) {
    Intent i = new Intent(ACTION_EXPAND, null, context, Audioplayer_1595859075_9bd60f0650_PlaylistManager.class);
    i.putExtra(EXTRA_ASSET_FILES_RESOURCE_ID, filesResourceId);
    i.putExtra(EXTRA_ASSET_TITLES_RESOURCE_ID, titlesResourceId);
    i.putExtra(EXTRA_ASSET_DESCRIPTIONS_RESOURCE_ID, descriptionsResourceId);
    i.putExtra(EXTRA_ASSET_TRACK_TYPES_RESOURCE_ID, trackTypesResourceId);
    i.putExtra(EXTRA_FILENAME, filename);
    i.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
    return i;
  }

  static Intent createSaveIntent(Context context, String filename) {
    Intent i = new Intent(ACTION_SAVE, null, context, Audioplayer_1595859075_9bd60f0650_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    return i;
  }

  /**
   * Returns null when the file is missing, unreadable, stale, failed or cancelled, and sets a
   * matching status for each case except a failed or cancelled loader, where the status stays as
   * the caller left it.
   */
  @Nullable
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist p = null;

    // Kept in a field, not a local, so that onStartCommand and onDestroy can mark it cancelled
    // while loadFile runs.
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        long now = System.currentTimeMillis();
        playlistLoader.loadFile(this, filename);

        if (!playlistLoader.isCancelled()
            && playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
          // Example: with maxAge 86,400,000 and a file saved 90,000,000 ms before now, age exceeds
          // maxAge and the result is STALE; a negative age, a timestamp later than now, also
          // counts as stale.
          long age = now - playlistLoader.timestamp;
          if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
            // serialized file is too old - signal a new playlist needs to be loaded
            setStatus(PlaylistStatus.STALE);
            return p;
          }

          p = new Playlist(playlistLoader, this);
          setStatus(PlaylistStatus.FRESH);

          // hand the freshly loaded playlist to AudioService
          AudioService.onPlaylistLoaded(p);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return p;
  }

  /**
   * Reads the persisted status, not the instance field, so it works without a running service; the
   * stored string must be the name of a PlaylistStatus constant for valueOf to resolve it.
   */
  @NonNull
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (settings != null && settings.contains(PREFERENCES_STATUS)) {
      status = PlaylistStatus.valueOf(
          settings.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * Needs a non-null playlist and a non-empty filename; if either check fails, or saveFile throws,
   * control falls through to ERROR_SAVING and an error broadcast. The early return after success
   * is what keeps that error path from running.
   */
  private void savePlaylist(Playlist p, String filename) {
    if (p != null && filename != null && !("".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      // This also replaces playlistLoader, which is why onDestroy checks for SAVING before it
      // marks the loader cancelled.
      playlistLoader = new Playlist.PlaylistLoader(p);
      try {
        playlistLoader.saveFile(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(filename, null);
  }

  /**
   * Updates the field first because the broadcast methods read status from it, so callers must
   * call this before sending an error broadcast.
   */
  private void setStatus(PlaylistStatus s) {
    status = s;
    persistStatus(PREFERENCES_STATUS, s);
  }

  private void sendSavedBroadcast(String filename) {
    Intent i = new Intent();
    i.setAction(BROADCAST_PLAYLIST_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(i);
  }

  private void persistStatus(String name, @NonNull PlaylistStatus st) {
    SharedPreferences settings = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(name, st.name());
        // commit writes synchronously, so a getStatus call made right after this sees the new
        // value.
        editor.commit();
      }
    }
  }

  /**
   * The status extra comes from the current field, and the filename and id extras are added only
   * when they are non-null, so receivers must allow for their absence.
   */
  private void sendErrorBroadcast(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      i.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(i);
  }

  @Nullable
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus s = getStatus(context);
    return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus s = getStatus(context);
    return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
  }

  public static String getPreferencesName() {
    return PREFERENCES_NAME + ".";
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must run before any broadcast; the service lifecycle calls onCreate before onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // cancel loading/expanding if still on-going
    if (status != PlaylistStatus.SAVING
        && playlistLoader != null
        && (playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING
        || playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
      playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    if (playlistExpander != null
        && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING
        || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist p = null;

    // Each branch sets an in-progress status first so that the isLoadingOrExpanding and
    // isSavingOrExpanding checks report it while the work runs.
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE, 86400 * 1000L);

        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
          return;
        }

        p = loadPlaylist(filename, maxAgeMilliSecs);

        // Cancellation is tested before the null result so that a cancelled load reports
        // CANCELLED_LOADING rather than a not-loaded broadcast.
        if (cancelled
            || (playlistLoader != null && playlistLoader.isCancelled())
            || (playlistExpander != null && playlistExpander.isCancelled())) {
          // loading has been cancelled
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendErrorBroadcast(filename, null);
          return;
        }

        // The status extra gives receivers the reason the load failed, such as STALE or NOT_FOUND,
        // as set inside loadPlaylist.
        if (p == null) {
          Intent i = new Intent();
          i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra(EXTRA_STATUS, status.name());
          i.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(i);
        } else {
          final String playlistId = p.id;
          Intent i = new Intent();
          i.setAction(BROADCAST_PLAYLIST_LOADED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          // The shared playlist is replaced before the broadcast goes out, so receivers that call
          // getCurrentPlaylist get the new one.
          currentPlaylist = p;
          i.putExtra(EXTRA_FILENAME, filename);
          i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
          broadcastManager.sendBroadcast(i);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist from the last successful load or expand; with none, the
        // outer else reports ERROR_EXPANDING without an id.
        p = getCurrentPlaylist();
        if (p != null) {
          final String playlistId = p.id;

          final int filesResourceId = intent.getIntExtra(EXTRA_ASSET_FILES_RESOURCE_ID, 0);
          final int titlesResourceId = intent.getIntExtra(EXTRA_ASSET_TITLES_RESOURCE_ID, 0);
          final int descriptionsResourceId =
              intent.getIntExtra(EXTRA_ASSET_DESCRIPTIONS_RESOURCE_ID, 0);
          final int trackTypesResourceId =
              intent.getIntExtra(EXTRA_ASSET_TRACK_TYPES_RESOURCE_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;

          // A null filename also passes this test; savePlaylist then rejects it and reports
          // ERROR_SAVING after the expanded broadcast.
          if (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
            saveAfterExpanding = true;
          }

          Playlist expanded = null;

          if (cancelled) {
            // expanding has been cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, p.id);
          } else {
            Resources resources = getResources();

            if (resources != null) {
              playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
              if (playlistExpander != null) {

                final String[] files = resources.getStringArray(filesResourceId);
                final String[] titles = resources.getStringArray(titlesResourceId);
                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                // Copies these fields from the source playlist so that the expanded playlist keeps
                // them; only the track lists come from the four resource arrays.
                playlistExpander.attributes = p.attributes;
                playlistExpander.flags = p.flags;
                playlistExpander.settings = p.settings;
                playlistExpander.extras = p.extras;
                expanded =
                    playlistExpander
                        .expand(files, titles, descriptions, trackTypes)
                        .toPlaylist();
              }
            }
          }

          // A cancel that arrives while expand runs is seen here, after the work returns; it takes
          // priority over any result that was built.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            // expanding has just been cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // let AudioService know that the playlist has been expanded
            AudioService.onPlaylistExpanded(expanded);

            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the expanded broadcast and before the optional save, which takes the
            // expanded playlist directly.
            currentPlaylist = expanded;
            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcastManager.sendBroadcast(i);

            if (saveAfterExpanding) {
              savePlaylist(expanded, filename);
            }
          } else if (!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again itself; setting it here as well covers the time before
        // that call.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as soon as the intent arrives, ahead of any queued work, so a load
    // or expand already in progress can see the flags. The cancel intent is still passed to super
    // and queued, where onHandleIntent ignores it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;

      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }

      // Stopping the service leads to onDestroy, which makes the same cancel checks for a loader
      // or expander still pending.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
