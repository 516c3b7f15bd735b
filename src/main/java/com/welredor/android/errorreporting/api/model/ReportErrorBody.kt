/*
 * JSON body for one error report, with snake_case names on the wire; only message and user-agent
 * details are required, and every other field may be null.
 */
package com.welredor.android.errorreporting.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class ReportErrorBody(
    @Json(name = "user_id") val userId: String?,
    val domain: String?,
    @Json(name = "location_url") val locationUrl: String?,
    @Json(name = "location_referrer") val locationReferrer: String?,
    val message: String,
    val stacktrace: String?,
    @Json(name = "platform_details") val platformDetails: String?,
    @Json(name = "user_agent_details") val userAgentDetails: String
)
