package com.welredor.android.common.moshi

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import java.util.Date

/**
 * Dates travel and are stored as RFC 3339 text in UTC (e.g. 2024-05-01T10:00:00.000Z).
 */
internal object DateAdapter {
    private val rfc3339 = Rfc3339DateJsonAdapter()

    @ToJson
    fun toJson(date: Date): String = rfc3339.toJsonValue(date) as String

    @FromJson
    fun fromJson(text: String): Date = rfc3339.fromJsonValue(text) ?: error("No date")
}
