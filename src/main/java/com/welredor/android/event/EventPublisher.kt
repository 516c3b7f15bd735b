package com.welredor.android.event

import com.welredor.android.common.Logger
import com.welredor.android.config.ConfigProvider
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.api.model.TrackEventBody
import com.welredor.android.event.api.model.TrackEventsBody
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.metrics.MetricTracker
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Sends the stored events, oldest first, in batches of the configured size whenever some wait,
 * and marks those that the server answers with as published. A batch that cannot be sent (after
 * the retries once connected) stays stored and is sent when the next event is stored.
 */
@Suppress("UNUSED_PARAMETER")
internal class EventPublisher(
    private val eventApi: EventApi,
    private val eventDao: EventDao,
    private val networkErrorHandler: NetworkErrorHandler,
    metricTracker: MetricTracker,
    private val logger: Logger,
    private val configProvider: ConfigProvider
) {
    /**
     * A new batch size restarts publishing. The unpublished count emits on each change to the
     * events table; a count of zero is skipped. onBackpressureLatest with concatMapCompletable(…,
     * 1) runs one publishing pass at a time, and counts that arrive during a pass fold into one
     * more pass.
     */
    internal fun publishEvents(): Completable = configProvider.configuration
        .map { it.eventBatchSize }
        .distinctUntilChanged()
        .switchMapCompletable { batchSize ->
            eventDao.countUnpublishedEvents()
                .filter { it > 0 }
                .onBackpressureLatest()
                .concatMapCompletable({ publishBatches(batchSize) }, 1)
        }

    /** Reads the batch only when it is its turn, so no batch is sent twice. */
    private fun publishBatches(batchSize: Int): Completable =
        Single.fromCallable { eventDao.unpublishedEvents(batchSize) }
            .subscribeOn(Schedulers.io())
            .flatMapCompletable { events ->
                if (events.isEmpty()) {
                    // An empty read ends the loop.
                    Completable.complete()
                } else {
                    logger.v("Attempting to publish ${events.size} events")
                    // defer reads the next batch only after this one has been marked, so the loop
                    // goes on until a read comes back empty.
                    publishBatch(events).andThen(Completable.defer { publishBatches(batchSize) })
                }
            }
            // The batch stays stored and goes with the next one
            .doOnError { logger.e("Unable to publish events", it) }
            .onErrorComplete()

    /**
     * Only the ids the server returns are marked published; the rest of the batch stays
     * unpublished.
     */
    private fun publishBatch(events: List<EventEntity>): Completable =
        eventApi.trackEvents(TrackEventsBody(events.map { it.toBody() }))
            .compose(networkErrorHandler.retryWhenConnected())
            .doOnSuccess { published -> eventDao.setPublished(published.map { it.id }) }
            .ignoreElement()

    private fun EventEntity.toBody() = TrackEventBody(
        id = id,
        userId = userId,
        sessionId = sessionId,
        visitId = visitId,
        name = name,
        properties = properties,
        context = context,
        time = time
    )
}
