package com.alrefen.imcreader.renderer.objects;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * The reader's one sound player, shared by the objects that play sounds: initialiseMediaPlayer
 * plays a sound in place of the one playing; stopPlaying ends and frees it (also when the reader
 * closes).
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

    /**
     * Plays source, a file URL or a path; a relative path is taken in directory when one is given.
     */
    public synchronized void initialiseMediaPlayer(String directory, String source, boolean loop) {
        // Only one sound plays at a time, so the current player is freed before a new one is made.
        stopPlaying();
        String path = directory == null || directory.isEmpty() ? source : directory + "/" + source;
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.setLooping(loop);
            // prepare is synchronous: a remote source blocks the calling thread until it is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException | RuntimeException e) {
            Log.e("IMCR.Sound", "Cannot play " + path, e);
            // A player that failed is released and cleared, so no sound is left playing.
            stopPlaying();
        }
    }

    public synchronized void stopPlaying() {
        if (mediaPlayer != null) {
            // stop only runs on a playing player. release alone frees one that never started or
            // has ended.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
