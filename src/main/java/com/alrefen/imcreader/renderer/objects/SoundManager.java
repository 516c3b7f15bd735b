package com.alrefen.imcreader.renderer.objects;

import android.media.MediaPlayer;

/**
 * The reader's one sound player, shared by the objects that play sounds; stopPlaying ends and
 * frees it when the reader closes.
 */
public class SoundManager {

    private static SoundManager instance;
    private MediaPlayer mediaPlayer;

    public static synchronized SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public void stopPlaying() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
