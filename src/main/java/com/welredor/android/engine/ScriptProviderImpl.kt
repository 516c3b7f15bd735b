package com.welredor.android.engine

import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.api.ScriptApi
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Observable

/**
 * The project's engine script. The cached script of the configured version is used as it is; for
 * another version the cached script (if any) runs until the new one is fetched and cached.
 */
internal class ScriptProviderImpl(
    private val projectId: String,
    private val scriptApi: ScriptApi,
    private val scriptRepositoryAdapter: RepositoryAdapter<String>,
    private val configProvider: ConfigProvider,
    private val networkErrorHandler: NetworkErrorHandler
) {

    /**
     * A repeated configuration of the same version fetches nothing. switchMap drops an unfinished
     * fetch of the old version when a new version comes.
     */
    fun script(): Observable<String> = configProvider.configuration
        .map { it.scriptVersion }
        .distinctUntilChanged()
        .switchMap { version ->
            val cached = scriptRepositoryAdapter.get(KEY_SCRIPT)
            // The cached script is used as it is only when both it and its stored version exist
            // and the version matches.
            if (cached != null && scriptRepositoryAdapter.get(KEY_SCRIPT_VERSION) == version.toString()) {
                Observable.just(cached)
            } else {
                val fetched = scriptApi.script(projectId, version)
                    .compose(networkErrorHandler.retryWhenConnected())
                    .doOnSuccess {
                        // The script is stored before its version. If storing stops in between,
                        // the old version stays recorded, and the next start fetches again.
                        scriptRepositoryAdapter.store(KEY_SCRIPT, it)
                        scriptRepositoryAdapter.store(KEY_SCRIPT_VERSION, version.toString())
                    }
                    .toObservable()
                // The cached script of another version runs until the fetch succeeds. The final
                // distinctUntilChanged keeps identical text from rerunning the engine.
                if (cached != null) fetched.startWith(cached) else fetched
            }
        }
        .distinctUntilChanged()

    companion object {
        private const val KEY_SCRIPT = "script"
        private const val KEY_SCRIPT_VERSION = "scriptVersion"
    }
}
