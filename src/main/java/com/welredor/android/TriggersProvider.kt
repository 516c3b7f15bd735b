/*
 * Lets the app follow segments, reactions and query actions. Each call returns a TriggerAction
 * whose close ends that query's callbacks.
 */
package com.welredor.android

import com.welredor.android.internal.Method

interface TriggersProvider {
    fun querySegments(callback: Method<List<Int>>): TriggerAction
    fun queryReactions(reaction: String, callback: Method<List<Int>>): TriggerAction
    fun <T : Any> triggerAction(queryId: Int, callback: Method<T>): TriggerAction
    fun triggerActionMap(queryId: Int, callback: Method<Map<String, Any>>): TriggerAction
}
