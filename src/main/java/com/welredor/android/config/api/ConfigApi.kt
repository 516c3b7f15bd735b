/*
 * Retrofit definition that fetches the project's configuration document from the project's own
 * path.
 */
package com.welredor.android.config.api

import com.welredor.android.config.api.model.SdkConfiguration
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path

internal interface ConfigApi {
    @GET("{projectId}/configuration.json")
    fun configuration(@Path("projectId") projectId: String): Single<SdkConfiguration>
}
