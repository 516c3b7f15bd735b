/*
 * Every query derives from the single queryStates stream, whose keys are query ids as strings.
 * Each public method maps that stream to its own deduplicated observable and passes it to
 * subscribe. subscribe moves delivery to the main thread and wraps the subscription in a
 * TriggerAction.
 */
package com.welredor.android

import android.os.Handler
import android.os.Looper
import arrow.core.Option
import arrow.core.Some
import com.welredor.android.common.Logger
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.internal.Method
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/**
 * Reads segments, reactions and actions from the engine's query states. Each query calls back on
 * the main thread with the current value, then with each change, until its action is closed; a
 * callback that throws is reported and keeps its query.
 */
@Suppress("UNUSED_PARAMETER")
internal class TriggersProviderImpl(
    private val queryStates: Observable<Map<String, QueryState>>,
    configProvider: ConfigProvider,
    private val errorReporter: ErrorReporter,
    private val logger: Logger
) : TriggersProvider {

    /**
     * A scheduler whose executor posts each task to the main looper, creating a new Handler for
     * each task.
     */
    private val mainThread = Schedulers.from { Handler(Looper.getMainLooper()).post(it) }

    override fun querySegments(callback: Method<List<Int>>): TriggerAction =
        subscribe("segments", querySegmentsObservable(), callback)

    override fun queryReactions(reaction: String, callback: Method<List<Int>>): TriggerAction =
        subscribe("reaction $reaction", queryReactionsObservable(Some(reaction)).map { it[reaction].orEmpty() }, callback)

    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> triggerAction(queryId: Int, callback: Method<T>): TriggerAction =
        subscribe("action $queryId", actionObservable(queryId).map { it as T }, callback)

    @Suppress("UNCHECKED_CAST")
    override fun triggerActionMap(queryId: Int, callback: Method<Map<String, Any>>): TriggerAction =
        subscribe("action $queryId", actionObservable(queryId).filter { it is Map<*, *> }.map { it as Map<String, Any> }, callback)

    /** The ids of the segments that the user is in, in order. */
    fun querySegmentsObservable(): Observable<List<Int>> = queryStates
        .map { states -> states.active(QueryState.SEGMENT).map { it.key.toInt() }.sorted() }
        .distinctUntilChanged()

    /** For each reaction (or only the given one), the ids of its queries that apply now. */
    fun queryReactionsObservable(reaction: Option<String>): Observable<Map<String, List<Int>>> = queryStates
        .map { states ->
            states.entries.filter { it.value.type == QueryState.REACTION && it.value.reaction != null }
                .filter { entry -> reaction.fold({ true }, { it == entry.value.reaction }) }
                .groupBy({ it.value.reaction!! }, { it })
                .mapValues { (_, queries) -> queries.filter { it.value.value == true }.map { it.key.toInt() }.sorted() }
        }
        .distinctUntilChanged()

    /**
     * Emits only when the query's state exists and has a non-null value; the filter guarantees
     * that getValue finds the key and that !! holds. For example, states {"7": true, true again}
     * emit true once for id 7.
     */
    private fun actionObservable(queryId: Int): Observable<Any> = queryStates
        .filter { states -> states[queryId.toString()]?.value != null }
        .map { states -> states.getValue(queryId.toString()).value!! }
        .distinctUntilChanged()

    /**
     * Only a value equal to Boolean true counts as active; null, false or any other value leaves
     * the query out.
     */
    private fun Map<String, QueryState>.active(type: String) = entries.filter { it.value.type == type && it.value.value == true }

    private fun <T> subscribe(query: String, values: Observable<T>, callback: Method<T>): TriggerAction {
        val disposable = values
            .observeOn(mainThread)
            .subscribe({ value ->
                logger.v("Trigger $query: $value")
                // Without this catch, RxJava's lambda observer would dispose the subscription and
                // route the exception to onError, which would end the query after a single
                // throwing callback.
                try {
                    callback.invoke(value)
                } catch (e: Exception) {
                    errorReporter.report("Error in the callback of $query", e)
                }
            }, { errorReporter.report("Error in $query", it) })
        return object : TriggerAction {
            // Disposing is idempotent, so calling close twice has no further effect.
            override fun close() = disposable.dispose()
        }
    }
}
