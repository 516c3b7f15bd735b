/*
 * Moshi asks this factory for each requested type. It answers only for a parameterized Either,
 * building an adapter from the adapters of the two type arguments, and returns null otherwise so
 * other factories are tried. nullSafe reads JSON null as null and writes null as JSON null.
 */
package com.welredor.android.common.moshi

import arrow.core.Either
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Reads and writes Arrow's [Either] as an object with one key, "left" or "right".
 */
internal object EitherAdapterFactory : JsonAdapter.Factory {
    private val NAMES = JsonReader.Options.of("left", "right")

    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        // A raw Either without type arguments is not a ParameterizedType, so no adapter is made
        // for it here.
        if (type !is ParameterizedType || Types.getRawType(type) != Either::class.java) return null
        val left = moshi.adapter<Any?>(type.actualTypeArguments[0])
        val right = moshi.adapter<Any?>(type.actualTypeArguments[1])
        return object : JsonAdapter<Either<Any?, Any?>>() {
            override fun fromJson(reader: JsonReader): Either<Any?, Any?> {
                reader.beginObject()
                // selectName returns -1 for any name other than "left" or "right", which leads to
                // the exception. For example, {"right": 5} read as Either<String, Int> gives
                // Right(5). Only the first key is read, so a second key makes endObject throw.
                val value = when (reader.selectName(NAMES)) {
                    0 -> Either.Left(left.fromJson(reader))
                    1 -> Either.Right(right.fromJson(reader))
                    else -> throw JsonDataException("Expected left or right at ${reader.path}")
                }
                reader.endObject()
                return value
            }

            // Writes {"left": a} or {"right": b}, where a and b are Arrow's fields for Left and
            // Right.
            override fun toJson(writer: JsonWriter, value: Either<Any?, Any?>?) {
                writer.beginObject()
                when (value) {
                    is Either.Left -> left.toJson(writer.name("left"), value.a)
                    is Either.Right -> right.toJson(writer.name("right"), value.b)
                    null -> Unit
                }
                writer.endObject()
            }
        }.nullSafe()
    }
}
