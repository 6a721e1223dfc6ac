package com.valvotor.D.Cello.N;

// Stand-in for the player's service, which is not part of this code. It only keeps the playlist
// the PlaylistManager hands over, for the player to take.

/** Receives the playlists the PlaylistManager loads or expands. */
public class AudioService {

    /** The playlist handed over last, or null before any. */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
