/*
 * Static facade that a Unity game calls through its @Keep methods to drive music playback in
 * MusicPlayerService through a media3 MediaController. initialize starts an asynchronous
 * connection and registers an EventReceiver; until the connection completes, controller is null
 * and every other public method except isInitialized throws IllegalStateException through
 * ensureInitialized. Getters, setRepeatMode, setShuffleModeEnabled and setPlaylist call the
 * controller directly, while pause, play, the seeks and selectTrack are posted to a Handler and
 * run later on its looper. Player events reach the registered EventListener as integer codes
 * through PlayerEventListener, and release tears everything down so initialize can run again.
 */
package com.oblato.nativemusicplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

public final class PluginAPI {
    /**
     * Volatile because onControllerReady assigns it on whichever thread completes the connection
     * future.
     */
    private static volatile MediaController controller;
    private static EventListener eventListener;
    /**
     * True from initialize until the connection attempt ends, successfully or not, so duplicate
     * calls in between are refused.
     */
    private static volatile boolean initializing;
    private static AudioManager audioManager;
    private static EventReceiver notifier;
    /**
     * Set by selectTrack and cleared by initialize and setPlaylist; setShuffleModeEnabled records
     * the current index as the shuffle's first only while it is true.
     */
    private static boolean trackSelected;
    /**
     * A no-argument Handler binds to the looper of the thread that first loads this class, so
     * every posted playback call runs on that thread in posting order.
     */
    private static final Handler handler = new Handler();

    @Keep
    public static long getCurrentTrackDuration() {
        ensureInitialized();
        var duration = controller.getDuration();
        // C.TIME_UNSET is the player's unknown-time value; when the player does not know
        // the duration yet, it is read from the file's metadata.
        if (duration != C.TIME_UNSET) return duration;
        // Without a current item or its local configuration there is no file to read, so the
        // duration stays unknown.
        var item = controller.getCurrentMediaItem();
        if (item == null) return C.TIME_UNSET;
        var configuration = item.localConfiguration;
        if (configuration == null) return C.TIME_UNSET;
        return getDurationFromUri(configuration.uri);
    }

    @Keep
    public static int getCurrentTrackIndex() {
        ensureInitialized();
        return controller.getCurrentMediaItemIndex();
    }

    @Keep
    public static long getCurrentTrackPosition() {
        ensureInitialized();
        return controller.getCurrentPosition();
    }

    @Keep
    public static int getFirstTrackIndex() {
        ensureInitialized();
        // With shuffle on, the first track is the one TrackOrder marks as first; in playlist order
        // it is index 0.
        if (controller.getShuffleModeEnabled()) return TrackOrder.INSTANCE.getFirstIndex();
        return 0;
    }

    @Keep
    public static int getRepeatMode() {
        ensureInitialized();
        return controller.getRepeatMode();
    }

    @Keep
    public static boolean getShuffleModeEnabled() {
        ensureInitialized();
        return controller.getShuffleModeEnabled();
    }

