package com.welredor.android.thirdparty.api

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.QueryMap

/**
 * Retrofit sends each entry of the query map as an encoded URL query parameter.
 */
internal interface ThirdPartyDataApi {
    /** What third parties know for the query's keys (alias tags, domain, session): attribute to values. */
    @GET("third-party-data")
    fun thirdPartyData(@QueryMap query: Map<String, String>): Single<Map<String, @JvmSuppressWildcards List<String>>>
}
