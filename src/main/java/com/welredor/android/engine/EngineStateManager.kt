/*
 * run() starts the event fetch and, in parallel, a chain that first re-emits the cached query
 * states of the current user and then evaluates the script whenever its inputs change. Each
 * evaluation reads events and segment context, builds a JSON input, runs the script in a fresh
 * Rhino context and parses its JSON output back into query states. A result that differs from the
 * previous one is stored under one repository key and pushed into the shared BehaviorSubject that
 * queryStatesObservable exposes.
 */
package com.welredor.android.engine

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.welredor.android.common.Logger
import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.EventFetcher
import com.welredor.android.event.EventProcessor
import com.welredor.android.event.LatestEventTimeRepositoryImpl
import com.welredor.android.event.SegmentEventProcessorImpl
import com.welredor.android.event.SessionIdProviderImpl
import com.welredor.android.event.db.EventDao
import com.welredor.android.identify.AliasProvider
import com.welredor.android.identify.DefaultAliasProvider
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.identify.db.model.AliasEntity
import com.welredor.android.lookalike.LookalikeDataProviderImpl
import com.welredor.android.lookalike.api.model.LookalikeData
import com.welredor.android.metrics.MetricTracker
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.thirdparty.ThirdPartyDataEventProcessorImpl
import com.welredor.android.thirdparty.ThirdPartyDataProcessorImpl
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject

/**
 * Runs the project's script (JavaScript, run by Rhino) over the user's events each time they, the
 * script, the aliases, the lookalike models or the third-party data change, and emits the user id
 * with the query states that it answers, which are cached: at the start the cached states of the
 * same user are emitted before the script runs.
 *
 * The script defines `queryStates(input)`. Its input holds user_id, session_id, visit_id, now (ms),
 * page, session_timeout_in_seconds, events (see EventProcessor), aliases (tag to identity),
 * lookalike_models (id, data_preference, weights) and third_party_data (attribute to values). It
 * returns an object of query id to QueryState (type, reaction, value).
 */
