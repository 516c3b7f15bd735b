/*
 * Request body for EventApi.trackEvents: a batch of events, with snake_case JSON names set by
 * @Json.
 */
package com.welredor.android.event.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

/**
 * Wraps the list so the JSON body is an object holding an events array.
 */
@JsonClass(generateAdapter = true)
internal data class TrackEventsBody(
    val events: List<TrackEventBody>
)

/**
 * Has the same fields as EventEntity except the published flag.
 */
@JsonClass(generateAdapter = true)
internal data class TrackEventBody(
    val id: String,
    @Json(name = "user_id") val userId: String,
    @Json(name = "session_id") val sessionId: String,
    @Json(name = "visit_id") val visitId: String,
    val name: String,
    val properties: Map<String, Any?>,
    val context: Map<String, Any?>,
    val time: Date
)
