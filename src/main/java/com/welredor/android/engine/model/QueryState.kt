package com.welredor.android.engine.model

import com.squareup.moshi.JsonClass

/** Placeholder until the engine runs: its callers compile against it. */
@JsonClass(generateAdapter = true)
internal data class QueryState(val value: Any?)
