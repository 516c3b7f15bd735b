/*
 * Builds a new Moshi instance that adds the SDK's Either, Pair, Object and Date adapters to the
 * built-in ones.
 */
package com.welredor.android

import com.welredor.android.common.moshi.DateAdapter
import com.welredor.android.common.moshi.EitherAdapterFactory
import com.welredor.android.common.moshi.ObjectAdapterFactory
import com.welredor.android.common.moshi.PairAdapterFactory
import com.squareup.moshi.Moshi

internal object MoshiProvider : () -> Moshi {
    override fun invoke(): Moshi = Moshi.Builder().apply {
        // Moshi checks added adapters in the order they are added, before its built-in ones, so an
        // earlier entry wins for any type that several of them handle.
        add(EitherAdapterFactory)
        add(PairAdapterFactory)
        add(ObjectAdapterFactory)
        add(DateAdapter)
    }.build()
}
