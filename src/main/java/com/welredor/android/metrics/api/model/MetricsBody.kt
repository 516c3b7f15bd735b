/*
 * Moshi models for the publish request: one list of per-call entries, with generated adapters;
 * durationInMs and userId are written under snake_case keys.
 */
package com.welredor.android.metrics.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
internal data class MetricsBody(
    val metrics: List<MetricBody>
)

@JsonClass(generateAdapter = true)
internal data class MetricBody(
    val name: String,
    @Json(name = "duration_in_ms") val durationInMs: Long,
    val time: Date?,
    @Json(name = "user_id") val userId: String,
    val domain: String?
)
