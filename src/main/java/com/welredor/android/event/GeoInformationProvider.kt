package com.welredor.android.event

import com.welredor.android.event.api.model.GeoInformation
import io.reactivex.Maybe

/**
 * Supplies the geo information that tracked events carry in their context.
 */
internal interface GeoInformationProvider {
    /** Where the device is, or nothing while that cannot be had. */
    fun geoInformation(): Maybe<GeoInformation>
}
