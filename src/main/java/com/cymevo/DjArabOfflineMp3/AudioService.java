package com.cymevo.DjArabOfflineMp3;

/**
 * The player's hooks that the playlist manager calls. The player service itself is not part of
 * these sources; this keeps the playlist that the manager last loaded or expanded as the player's
 * current one.
 */
public class AudioService {
    private static volatile Playlist currentPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
