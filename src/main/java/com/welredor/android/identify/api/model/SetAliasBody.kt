/*
 * Body of IdentifyApi.setAlias; a null identity asks the server to unlink the tag.
 */
package com.welredor.android.identify.api.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class SetAliasBody(
    val tag: String,
    val identity: String?
)
