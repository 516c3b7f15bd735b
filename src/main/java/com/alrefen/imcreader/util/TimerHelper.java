package com.alrefen.imcreader.util;

import android.os.CountDownTimer;

public class TimerHelper {

    private static TimerHelper instance = null;

    protected CountDownTimer timer;
    protected long totalTime;

    protected TimerHelper() {
    }

    /**
     * Lazy creation is not synchronized, so it assumes calls from a single thread.
     */
    public static TimerHelper getInstance() {
        if(instance == null) {
            instance = new TimerHelper();
        }
        return instance;
    }

    /**
     * Start the ten minute countdown timer unless it is already counting
     */
    public void startTimer() {
        // Check if timer should be created or started
        if (timer == null && totalTime <= 0) {
            // The timer runs for ten minutes with one tick per second, and every tick stores the
            // time left in totalTime.
            timer = new CountDownTimer(600000,1000) {
                public void onTick(long millisUntilFinished) {
                    totalTime = millisUntilFinished;
                }
                public void onFinish() {
                    // After finishing, totalTime is 0, so the next startTimer call reuses this
                    // same timer.
                    timer.cancel();
                    totalTime = 0;
                }
            };
        }

        // Starts only while no time remains, so a running one is not reset; a paused one starts
        // again.
        if (timer != null && totalTime <= 0) {
            timer.start();
        }
    }
    /**
     * Pause the countdown timer
     */
    public void pauseTimer() {
        if (timer != null) {
            // No time remains once cancelled, so the next startTimer call starts the countdown again.
            timer.cancel();
            totalTime = 0;
        }
    }
}
