package com.welredor.android.identify.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** The profile's properties after the update. */
@JsonClass(generateAdapter = true)
internal data class SetPropertiesResponse(
    @Json(name = "welredor_id") val welredorId: String,
    val properties: Map<String, Any?>
)
