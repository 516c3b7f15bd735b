package com.welredor.android.metrics

import io.reactivex.Completable

internal interface MetricTracker {
    /** Runs func, counting and timing the call. */
    fun <T> trackApiCall(name: ApiFunction, func: () -> T): T

    /**
     * Each call counts one request; failed adds one to the failure count.
     */
    fun trackNetworkRequest(failed: Boolean)

    /** Stores the calls of sampled users and keeps the counts up to date while subscribed. */
    fun track(): Completable
}
