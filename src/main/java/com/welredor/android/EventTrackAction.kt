/*
 * Tracks a named event by queuing the tracking call on Welredor's function queue instead of
 * running it right away.
 */
package com.welredor.android

internal class EventTrackAction(
    private val eventTracker: WelredorEventTracker,
    private val eventName: String
) : () -> Unit {
    override fun invoke() {
        eventTracker.welredor.queueFunction { eventTracker.welredor.eventTrackerImpl.track(eventName) }
    }
}
