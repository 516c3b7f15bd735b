/*
 * Builds a MetricTrackerImpl from Welredor's shared state. It maps query states through
 * MetricQueryStateSecond and reads config through a fresh ConfigProviderFactory. It uses the event
 * and metric DAOs from the database, and it gets its random values from MetricRandomValue and its
 * dates from MetricDateProvider.
 */
package com.welredor.android

import com.welredor.android.metrics.MetricTrackerImpl
import com.squareup.moshi.Types

internal class MetricTrackerFactory(private val welredor: Welredor) : () -> MetricTrackerImpl {
    /**
     * The repository adapter works on Pair<String, Integer> values. That type is built with
     * Moshi's Types.newParameterizedType so the adapter lookup keeps the generic arguments.
     */
    override fun invoke(): MetricTrackerImpl =
        MetricTrackerImpl(
            queryStates = welredor.queryStatesSubject.map(MetricQueryStateSecond),
            configProvider = MetricConfigProvider(
                ConfigProviderFactory(welredor)
            ),
            userIdProvider = welredor.userIdStorage,
            repositoryAdapter = welredor.repositoryAdapterFactory
                .adapter(Types.newParameterizedType(Pair::class.java, String::class.java, Integer::class.java)),
            eventRepository = welredor.database.eventDao(),
            metricRepository = welredor.database.metricDao(),
            clientContextProvider = welredor.clientContextProvider,
            errorReporter = welredor.errorReporter,
            logger = welredor.logger,
            metricUpdater = welredor.metricUpdater,
            generateRandomValue = MetricRandomValue,
            dateProvider = MetricDateProvider
        )
}
