package com.lanvelin.dlloyd;

/**
 * The app's audio player is not in this code. AudioService keeps the playlist that the
 * PlaylistManager told it of, and nothing more.
 */
public class AudioService {
    static volatile Playlist playlist;

    public static void notifyPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void notifyPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
