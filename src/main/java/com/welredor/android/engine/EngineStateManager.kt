package com.welredor.android.engine

import com.squareup.moshi.Moshi
import com.welredor.android.common.Logger
import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.EventFetcher
import com.welredor.android.event.EventProcessor
import com.welredor.android.event.LatestEventTimeRepositoryImpl
import com.welredor.android.event.SegmentEventProcessorImpl
import com.welredor.android.event.SessionIdProviderImpl
import com.welredor.android.event.db.EventDao
import com.welredor.android.identify.AliasProvider
import com.welredor.android.identify.DefaultAliasProvider
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.lookalike.LookalikeDataProviderImpl
import com.welredor.android.metrics.MetricTracker
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.thirdparty.ThirdPartyDataEventProcessorImpl
import com.welredor.android.thirdparty.ThirdPartyDataProcessorImpl
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** Placeholder until the engine runs: its callers compile against it. */
@Suppress("UNUSED_PARAMETER", "LongParameterList")
internal class EngineStateManager(
    moshi: Moshi,
    queryStatesSubject: BehaviorSubject<Pair<String, Map<String, QueryState>>>,
    sessionIdProvider: SessionIdProviderImpl,
    scriptProvider: ScriptProviderImpl,
    configProvider: ConfigProvider,
    eventFetcher: EventFetcher,
    eventProcessor: EventProcessor,
    segmentEventProcessor: SegmentEventProcessorImpl,
    lookalikeProvider: LookalikeDataProviderImpl,
    thirdPartyDataProcessor: ThirdPartyDataProcessorImpl,
    thirdPartyDataEventProcessor: ThirdPartyDataEventProcessorImpl,
    eventDao: EventDao,
    aliasDao: AliasDao,
    aliasProviders: List<AliasProvider>,
    defaultAliasProvider: DefaultAliasProvider,
    queryStatesAdapter: RepositoryAdapter<Pair<String, Map<String, QueryState>>>,
    latestEventTimeRepository: LatestEventTimeRepositoryImpl,
    networkConnectivityProvider: NetworkConnectivityProvider,
    metricTracker: MetricTracker,
    errorReporter: ErrorReporter,
    logger: Logger,
    engineTracker: EngineTracker?
) {
    val queryStatesObservable: Observable<Pair<String, Map<String, QueryState>>> = queryStatesSubject

    fun run(): Completable = Completable.complete()
}
