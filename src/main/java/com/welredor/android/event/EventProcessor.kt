package com.welredor.android.event

import com.welredor.android.common.Logger
import com.welredor.android.event.db.EventDao
import com.welredor.android.metrics.MetricTracker
import io.reactivex.Single

/**
 * The user's stored events as the engine's script reads them, oldest first: each with its time in
 * milliseconds and whether it is of the current session and of the current visit.
 */
@Suppress("UNUSED_PARAMETER")
internal class EventProcessor(
    private val sessionIdProvider: SessionIdProviderImpl,
    private val visitIdProvider: VisitIdProvider,
    metricTracker: MetricTracker,
    private val eventDao: EventDao,
    private val logger: Logger
) {

    /**
     * events holds one map per event, in the shape the script reads.
     */
    class Events(val userId: String, val sessionId: String, val visitId: String, val events: List<Map<String, Any?>>)

    /**
     * Only the current user's events are read. The session and visit ids fix the current_session
     * and current_visit flags.
     */
    fun events(): Single<Events> = sessionIdProvider.session().map { (userId, sessionId) ->
        val visitId = visitIdProvider.visitId(sessionId)
        val events = eventDao.events(userId).map {
            mapOf(
                "id" to it.id,
                "name" to it.name,
                "properties" to it.properties,
                "time" to it.time.time,
                "session_id" to it.sessionId,
                "visit_id" to it.visitId,
                "context" to it.context,
                "current_session" to (it.sessionId == sessionId),
                "current_visit" to (it.visitId == visitId)
            )
        }
        logger.v("Engine input: ${events.size} events")
        Events(userId, sessionId, visitId, events)
    }
}
