package com.welredor.android

/** A running query or trigger; close stops its callbacks. */
interface TriggerAction {
    /**
     * Stops further callbacks. A second close does nothing more.
     */
    fun close()
}
