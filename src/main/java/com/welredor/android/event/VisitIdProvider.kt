package com.welredor.android.event

/**
 * Visits split a session: the visit id changes when the session id does.
 */
internal interface VisitIdProvider {
    /** The id of the current visit in the given session. */
    fun visitId(sessionId: String): String
}
