package com.welredor.android.config.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The project's settings, served by the CDN. A disabled configuration keeps the SDK idle.
 */
@JsonClass(generateAdapter = true)
internal data class SdkConfiguration(
    val enabled: Boolean,
    /** At most this many errors are kept and sent per quota period. */
    @Json(name = "error_quota_limit") val errorQuotaLimit: Int,
    @Json(name = "error_quota_period_in_seconds") val errorQuotaPeriodInSeconds: Long,
    /** The percentage (0 to 100) of users whose metrics are stored and published. */
    @Json(name = "metric_sample_rate") val metricSampleRate: Int = 100,
    @Json(name = "metric_batch_size") val metricBatchSize: Int = 50,
    /** A session ends after this long without events. */
    @Json(name = "session_timeout_in_seconds") val sessionTimeoutInSeconds: Long = 1800,
    @Json(name = "event_batch_size") val eventBatchSize: Int = 50
)
