/*
 * Each public call updates the in-memory counts through metricUpdater and is queued with its
 * timing. While track() is subscribed, every recorded call triggers a drain of the queue on the io
 * scheduler, and the drained calls are written to the metric store for a sampled user. The sample
 * value is kept in the repository with its user id. track() also mirrors the number of query
 * states and stored events into the metrics.
 */
package com.welredor.android.metrics

import com.welredor.android.common.Logger
import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.db.EventDao
import com.welredor.android.identify.UserIdProvider
import com.welredor.android.metrics.db.MetricDao
import com.welredor.android.metrics.db.model.MetricEntity
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Date
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Counts the public calls and HTTP requests into the current metrics at once. Each call is also
 * kept and, while tracking runs, stored for publishing if the user is in the configured sample:
 * a random value from 1 to 100, drawn once per user id, at most the sample rate.
 */
internal class MetricTrackerImpl(
    private val queryStates: Observable<Map<String, QueryState>>,
    private val configProvider: ConfigProvider,
    private val userIdProvider: UserIdProvider,
    private val repositoryAdapter: RepositoryAdapter<Pair<String, Int>>,
    private val eventRepository: EventDao,
    private val metricRepository: MetricDao,
    private val clientContextProvider: ClientContextProvider,
    private val errorReporter: ErrorReporter,
    private val logger: Logger,
    private val metricUpdater: MetricUpdater,
    private val generateRandomValue: () -> Int,
    private val dateProvider: () -> Date
) : MetricTracker {

    /**
     * An API call waiting to be stored, with its start time, its duration in milliseconds and the
     * domain at call time.
     */
    private class Call(val name: ApiFunction, val time: Date, val durationInMs: Long, val domain: String?)

    /**
     * A concurrent queue, because calls are added on the callers' threads while storeCalls drains
     * it on io.
     */
    private val calls = ConcurrentLinkedQueue<Call>()
    /**
     * Serialized so that onNext calls from several threads reach the drain loop one at a time.
     */
    private val callRecorded = PublishSubject.create<Unit>().toSerialized()

    /**
     * Records in finally, so a call that throws is also counted and timed, and its exception still
     * propagates.
     */
    override fun <T> trackApiCall(name: ApiFunction, func: () -> T): T {
        val start = dateProvider()
        try {
            return func()
        } finally {
            // Adds one to this function's count, starting from 0 when the function has no entry
            // yet.
            metricUpdater.updateMetrics { it.copy(apiCalls = it.apiCalls + (name to (it.apiCalls[name] ?: 0) + 1)) }
            // The duration is the end minus the start: a start at 1000 ms and an end at 1250 ms
            // give 250 ms.
            calls.add(Call(name, start, dateProvider().time - start.time, clientContextProvider.domain()))
            // Wakes the drain loop. Without a track() subscription the signal is lost, but the
            // call stays queued until the next drain.
            callRecorded.onNext(Unit)
        }
    }

    override fun trackNetworkRequest(failed: Boolean) {
        // Every request adds one to networkRequests; a failed one also adds one to
        // networkFailures.
        metricUpdater.updateMetrics {
            it.copy(networkRequests = it.networkRequests + 1, networkFailures = it.networkFailures + if (failed) 1 else 0)
        }
    }

    /**
     * mergeArray runs the three parts together; it fails on the first error.
     */
    override fun track(): Completable = Completable.mergeArray(
        storeCalls(),
        queryStates.doOnNext { states -> metricUpdater.updateMetrics { it.copy(queryStates = states.size) } }
            .ignoreElements(),
        eventRepository.countEvents().doOnNext { count -> metricUpdater.updateMetrics { it.copy(storedEvents = count) } }
            .ignoreElements()
    )

    /**
     * Recomputes sampling on each configuration or user id, skipping repeats of the same pair.
     * switchMapCompletable then restarts the drain loop under the new user id. startWith(Unit)
     * drains calls queued before that loop subscribed.
     */
    private fun storeCalls(): Completable =
        Observables.combineLatest(configProvider.configuration, userIdProvider.userIdObservable())
            .observeOn(Schedulers.io())
            .map { (config, userId) -> userId to isSampled(userId, config.metricSampleRate) }
            .distinctUntilChanged()
            .switchMapCompletable { (userId, sampled) ->
                callRecorded.startWith(Unit)
                    .observeOn(Schedulers.io())
                    .doOnNext { storeCalls(userId, sampled) }
                    .ignoreElements()
            }

    private fun storeCalls(userId: String, sampled: Boolean) {
        // poll returns null on an empty queue, which ends the sequence. Every queued call is taken
        // out, even when it is not stored afterwards.
        val metrics = generateSequence { calls.poll() }
            .map { MetricEntity(name = it.name.name, time = it.time, durationInMs = it.durationInMs, userId = userId, domain = it.domain) }
            .toList()
        // The calls of a user who is not sampled are dropped here, which still empties the queue.
        if (!sampled || metrics.isEmpty()) return
        try {
            metricRepository.insertMetrics(metrics)
        } catch (e: Exception) {
            // Insert errors are reported and not rethrown, so the drain loop keeps running; the
            // polled calls are not queued again.
            errorReporter.report("Error storing metrics", e)
        }
    }

    private fun isSampled(userId: String, sampleRate: Int): Boolean {
        val stored = repositoryAdapter.get(KEY_METRIC_SAMPLE)
        // Reuses the stored value only for the same user; another user id draws a new value and
        // stores it in place of the old one.
        val value = if (stored?.first == userId) {
            stored.second
        } else {
            generateRandomValue().also { repositoryAdapter.store(KEY_METRIC_SAMPLE, userId to it) }
        }
        logger.v("Metric sample value $value, rate $sampleRate")
        // A value of 37 is sampled at rate 50 but not at rate 30.
        return value <= sampleRate
    }

    companion object {
        private const val KEY_METRIC_SAMPLE = "metricSample"
    }
}
