package com.welredor.android.metrics

/** Applies a change to the current metrics. */
internal interface MetricUpdater {
    /**
     * func takes the current metrics and returns the ones that replace them.
     */
    fun updateMetrics(func: (SdkMetrics) -> SdkMetrics)
}
