package com.welredor.android.event.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import java.util.Date

/**
 * Moshi generates the adapter; user_id, session_id and visit_id map to snake_case keys, while
 * properties, segments, visit_id and context may be absent or null.
 */
@JsonClass(generateAdapter = true)
internal data class TrackEventResponse(
    @Json(name = "user_id") val userId: String,
    @Json(name = "session_id") val sessionId: String,
    val name: String,
    val properties: Map<String, Any?>?,
    val id: String,
    val time: Date,
    val segments: List<Int>?,
    @Json(name = "visit_id") val visitId: String? = null,
    val context: Map<String, Any?>? = null
)
