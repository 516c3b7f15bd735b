package com.welredor.android.metrics

/**
 * What the SDK has done since it was created.
 */
data class SdkMetrics(
    val sdkState: SdkState,
    /** Calls of each public function. */
    val apiCalls: Map<ApiFunction, Int>,
    /** HTTP requests sent, and those of them that got no answer or an error status. */
    val networkRequests: Int,
    val networkFailures: Int,
    /** Events stored on the device. */
    val storedEvents: Int,
    /** Queries in the engine's latest state. */
    val queryStates: Int
) {
    companion object {
        /**
         * The starting point is running, with no calls counted and every counter at zero.
         */
        fun initial() = SdkMetrics(SdkState.Running, emptyMap(), 0, 0, 0, 0)
    }
}