@Suppress("UNUSED_PARAMETER", "LongParameterList")
internal class EngineStateManager(
    moshi: Moshi,
    private val queryStatesSubject: BehaviorSubject<Pair<String, Map<String, QueryState>>>,
    private val sessionIdProvider: SessionIdProviderImpl,
    private val scriptProvider: ScriptProviderImpl,
    configProvider: ConfigProvider,
    private val eventFetcher: EventFetcher,
    private val eventProcessor: EventProcessor,
    private val segmentEventProcessor: SegmentEventProcessorImpl,
    private val lookalikeProvider: LookalikeDataProviderImpl,
    private val thirdPartyDataProcessor: ThirdPartyDataProcessorImpl,
    thirdPartyDataEventProcessor: ThirdPartyDataEventProcessorImpl,
    private val eventDao: EventDao,
    private val aliasDao: AliasDao,
    private val aliasProviders: List<AliasProvider>,
    private val defaultAliasProvider: DefaultAliasProvider,
    private val queryStatesAdapter: RepositoryAdapter<Pair<String, Map<String, QueryState>>>,
    latestEventTimeRepository: LatestEventTimeRepositoryImpl,
    networkConnectivityProvider: NetworkConnectivityProvider,
    metricTracker: MetricTracker,
    private val errorReporter: ErrorReporter,
    private val logger: Logger,
    private val engineTracker: EngineTracker?
) {
    /**
     * Exposed as a plain Observable so callers cannot push into the subject; a new subscriber gets
     * its latest pair right away.
     */
    val queryStatesObservable: Observable<Pair<String, Map<String, QueryState>>> = queryStatesSubject

    /**
     * Untyped values let the script's input map, with its nested lists and maps, serialize by
     * runtime type.
     */
    private val inputAdapter = moshi.adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )
    private val statesAdapter = moshi.adapter<Map<String, QueryState>>(
        Types.newParameterizedType(Map::class.java, String::class.java, QueryState::class.java)
    )

    /**
     * One run's snapshot of the slower-changing inputs; events are reread inside run(), so the
     * event count only serves as a trigger.
     */
    private class Inputs(
        val script: String,
        val lookalikeData: LookalikeData,
        val thirdPartyData: Map<String, List<String>>,
        val aliases: List<AliasEntity>
    )

    /**
     * Both halves run concurrently, and the Completable ends only when both do; cached states are
     * emitted before the first script run subscribes.
     */
    fun run(): Completable = Completable.mergeArray(
        emitCachedStates().andThen(runScript()),
        eventFetcher.fetch()
    )

    private fun emitCachedStates(): Completable = sessionIdProvider.session()
        .flatMapMaybe { (userId, _) ->
            Maybe.fromCallable<Pair<String, Map<String, QueryState>>> {
                // Cached states saved for another user are dropped, so a user switch never shows
                // the previous user's states; a missing cache or a read error just completes
                // empty.
                queryStatesAdapter.get(KEY_QUERY_STATES)?.takeIf { it.first == userId }
            }
        }
        .doOnSuccess { queryStatesSubject.onNext(it) }
        .ignoreElement()
        .onErrorComplete()

    /**
     * combineLatest waits until each source has emitted once. Lookalike and third-party data start
     * with empty values so they never delay the first run, while a script stream that fails before
     * any script arrives completes empty and no run happens. The LATEST strategy with concurrency
     * 1 runs one evaluation at a time and keeps only the newest pending inputs.
     */
    private fun runScript(): Completable = Observables.combineLatest(
        scriptProvider.script()
            .doOnError { errorReporter.report("Error fetching the engine's script", it) }
            .onErrorResumeNext(Observable.empty()),
        lookalikeProvider.lookalikeData().startWith(NO_MODELS),
        thirdPartyDataProcessor.thirdPartyData().startWith(emptyMap<String, List<String>>()),
        eventDao.countEvents().toObservable(),
        aliasDao.aliases().toObservable()
    ) { script, lookalikeData, thirdPartyData, _, aliases -> Inputs(script, lookalikeData, thirdPartyData, aliases) }
        .toFlowable(BackpressureStrategy.LATEST)
        .concatMapMaybe({ run(it) }, 1)
        .distinctUntilChanged()
        .doOnNext {
            logger.v("Query states: $it")
            // Stored before it is emitted, so the cache is never older than what subscribers saw;
            // distinctUntilChanged above skips storing an unchanged result.
            queryStatesAdapter.store(KEY_QUERY_STATES, it)
            queryStatesSubject.onNext(it)
        }
        .ignoreElements()

    /**
     * A failure in the events, the context or the script is reported and turned into an empty
     * result, so the combined stream keeps going and the previous states stay in place.
     */
    private fun run(inputs: Inputs): Maybe<Pair<String, Map<String, QueryState>>> =
        eventProcessor.events()
            .zipWith(segmentEventProcessor.context()) { events, context -> events to context }
            .observeOn(Schedulers.io())
            .map { (events, context) ->
                val start = System.currentTimeMillis()
                // In Kotlin's map plus, the right side wins, so these named keys override any
                // context key of the same name.
                val input = context + mapOf(
                    "user_id" to events.userId,
                    "session_id" to events.sessionId,
                    "visit_id" to events.visitId,
                    "now" to start,
                    "events" to events.events,
                    "aliases" to aliases(inputs.aliases),
                    "lookalike_models" to inputs.lookalikeData.models.map {
                        mapOf("id" to it.id, "data_preference" to it.dataPreference, "weights" to it.weights)
                    },
                    "third_party_data" to inputs.thirdPartyData
                )
                // When the script returns null, it is stringified to JSON null and parsed to null,
                // and !! turns that into an exception, so it counts as a failure.
                val result = runCatching { statesAdapter.fromJson(evaluate(inputs.script, inputAdapter.toJson(input)))!! }
                // The tracker is told of any failure before getOrThrow rethrows it to the error
                // handling below.
                engineTracker?.engineRun(System.currentTimeMillis() - start, events.events.size, result.exceptionOrNull())
                events.userId to result.getOrThrow()
            }
            .toMaybe()
            .doOnError { errorReporter.report("Error running the engine's script", it) }
            .onErrorComplete()

    /** The stored aliases' identities, with those that the providers hold now over them. */
    private fun aliases(stored: List<AliasEntity>): Map<String, String?> =
        stored.associate { it.tag to it.identity } +
            (aliasProviders + defaultAliasProvider).mapNotNull { provider -> provider.getIdentity().orNull()?.let { provider.tag to it } }

    /**
     * Each call enters a Rhino context on the calling thread and builds a new scope, so no script
     * state carries over between runs; exit in finally releases the context even when the script
     * throws.
     */
    private fun evaluate(script: String, input: String): String {
        val context = Context.enter()
        try {
            // Interpreted: Android cannot load the classes that compiled mode makes
            context.optimizationLevel = -1
            // Parses the script at the ES6 language level rather than Rhino's default.
            context.languageVersion = Context.VERSION_ES6
            // Standard objects without Rhino's Java-access bridges, so the script cannot reach JVM
            // classes through them.
            val scope = context.initSafeStandardObjects()
            context.evaluateString(scope, script, "script.js", 1, null)
            // The input goes in as a string and is parsed inside the script, so no Java objects
            // are exposed to it.
            ScriptableObject.putProperty(scope, "input", input)
            return Context.toString(context.evaluateString(scope, "JSON.stringify(queryStates(JSON.parse(input)))", "engine", 1, null))
        } finally {
            Context.exit()
        }
    }

    companion object {
        private const val KEY_QUERY_STATES = "queryStates"
        private val NO_MODELS = LookalikeData(emptyList())
    }
}
