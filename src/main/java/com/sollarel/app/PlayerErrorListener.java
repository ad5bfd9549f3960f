/*
 * Error callback for one MediaPlayer. Under the Notifications.class lock it clears the shared
 * directPlayer only if that is still this player, then releases the player.
 */
package com.sollarel.app;

import android.media.MediaPlayer;

// Clears the shared player reference and releases the player after a playback error.
public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final MediaPlayer player;

    public PlayerErrorListener(MediaPlayer player) {
        this.player = player;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        synchronized (Notifications.class) {
            if (Notifications.directPlayer == player) {
                Notifications.directPlayer = null;
            }
        }
        try {
            mediaPlayer.release();
        } catch (Throwable unused) {
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true;
    }
}
