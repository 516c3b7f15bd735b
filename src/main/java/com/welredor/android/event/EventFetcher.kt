/*
 * fetch() follows the current session and the configured session timeout, and each change cancels
 * the previous attempt and starts one for the session's user. An attempt is skipped when the
 * stored fetch time belongs to the same user and is younger than the timeout. Otherwise it waits
 * for connectivity, requests the user's events from the latest known event time, retrying once
 * connected, and stores them. It then records the new latest event time and the fetch time.
 * Failures are logged or reported and never end the stream.
 */
package com.welredor.android.event

import com.welredor.android.common.Logger
import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.config.ConfigProvider
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.api.model.TrackEventResponse
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.lookalike.LookalikeDataProviderImpl
import com.welredor.android.metrics.MetricTracker
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.network.NetworkErrorHandler
import com.welredor.android.thirdparty.ThirdPartyDataProcessorImpl
import io.reactivex.Completable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers

/**
 * Brings the events that the server holds for the user's profile (tracked on other devices or
 * under a linked alias) into the store, as published events of this user, so that the engine runs
 * over them too. It fetches once connected at each new session, unless it fetched for the user
 * within the session timeout, and asks only for events after the latest one it fetched.
 */
@Suppress("UNUSED_PARAMETER", "LongParameterList")
internal class EventFetcher(
    private val sessionIdProvider: SessionIdProviderImpl,
    private val eventDao: EventDao,
    private val eventApi: EventApi,
    private val fetchTimeAdapter: RepositoryAdapter<Pair<String, Long>>,
    private val latestEventTimeRepository: LatestEventTimeRepositoryImpl,
    private val configProvider: ConfigProvider,
    lookalikeProvider: LookalikeDataProviderImpl,
    thirdPartyDataProcessor: ThirdPartyDataProcessorImpl,
    segmentEventProcessor: SegmentEventProcessorImpl,
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val networkErrorHandler: NetworkErrorHandler,
    metricTracker: MetricTracker,
    private val errorReporter: ErrorReporter,
    private val logger: Logger,
    private val clock: () -> Long
) {

    /**
     * switchMapCompletable cancels an attempt still running when the session or timeout changes; a
     * timeout of 1800 s gives an interval of 1,800,000 ms.
     */
    fun fetch(): Completable = Observables.combineLatest(
        sessionIdProvider.sessionIdObservable(),
        configProvider.configuration.map { it.sessionTimeoutInSeconds * 1000L }.distinctUntilChanged()
    )
        .switchMapCompletable { (session, intervalInMs) -> fetch(session.first, intervalInMs) }

    private fun fetch(userId: String, intervalInMs: Long): Completable = Completable.defer {
        // A stored fetch time counts only for the same user, so after a user switch the next
        // attempt always fetches.
        val fetchedAt = fetchTimeAdapter.get(KEY_FETCH_TIME)?.takeIf { it.first == userId }?.second
        // With a 1,800,000 ms interval, a fetch 600,000 ms ago is skipped, while one 2,000,000 ms
        // ago fetches again.
        if (fetchedAt != null && clock() - fetchedAt < intervalInMs) {
            Completable.complete()
        } else {
            networkConnectivityProvider.observable
                .filter { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
                .firstOrError()
                .flatMap {
                    // The latest event time is read only once connected, so the request uses the
                    // value current at that moment; it is null when none is known.
                    eventApi.events(userId, latestEventTimeRepository.latestEventTime(userId)?.time)
                        .compose(networkErrorHandler.retryWhenConnected())
                }
                .observeOn(Schedulers.io())
                .doOnSuccess { store(userId, it) }
                .ignoreElement()
                .doOnError { logger.e("Unable to fetch events", it) }
                .onErrorComplete()
        }
    }

    /**
     * Store errors are reported, not rethrown, so the fetch completes either way. The fetch time
     * is written only after the insert succeeds, so the next attempt after a failed insert is not
     * skipped.
     */
    private fun store(userId: String, events: List<TrackEventResponse>) {
        try {
            eventDao.insertFetchedEvents(events.map {
                EventEntity(it.id, userId, it.sessionId, it.visitId.orEmpty(), it.name, it.properties.orEmpty(),
                    it.context.orEmpty(), it.time, published = true)
            })
            // An empty response leaves the latest event time unchanged but still updates the fetch
            // time.
            events.maxByOrNull { it.time }?.let { latestEventTimeRepository.setLatestEventTime(userId, it.time) }
            fetchTimeAdapter.store(KEY_FETCH_TIME, userId to clock())
            logger.v("Fetched ${events.size} events")
        } catch (e: Exception) {
            errorReporter.report("Error storing fetched events", e)
        }
    }

    companion object {
        private const val KEY_FETCH_TIME = "eventFetchTime"
    }
}
