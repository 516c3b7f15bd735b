/*
 * Supplies the adapter Moshi uses for values declared only as Any with no qualifier annotations;
 * other types and annotated uses return null and fall through to later factories. Arrays and
 * objects are read recursively through this same adapter into lists and insertion-ordered maps, so
 * nested numbers get the same handling. Strings, booleans and nulls go to the next adapter, and
 * all writing is left to it.
 */
package com.welredor.android.common.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

/**
 * Untyped values (property maps) keep whole numbers as Long rather than Moshi's Double, so a
 * stored or received count reads back as it was given.
 */
internal object ObjectAdapterFactory : JsonAdapter.Factory {
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        if (type != Any::class.java || annotations.isNotEmpty()) return null
        val delegate = moshi.nextAdapter<Any>(this, type, annotations)
        return object : JsonAdapter<Any?>() {
            override fun fromJson(reader: JsonReader): Any? = when (reader.peek()) {
                JsonReader.Token.BEGIN_ARRAY -> mutableListOf<Any?>().apply {
                    reader.beginArray()
                    while (reader.hasNext()) add(fromJson(reader))
                    reader.endArray()
                }
                JsonReader.Token.BEGIN_OBJECT -> linkedMapOf<String, Any?>().apply {
                    reader.beginObject()
                    while (reader.hasNext()) put(reader.nextName(), fromJson(reader))
                    reader.endObject()
                }
                // A number that parses as a Long stays one, and anything else becomes a Double: 42
                // gives 42L, while 42.0 or 1e3 give 42.0 and 1000.0, as does a whole number beyond
                // Long's range.
                JsonReader.Token.NUMBER -> reader.nextString().let { it.toLongOrNull() ?: it.toDouble() }
                else -> delegate.fromJson(reader)
            }

            override fun toJson(writer: JsonWriter, value: Any?) = delegate.toJson(writer, value)
        }
    }
}
