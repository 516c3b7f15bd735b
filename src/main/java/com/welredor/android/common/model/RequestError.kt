package com.welredor.android.common.model

import com.squareup.moshi.JsonClass

/**
 * The body of an error answer from the SDK's servers.
 */
@JsonClass(generateAdapter = true)
internal data class RequestError(
    val code: Int? = null,
    val message: String? = null
)
