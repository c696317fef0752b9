/*
 * Runs a background media session service that hosts an ExoPlayer for music playback, and hands
 * the same session to every controller through onGetSession. onCreate builds the player, then
 * wraps it in a MediaSession whose callback admits the repeat-mode custom commands and carries
 * them out. The session's custom layout is a single button kept in step with the player's repeat
 * mode: whenever the mode changes, through a custom command or any other route,
 * refreshNotification replaces the layout with the button for the current mode. The mediaSession
 * field is assigned in onCreate and released in onDestroy, so it is only usable between those two
 * calls.
 */
package com.oblato.nativemusicplayer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import com.google.common.collect.ImmutableList;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Player;

import androidx.media3.exoplayer.ExoPlayer;

public class MusicPlayerService extends MediaSessionService {
    /**
     * Null until onCreate runs; onGetSession and getSession return whatever it holds at the time.
     */
    private MediaSession mediaSession;

    /**
     * Builds the intent that reopens the app's launch activity when the session's UI is tapped;
     * request code 0 with FLAG_UPDATE_CURRENT reuses and updates one pending intent instead of
     * adding new ones.
     */
    private PendingIntent createContentIntent() {
        var context = getApplicationContext();
        var pm = context.getPackageManager();
        var intent = pm.getLaunchIntentForPackage(getPackageName());
        var flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, 0, intent, flags);
    }

    /**
     * onConnect grants every controller the default commands plus the three repeat-mode commands,
     * and onCustomCommand carries those commands out.
     */
    private static class PlaybackCallback implements MediaSession.Callback {
        /**
         * The call's argument bundle takes priority; the value stored in the command's own
         * customExtras is only the fallback, and Bundle.getInt gives 0 if it is absent there too.
         * Example: empty arguments and customExtras REPEAT_MODE=2 yield 2, while arguments
         * REPEAT_MODE=1 yield 1.
         */
        private static int readRepeatMode(SessionCommand customCommand, Bundle extras) {
            var defaultValue = customCommand.customExtras.getInt(
                    "REPEAT_MODE"
            );

            return extras.getInt("REPEAT_MODE", defaultValue);
        }

        @NonNull
        @Override
        public ListenableFuture<SessionResult> onCustomCommand(
                @NonNull MediaSession session,
                @NonNull MediaSession.ControllerInfo controller,
                @NonNull SessionCommand customCommand,
                @NonNull Bundle arguments
        ) {
            // Only commands whose customAction equals RepeatModeCommands.ACTION are handled; any
            // other action is answered with RESULT_ERROR_NOT_SUPPORTED without touching the
            // player.
            switch (customCommand.customAction) {
                case RepeatModeCommands.ACTION:
                    var mode = readRepeatMode(customCommand, arguments);
                    session.getPlayer().setRepeatMode(mode);
                    // Updates the button right away so the notification shows the mode just set.
                    refreshNotification(session);
                    return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
                default:
                    return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
            }
        }

        @NonNull
        @Override
        public MediaSession.ConnectionResult onConnect(
                @NonNull MediaSession session,
                @NonNull MediaSession.ControllerInfo controller
        ) {
            var playerCommands = MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS;
            // Custom commands are only accepted from a controller if they are in its available
            // session commands, so the repeat commands must be added here for the button and for
            // senders of onCustomCommand to work.
            var commands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                    .add(RepeatModeCommands.REPEAT_OFF)
                    .add(RepeatModeCommands.REPEAT_ONE)
                    .add(RepeatModeCommands.REPEAT_ALL)
                    .build();
            return new MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                    .setAvailablePlayerCommands(playerCommands)
                    .setAvailableSessionCommands(commands)
                    .setCustomLayout(ImmutableList.of(RepeatModeCommands.DEFAULT_BUTTON))
                    .build();
        }
    }

    /**
     * Replaces the whole custom layout with the one button matching the player's current repeat
     * mode, which is what the media notification displays.
     */
    private static void refreshNotification(MediaSession session) {
        var repeatMode = session.getPlayer().getRepeatMode();
        var layout = ImmutableList.of(RepeatModeCommands.buttonFor(repeatMode));

        session.setCustomLayout(layout);
    }

    /**
     * Cancels the media notification before stopping the service, so the notification is gone even
     * if stopping takes time.
     */
    public static void cancelAndStop(@NonNull Context context) {
        var manager = context.getSystemService(NotificationManager.class);
        // Only the notification posted under the default provider's ID is cancelled.
        manager.cancel(DefaultMediaNotificationProvider.DEFAULT_NOTIFICATION_ID);
        context.stopService(new Intent(context, MusicPlayerService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Passing true with these attributes makes the player manage audio focus itself, and
        // setHandleAudioBecomingNoisy pauses it when audio output becomes noisy, such as
        // headphones being unplugged.
        var attributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build();
        var player = new ExoPlayer.Builder(this)
                .setHandleAudioBecomingNoisy(true)
                .setAudioAttributes(attributes, true)
                .setDeviceVolumeControlEnabled(true)
                .build();

        // The shuffle order comes from the shared TrackOrder singleton, which PluginAPI also sizes
        // with setLength and reads for the first track index.
        player.setShuffleOrder(TrackOrder.INSTANCE.shuffleOrder());
        // The listener reads mediaSession when it fires, so it refreshes the session assigned just
        // below.
        player.addListener(
                new Player.Listener() {
                    @Override
                    public void onRepeatModeChanged(int repeatMode) {
                        refreshNotification(mediaSession);
                    }
                }
        );
        this.mediaSession = new MediaSession.Builder(this, player)
                .setCallback(new PlaybackCallback())
                .setSessionActivity(createContentIntent())
                .build();
    }

    @Override
    public void onDestroy() {
        // The player is released separately because releasing the session does not release its
        // player.
        this.mediaSession.getPlayer().release();
        this.mediaSession.release();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stops the service when the app's task is removed, so playback does not outlive the app.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public MediaSession onGetSession(@NonNull MediaSession.ControllerInfo controllerInfo) {
        return this.mediaSession;
    }

    static MediaSession getSession(MusicPlayerService service) {
        return service.mediaSession;
    }
}
