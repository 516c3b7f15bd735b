/*
 * Returns a copy of the metrics with sdkState set to Stopped(null) and every other field copied
 * unchanged.
 */
package com.welredor.android

import com.welredor.android.metrics.SdkMetrics
import com.welredor.android.metrics.SdkState

internal object StopSdkMetrics : (SdkMetrics) -> SdkMetrics {
    override fun invoke(metrics: SdkMetrics): SdkMetrics =
        metrics.copy(sdkState = SdkState.Stopped(null))
}
