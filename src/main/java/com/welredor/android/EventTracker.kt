/*
 * The public way to record a named event, with or without properties.
 */
package com.welredor.android

interface EventTracker {
    fun track(name: String)
    fun track(name: String, properties: EventProperties)
}
