package com.welredor.android.engine

/**
 * Told of each run of the engine's script (for instance to time it): how long it took, over how
 * many events, and what failed, if it did.
 */
interface EngineTracker {
    /**
     * Called once per run, after the run, on the io scheduler. error is null when the run
     * succeeded.
     */
    fun engineRun(durationInMs: Long, events: Int, error: Throwable?)
}
