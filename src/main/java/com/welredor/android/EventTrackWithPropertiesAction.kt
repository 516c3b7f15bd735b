/*
 * Tracks a named event with properties by queuing the tracking call, so the tracker receives the
 * properties only when the queued function runs.
 */
package com.welredor.android

internal class EventTrackWithPropertiesAction(
    private val eventTracker: WelredorEventTracker,
    private val eventName: String,
    private val properties: EventProperties
) : () -> Unit {
    override fun invoke() {
        eventTracker.welredor.queueFunction { eventTracker.welredor.eventTrackerImpl.track(eventName, properties) }
    }
}
