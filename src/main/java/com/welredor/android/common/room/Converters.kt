/*
 * Room type converters that store a Date as its epoch milliseconds and a property map as a JSON
 * string, passing null through unchanged in both directions.
 */
package com.welredor.android.common.room

import androidx.room.TypeConverter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import com.welredor.android.MoshiProvider
import java.util.Date

/** Dates as milliseconds; property maps as JSON. */
@JvmSuppressWildcards
internal class Converters {
    @TypeConverter
    fun fromDate(date: Date?): Long? = date?.time

    @TypeConverter
    fun toDate(millis: Long?): Date? = millis?.let { Date(it) }

    @TypeConverter
    fun fromProperties(properties: Map<String, Any?>?): String? = properties?.let { propertiesAdapter.toJson(it) }

    @TypeConverter
    fun toProperties(json: String?): Map<String, Any?>? = json?.let { propertiesAdapter.fromJson(it) }

    companion object {
        /**
         * A single adapter is built once from MoshiProvider() and shared by every Converters
         * instance Room creates.
         */
        private val propertiesAdapter: JsonAdapter<Map<String, Any?>> = MoshiProvider().adapter(
            Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
        )
    }
}
