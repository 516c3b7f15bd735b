package com.welredor.android.common

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.welredor.android.errorreporting.ErrorReporter
import java.lang.reflect.Type

/**
 * Stores values of any type as JSON in the repository. A value that cannot be read back is
 * reported and read as null.
 */
internal class RepositoryAdapterFactory(
    private val repository: Repository,
    private val moshi: Moshi,
    private val errorReporter: ErrorReporter
) {
    fun <T> adapter(type: Type): RepositoryAdapter<T> = JsonRepositoryAdapter(moshi.adapter(type))

    private inner class JsonRepositoryAdapter<T>(private val adapter: JsonAdapter<T>) : RepositoryAdapter<T> {
        override fun store(key: String, value: T?) {
            // A null value is passed on as null, which removes the key, rather than stored as the
            // JSON text null.
            repository.store(key, value?.let { adapter.toJson(it) })
        }

        override fun get(key: String): T? = try {
            repository.get(key)?.let { adapter.fromJson(it) }
        } catch (e: Exception) {
            // A stored value that no longer fits the type is reported and read as absent, so
            // callers treat it as unset.
            errorReporter.report("Error reading stored value '$key'", e)
            null
        }
    }
}
