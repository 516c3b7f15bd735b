package com.welredor.android.event.api.model

import com.squareup.moshi.JsonClass

/** Where the device is, as the API sees it; each part may be unknown. */
@JsonClass(generateAdapter = true)
internal data class GeoInformation(
    val country: String?,
    val region: String?,
    val city: String?
)
