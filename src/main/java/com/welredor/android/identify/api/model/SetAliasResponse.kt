/*
 * The profile id that setAlias answers with, read from welredor_id.
 */
package com.welredor.android.identify.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class SetAliasResponse(
    @Json(name = "welredor_id") val welredorId: String
)
