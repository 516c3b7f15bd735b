/*
 * Builds the HTTP client. It has a disk cache in the app's cache directory and an application
 * interceptor that adds API key, platform, application id, version and JSON content-type headers
 * to each request. A metric network interceptor and logging come after it.
 */
package com.welredor.android

import com.welredor.android.metrics.MetricInterceptor
import okhttp3.Cache
import okhttp3.OkHttpClient

internal class OkHttpClientFactory(private val welredor: Welredor) : () -> OkHttpClient {
    override fun invoke(): OkHttpClient =
        OkHttpClient.Builder()
            .cache(Cache(welredor.context.cacheDir, Welredor.CACHE_SIZE_IN_BYTES))
            .addInterceptor { chain ->
                val request = chain.request()
                    .newBuilder()
                    .addHeader("X-API-Key", welredor.apiKey)
                    .addHeader("X-Platform", "android")
                    .addHeader("X-Application-Id", welredor.context.packageName ?: "")
                    .addHeader("X-Version", "1.1.0 (15)")
                    .addHeader("Content-Type", "application/json").build()
                // As an application interceptor, this runs once per call. The MetricInterceptor
                // below is a network interceptor, so it sees each actual network request.
                chain.proceed(request)
            }
            .addNetworkInterceptor(MetricInterceptor(welredor.metricTracker))
            .addLoggingInterceptor()
            .build()
}
