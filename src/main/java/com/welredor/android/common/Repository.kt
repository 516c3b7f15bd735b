package com.welredor.android.common

/**
 * The SDK's key-value store (one preferences file per project), versioned by the schema number.
 */
interface Repository : RepositoryAdapter<String> {
    fun clear()
    /**
     * The schema number that the stored data follows.
     */
    fun version(): Int
}
