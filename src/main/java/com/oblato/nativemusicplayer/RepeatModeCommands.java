package com.oblato.nativemusicplayer;

import android.os.Bundle;

import androidx.media3.common.Player;
import androidx.media3.session.CommandButton;
import androidx.media3.session.SessionCommand;

/**
 * The custom commands that set the player's repeat mode, and the notification button that shows
 * the current mode and moves it on: off, one, all, off.
 */
final class RepeatModeCommands {
    /**
     * All three commands share this action and differ only in the REPEAT_MODE extra.
     */
    static final String ACTION = "com.oblato.nativemusicplayer.actions.CHANGE_REPEAT_MODE";

    static final SessionCommand REPEAT_OFF = command(Player.REPEAT_MODE_OFF);
    static final SessionCommand REPEAT_ONE = command(Player.REPEAT_MODE_ONE);
    static final SessionCommand REPEAT_ALL = command(Player.REPEAT_MODE_ALL);

    /** The player starts with repeat off. */
    static final CommandButton DEFAULT_BUTTON = buttonFor(Player.REPEAT_MODE_OFF);

    /**
     * The button shows the current mode but carries the next mode's command, so in repeat-one it
     * sends REPEAT_ALL; any other value counts as off.
     */
    static CommandButton buttonFor(int repeatMode) {
        switch (repeatMode) {
            case Player.REPEAT_MODE_ONE:
                return button(CommandButton.ICON_REPEAT_ONE, "Repeat one", REPEAT_ALL);
            case Player.REPEAT_MODE_ALL:
                return button(CommandButton.ICON_REPEAT_ALL, "Repeat all", REPEAT_OFF);
            default:
                return button(CommandButton.ICON_REPEAT_OFF, "Repeat off", REPEAT_ONE);
        }
    }

    private static SessionCommand command(int repeatMode) {
        var extras = new Bundle();
        extras.putInt("REPEAT_MODE", repeatMode);
        return new SessionCommand(ACTION, extras);
    }

    private static CommandButton button(int icon, String name, SessionCommand next) {
        return new CommandButton.Builder(icon)
                .setDisplayName(name)
                .setSessionCommand(next)
                .build();
    }
}
