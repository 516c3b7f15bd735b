package com.welredor.android.config

import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.config.api.ConfigApi
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/**
 * Serves the project's configuration from the cache, then fetches it from the CDN (retrying when
 * the network comes back) and caches the new one. All subscribers share one fetch.
 */
internal class ConfigProviderImpl(
    private val projectId: String,
    private val configApi: ConfigApi,
    private val configAdapter: RepositoryAdapter<SdkConfiguration>,
    private val networkErrorHandler: NetworkErrorHandler
) : ConfigProvider {

    /**
     * When nothing is cached the Maybe is empty and only the fetched configuration comes. Concat
     * starts the fetch only after the cache read ends. replay(1) gives a late subscriber the
     * latest configuration at once; once the last subscriber leaves, the next one reads the cache
     * and fetches again.
     */
    override val configuration: Observable<SdkConfiguration> = Observable
        .concat(
            Maybe.fromCallable<SdkConfiguration> { configAdapter.get(KEY_CONFIGURATION) }.toObservable(),
            configApi.configuration(projectId)
                .compose(networkErrorHandler.retryWhenConnected())
                .doOnSuccess { configAdapter.store(KEY_CONFIGURATION, it) }
                .toObservable()
        )
        .subscribeOn(Schedulers.io())
        .replay(1)
        .refCount()

    companion object {
        // Renaming this key drops the cached configuration held by existing installs.
        private const val KEY_CONFIGURATION = "configuration"
    }
}
