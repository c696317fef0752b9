package com.oblato.nativemusicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.media3.session.MediaSessionService;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Plays the parts of Unity and Android around the plug-in, under Robolectric. */
final class UnityHost {
    /**
     * Sets Unity's running activity, starts MusicPlayerService and serves the controller's
     * binding with the service's own binder, as Android does.
     */
    static MusicPlayerService start() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        var application = RuntimeEnvironment.getApplication();
        var service = Robolectric.setupService(MusicPlayerService.class);
        // Robolectric hands this binder to any bindService for the component, so the controller
        // reaches this very instance.
        var binder = service.onBind(new Intent(MediaSessionService.SERVICE_INTERFACE));
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, MusicPlayerService.class), binder);
        return service;
    }

    /**
     * Waits until the condition holds. The player's thread runs in real time, the main looper on
     * Robolectric's clock, so each step both sleeps and idles the main looper a little.
     */
    static void waitFor(BooleanSupplier condition) {
        // A wall-clock cap, so a condition that never holds fails the test instead of hanging it.
        var deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }

    /** Writes a silent 16-bit mono PCM WAV file of the given length. */
    static File writeWav(File file, int millis) throws IOException {
        int rate = 8000;
        // 1000 ms gives 8000 samples of 2 bytes, 16000 bytes; rate * millis overflows int beyond
        // about 268 seconds.
        int dataSize = rate * millis / 1000 * 2;
        var header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // After the RIFF size (file length minus 8): fmt size 16, format 1 (PCM), 1 channel, rate,
        // byte rate, block align 2, 16 bits.
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        try (var out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(new byte[dataSize]);
        }
        return file;
    }
}
