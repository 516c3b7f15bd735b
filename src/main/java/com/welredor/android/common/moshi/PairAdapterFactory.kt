/*
 * Builds a null-safe adapter for a parameterized Pair from the adapters Moshi resolves for its two
 * type arguments. It reads and writes exactly two array elements in order. A raw Pair or any other
 * type returns null, so later factories handle it.
 */
package com.welredor.android.common.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Reads and writes a Kotlin [Pair] as a two-element JSON array.
 */
internal object PairAdapterFactory : JsonAdapter.Factory {
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        if (type !is ParameterizedType || Types.getRawType(type) != Pair::class.java) return null
        val first = moshi.adapter<Any?>(type.actualTypeArguments[0])
        val second = moshi.adapter<Any?>(type.actualTypeArguments[1])
        return object : JsonAdapter<Pair<Any?, Any?>>() {
            override fun fromJson(reader: JsonReader): Pair<Any?, Any?> {
                reader.beginArray()
                // Kotlin evaluates arguments left to right, so the first element read becomes
                // first; an array with a third element fails at endArray.
                val pair = Pair(first.fromJson(reader), second.fromJson(reader))
                reader.endArray()
                return pair
            }

            override fun toJson(writer: JsonWriter, value: Pair<Any?, Any?>?) {
                writer.beginArray()
                // nullSafe() writes JSON null for a null Pair before this method runs, so the safe
                // calls here only satisfy the nullable parameter type.
                first.toJson(writer, value?.first)
                second.toJson(writer, value?.second)
                writer.endArray()
            }
        }.nullSafe()
    }
}
