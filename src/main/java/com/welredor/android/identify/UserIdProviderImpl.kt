/*
 * Loads the user id on first use, or creates and saves it, and exposes it as a stream that replays
 * it to each subscriber.
 */
package com.welredor.android.identify

import com.welredor.android.common.Logger
import com.welredor.android.common.Repository
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The anonymous id of this app's user: made once, then kept in the repository across starts.
 */
internal class UserIdProviderImpl(
    private val repository: Repository,
    private val logger: Logger,
    private val generateUserId: () -> String
) : UserIdProvider {

    /**
     * lazy defers the repository read, and any write, until the first call to userIdObservable,
     * and runs it once.
     */
    private val userId: BehaviorSubject<String> by lazy {
        val userId = repository.get(KEY_USER_ID) ?: generateUserId().also {
            repository.store(KEY_USER_ID, it)
            logger.v("New user id: $it")
        }
        // BehaviorSubject replays the id, so firstOrError on this stream succeeds at once.
        BehaviorSubject.createDefault(userId)
    }

    override fun userIdObservable(): Observable<String> = userId

    companion object {
        private const val KEY_USER_ID = "userId"
    }
}
