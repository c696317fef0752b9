/*
 * Mutable list of track descriptions that the caller fills one entry at a time and passes to
 * PluginAPI.setPlaylist, which converts each entry into a media3 MediaItem. Entries hold local
 * file paths plus display text; toMediaItem turns the paths into file URIs for the player and its
 * artwork.
 */
package com.oblato.nativemusicplayer;

import android.net.Uri;

import androidx.annotation.Keep;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

@Keep
public final class Playlist {
    /**
     * Immutable value for one track: its media ID, local audio and artwork paths, and display
     * text.
     */
    public final static class PlaylistItem {
        public final String mediaId;
        public final String filePath;
        public final String artworkPath;
        public final String title;
        public final String artist;

        public PlaylistItem(
                String mediaId,
                String filePath,
                String artworkPath,
                String title,
                String artist
        ) {
            this.mediaId = mediaId;
            this.filePath = filePath;
            this.artworkPath = artworkPath;
            this.title = title;
            this.artist = artist;
        }

        public MediaItem toMediaItem() {
            var metadata = new MediaMetadata.Builder()
                    .setTitle(title)
                    .setArtist(artist)
                    .setArtworkUri(Uri.fromFile(new File(artworkPath)))
                    .build();
            return new MediaItem.Builder()
                    .setMediaId(mediaId)
                    .setMediaMetadata(metadata)
                    .setUri(Uri.fromFile(new File(filePath)))
                    .build();
        }
    }

    /**
     * Insertion order is track order: entry i becomes media item i once setPlaylist installs the
     * list.
     */
    public final List<PlaylistItem> items = new ArrayList<>();

    public void add(
            String mediaId,
            String filePath,
            String artworkPath,
            String title,
            String artist
    ) {
        var item = new PlaylistItem(
                mediaId,
                filePath,
                artworkPath,
                title,
                artist
        );
        this.items.add(item);
    }

    /**
     * Empties only this list; items already passed to setPlaylist remain in the controller.
     */
    public void clear() {
        this.items.clear();
    }
}
