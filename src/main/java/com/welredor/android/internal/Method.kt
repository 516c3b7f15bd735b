package com.welredor.android.internal

/** A callback that receives a value. */
fun interface Method<T> {
    /**
     * A fun interface, so a Kotlin lambda can be passed where a Method is expected.
     */
    fun invoke(value: T)
}
