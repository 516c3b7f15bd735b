package com.welredor.android.metrics

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Counts each HTTP request that goes to the network, and those that fail.
 */
internal class MetricInterceptor(private val metricTracker: MetricTracker) : Interceptor {
    /**
     * An IOException counts as a failure and is rethrown. A response with code 400 or above counts
     * as a failure too.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = try {
            chain.proceed(chain.request())
        } catch (e: IOException) {
            metricTracker.trackNetworkRequest(failed = true)
            throw e
        }
        metricTracker.trackNetworkRequest(failed = response.code >= 400)
        return response
    }
}