    @Keep
    public static float getSystemVolume() {
        ensureInitialized();
        var range = controller.getDeviceInfo();
        // Reads the STREAM_MUSIC level from AudioManager but scales it against the controller's
        // device range.
        var currentLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC
        );
        var minLevel = range.minVolume;
        var maxLevel = range.maxVolume;
        // Maps the level onto 0 to 1. Example: min 0, max 15, level 6 gives 6/15 = 0.4. Equal min
        // and max make this 0/0 in float, which is NaN.
        return (float) (currentLevel - minLevel) / (maxLevel - minLevel);
    }

    @Keep
    public static boolean hasNext() {
        ensureInitialized();
        return controller.hasNextMediaItem();
    }

    @Keep
    public static void initialize() {
        // Refused and logged while connected or still connecting.
        if (controller != null || initializing) {
            Log.e("Monsoni", "already initialized");
            return;
        }

        initializing = true;
        trackSelected = false;

        // Get a MediaController connected to a MediaSession in a Service.
        var context = UnityPlayer.currentActivity.getApplicationContext();
        var token = new SessionToken(
                context,
                new ComponentName(context, MusicPlayerService.class)
        );
        // buildAsync connects in the background; with directExecutor the listener runs on the
        // thread that completes the future.
        var future = new MediaController.Builder(
                context,
                token
        ).buildAsync();

        // Use a MediaController through the future.
        future.addListener(
                () -> onControllerReady(future),
                MoreExecutors.directExecutor()
        );

        // Set before the connection completes; getSystemVolume reads it only after
        // ensureInitialized passes.
        audioManager = context.getSystemService(AudioManager.class);
        // A receiver left from an earlier call whose connection failed is unregistered first.
        if (notifier != null) notifier.unregister(context);
        // setEventListener later hands the listener to this receiver, and release unregisters it.
        notifier = new EventReceiver();
        notifier.register(context);
    }

    @Keep
    public static boolean isInitialized() {
        return controller != null;
    }

    @Keep
    public static boolean isPlaying() {
        ensureInitialized();
        var state = controller.getPlaybackState();
        // Counts buffering as playing as long as playback is requested, so the game does not see
        // it stop during short stalls.
        return controller.getPlayWhenReady() && (state == Player.STATE_BUFFERING ||
                                   state == Player.STATE_READY);
    }

    private static void ensureInitialized() {
        if (controller == null)
            throw new IllegalStateException("not initialized");
    }

    /**
     * Returns the file's duration in milliseconds from METADATA_KEY_DURATION, or C.TIME_UNSET if
     * the source cannot be opened or the value is missing or blank.
     */
    private static long getDurationFromUri(Uri uri) {
        var retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(UnityPlayer.currentActivity, uri);
        }
        catch (Exception error) {
            Log.e("Monsoni",
                  String.format("invalid data %s", uri.getLastPathSegment()),
                  error
            );
            // The retriever is released on the failure path as well as after extraction below.
            try {
                retriever.release();
            }
            catch (IOException releaseError) {
                Log.e("Monsoni",
                      "Error: on releasing MediaMetadataRetriever", releaseError);
            }
            return C.TIME_UNSET;
        }

        // Extraction must come before release, because it needs the open data source.
        var durationStr = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION
        );

        try {
            retriever.release();
        }
        catch (IOException error) {
            Log.e("Monsoni",
                  "Error: on releasing MediaMetadataRetriever", error);
        }
        if (durationStr == null || durationStr.isBlank()) return C.TIME_UNSET;
        return Long.parseLong(durationStr);
    }

    /**
     * future.get does not block here because the listener only runs after completion. On failure
     * controller stays null, and the finally block clears initializing so initialize can be
     * retried.
     */
    private static void onControllerReady(ListenableFuture<MediaController> future) {
        try {
            // Call controller.release() when done.
            controller = future.get();
            controller.addListener(new PlayerEventListener());
        }
        catch (ExecutionException | InterruptedException error) {
            Log.e("Monsoni", "Error", error);
        }
        finally {
            initializing = false;
        }
    }

    /**
     * Commands are only sent when playWhenReady differs from the target state.
     */
    private static void pausePlayback() {
        if (controller.getPlayWhenReady())
            controller.pause();
    }

    private static void resumePlayback() {
        if (!controller.getPlayWhenReady())
            controller.play();
    }

    private static void seekTo(long position) {
        controller.seekTo(position);
    }

    @Keep
    public static void pause() {
        ensureInitialized();
        // Runs later on the handler thread, so the effect is not visible when this returns.
        postToHandler(PluginAPI::pausePlayback);
    }

    @Keep
    public static void play() {
        ensureInitialized();
        postToHandler(PluginAPI::resumePlayback);
    }

    private static void seekToNextTrack() {
        controller.seekToNext();
    }

    private static void seekToPreviousTrack() {
        controller.seekToPrevious();
    }

    @Keep
    public static void release() {
        ensureInitialized();
        // Cleared first so no events are forwarded while the controller is torn down.
        eventListener = null;
        controller.stop();
        controller.release();
        controller = null;
        var context = UnityPlayer.currentActivity.getApplicationContext();
        context.stopService(new Intent(context, MusicPlayerService.class));
        audioManager = null;
        // notifier is non-null here because a non-null controller means initialize registered it.
        notifier.unregister(context);
        notifier = null;
    }

    private static void selectTrackInternal(int index) {
        // Jumps to the start of item index, and the flag lets a later shuffle change treat it as
        // the first track.
        controller.seekTo(index, 0L);
        trackSelected = true;
    }

    @Keep
    public static void seek(long position_ms) {
        ensureInitialized();
        postToHandler(() -> seekTo(position_ms));
    }

    @Keep
    public static void seekToNext() {
        ensureInitialized();
        postToHandler(PluginAPI::seekToNextTrack);
    }

    @Keep
    public static void seekToPrevious() {
        ensureInitialized();
        postToHandler(PluginAPI::seekToPreviousTrack);
    }

    @Keep
    public static void selectTrack(int index) {
        ensureInitialized();
        postToHandler(() -> selectTrackInternal(index));
    }

    @Keep
    public static void setEventListener(@NonNull EventListener listener) {
        ensureInitialized();
        eventListener = listener;
        notifier.setListener(listener);
    }

    @Keep
    public static void setPlaylist(Playlist playlist) {
        ensureInitialized();
        trackSelected = false;
        // TrackOrder is sized to the new item count before the items are installed, so the shuffle
        // order covers every index.
        TrackOrder.INSTANCE.setLength(playlist.items.size());
        var mediaItems = new ArrayList<MediaItem>();
        for (var item : playlist.items)
            mediaItems.add(item.toMediaItem());
        controller.setMediaItems(mediaItems);
        // Playback starts at once and the posted pauseInternal pauses it when the handler runs, so
        // the new playlist ends up paused.
        controller.play();
        postToHandler(PluginAPI::pauseInternal);
    }

    @Keep
    public static void setRepeatMode(int mode) {
        ensureInitialized();
        controller.setRepeatMode(mode);
    }

    @Keep
    public static void setShuffleModeEnabled(boolean enabled) {
        ensureInitialized();
        controller.setShuffleModeEnabled(enabled);
        // After an explicit selection, the current index becomes the shuffle order's first, which
        // getFirstTrackIndex then returns.
        if (trackSelected)
            TrackOrder.INSTANCE.setFirstIndex(controller.getCurrentMediaItemIndex());
    }

    @Keep
    public static void setSystemVolume(float volume) {
        ensureInitialized();
        var range = controller.getDeviceInfo();
        // Interpolates between the device minimum and maximum and rounds up. Example: min 0, max
        // 15, volume 0.5 gives ceil(7.5) = 8; volume 0 gives min and 1 gives max. Flags 0 request
        // no extra behaviour such as showing the system volume UI.
        int newVolume = (int) Math.ceil((1.0f - volume) * range.minVolume +
                                         volume * range.maxVolume);
        controller.setDeviceVolume(
                newVolume,
                0
        );
    }

    private static void pauseInternal() {
        controller.pause();
    }

    private static void postToHandler(Runnable runnable) {
        handler.post(runnable);
    }

    static EventListener getEventListener() {
        return eventListener;
    }

    static MediaController getController() {
        return controller;
    }

    /**
     * Forwards player callbacks as codes: 1 position jump, 2 isPlaying change, 3 repeat mode
     * change, 4 playback state or playWhenReady change, 5 error, 6 device volume change.
     */
    private final static class PlayerEventListener implements Player.Listener {

        @Override
        public void onPositionDiscontinuity(int reason) {
            if (getEventListener() != null) {
                getEventListener().onEvent(1);
            }
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            if (getEventListener() != null) {
                getEventListener().onEvent(4);
            }
            // When the end is reached without repeat-all, the player is sent back to the first
            // track in the current order and paused; both calls are posted to the handler.
            if (state == Player.STATE_ENDED) {
                if (getRepeatMode() != Player.REPEAT_MODE_ALL) {
                    selectTrack(getFirstTrackIndex());
                    pause();
                }
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            if (getEventListener() != null) {
                getEventListener().onEvent(3);
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            if (getEventListener() != null) {
                getEventListener().onEvent(2);
            }
        }

        @Override
        public void onDeviceVolumeChanged(int volume, boolean muted) {
            if (getEventListener() != null) {
                getEventListener().onEvent(6);
            }
        }

        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            if (getEventListener() != null) {
                getEventListener().onEvent(5);
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            if (getEventListener() != null) {
                getEventListener().onEvent(4);
            }
        }

        @Override
        public void onPositionDiscontinuity(
                @NonNull Player.PositionInfo oldPosition,
                @NonNull Player.PositionInfo newPosition,
                int positionDiscontinuityReason
        ) {
            if (getEventListener() != null) {
                getEventListener().onEvent(1);
            }
            // An automatic transition in repeat-one mode also gets an explicit seek to the start
            // of the current item.
            if (getController().getRepeatMode() == Player.REPEAT_MODE_ONE
                     && positionDiscontinuityReason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION)
                getController().seekTo(0L);
        }
    }
}
