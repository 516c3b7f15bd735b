/*
 * Maps the enabled flag to the Completable that starts or skips the SDK's background work. When it
 * is true, one merged Completable registers alias providers and runs the engine, event tracking,
 * publishing and purging, alias publishing, error and metric work, and reaction and segment
 * listeners. When it is false, it only registers a null alias storage.
 */
package com.welredor.android

import com.welredor.android.engine.EngineStateManager
import com.welredor.android.errorreporting.ErrorPublisher
import com.welredor.android.event.EventPublisher
import com.welredor.android.event.EventPurger
import com.welredor.android.identify.AliasPropertiesPublisher
import com.welredor.android.identify.AliasPublisher

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function

internal class InitializeStep(
    private val welredor: Welredor,
    private val engine: EngineStateManager,
    private val eventPublisher: EventPublisher,
    private val eventPurger: EventPurger,
    private val aliasPublisher: AliasPublisher,
    private val aliasPropertiesPublisher: AliasPropertiesPublisher,
    private val errorPublisher: ErrorPublisher
) : Function<Boolean, CompletableSource> {

    override fun apply(enabled: Boolean): CompletableSource =
        if (enabled) {
            // mergeArray subscribes to every source at once, so they run concurrently rather than
            // in list order, and completeQueue runs alongside them rather than after them. The
            // merge completes only when all sources complete, and an error from any source ends
            // the merge and disposes the rest.
            Completable.mergeArray(
                Completable.fromCallable { welredor.registerAliasProviders(welredor.aliasStorage) },
                engine.run(),
                welredor.eventTrackerImpl.tracking(),
                eventPublisher.publishEvents(),
                eventPurger.monitor(),
                aliasPublisher.publish(),
                aliasPropertiesPublisher.publish(),
                welredor.reportAndCompleteIfError(errorPublisher.publish(),
                    "Stop ErrorPublisher in main reactive loop"),
                welredor.reportAndCompleteIfError(welredor.metricTracker.track(),
                    "Stop MetricTracker in main reactive loop"),
                welredor.reportAndCompleteIfError(welredor.metricPublisher.publish(),
                    "Stop MetricPublisher in main reactive loop"),
                welredor.listenForReactionChanges(),
                welredor.listenForSegmentChanges(),
                Completable.fromAction { welredor.completeQueue() }
            )
        } else {
            // Disabled path: passes null to registerAliasProviders and starts no other work.
            Completable.fromCallable { welredor.registerAliasProviders(null) }
        }
}
