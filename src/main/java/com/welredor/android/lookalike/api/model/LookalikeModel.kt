/*
 * Moshi-generated JSON shape for one model, mapping data_preference to dataPreference and reading
 * weights as a string-to-double map.
 */
package com.welredor.android.lookalike.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class LookalikeModel(
    val id: String,
    @Json(name = "data_preference") val dataPreference: String,
    val weights: Map<String, Double>
)
