/*
 * Retrofit call that posts a MetricsBody to the metrics path; the Completable only signals success
 * or failure.
 */
package com.welredor.android.metrics.api

import com.welredor.android.metrics.api.model.MetricsBody
import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.POST

internal interface MetricApi {
    @POST("metrics")
    fun publishMetrics(@Body body: MetricsBody): Completable
}
