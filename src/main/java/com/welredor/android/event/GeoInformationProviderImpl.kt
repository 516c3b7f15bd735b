package com.welredor.android.event

import com.welredor.android.event.api.EventApi
import com.welredor.android.event.api.model.GeoInformation
import io.reactivex.Maybe

/**
 * Asks the API once where the device is and keeps the answer for this run; until an answer comes,
 * each call asks again and gives nothing if the request fails, so events never wait for it.
 */
internal class GeoInformationProviderImpl(private val eventApi: EventApi) : GeoInformationProvider {

    /**
     * Volatile so that a value cached on one thread is seen by calls on other threads.
     */
    @Volatile
    private var geoInformation: GeoInformation? = null

    /**
     * Calls made before the first answer may each send a request; the last answer to arrive is
     * kept.
     */
    override fun geoInformation(): Maybe<GeoInformation> =
        geoInformation?.let { Maybe.just(it) }
            ?: eventApi.geoInformation()
                .doOnSuccess { geoInformation = it }
                .toMaybe()
                .onErrorComplete()
}
