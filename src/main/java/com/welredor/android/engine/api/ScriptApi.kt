package com.welredor.android.engine.api

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** The project's engine script on the CDN, as plain JavaScript text. */
internal interface ScriptApi {
    /**
     * The version goes in the query: version 3 requests script.js?version=3.
     */
    @GET("{projectId}/script.js")
    fun script(@Path("projectId") projectId: String, @Query("version") version: Int): Single<String>
}
