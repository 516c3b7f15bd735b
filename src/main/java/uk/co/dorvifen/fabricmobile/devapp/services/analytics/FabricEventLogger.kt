package uk.co.dorvifen.fabricmobile.devapp.services.analytics

import android.content.Context
import android.util.Log

/**
 * The app's analytics wrapper. The analytics service behind it cannot be had here, so this is a
 * plain stand-in: it logs and keeps the screen views and actions it is given, nothing more.
 */
class FabricEventLogger private constructor() {

    /** One logged action, as the callers give it. */
    data class Action(
        val category: String,
        val event: String,
        val label: String?,
        val index: Long?,
        val dimensions: Map<Int, String?>?
    )

    /**
     * Items are added under this object's lock. Read the lists under the same lock to see them
     * whole.
     */
    val screenViews = mutableListOf<String>()
    val actions = mutableListOf<Action>()

    fun logScreenView(screenName: String) {
        Log.i(TAG, "Screen view: $screenName")
        synchronized(this) { screenViews.add(screenName) }
    }

    fun logAction(
        withCategory: String,
        withEvent: String,
        withLabel: String?,
        withIndex: Long? = null,
        withDimensions: Map<Int, String?>? = null
    ) {
        Log.i(TAG, "Action: $withCategory / $withEvent / $withLabel")
        synchronized(this) { actions.add(Action(withCategory, withEvent, withLabel, withIndex, withDimensions)) }
    }

    companion object {
        val TAG = "Fabric." + FabricEventLogger::class.java.simpleName

        private var instance: FabricEventLogger? = null

        /**
         * There is one logger per process. The context is neither used nor kept.
         */
        @Synchronized
        fun getInstance(context: Context): FabricEventLogger {
            return instance ?: FabricEventLogger().also { instance = it }
        }
    }
}
