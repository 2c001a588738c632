/*
 * Holds the playlist that PlaylistManager last handed on, after a fresh load or an expansion; each
 * callback simply replaces it.
 */
package com.garsario.tamilrahman.audiosongs;

/**
 * Stand-in for the app's audio player, which is not in this code: it only holds the playlist that
 * the playlist service hands on as the current one.
 */
public class AudioService {

    static Playlist currentPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
