package com.welredor.android

import com.welredor.android.engine.model.QueryState
import io.reactivex.functions.Function

/**
 * The query states of an engine emission, without its first part.
 */
internal object MetricQueryStateSecond : Function<Pair<String, Map<String, QueryState>>, Map<String, QueryState>> {
    /**
     * The first element of the pair is dropped, and the map is passed on unchanged.
     */
    override fun apply(t: Pair<String, Map<String, QueryState>>): Map<String, QueryState> = t.second
}
