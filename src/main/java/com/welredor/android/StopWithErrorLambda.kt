/*
 * Maps metrics to a copy whose sdkState is Stopped with the captured throwable, keeping all other
 * fields unchanged.
 */
package com.welredor.android

import com.welredor.android.metrics.SdkMetrics
import com.welredor.android.metrics.SdkState

internal class StopWithErrorLambda(private val throwable: Throwable) : (SdkMetrics) -> SdkMetrics {
    override fun invoke(metrics: SdkMetrics) = metrics.copy(sdkState = SdkState.Stopped(throwable))
}
