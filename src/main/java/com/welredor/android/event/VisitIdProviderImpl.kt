package com.welredor.android.event

import java.util.UUID

/**
 * A visit is one run of the SDK within one session: it is kept in memory only, so each start
 * begins a new visit, and so does each new session.
 */
internal class VisitIdProviderImpl : VisitIdProvider {

    /** The session id and its visit id. */
    private var visit: Pair<String, String>? = null

    /**
     * Only the latest session's visit is held, so going back to an earlier session id gives a new
     * visit id.
     */
    @Synchronized
    override fun visitId(sessionId: String): String =
        visit?.takeIf { it.first == sessionId }?.second
            ?: UUID.randomUUID().toString().also { visit = sessionId to it }
}
