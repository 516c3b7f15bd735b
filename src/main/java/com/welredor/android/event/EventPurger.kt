package com.welredor.android.event

import com.welredor.android.event.db.EventDao
import com.welredor.android.identify.UserIdProvider
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable

/**
 * Keeps the store small: each time events are published, the published events of other users, and
 * the current user's beyond the newest MAX_PUBLISHED_EVENTS, are deleted. Events that wait to be
 * sent are kept.
 */
internal class EventPurger(private val userIdProvider: UserIdProvider, private val eventDao: EventDao) {

    /**
     * Purges for the latest user id each time the published-event count emits; a failed purge is
     * dropped so that monitoring goes on.
     */
    fun monitor(): Completable = userIdProvider.userIdObservable()
        .toFlowable(BackpressureStrategy.LATEST)
        .switchMap { userId -> eventDao.countPublishedEvents().map { userId } }
        .concatMapCompletable { userId ->
            Completable.fromAction { eventDao.purgeEvents(userId, MAX_PUBLISHED_EVENTS) }.onErrorComplete()
        }

    companion object {
        const val MAX_PUBLISHED_EVENTS = 1000
    }
}
