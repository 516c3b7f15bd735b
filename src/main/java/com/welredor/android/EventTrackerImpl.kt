package com.welredor.android

import com.welredor.android.common.Logger
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.GeoInformationProvider
import com.welredor.android.event.SessionIdProviderImpl
import com.welredor.android.event.db.EventDao
import io.reactivex.Completable

/** Placeholder until events are tracked: its callers compile against it. */
@Suppress("UNUSED_PARAMETER")
internal class EventTrackerImpl(
    sessionIdProvider: SessionIdProviderImpl,
    geoInformationProvider: GeoInformationProvider,
    eventDao: EventDao,
    configProvider: ConfigProvider,
    clientContextProvider: ClientContextProvider,
    errorReporter: ErrorReporter,
    logger: Logger
) : EventTracker {
    override fun track(name: String) = Unit
    override fun track(name: String, properties: EventProperties) = Unit
    fun tracking(): Completable = Completable.complete()
}
