/*
 * Completion callback for one MediaPlayer. It shares the static Notifications.directPlayer with
 * other code and locks on Notifications.class for the check-and-clear.
 */
package com.sollarel.app;

import android.media.MediaPlayer;

// Clears the shared player reference and releases the player once playback ends.
public final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    public final MediaPlayer player;

    public PlayerCompletionListener(MediaPlayer player) {
        this.player = player;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        synchronized (Notifications.class) {
            // Clears the shared field only if it still points at this listener's player, so a
            // newer player started meanwhile is left in place.
            if (Notifications.directPlayer == player) {
                Notifications.directPlayer = null;
            }
        }
        try {
            // Release failures are swallowed.
            mediaPlayer.release();
        } catch (Throwable unused) {
        }
    }
}
