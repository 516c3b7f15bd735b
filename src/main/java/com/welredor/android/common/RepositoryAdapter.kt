package com.welredor.android.common

/**
 * Reads and writes one kind of value under a key; a null value removes what was stored.
 */
interface RepositoryAdapter<T> {
    fun store(key: String, value: T?)
    /**
     * Returns null when nothing is stored under the key.
     */
    fun get(key: String): T?
}
