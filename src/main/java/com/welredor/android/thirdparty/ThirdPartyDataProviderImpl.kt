package com.welredor.android.thirdparty

import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.event.SessionIdProviderImpl
import com.welredor.android.network.NetworkErrorHandler
import com.welredor.android.thirdparty.api.ThirdPartyDataApi
import io.reactivex.Single

/**
 * Third-party data for a query: the cached answer while the query is the cached one (the query
 * holds the session id, so each session asks again), else fetched and cached with its query.
 */
@Suppress("UNUSED_PARAMETER")
internal class ThirdPartyDataProviderImpl(
    private val thirdPartyDataApi: ThirdPartyDataApi,
    sessionIdProvider: SessionIdProviderImpl,
    private val thirdPartyDataRepositoryAdapter: RepositoryAdapter<Pair<Map<String, String>, Map<String, List<String>>>>,
    private val networkErrorHandler: NetworkErrorHandler
) {

    /**
     * defer reads the cache when the Single is subscribed, not when it is built. Only one answer
     * is cached, under one key, so a new query replaces the cached one once it is fetched. Retries
     * run before the cache is written, so only a successful answer is stored.
     */
    fun thirdPartyData(query: Map<String, String>): Single<Map<String, List<String>>> = Single.defer {
        thirdPartyDataRepositoryAdapter.get(KEY_THIRD_PARTY_DATA)?.takeIf { it.first == query }
            ?.let { Single.just(it.second) }
            ?: thirdPartyDataApi.thirdPartyData(query)
                .compose(networkErrorHandler.retryWhenConnected())
                .doOnSuccess { thirdPartyDataRepositoryAdapter.store(KEY_THIRD_PARTY_DATA, query to it) }
    }

    companion object {
        private const val KEY_THIRD_PARTY_DATA = "thirdPartyData"
    }
}
