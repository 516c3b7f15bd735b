package com.welredor.android

import arrow.core.Option
import com.welredor.android.common.Logger
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.internal.Method
import io.reactivex.Observable

/** Placeholder until triggers run: its callers compile against it. */
@Suppress("UNUSED_PARAMETER")
internal class TriggersProviderImpl(
    queryStates: Observable<Map<String, QueryState>>,
    configProvider: ConfigProvider,
    errorReporter: ErrorReporter,
    logger: Logger
) : TriggersProvider {
    private val closed = object : TriggerAction {
        override fun close() = Unit
    }

    override fun querySegments(callback: Method<List<Int>>): TriggerAction = closed
    override fun queryReactions(reaction: String, callback: Method<List<Int>>): TriggerAction = closed
    override fun <T : Any> triggerAction(queryId: Int, callback: Method<T>): TriggerAction = closed
    override fun triggerActionMap(queryId: Int, callback: Method<Map<String, Any>>): TriggerAction = closed

    fun querySegmentsObservable(): Observable<List<Int>> = Observable.empty()
    fun queryReactionsObservable(reaction: Option<String>): Observable<Map<String, List<Int>>> = Observable.empty()
}
