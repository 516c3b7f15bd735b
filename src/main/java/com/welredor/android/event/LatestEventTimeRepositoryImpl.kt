package com.welredor.android.event

import com.welredor.android.common.RepositoryAdapter
import java.util.Date

/**
 * The time of the latest event known for the user, kept across starts as a pair of the user id and
 * the time, so that another user's time is never read as this user's.
 */
internal class LatestEventTimeRepositoryImpl(private val adapter: RepositoryAdapter<Pair<String, Date>>) {

    /**
     * Null when nothing is stored or when the stored time belongs to another user.
     */
    fun latestEventTime(userId: String): Date? = adapter.get(KEY_LATEST_EVENT_TIME)?.takeIf { it.first == userId }?.second

    /** Keeps the time unless a later one is kept for the user already. */
    @Synchronized
    fun setLatestEventTime(userId: String, time: Date) {
        // An equal time is stored again, and a time for a different user replaces that user's
        // pair.
        if (latestEventTime(userId)?.after(time) != true) {
            adapter.store(KEY_LATEST_EVENT_TIME, userId to time)
        }
    }

    companion object {
        private const val KEY_LATEST_EVENT_TIME = "latestEventTime"
    }
}
