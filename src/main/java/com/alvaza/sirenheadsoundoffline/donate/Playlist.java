/*
 * Playlist data moves two ways. PlaylistLoader reads a JSON file into a JSONObject, which the
 * public constructor turns into fields and tracks. PlaylistExpander fills a fresh Playlist from
 * parallel arrays, and toPlaylist hands it over. Both helpers keep a volatile state field, so
 * another thread can check progress or, for the expander, cancel between tracks. saveFile writes
 * the keys the constructor reads, plus a timestamp.
 */
package com.alvaza.sirenheadsoundoffline.donate;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader keeps it as JSON in the app's private files, and
 * PlaylistExpander builds one from the string arrays of the sounds that ship with the app.
 */
public class Playlist {
  String id;
  String name;
  String attributes;
  int flags;
  String settings;
  String extras;
  final List<Track> tracks = new ArrayList<Track>();

  private Playlist() {
  }

  /**
   * Builds the playlist from the JSON that the loader read.
   */
  public Playlist(PlaylistLoader loader, Context context) {
    // Needs a loader whose loadFile reached DONE, since json is null before that. Missing keys
    // come back as null, and a missing flags as 0.
    JSONObject json = loader.json;
    this.id = json.optString("id", null);
    this.name = json.optString("name", null);
    this.attributes = json.optString("attributes", null);
    this.flags = json.optInt("flags");
    this.settings = json.optString("settings", null);
    this.extras = json.optString("extras", null);
    JSONArray array = json.optJSONArray("tracks");
    // A file with no tracks array gives an empty list.
    for (int i = 0; array != null && i < array.length(); i++) {
      JSONObject track = array.optJSONObject(i);
      this.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
          track.optString("description", null), track.optString("type", null)));
    }
  }

  static class Track {
    final String file;
    final String title;
    final String description;
    final String type;

    Track(String file, String title, String description, String type) {
      this.file = file;
      this.title = title;
      this.description = description;
      this.type = type;
    }
  }

  public static class PlaylistLoader {
    enum LoadState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

    volatile LoadState state = LoadState.PENDING;
    /**
     * When the file that was loaded had been saved, in milliseconds since the epoch.
     */
    long timestamp;
    /**
     * Set only by the one-argument constructor, and needed by saveFile.
     */
    private Playlist playlist;
    private JSONObject json;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    boolean isCancelled() {
      return this.state == LoadState.CANCELLED;
    }

    /**
     * Throws FileNotFoundException for a missing file. Content that is not a playlist ends in
     * FAILED.
     */
    void loadFile(Context context, String filename) throws IOException {
      // A loader cancelled before it starts reads nothing and stays CANCELLED.
      if (isCancelled()) {
        return;
      }
      this.state = LoadState.RUNNING;
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      // The whole file is gathered as bytes and decoded once, so a UTF-8 character split across
      // two 4096-byte reads still decodes whole. An I/O failure here leaves the state at RUNNING.
      try (InputStream in = context.openFileInput(filename)) {
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
          text.write(buffer, 0, n);
        }
      }
      try {
        this.json = new JSONObject(text.toString("UTF-8"));
        // A file without a timestamp key throws here and ends FAILED even if the rest is valid.
        this.timestamp = this.json.getLong("timestamp");
        // A state that another thread changed during the parse is kept rather than overwritten
        // with DONE.
        if (this.state == LoadState.RUNNING) {
          this.state = LoadState.DONE;
        }
      } catch (JSONException e) {
        this.state = LoadState.FAILED;
      }
    }

    /**
     * Writes the playlist, stamped with the current time.
     */
    void saveFile(Context context, String filename) throws IOException {
      JSONObject json = new JSONObject();
      try {
        // org.json drops a key whose value is null, so unset fields are left out and read back as
        // null.
        json.put("timestamp", System.currentTimeMillis());
        json.put("id", this.playlist.id);
        json.put("name", this.playlist.name);
        json.put("attributes", this.playlist.attributes);
        json.put("flags", this.playlist.flags);
        json.put("settings", this.playlist.settings);
        json.put("extras", this.playlist.extras);
        JSONArray tracks = new JSONArray();
        for (Track t : this.playlist.tracks) {
          tracks.put(new JSONObject().put("file", t.file).put("title", t.title)
              .put("description", t.description).put("type", t.type));
        }
        json.put("tracks", tracks);
      } catch (JSONException e) {
        // Wrapped so callers deal with one exception type.
        throw new IOException(e);
      }
      try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
        out.write(json.toString().getBytes("UTF-8"));
      }
      this.state = LoadState.DONE;
    }
  }

  public static class PlaylistExpander {
    enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

    volatile ExpandState state = ExpandState.PENDING;
    String attributes;
    int flags;
    String settings;
    String extras;
    private final Playlist playlist = new Playlist();

    public PlaylistExpander(String id, String name) {
      this.playlist.id = id;
      this.playlist.name = name;
    }

    /**
     * One track per file, with the title, description and type at the same index.
     */
    PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
      this.state = ExpandState.RUNNING;
      // Each array must be at least as long as files. Cancel is checked before every track, and
      // tracks added before it stay.
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        this.playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
      }
      if (!isCancelled()) {
        this.state = ExpandState.DONE;
      }
      // Returns this so a call can be chained into toPlaylist.
      return this;
    }

    /**
     * Copies the four fields at call time and returns the same Playlist each time, so a second
     * expand adds to its tracks.
     */
    Playlist toPlaylist() {
      this.playlist.attributes = this.attributes;
      this.playlist.flags = this.flags;
      this.playlist.settings = this.settings;
      this.playlist.extras = this.extras;
      return this.playlist;
    }

    void cancel() {
      this.state = ExpandState.CANCELLED;
    }

    boolean isCancelled() {
      return this.state == ExpandState.CANCELLED;
    }
  }
}
