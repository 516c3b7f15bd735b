package com.welredor.android.thirdparty

import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.SessionIdProviderImpl
import com.welredor.android.event.db.EventDao
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables

/**
 * The keys of the user's activity that third-party data is asked for: the session, and the domain
 * of the page shown when the latest event was stored; again with each new session or event.
 */
@Suppress("UNUSED_PARAMETER")
internal class ThirdPartyDataEventProcessorImpl(
    private val eventDao: EventDao,
    private val sessionIdProvider: SessionIdProviderImpl,
    private val clientContextProvider: ClientContextProvider,
    configProvider: ConfigProvider,
    private val errorReporter: ErrorReporter
) {

    /**
     * Keys are emitted once both the session id and the event count have a value, then on each
     * change of either. A new count only triggers a fresh read of the domain. Keys equal to the
     * last ones are not emitted again. After an error is reported the stream completes, and no
     * more keys come.
     */
    fun keys(): Observable<Map<String, String>> =
        Observables.combineLatest(sessionIdProvider.sessionIdObservable(), eventDao.countEvents().toObservable()) { session, _ ->
            mapOf(KEY_SESSION to session.second) + (clientContextProvider.domain()?.let { mapOf(KEY_DOMAIN to it) } ?: emptyMap())
        }
            .distinctUntilChanged()
            .doOnError { errorReporter.report("Error reading the keys for third-party data", it) }
            .onErrorResumeNext(Observable.empty())

    companion object {
        const val KEY_SESSION = "session_id"
        const val KEY_DOMAIN = "domain"
    }
}
