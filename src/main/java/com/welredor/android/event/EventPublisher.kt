package com.welredor.android.event

import com.welredor.android.common.Logger
import com.welredor.android.config.ConfigProvider
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.db.EventDao
import com.welredor.android.metrics.MetricTracker
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Completable

/** Placeholder until events are published: its callers compile against it. */
@Suppress("UNUSED_PARAMETER")
internal class EventPublisher(
    eventApi: EventApi,
    eventDao: EventDao,
    networkErrorHandler: NetworkErrorHandler,
    metricTracker: MetricTracker,
    logger: Logger,
    configProvider: ConfigProvider
) {
    fun publishEvents(): Completable = Completable.complete()
}
