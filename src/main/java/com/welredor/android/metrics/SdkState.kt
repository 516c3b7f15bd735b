package com.welredor.android.metrics

sealed class SdkState {
    /**
     * This is the state that SdkMetrics.initial() starts with.
     */
    data object Running : SdkState()

    /** Closed (no error) or stopped by an error. */
    data class Stopped(val error: Throwable?) : SdkState()
}
