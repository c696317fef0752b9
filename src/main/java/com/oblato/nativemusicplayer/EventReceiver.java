package com.oblato.nativemusicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

/** Passes the system's volume changes of the music stream on to Unity's listener. */
final class EventReceiver extends BroadcastReceiver {
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    private static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";

    /**
     * Null until setListener is called; volume broadcasts that arrive before then are dropped.
     */
    private EventListener listener;

    void setListener(EventListener listener) {
        this.listener = listener;
    }

    void register(Context context) {
        var filter = new IntentFilter(VOLUME_CHANGED_ACTION);
        // The volume broadcast comes from the system, so Android 13+ wants the receiver exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        else
            context.registerReceiver(this, filter);
    }

    /**
     * Android throws IllegalArgumentException if this receiver is not registered, so each register
     * needs exactly one unregister.
     */
    void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the stream extra gets -1, which matches no stream, so it is ignored.
        var streamType = intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1);
        // 6 is the code PlayerEventListener gives for a device volume change.
        if (listener != null && streamType == AudioManager.STREAM_MUSIC)
            listener.onEvent(6);
    }
}
