package uk.co.dorvifen.fabricmobile.devapp.services.analytics

import android.content.Context
import android.util.Log
import java.util.Collections
import java.util.WeakHashMap

/**
 * Stand-in for the app's analytics wrapper, whose analytics service cannot be had here. It keeps
 * the screen views and actions that the app logs, in order, one logger per application.
 */
class FabricEventLogger private constructor() {

    /** One logged event; a screen view has the category "Screen view" and the screen as its event. */
    data class Event(
        val category: String,
        val event: String,
        val label: String?,
        val index: Long?,
        val dimensions: Map<Int, String?>?
    )

    val events: MutableList<Event> = Collections.synchronizedList(mutableListOf<Event>())

    fun logScreenView(screenName: String) {
        record(Event(SCREEN_VIEW, screenName, null, null, null))
    }

    fun logAction(
        withCategory: String,
        withEvent: String,
        withLabel: String?,
        withIndex: Long? = null,
        withDimensions: Map<Int, String?>? = null
    ) {
        record(Event(withCategory, withEvent, withLabel, withIndex, withDimensions))
    }

    private fun record(event: Event) {
        Log.i(TAG, event.toString())
        events.add(event)
    }

    companion object {
        val TAG = "Fabric." + FabricEventLogger::class.java.simpleName
        const val SCREEN_VIEW = "Screen view"

        private val loggers = WeakHashMap<Context, FabricEventLogger>()

        @JvmStatic
        fun getInstance(context: Context): FabricEventLogger = synchronized(loggers) {
            loggers.getOrPut(context.applicationContext) { FabricEventLogger() }
        }
    }
}
