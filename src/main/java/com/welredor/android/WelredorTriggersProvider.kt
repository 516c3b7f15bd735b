/*
 * Public trigger queries that delegate to welredor's triggersProviderImpl. Each of the four
 * methods records the call under its own ApiFunction through metricTracker.trackApiCall. Inside
 * that block it wraps the implementation call in welredor.WrappedTriggerAction. The returned
 * TriggerAction is whatever trackApiCall yields.
 */
package com.welredor.android

import com.welredor.android.internal.Method
import com.welredor.android.metrics.ApiFunction

/**
 * The internal constructor means only code in this module can create an instance.
 */
class WelredorTriggersProvider internal constructor(private val welredor: Welredor) : TriggersProvider {

    override fun querySegments(callback: Method<List<Int>>): TriggerAction =
        welredor.metricTracker.trackApiCall(ApiFunction.QUERY_SEGMENTS) {
            welredor.WrappedTriggerAction {
                welredor.triggersProviderImpl.querySegments(callback)
            }
        }

    override fun queryReactions(reaction: String, callback: Method<List<Int>>): TriggerAction =
        welredor.metricTracker.trackApiCall(ApiFunction.QUERY_REACTIONS) {
            welredor.WrappedTriggerAction {
                welredor.triggersProviderImpl.queryReactions(reaction, callback)
            }
        }

    /**
     * T is only forwarded to triggersProviderImpl.triggerAction, together with queryId and
     * callback.
     */
    override fun <T : Any> triggerAction(queryId: Int, callback: Method<T>): TriggerAction =
        welredor.metricTracker.trackApiCall(ApiFunction.TRIGGER_ACTION) {
            welredor.WrappedTriggerAction {
                welredor.triggersProviderImpl.triggerAction(queryId, callback)
            }
        }

    override fun triggerActionMap(queryId: Int, callback: Method<Map<String, Any>>): TriggerAction =
        welredor.metricTracker.trackApiCall(ApiFunction.TRIGGER_ACTION_MAP) {
            welredor.WrappedTriggerAction {
                welredor.triggersProviderImpl.triggerActionMap(queryId, callback)
            }
        }
}
