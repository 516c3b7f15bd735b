package com.welredor.android.event

import com.welredor.android.common.Logger
import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.config.ConfigProvider
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.db.EventDao
import com.welredor.android.lookalike.LookalikeDataProviderImpl
import com.welredor.android.metrics.MetricTracker
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.network.NetworkErrorHandler
import com.welredor.android.thirdparty.ThirdPartyDataProcessorImpl

/** Placeholder until the engine runs: its callers compile against it. */
@Suppress("UNUSED_PARAMETER", "LongParameterList")
internal class EventFetcher(
    sessionIdProvider: SessionIdProviderImpl,
    eventDao: EventDao,
    eventApi: EventApi,
    fetchTimeAdapter: RepositoryAdapter<Pair<String, Long>>,
    latestEventTimeRepository: LatestEventTimeRepositoryImpl,
    configProvider: ConfigProvider,
    lookalikeProvider: LookalikeDataProviderImpl,
    thirdPartyDataProcessor: ThirdPartyDataProcessorImpl,
    segmentEventProcessor: SegmentEventProcessorImpl,
    networkConnectivityProvider: NetworkConnectivityProvider,
    networkErrorHandler: NetworkErrorHandler,
    metricTracker: MetricTracker,
    errorReporter: ErrorReporter,
    logger: Logger,
    clock: () -> Long
)
