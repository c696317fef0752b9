/*
 * Drives PluginAPI against a real MusicPlayerService and its ExoPlayer under Robolectric, checking
 * each call through both the plug-in's getters and the session's own player. Before each test,
 * UnityHost starts the service and PluginAPI connects; afterwards the plug-in is released and the
 * service destroyed, each only if the test has not already done so. The player runs on its own
 * thread in real time, so results that depend on it are awaited with waitFor. Calls applied on the
 * main thread only need the main looper idled. Silent WAV files in the temporary folder serve as
 * tracks, and the events list collects listener codes.
 */
package com.oblato.nativemusicplayer;

import static androidx.media3.session.DefaultMediaNotificationProvider.DEFAULT_NOTIFICATION_ID;
import static com.oblato.nativemusicplayer.UnityHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PluginAPITest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds every code the listener reports, in arrival order, for tests that pass events::add as
     * the listener.
     */
    private final List<Integer> events = new ArrayList<>();
    private final android.app.Application application = RuntimeEnvironment.getApplication();
    /**
     * Comes from UnityHost.start, which also makes this service's binder the one the controller
     * binds to.
     */
    private MusicPlayerService service;
    /**
     * Set by shutsDown once it has destroyed the service itself, so that release does not destroy
     * it a second time.
     */
    private boolean destroyed;

    @Before
    public void connect() {
        service = UnityHost.start();
        PluginAPI.initialize();
        // initialize returns before the controller connects, so the test waits for isInitialized.
        waitFor(PluginAPI::isInitialized);
    }

    @After
    public void release() {
        // Skipped when the test has already released the plug-in itself, as shutsDown does.
        if (PluginAPI.isInitialized()) PluginAPI.release();
        if (!destroyed) service.onDestroy();
    }

    private Player player() {
        // Reaches the session's player directly, bypassing the controller, so tests can compare
        // what the plug-in reports with the player's actual state.
        return MusicPlayerService.getSession(service).getPlayer();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without waiting in real time, which is
        // enough when no work on the player's thread has to finish first.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Loads a playlist of silent tracks of the given lengths and waits until it is ready. */
    private Playlist load(int... millis) throws Exception {
        var playlist = new Playlist();
        for (int i = 0; i < millis.length; i++) {
            var file = UnityHost.writeWav(folder.newFile(), millis[i]);
            // Track i gets the ID "idi", title "Track i", artwork "/arti.png" and artist "Artist",
            // which setPlaylistLoadsEachTrackInOrderPaused reads back.
            playlist.add("id" + i, file.getPath(), "/art" + i + ".png", "Track " + i, "Artist");
        }
        PluginAPI.setPlaylist(playlist);
        // Waits for ready but not playing: setPlaylist leaves the player paused, so each test
        // starts playback itself.
        waitFor(() -> player().getPlaybackState() == Player.STATE_READY && !PluginAPI.isPlaying());
        return playlist;
    }

    @Test
    public void connectsOnceAndRefusesCallsUntilConnected() {
        assertTrue(player() instanceof ExoPlayer);
        var controller = PluginAPI.getController();
        // A second initialize after the connection is made keeps the same controller.
        PluginAPI.initialize();
        idle();
        assertSame(controller, PluginAPI.getController());

        PluginAPI.release();
        // Once released, the plug-in refuses calls with this message until it connects again.
        var error = assertThrows(IllegalStateException.class, PluginAPI::play);
        assertEquals("not initialized", error.getMessage());
        // A second call while the first is pending builds no second controller.
        PluginAPI.initialize();
        PluginAPI.initialize();
        waitFor(PluginAPI::isInitialized);
        // The released controller's binding is gone, and the two pending initialize calls made
        // only one, so exactly one connection remains.
        assertEquals(1, shadowOf(application).getBoundServiceConnections().size());
    }

    @Test
    public void setPlaylistLoadsEachTrackInOrderPaused() throws Exception {
        var playlist = load(500, 500);
        assertEquals(2, player().getMediaItemCount());
        for (int i = 0; i < 2; i++) {
            var item = player().getMediaItemAt(i);
            assertEquals("id" + i, item.mediaId);
            assertEquals("Track " + i, item.mediaMetadata.title.toString());
            assertEquals("Artist", item.mediaMetadata.artist.toString());
            assertEquals(Uri.parse("file:///art" + i + ".png"), item.mediaMetadata.artworkUri);
            var file = new File(playlist.items.get(i).filePath);
            // The playable URI is the file URI of the track's given path.
            assertEquals(Uri.fromFile(file), item.localConfiguration.uri);
        }
        assertFalse(player().getPlayWhenReady());
    }

    @Test
    public void playAndPause() throws Exception {
        load(5000);
        PluginAPI.play();
        waitFor(PluginAPI::isPlaying);
        assertTrue(player().isPlaying());
        PluginAPI.pause();
        // pause reaches the player through the controller, so the test awaits its effect rather
        // than only idling the looper.
        waitFor(() -> !PluginAPI.isPlaying());
        assertFalse(player().getPlayWhenReady());
    }

    @Test
    public void seekMovesThePosition() throws Exception {
        load(3000);
        PluginAPI.seek(1200);
        idle();
        // The player is paused, so the position stays at 1200 ms after the seek, and the plug-in
        // and the player agree on it.
        assertEquals(1200, PluginAPI.getCurrentTrackPosition());
        assertEquals(1200, player().getCurrentPosition());
    }

    @Test
    public void movesBetweenTracks() throws Exception {
        load(500, 500, 500);
        PluginAPI.selectTrack(2);
        idle();
        assertEquals(2, PluginAPI.getCurrentTrackIndex());
        // Index 2 is the last of three tracks, so there is no next one.
        assertFalse(PluginAPI.hasNext());
        PluginAPI.seekToPrevious();
        idle();
        // Nothing is playing, so the position stays near the start of track 2, and going to the
        // previous item moves to track 1.
        assertEquals(1, player().getCurrentMediaItemIndex());
        assertTrue(PluginAPI.hasNext());
        PluginAPI.seekToNext();
        idle();
        assertEquals(2, player().getCurrentMediaItemIndex());
    }

    @Test
    public void durationComesFromThePlayerThenTheFileThenIsUnknown() throws Exception {
        var file = UnityHost.writeWav(folder.newFile(), 3000);
        var source = DataSource.toDataSource(application, Uri.fromFile(file));
        // The metadata claims 2990 ms while the file holds 3000 ms, so each assertion shows which
        // source gave the answer.
        ShadowMediaMetadataRetriever.addMetadata(source, 9, "2990");
        var playlist = new Playlist();
        playlist.add("a", file.getPath(), "/art.png", "A", "");
        PluginAPI.setPlaylist(playlist);
        // The player does not know the file yet: its metadata tells.
        assertEquals(2990, PluginAPI.getCurrentTrackDuration());
        waitFor(() -> player().getPlaybackState() == Player.STATE_READY);
        // Once ready, the player reports the length actually written: 3000 ms of 8000-frame mono
        // audio.
        assertEquals(3000, PluginAPI.getCurrentTrackDuration());

        // An empty file whose metadata read throws; checked right after setPlaylist, before the
        // player has read it, its duration is unknown.
        var unreadable = Uri.fromFile(folder.newFile());
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(application, unreadable), new IllegalArgumentException());
        // Reuses the same playlist object; clear drops track "a", so only the unreadable track is
        // loaded.
        playlist.clear();
        playlist.add("b", unreadable.getPath(), "/art.png", "B", "");
        PluginAPI.setPlaylist(playlist);
        assertEquals(C.TIME_UNSET, PluginAPI.getCurrentTrackDuration());
    }

    @Test
    public void repeatModes() throws Exception {
        load(300, 300);
        PluginAPI.setRepeatMode(Player.REPEAT_MODE_ONE);
        idle();
        assertEquals(Player.REPEAT_MODE_ONE, PluginAPI.getRepeatMode());
        PluginAPI.setEventListener(events::add);
        PluginAPI.play();
        // Repeat-one plays the same track again from its start.
        waitFor(() -> events.contains(1));
        // Index 0 with a position under the 300 ms track length shows that, after event 1, the
        // same track restarted instead of track 1 beginning.
        assertEquals(0, PluginAPI.getCurrentTrackIndex());
        assertTrue(PluginAPI.getCurrentTrackPosition() < 300);

        PluginAPI.setRepeatMode(Player.REPEAT_MODE_ALL);
        PluginAPI.selectTrack(1);
        // Track 1 is the last, so repeat-all wraps playback to track 0 and keeps playing.
        waitFor(() -> PluginAPI.getCurrentTrackIndex() == 0);
        assertTrue(PluginAPI.isPlaying());

        // With repeat off, the end of the list selects the first track, paused.
        PluginAPI.setRepeatMode(Player.REPEAT_MODE_OFF);
        PluginAPI.selectTrack(1);
        waitFor(() -> PluginAPI.getCurrentTrackIndex() == 0 && !player().getPlayWhenReady());
    }

    @Test
    public void shuffleFollowsTrackOrder() throws Exception {
        // Enabled before any tracks are loaded; the next lines check that playback still starts at
        // the shuffled first track.
        PluginAPI.setShuffleModeEnabled(true);
        load(500, 500, 500);
        assertTrue(PluginAPI.getShuffleModeEnabled());
        var first = PluginAPI.getFirstTrackIndex();
        assertEquals(first, PluginAPI.getCurrentTrackIndex());
        Set<Integer> walked = new HashSet<>(List.of(first));
        // Stepping to the next track until hasNext turns false must reach all three tracks, so the
        // order covers the whole playlist.
        while (PluginAPI.hasNext()) {
            PluginAPI.seekToNext();
            idle();
            walked.add(player().getCurrentMediaItemIndex());
        }
        assertEquals(Set.of(0, 1, 2), walked);

        // A picked track becomes the first once shuffle is toggled; with shuffle off it is 0.
        var picked = (first + 1) % 3;
        // With first = 2, picked is (2 + 1) % 3 = 0. picked always differs from first, so the
        // later check cannot pass by chance.
        PluginAPI.selectTrack(picked);
        idle();
        PluginAPI.setShuffleModeEnabled(false);
        idle();
        assertEquals(0, PluginAPI.getFirstTrackIndex());
        PluginAPI.setShuffleModeEnabled(true);
        idle();
        assertEquals(picked, PluginAPI.getFirstTrackIndex());
        // The player's timeline agrees, so in shuffle mode the player itself starts from the
        // picked track.
        assertEquals(picked, player().getCurrentTimeline().getFirstWindowIndex(true));

        // A shorter playlist needs an order of its own length: with two tracks, the first index
        // can only be 0 or 1.
        load(500, 500);
        assertTrue(PluginAPI.getFirstTrackIndex() < 2);
    }

    @Test
    public void systemVolumeMapsTheMusicStream() {
        var audio = application.getSystemService(AudioManager.class);
        PluginAPI.setSystemVolume(0.5f);
        idle();
        // Half of the 15-step music range is 7.5, which lands on step 8; reading the volume back
        // gives 8/15.
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(8 / 15f, PluginAPI.getSystemVolume(), 1e-6);
    }

    @Test
    public void eventsReachTheListener() throws Exception {
        PluginAPI.setEventListener(events::add);
        load(300, 300);
        PluginAPI.play();
        PluginAPI.seekToNext();
        PluginAPI.setRepeatMode(Player.REPEAT_MODE_ALL);
        PluginAPI.setSystemVolume(0.2f);
        // These codes arrive asynchronously and in no fixed order, so the test only waits until
        // each is present; 6 is the volume change.
        waitFor(() -> events.containsAll(List.of(1, 2, 3, 4, 6)));
        var playlist = new Playlist();
        // An empty file cannot be played, and loading it must report code 5.
        playlist.add("bad", folder.newFile().getPath(), "/art.png", "Bad", "");
        PluginAPI.setPlaylist(playlist);
        waitFor(() -> events.contains(5));

        // The volume broadcast counts for the music stream alone.
        events.clear();
        // Sent by hand with the action and extra that EventReceiver reads, first for the ring
        // stream, which must be ignored.
        var intent = new Intent("android.media.VOLUME_CHANGED_ACTION");
        intent.putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_RING);
        application.sendBroadcast(intent);
        idle();
        assertEquals(List.of(), events);
        intent.putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC);
        application.sendBroadcast(intent);
        idle();
        assertEquals(List.of(6), events);
    }

    @Test
    public void notificationRepeatButtonChangesTheMode() throws Exception {
        var component = new ComponentName(application, MusicPlayerService.class);
        var token = new SessionToken(application, component);
        // A second controller, built straight from the service's session token and separate from
        // PluginAPI's, sends commands from outside the plug-in.
        var future = new MediaController.Builder(application, token).buildAsync();
        waitFor(future::isDone);
        var controller = future.get();
        assertTrue(controller.isSessionCommandAvailable(RepeatModeCommands.REPEAT_ALL));
        // The session starts with the repeat-off button as its only custom layout entry.
        assertEquals(List.of(RepeatModeCommands.DEFAULT_BUTTON), controller.getCustomLayout());

        // The repeat-off button carries REPEAT_ONE, so pressing it sets repeat one.
        var command = RepeatModeCommands.DEFAULT_BUTTON.sessionCommand;
        var result = controller.sendCustomCommand(command, Bundle.EMPTY);
        waitFor(result::isDone);
        assertEquals(SessionResult.RESULT_SUCCESS, result.get().resultCode);
        assertEquals(Player.REPEAT_MODE_ONE, player().getRepeatMode());
        // The layout now holds the repeat-one button, whose command moves on to repeat all; the
        // test compares their extras.
        var button = MusicPlayerService.getSession(service).getCustomLayout().get(0);
        assertEquals(RepeatModeCommands.REPEAT_ALL.customExtras.getInt("REPEAT_MODE"),
                button.sessionCommand.customExtras.getInt("REPEAT_MODE"));

        // The caller's argument overrides the command's own mode; other actions change nothing.
        var arguments = new Bundle();
        arguments.putInt("REPEAT_MODE", Player.REPEAT_MODE_ALL);
        result = controller.sendCustomCommand(RepeatModeCommands.REPEAT_OFF, arguments);
        waitFor(result::isDone);
        assertEquals(Player.REPEAT_MODE_ALL, player().getRepeatMode());
        result = controller.sendCustomCommand(new SessionCommand("other", Bundle.EMPTY), arguments);
        waitFor(result::isDone);
        // The unknown action is refused with a non-success code, and the future still completes
        // normally.
        assertNotEquals(SessionResult.RESULT_SUCCESS, result.get().resultCode);
        assertEquals(Player.REPEAT_MODE_ALL, player().getRepeatMode());
        controller.release();
    }

    @Test
    public void shutsDown() throws Exception {
        load(5000);
        PluginAPI.play();
        waitFor(PluginAPI::isPlaying);
        var notifications = application.getSystemService(NotificationManager.class);
        // A placeholder notification under the default media notification ID, so that
        // cancelAndStop's removal of it can be observed.
        notifications.notify(DEFAULT_NOTIFICATION_ID, new Notification());
        // Captured before shutdown, so the player can still be checked after the session is gone.
        var player = player();
        MusicPlayerService.cancelAndStop(application);
        assertNull(shadowOf(notifications).getNotification(DEFAULT_NOTIFICATION_ID));
        // Robolectric only records the stop request and does not destroy the service.
        var stopped = shadowOf(application).getNextStoppedService().getComponent();
        assertEquals(MusicPlayerService.class.getName(), stopped.getClassName());
        // Android destroys the stopped service, and playback ends with it.
        service.onDestroy();
        destroyed = true;
        assertFalse(player.isPlaying());

        var controller = PluginAPI.getController();
        // Releasing also disconnects the controller, stops the service again and unregisters the
        // volume receiver, as the next lines check.
        PluginAPI.release();
        assertFalse(controller.isConnected());
        stopped = shadowOf(application).getNextStoppedService().getComponent();
        assertEquals(MusicPlayerService.class.getName(), stopped.getClassName());
        assertTrue(shadowOf(application).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver instanceof EventReceiver));
        service.onTaskRemoved(new Intent());
        // Removing the app's task makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
