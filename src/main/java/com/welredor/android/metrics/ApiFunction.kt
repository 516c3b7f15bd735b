package com.welredor.android.metrics

/** The SDK's public calls, as metrics count them. */
enum class ApiFunction {
    /**
     * Entry names are stored as metric names, so renaming an entry changes the reported data.
     */
    SET_IDENTITY,
    SET_IDENTITIES,
    SET_TITLE,
    SET_URL,
    SET_REFERRER,
    CLOSE,
    CLOSE_TRIGGER,
    QUERY_SEGMENTS,
    QUERY_REACTIONS,
    TRIGGER_ACTION,
    TRIGGER_ACTION_MAP
}
