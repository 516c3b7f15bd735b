package com.welredor.android

/**
 * The tracker that eventTracker() hands out: each call waits in the queue until the SDK has
 * started, then goes to the internal tracker.
 */
class WelredorEventTracker internal constructor(internal val welredor: Welredor) : EventTracker {

    /**
     * Builds the action and runs it straight away. The action waits until the SDK has started.
     */
    override fun track(name: String) = EventTrackAction(this, name)()

    override fun track(name: String, properties: EventProperties) =
        EventTrackWithPropertiesAction(this, name, properties)()
}
