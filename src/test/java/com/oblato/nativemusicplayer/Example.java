/*
 * Runs the plug-in end to end under Robolectric, in the order a Unity script would call it: start
 * the host, connect, load the WAV files named by the tracks property, play, skip one track and
 * release. Each call and every listener event is printed. Calls that act through the controller
 * are followed by waitFor, because their results appear only once the player's thread has handled
 * them.
 */
package com.oblato.nativemusicplayer;

import static com.oblato.nativemusicplayer.UnityHost.waitFor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start: plays a Unity script that calls PluginAPI on the WAV files named by -Dtracks
 * (see README). Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        UnityHost.start();
        PluginAPI.initialize();
        waitFor(PluginAPI::isInitialized);
        System.out.println("initialize() -> isInitialized() = true");
        PluginAPI.setEventListener(code -> System.out.println("event " + code));

        var playlist = new Playlist();
        for (var path : System.getProperty("tracks", "").split(",")) {
            var file = new File(path).getAbsoluteFile();
            // Each file's name serves as both media ID and title, and its own path doubles as the
            // artwork path. The artist is left empty.
            playlist.add(file.getName(), file.getPath(), file.getPath(), file.getName(), "");
        }
        PluginAPI.setPlaylist(playlist);
        System.out.println("setPlaylist(" + playlist.items.size() + " tracks)");
        PluginAPI.play();
        System.out.println("play()");
        waitFor(PluginAPI::isPlaying);
        print();
        PluginAPI.seekToNext();
        System.out.println("seekToNext()");
        // This wait needs at least two tracks in the property; with only one, it ends in waitFor's
        // timeout.
        waitFor(() -> PluginAPI.getCurrentTrackIndex() == 1);
        print();
        PluginAPI.release();
        System.out.println("release()");
    }

    private static void print() {
        System.out.println("  current index " + PluginAPI.getCurrentTrackIndex()
                + ", duration " + PluginAPI.getCurrentTrackDuration() + " ms"
                + ", position " + PluginAPI.getCurrentTrackPosition() + " ms"
                + ", isPlaying " + PluginAPI.isPlaying());
    }
}
