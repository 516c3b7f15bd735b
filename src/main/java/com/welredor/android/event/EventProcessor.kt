package com.welredor.android.event

import com.welredor.android.common.Logger
import com.welredor.android.event.db.EventDao
import com.welredor.android.metrics.MetricTracker

/** Placeholder until the engine runs: its callers compile against it. */
@Suppress("UNUSED_PARAMETER")
internal class EventProcessor(
    sessionIdProvider: SessionIdProviderImpl,
    visitIdProvider: VisitIdProvider,
    metricTracker: MetricTracker,
    eventDao: EventDao,
    logger: Logger
)
