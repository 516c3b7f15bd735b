package uk.co.dorvifen.fabricmobile.devapp.services.web

import android.app.Application
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import uk.co.dorvifen.fabricmobile.devapp.services.downloading.IssueDownloadManager

/**
 * The app's Application. It holds the Volley request queue that the web services share and
 * starts the download engine.
 */
class FabricMobileBackend : Application() {

    companion object {
        val TAG = "Fabric." + FabricMobileBackend::class.java.simpleName

        /**
         * Set in onCreate, so it is null until the Application has been created; callers of
         * instance must handle null.
         */
        private var app: FabricMobileBackend? = null

        /**
         * Renamed so the property getter's JVM name doesn't clash with the getInstance function
         * below, which reads the same field.
         */
        @get:JvmName("instance")
        val instance: FabricMobileBackend?
            get() = app

        @JvmStatic
        fun getInstance(): FabricMobileBackend? = app
    }

    /**
     * Created on the first add. It is built from the application context, so the queue is not tied
     * to any activity.
     */
    private val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(applicationContext) }

    private var userNotificationsEnabled = true

    override fun onCreate() {
        super.onCreate()
        // Set before the download manager starts, so instance is already non-null for anything
        // that manager runs.
        app = this
        // The download engine listens for the covers' download buttons from the start.
        IssueDownloadManager.getInstance(this)
    }

    fun <T> addToRequestQueue(request: Request<T>, tag: String) {
        // Volley can cancel requests as a group by this tag.
        request.tag = tag
        requestQueue.add(request)
    }

    fun setUserNotificationsEnabled(enabled: Boolean) {
        userNotificationsEnabled = enabled
    }
}
