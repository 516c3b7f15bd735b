package com.welredor.android.event

import com.welredor.android.common.Logger
import com.welredor.android.common.Repository
import com.welredor.android.config.ConfigProvider
import com.welredor.android.identify.UserIdProvider
import io.reactivex.Single
import io.reactivex.rxkotlin.Singles

/**
 * The user's session, kept in the repository across starts. Each activity keeps it alive; after
 * the configured idle time without activity, or for another user, a new session starts.
 */
internal class SessionIdProviderImpl(
    private val repository: Repository,
    private val userIdProvider: UserIdProvider,
    private val configProvider: ConfigProvider,
    private val logger: Logger,
    private val generateSessionId: () -> String,
    private val clock: () -> Long
) {

    /** The user id and the session id of activity now. */
    fun session(): Single<Pair<String, String>> =
        Singles.zip(userIdProvider.userIdObservable().firstOrError(), configProvider.configuration.firstOrError())
            .map { (userId, config) -> userId to sessionId(userId, config.sessionTimeoutInSeconds * 1000L) }

    @Synchronized
    private fun sessionId(userId: String, timeoutInMs: Long): String {
        val now = clock()
        val lastActivity = repository.get(KEY_SESSION_TIME)?.toLongOrNull()
        val current = repository.get(KEY_SESSION_ID)
        val sessionId = if (current != null && repository.get(KEY_SESSION_USER) == userId &&
            lastActivity != null && now - lastActivity <= timeoutInMs
        ) {
            current
        } else {
            generateSessionId().also {
                repository.store(KEY_SESSION_ID, it)
                repository.store(KEY_SESSION_USER, userId)
                logger.v("New session: $it")
            }
        }
        repository.store(KEY_SESSION_TIME, now.toString())
        return sessionId
    }

    companion object {
        private const val KEY_SESSION_ID = "sessionId"
        private const val KEY_SESSION_USER = "sessionUserId"
        private const val KEY_SESSION_TIME = "sessionLastActivity"
    }
}
