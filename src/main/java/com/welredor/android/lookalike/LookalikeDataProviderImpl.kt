/*
 * Emits the lookalike models to its subscribers: first the copy cached in the repository adapter,
 * then a fresh fetch for each new session id. Each fetched copy is stored. The final
 * distinctUntilChanged drops a value equal to the previous one, so a fetch that returns the cached
 * models emits nothing new.
 */
package com.welredor.android.lookalike

import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.event.SessionIdProviderImpl
import com.welredor.android.lookalike.api.LookalikeDataApi
import com.welredor.android.lookalike.api.model.LookalikeData
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Maybe
import io.reactivex.Observable

/**
 * The project's lookalike models for the engine: the cached ones first, then those fetched once
 * per session, which are cached. A failed fetch leaves the cached models in use.
 */
internal class LookalikeDataProviderImpl(
    private val projectId: String,
    private val api: LookalikeDataApi,
    private val sessionIdProvider: SessionIdProviderImpl,
    private val lookalikeDataRepositoryAdapter: RepositoryAdapter<LookalikeData>,
    private val networkErrorHandler: NetworkErrorHandler
) {

    /**
     * concat subscribes to the session stream only after the cached Maybe completes. An empty
     * cache just completes, so the first fetch becomes the first value.
     */
    fun lookalikeData(): Observable<LookalikeData> = Observable.concat(
        Maybe.fromCallable<LookalikeData> { lookalikeDataRepositoryAdapter.get(KEY_LOOKALIKE_DATA) }.toObservable(),
        sessionIdProvider.sessionIdObservable()
            .map { it.second }
            .distinctUntilChanged()
            .switchMapMaybe {
                // switchMapMaybe drops a fetch still running when a new session arrives. A fetch
                // that still fails after retryWhenConnected completes empty through
                // onErrorComplete, so the last value stays in use.
                api.lookalikeData(projectId)
                    .compose(networkErrorHandler.retryWhenConnected())
                    .doOnSuccess { lookalikeDataRepositoryAdapter.store(KEY_LOOKALIKE_DATA, it) }
                    .toMaybe()
                    .onErrorComplete()
            }
    ).distinctUntilChanged()

    companion object {
        private const val KEY_LOOKALIKE_DATA = "lookalikeData"
    }
}
