package com.welredor.android.event

import com.welredor.android.event.db.EventDao
import com.welredor.android.identify.UserIdProvider
import io.reactivex.Completable

/** Placeholder until events are purged: its callers compile against it. */
@Suppress("UNUSED_PARAMETER")
internal class EventPurger(userIdProvider: UserIdProvider, eventDao: EventDao) {
    fun monitor(): Completable = Completable.complete()
}
