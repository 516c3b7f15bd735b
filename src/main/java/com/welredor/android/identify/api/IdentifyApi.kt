/*
 * Retrofit endpoints for identity: linking aliases to the user id and setting properties on a
 * server profile.
 */
package com.welredor.android.identify.api

import com.welredor.android.identify.api.model.SetAliasBody
import com.welredor.android.identify.api.model.SetAliasResponse
import com.welredor.android.identify.api.model.SetPropertiesBody
import com.welredor.android.identify.api.model.SetPropertiesResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

internal interface IdentifyApi {
    /** Links (or, with no identity, unlinks) the user's alias for a tag. */
    @POST("users/{userId}/aliases")
    fun setAlias(@Path("userId") userId: String, @Body body: SetAliasBody): Single<SetAliasResponse>

    /**
     * Addressed by the profile id, the welredorId that setAlias answers with, rather than by the
     * user id.
     */
    @POST("profiles/{welredorId}/properties")
    fun setProperties(@Path("welredorId") welredorId: String, @Body body: SetPropertiesBody): Single<SetPropertiesResponse>
}
