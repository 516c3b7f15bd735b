package com.welredor.android.engine.model

import com.squareup.moshi.JsonClass

/**
 * The state of one of the script's queries, keyed by the query's id. A segment's value is whether
 * the user is in it; a reaction's (named by reaction) whether it applies now; an action's value is
 * what the script hands to the app (a number, text, list or map), or null while it has none.
 */
@JsonClass(generateAdapter = true)
internal data class QueryState(
    val type: String,
    val reaction: String? = null,
    val value: Any? = null
) {
    companion object {
        /**
         * These must match the type strings that the script returns.
         */
        const val SEGMENT = "segment"
        const val REACTION = "reaction"
        const val ACTION = "action"
    }
}
