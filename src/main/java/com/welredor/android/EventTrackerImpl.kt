/*
 * track runs on the caller's thread and only queues the event, then signals a subject. tracking(),
 * once subscribed, drains the queue on the io scheduler and stores events one at a time through
 * store. store adds the user, session, visit and geo data. Events tracked before anyone subscribes
 * stay queued until the first drain.
 */
package com.welredor.android

import com.welredor.android.common.Logger
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.GeoInformationProvider
import com.welredor.android.event.SessionIdProviderImpl
import com.welredor.android.event.VisitIdProvider
import com.welredor.android.event.api.model.GeoInformation
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Takes each event with its time and the page it was tracked on, and, while tracking runs, stores
 * it in order with the user, the session and visit of that moment and the geo information.
 */
@Suppress("UNUSED_PARAMETER")
internal class EventTrackerImpl(
    private val sessionIdProvider: SessionIdProviderImpl,
    private val visitIdProvider: VisitIdProvider,
    private val geoInformationProvider: GeoInformationProvider,
    private val eventDao: EventDao,
    configProvider: ConfigProvider,
    private val clientContextProvider: ClientContextProvider,
    private val errorReporter: ErrorReporter,
    private val logger: Logger
) : EventTracker {

    /**
     * Time and page context are captured when track is called, not when the event is stored, so a
     * late drain still records the moment of the call.
     */
    private class Tracked(val name: String, val properties: EventProperties, val time: Date, val context: Map<String, Any?>)

    private val tracked = ConcurrentLinkedQueue<Tracked>()
    /**
     * toSerialized lets several threads call onNext together. The signal carries nothing and only
     * wakes a drain.
     */
    private val eventTracked = PublishSubject.create<Unit>().toSerialized()

    override fun track(name: String) = track(name, emptyMap())

    override fun track(name: String, properties: EventProperties) {
        tracked.add(Tracked(name, properties, Date(), pageContext()))
        eventTracked.onNext(Unit)
    }

    /**
     * startWith(Unit) drains whatever was queued before subscribing. For example, three track
     * calls before subscribing lose their three signals, because a PublishSubject does not replay,
     * but the queue keeps the events and the first drain stores all three in order.
     * concatMapCompletable runs drains one after another, so a signal that arrives mid-drain may
     * later find an empty queue.
     */
    fun tracking(): Completable = eventTracked.startWith(Unit)
        .observeOn(Schedulers.io())
        .concatMapCompletable { Observable.fromIterable(generateSequence { tracked.poll() }.toList()).concatMapCompletable(::store) }

    private fun pageContext(): Map<String, Any?> = mapOf(
        "title" to clientContextProvider.title(),
        "url" to clientContextProvider.url(),
        "referrer" to clientContextProvider.referrer(),
        "domain" to clientContextProvider.domain(),
        "user_agent" to clientContextProvider.userAgent()
    )

    /**
     * The session is fetched again for each event. If the geo lookup emits nothing, an empty map
     * is used and storing goes on. Geo keys are added after the page context, so a shared key
     * would take the geo value.
     */
    private fun store(event: Tracked): Completable = sessionIdProvider.session()
        .flatMap { (userId, sessionId) ->
            geoInformationProvider.geoInformation()
                .map { it.toMap() }
                .toSingle(emptyMap())
                .map { geo ->
                    EventEntity(
                        id = UUID.randomUUID().toString(),
                        userId = userId,
                        sessionId = sessionId,
                        visitId = visitIdProvider.visitId(sessionId),
                        name = event.name,
                        properties = event.properties,
                        context = event.context + geo,
                        time = event.time,
                        published = false
                    )
                }
        }
        .doOnSuccess {
            // If the insert throws, doOnError below reports it and onErrorComplete swallows it,
            // just like a failed session or geo lookup.
            eventDao.insertEvent(it)
            logger.v("Event stored: $it")
        }
        .ignoreElement()
        // One event that cannot be stored does not stop the others
        .doOnError { errorReporter.report("Error storing event '${event.name}'", it) }
        .onErrorComplete()

    /**
     * Fields that are null are kept as null values in the map.
     */
    private fun GeoInformation.toMap(): Map<String, Any?> = mapOf("country" to country, "region" to region, "city" to city)
}
