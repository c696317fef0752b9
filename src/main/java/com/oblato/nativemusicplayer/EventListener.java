/*
 * One-method callback that receives player events as integer codes.
 */
package com.oblato.nativemusicplayer;

import androidx.annotation.Keep;

@Keep
public interface EventListener {
    void onEvent(int value);
}
