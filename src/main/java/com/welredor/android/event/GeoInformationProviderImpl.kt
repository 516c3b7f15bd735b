package com.welredor.android.event

import com.welredor.android.event.api.EventApi

/** Placeholder until events are tracked: its callers compile against it. */
@Suppress("UNUSED_PARAMETER")
internal class GeoInformationProviderImpl(eventApi: EventApi) : GeoInformationProvider
