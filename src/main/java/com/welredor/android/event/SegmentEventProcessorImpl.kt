/*
 * Builds the map that segment queries read besides the events. It combines the page values from
 * the client context with the session timeout from the configuration.
 */
package com.welredor.android.event

import com.welredor.android.common.Logger
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.event.db.EventDao
import io.reactivex.Single

/**
 * What the script's segment queries read beside the events: the page shown now and how long a
 * session lasts without activity.
 */
@Suppress("UNUSED_PARAMETER")
internal class SegmentEventProcessorImpl(
    eventDao: EventDao,
    sessionIdProvider: SessionIdProviderImpl,
    private val clientContextProvider: ClientContextProvider,
    private val configProvider: ConfigProvider,
    private val logger: Logger
) {

    /**
     * firstOrError takes the configuration current at subscription and fails if that stream
     * completes empty. The page values are read inside map, so each subscription sees the context
     * of that moment.
     */
    fun context(): Single<Map<String, Any?>> = configProvider.configuration.firstOrError().map { config ->
        val page = mapOf(
            "title" to clientContextProvider.title(),
            "url" to clientContextProvider.url(),
            "referrer" to clientContextProvider.referrer(),
            "domain" to clientContextProvider.domain()
        )
        logger.v("Engine page: $page")
        // The timeout goes out in seconds, as configured; SessionIdProviderImpl multiplies the
        // same value by 1000 to compare in milliseconds.
        mapOf("page" to page, "session_timeout_in_seconds" to config.sessionTimeoutInSeconds)
    }
}
