/*
 * Sends stored metrics to the API in batches whose size comes from the configuration. It deletes a
 * batch only after the request completes. A new batch size restarts the query. A failed batch is
 * logged and left in the store.
 */
package com.welredor.android.metrics

import com.welredor.android.common.Logger
import com.welredor.android.common.log
import com.welredor.android.config.ConfigProvider
import com.welredor.android.metrics.api.MetricApi
import com.welredor.android.metrics.api.model.MetricBody
import com.welredor.android.metrics.api.model.MetricsBody
import com.welredor.android.metrics.db.MetricDao
import com.welredor.android.metrics.db.model.MetricEntity
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Completable

/**
 * Sends the stored metrics in batches of the configured size and deletes each batch once sent.
 * Without enableMetricTimeInfo, the metrics go without their date and time.
 */
internal class MetricPublisher(
    private val metricApi: MetricApi,
    private val metricDao: MetricDao,
    private val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger,
    private val configProvider: ConfigProvider,
    private val enableMetricTimeInfo: Boolean
) {
    /**
     * distinctUntilChanged keeps other configuration changes from restarting the query, and
     * switchMapCompletable drops the query of the old size. concatMapCompletable sends one batch
     * at a time, in the order the store emits them.
     */
    internal fun publish(): Completable = configProvider.configuration
        .map { it.metricBatchSize }
        .distinctUntilChanged()
        .switchMapCompletable { batchSize ->
            metricDao.unpublishedMetrics(batchSize)
                .filter { it.isNotEmpty() }
                .log(logger, "Attempting to publish metrics")
                .concatMapCompletable { publishBatch(it) }
        }

    /**
     * The Completable is turned into a Single so that retryWhenConnected, composed onto a Single,
     * can apply. The delete runs only on completion, so a batch that fails stays stored.
     */
    private fun publishBatch(metrics: List<MetricEntity>): Completable =
        metricApi.publishMetrics(MetricsBody(metrics.map { it.toBody() }))
            .toSingleDefault(true)
            .compose(networkErrorHandler.retryWhenConnected())
            .ignoreElement()
            .doOnComplete { metricDao.deleteMetrics(metrics.map { it.id }) }
            // The batch stays stored and goes with the next one
            .doOnError { logger.e("Unable to publish metrics", it) }
            .onErrorComplete()

    /**
     * Leaves out the time when enableMetricTimeInfo is false; the other fields go as stored.
     */
    private fun MetricEntity.toBody() = MetricBody(
        name = name,
        durationInMs = durationInMs,
        time = if (enableMetricTimeInfo) time else null,
        userId = userId,
        domain = domain
    )
}
