package com.oblato.nativemusicplayer;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

/**
 * The device's audio output, under Robolectric: Robolectric's AudioTrack takes all audio at
 * once, where a device takes none while paused and takes the rest only as fast as it plays it.
 * Set in robolectric.properties.
 */
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {
    /** About what a device's audio buffer holds ahead of what it plays. */
    private static final long BUFFER_NANOS = 100_000_000L;

    @RealObject
    private AudioTrack track;
    /** When the audio written so far will have played. */
    private long queuedUntil;

    @Implementation
    @Override
    protected int native_write_native_bytes(
            ByteBuffer audio, int position, int size, int format, boolean blocking) {
        var now = System.nanoTime();
        // Idle time gives no credit: after a gap, queuing starts from now.
        queuedUntil = Math.max(queuedUntil, now);
        var playing = track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        // Returning 0 accepts no bytes, as a device does while paused or with its buffer full.
        if (!playing || queuedUntil - now > BUFFER_NANOS) return 0;
        var audioFormat = track.getFormat();
        // For example, 1600 bytes of 16-bit mono at 8000 Hz are 800 frames, or 100 ms.
        queuedUntil += size / audioFormat.getFrameSizeInBytes() * 1_000_000_000L
                / audioFormat.getSampleRate();
        return super.native_write_native_bytes(audio, position, size, format, blocking);
    }
}
