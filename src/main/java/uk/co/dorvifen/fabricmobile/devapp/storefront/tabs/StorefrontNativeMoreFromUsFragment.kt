/*
 * Shows a grid of app cards built from a remote JSON feed, marking which apps are already
 * installed. onCreate registers a receiver for "onFeedRefresh" and "refreshWebViews", and both
 * actions call refreshContent. onCreateView fixes the column count, and onViewCreated starts the
 * first load. refreshContent shows a loading overlay and, after a short delay, fetches the feed
 * through WebServiceController. A non-null array goes to onData, which turns each complete entry
 * into a MoreFromUsApp and installs a fresh layout manager and adapter, and then the overlay fades
 * out.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.tabs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.MoreFromUsApp
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.managers.getStringOrNull
import uk.co.dorvifen.fabricmobile.devapp.services.web.VolleyWebService
import uk.co.dorvifen.fabricmobile.devapp.services.web.WebServiceController
import uk.co.dorvifen.fabricmobile.devapp.storefront.adapters.MoreFromUsRecyclerAdapter

class StorefrontNativeMoreFromUsFragment : StorefrontFragment() {

    /** Broadcast receiver that listens for intents and handles them here. */
    private lateinit var broadcastReceiver: BroadcastReceiver
    /**
     * One web service instance serves every fetch this fragment makes.
     */
    internal val service: VolleyWebService = VolleyWebService()
    /**
     * Replaced in onCreateView before any load runs, so onData always lays out with the computed
     * span.
     */
    private var spanSize = 2

    /**
     * Registers for feed and web view refresh broadcasts when created, until destroyed.
     *
     * @param savedInstanceState Bundle?
     */
    @Suppress("EXPERIMENTAL_UNSIGNED_LITERALS")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                context?.let {
                    intent?.let {
                        when (intent.action) {
                            "onFeedRefresh" -> refreshContent()
                            "refreshWebViews" -> refreshContent()
                        }
                    }
                }
            }
        }

        // Register to receive message events.
        for (action in listOf<String>("onFeedRefresh", "refreshWebViews")) {
            LocalBroadcastManager.getInstance(activity!!.applicationContext).registerReceiver(broadcastReceiver, IntentFilter(action))
        }
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(activity!!.applicationContext).unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }

    /**
     * @param inflater LayoutInflater
     * @param container ViewGroup?
     * @param savedInstanceState Bundle?
     */
    @Suppress("EXPERIMENTAL_UNSIGNED_LITERALS")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Computed here, before onViewCreated triggers the first load, so the grid in onData uses
        // the current configuration.
        this.spanSize = calculateMaximumSpan()
        return inflater.inflate(R.layout.fragment_storefront_native_more_from_us, container, false)
    }

    /**
     * Perform tasks after view created.
     * @see StorefrontFragment
     *
     * @param view View
     * @param savedInstanceState Bundle?
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // First load when the view appears; later loads come only from the two broadcasts.
        refreshContent()
    }

    /**
     * Create the More From Us cards from json.
     * @param jsonArray The JSONArray with More From Us info to use.
     */
    @Suppress("EXPERIMENTAL_UNSIGNED_LITERALS")
    internal fun onData(jsonArray: JSONArray?) {
        // Stays empty for a null or empty array, and an adapter with no cards is still installed.
        val appList: MutableList<MoreFromUsApp> = mutableListOf()
        // Null when the fragment has no context, in which case every app is reported as not
        // installed.
        val pm: PackageManager? = context?.packageManager
        if (jsonArray != null && jsonArray.length() > 0) {
            // Each element is cast to JSONObject, so an element of any other type throws here.
            for (i in 0 until jsonArray.length()) {
                (jsonArray.get(i) as JSONObject).let { thisItem ->
                    buildAppFromMoreFromUsJsonObject(thisItem, pm)?.let {
                        // Entries for which the builder returns null are left out rather than
                        // shown half-filled.
                        appList.add(it)
                    }
                }
            }
        }

        // A feed answer that arrives after the view has been destroyed fills nothing.
        view?.findViewById<RecyclerView>(R.id.rv_more_from_us)?.apply {
            // Every call replaces the layout manager and adapter outright, so a refresh rebuilds
            // the whole grid.
            isNestedScrollingEnabled = false
            if (activity?.applicationContext != null) {
                // Set layout manager
                layoutManager = GridLayoutManager(activity!!.applicationContext, spanSize)
                // Set view adapter
                adapter = MoreFromUsRecyclerAdapter(appList)
                setHasFixedSize(true)
              }
        }
    }

    /**
     * Take a JsonObject and return a MoreFromUsApp object.
     * @param thisItem JsonObject
     * @param pm PackageManager?
     */
    @Suppress("EXPERIMENTAL_UNSIGNED_LITERALS")
    private fun buildAppFromMoreFromUsJsonObject(thisItem: JSONObject, pm: PackageManager?): MoreFromUsApp? {
        // All six fields must be present; the first one found null ends the method with null.
        val friendlyName = thisItem.getStringOrNull("friendlyName")
        if (friendlyName != null) {
            val appId = thisItem.getStringOrNull("appId")
            if (appId != null) {
                val store = thisItem.getStringOrNull("storeLink")
                if (store != null) {
                    val title = thisItem.getStringOrNull("title")
                    if (title != null) {
                        val description = thisItem.getStringOrNull("description")
                        if (description != null) {
                            val cover = thisItem.getStringOrNull("cover")
                            if (cover != null) {
                                // The cover must parse as a URL; a value with no protocol, such as
                                // "image.png", throws MalformedURLException and drops the app.
                                val image: URL = try {
                                    URL(cover)
                                } catch (e: MalformedURLException) {
                                    Log.w(TAG, "Malformed URL for $friendlyName")
                                    return null
                                }
                                // Installed state is read at build time, so it only changes on the
                                // next refresh.
                                val installed = isPackageInstalled(appId, pm)
                                return MoreFromUsApp(
                                    appId,
                                    friendlyName,
                                    store,
                                    title,
                                    description,
                                    image,
                                    installed
                                )
                            }
                        }
                    }
                }
            }
        }
        return null
    }

    private fun calculateMaximumSpan(): Int {
        // get maximum width
        val currentSpan = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Keeps only the size class bits of screenLayout.
            val screenSize = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

            // Landscape adds columns: xlarge 5, large or normal 4, small 3.
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                when (screenSize) {
                    Configuration.SCREENLAYOUT_SIZE_XLARGE -> 5
                    Configuration.SCREENLAYOUT_SIZE_LARGE, Configuration.SCREENLAYOUT_SIZE_NORMAL -> 4
                    Configuration.SCREENLAYOUT_SIZE_SMALL -> 3
                    else -> 1 // fallback width
                }
            } else {
                // Portrait: xlarge 4, large 3, normal or small 2; an undefined size gives 1 in
                // either orientation.
                when (screenSize) {
                    Configuration.SCREENLAYOUT_SIZE_XLARGE -> 4
                    Configuration.SCREENLAYOUT_SIZE_LARGE -> 3
                    Configuration.SCREENLAYOUT_SIZE_NORMAL, Configuration.SCREENLAYOUT_SIZE_SMALL -> 2
                    else -> 1 // fallback width
                }
            }
        } else {
            // If before device compatibility, just return 2
            2
        }
        // For example, a normal screen gives 2 in portrait and 4 in landscape.
        return currentSpan
    }

    /**
     * Reloads content into this fragment by fetching the More From Us feed.
     */
    override fun refreshContent() {
        // Without a view, for instance when a broadcast arrives before onCreateView or after the
        // view is gone, nothing happens.
        val loadingLayout = view?.findViewById<ConstraintLayout>(R.id.cl_native_more_from_us_loading_layout) ?: return

        loadingLayout.findViewById<ProgressBar>(R.id.pb_more_from_us_progress)?.let {
            it.visibility = View.VISIBLE
        }
        // Resets the overlay after an earlier successful load faded it to 0.
        loadingLayout.alpha = 1f

        val feedUrl = loadingLayout.context?.getString(R.string.more_from_us_json_feed_url)
        // With no feed URL the overlay and spinner stay visible and no request is made.
        if (feedUrl.isNullOrBlank()) {
            return
        }
        // A fixed identifier string is appended directly to the configured feed URL.
        val finalFeedUrl = feedUrl + "com.alrefen.triathlon"

        // The request starts 200 ms after the overlay is shown; the callback is held by
        // loadingLayout, not by the fragment.
        loadingLayout.postDelayed({
            // The callback runs only after the request finishes, so onData may find the view
            // already gone.
            WebServiceController(service).getJsonArray(finalFeedUrl) { data: JSONArray? ->
                when {
                    // On failure the overlay and spinner stay shown until a later refresh
                    // succeeds.
                    data == null -> Log.e(TAG, "Problems fetching more from us feed")
                    else -> {
                        onData(data)
                        // Fades the overlay out over 500 ms once the grid has been filled.
                        loadingLayout.animate()
                            .alpha(0f)
                            .setDuration(500L)
                            .setInterpolator(AccelerateInterpolator())
                            .start()

                        // Looked up again because the earlier lookup's result was only used inside
                        // its let block.
                        val pb = loadingLayout.findViewById<ProgressBar>(R.id.pb_more_from_us_progress)
                        if (pb != null) {
                            pb.visibility = View.INVISIBLE
                        }
                    }
                }
            }
        }, 200L)
    }

    companion object {
        val TAG = "Fabric.${StorefrontNativeMoreFromUsFragment::class.java.simpleName}"

        /**
         * Returns a new fragment for the given storefront tab.
         */
        fun newInstance(tab: StorefrontTab): StorefrontNativeMoreFromUsFragment =
            StorefrontNativeMoreFromUsFragment().apply {
            arguments = Bundle().apply {
                putString("storefrontTabTitle", tab.title)
                putString("storefrontTabType", tab.displayType.toString().toLowerCase(Locale.getDefault()))
                putString("storefrontTabUrl", tab.url)
            }
        }

        /**
         * Is the package with the `appId` found on the device?
         *
         * @param appId String
         * @param pm PackageManager?
         */
        fun isPackageInstalled(appId: String, pm: PackageManager?): Boolean {
            // Don't search if there's no package manager.
            pm ?: return false
            return try {
                // getPackageInfo throws NameNotFoundException when no package has that id; the
                // flags value 0 asks for no extra details.
                pm.getPackageInfo(appId, 0)
                true
            }
            catch (ignored: PackageManager.NameNotFoundException) {
                false
            }
        }
    }
}
