package com.welredor.android.thirdparty

import com.welredor.android.common.Logger
import com.welredor.android.config.ConfigProvider
import com.welredor.android.identify.db.AliasDao
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables

/**
 * The third-party data on the user that the engine reads (attribute to values): none while the
 * configuration leaves it off, else asked for the user's aliases (tag to identity) with the keys of
 * the user's activity each time they change. A failed request keeps the data there was.
 */
internal class ThirdPartyDataProcessorImpl(
    private val configProvider: ConfigProvider,
    private val thirdPartyDataProvider: ThirdPartyDataProviderImpl,
    private val thirdPartyDataEventProcessor: ThirdPartyDataEventProcessorImpl,
    private val aliasDao: AliasDao,
    private val logger: Logger
) {

    /**
     * The flag is read from each configuration, but only a change of it restarts the stream.
     * switchMap then drops the previous inner stream.
     */
    fun thirdPartyData(): Observable<Map<String, List<String>>> = configProvider.configuration
        .map { it.thirdPartyData }
        .distinctUntilChanged()
        .switchMap { enabled ->
            if (!enabled) {
                // When the flag is off, one empty map is emitted.
                Observable.just(emptyMap())
            } else {
                // Alias tags and activity keys share one query map. Where a tag equals a key name,
                // the key's value wins, and a missing identity is sent as an empty string.
                // switchMapMaybe drops a request still running when the query changes. A failed
                // request emits nothing, so the last data stays.
                Observables.combineLatest(
                    aliasDao.aliases().toObservable().map { aliases -> aliases.associate { it.tag to it.identity.orEmpty() } },
                    thirdPartyDataEventProcessor.keys()
                ) { aliases, keys -> aliases + keys }
                    .distinctUntilChanged()
                    .switchMapMaybe { query ->
                        thirdPartyDataProvider.thirdPartyData(query)
                            .doOnSuccess { logger.v("Third-party data: $it") }
                            .doOnError { logger.w("Unable to fetch third-party data", it) }
                            .toMaybe()
                            .onErrorComplete()
                    }
            }
        }
        .distinctUntilChanged()
}
