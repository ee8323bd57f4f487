package com.alvaza.sirenheadsoundoffline.donate;

/**
 * Stand-in for the app's player: it takes the playlists that the playlist manager hands on and
 * keeps the last one.
 */
public class AudioService {
  static volatile Playlist playlist;

  static void onPlaylistLoaded(Playlist p) {
    playlist = p;
  }

  static void onPlaylistExpanded(Playlist p) {
    playlist = p;
  }
}
