package com.welredor.android.event.api

import com.welredor.android.event.api.model.GeoInformation
import com.welredor.android.event.api.model.TrackEventResponse
import com.welredor.android.event.api.model.TrackEventsBody
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit calls for sending events, reading a user's events and getting geo information. The
 * paths are relative, so they resolve against the client's base URL.
 */
internal interface EventApi {
    /** Stores a batch of events; the answer holds the events that the server now has. */
    @POST("events")
    fun trackEvents(@Body body: TrackEventsBody): Single<List<TrackEventResponse>>

    /**
     * The events of the user's profile (of every user linked to it by an alias), oldest first;
     * with since (milliseconds since 1970), only those after it.
     */
    @GET("users/{userId}/events")
    fun events(@Path("userId") userId: String, @Query("since") since: Long?): Single<List<TrackEventResponse>>

    /** Where the request comes from. */
    @GET("geo")
    fun geoInformation(): Single<GeoInformation>
}
