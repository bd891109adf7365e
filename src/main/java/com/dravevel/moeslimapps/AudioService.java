package com.dravevel.moeslimapps;

/**
 * Stand-in for the app's audio player service, which is not part of this project: it keeps the
 * playlist the playlist manager tells it about, and plays nothing.
 */
public class AudioService {

    /**
     * The playlist last told about
     */
    static Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
