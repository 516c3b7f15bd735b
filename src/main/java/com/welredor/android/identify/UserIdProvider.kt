/*
 * Gives the current user id as a stream.
 */
package com.welredor.android.identify

import io.reactivex.Observable

internal interface UserIdProvider {
    /**
     * Callers here take firstOrError for the current id, or follow the stream to react to each id.
     */
    fun userIdObservable(): Observable<String>
}
