/*
 * Builds the issue tab: a grid of content items whose column count depends on screen size and
 * orientation. onCreate runs first and sets the three span widths, then registers a local receiver
 * for "onFeedRefresh" that stays registered until onDestroy. onCreateView takes the first object
 * from a DatabaseController query and loads that object's content by its id. It wraps those items
 * in an adapter on a GridLayoutManager, where the span lookup gives each row a width by its view
 * type. newInstance packs the tab's title, lower-cased display type and URL into the arguments.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.tabs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager

import java.util.Locale

import kotlin.math.min

import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.adapters.IssueStorefrontRecyclerAdapter
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CustomRecyclerView

class StorefrontIssueTabFragment : StorefrontFragment() {

    /**
     * Created only when still null, so a recreated view reuses the same adapter and its first
     * dataset rather than querying again.
     */
    var issueGridAdapter: IssueStorefrontRecyclerAdapter? = null

    /** Broadcast receiver that listens for intents and handles them here. */
    private lateinit var broadcastReceiver: BroadcastReceiver
    /**
     * A single database service for this fragment; each DatabaseController in onCreateView is
     * built around it.
     */
    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()

    /**
     * These three widths stay at 2 when defineSpanSizes skips its branch on API levels below 17.
     */
    var mArticleSpanWidth = 2
    var mSectionSpanWidth = 2
    var mMaximumSpanWidth = 2

    /**
     * Returns a view to represent this fragment.
     *
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle?
     */
    @Suppress("EXPERIMENTAL_UNSIGNED_LITERALS")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val result = inflater.inflate(R.layout.fragment_storefront_issue_tab_view, container, false)

        // Set initial data
        val issue = DatabaseController(databaseService).getContentObjects(null,false)!!.firstOrNull()
        // With no first object, the inflated view is returned without a layout manager or adapter.
        if (issue != null) {
            // The `!!` throws if the controller returns null instead of a list.
            val issueDataset = DatabaseController(databaseService).getContentObjects(issue.id, true)!!.toMutableList()
            Log.d(TAG, "Creating issue view storefront with initial issueDataset size of ${issueDataset.size}")

            // Check initial adapter has not already been set in this fragment
            if (issueGridAdapter == null) {
                issueGridAdapter = IssueStorefrontRecyclerAdapter(context!!, childFragmentManager, issueDataset)
            }

            // Set recycler view layout manager and adapter
            result.findViewById<CustomRecyclerView>(R.id.gv_articles).apply {
                isNestedScrollingEnabled = false
                // The layout manager and adapter are only attached while the fragment has an
                // activity.
                if (activity?.applicationContext != null) {
                    // Set layout manager
                    layoutManager = GridLayoutManager(activity!!.applicationContext, mMaximumSpanWidth).apply {
                        spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                            override fun getSpanSize(position: Int): Int {
                                // Article rows get the article width, section rows the section
                                // width and every other type the full row; a null adapter also
                                // falls to the full row.
                                return when (issueGridAdapter?.getItemViewType(position)) {
                                    IssueStorefrontRecyclerAdapter.VIEW_TYPE_ARTICLE -> mArticleSpanWidth
                                    IssueStorefrontRecyclerAdapter.VIEW_TYPE_SECTION -> mSectionSpanWidth
                                    else -> mMaximumSpanWidth
                                }
                            }
                        }
                    }
                    // Set view adapter
                    adapter = issueGridAdapter
                    // Declares that item changes never resize the recycler view itself.
                    setHasFixedSize(true)
                }
            }
            Log.v(TAG, "- View created.")
        }
        return result
    }

    /**
     * @param savedInstanceState Bundle?
     */
    @Suppress("EXPERIMENTAL_UNSIGNED_LITERALS")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before onCreateView, so the span lookup built there already sees the computed
        // widths.
        defineSpanSizes()

        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                context?.let {
                    intent?.let {
                        when (intent.action) {
                            "onFeedRefresh" -> refreshContent()
                        }
                    }
                }
            }
        }

        // Register to receive message events.
        for (action in listOf<String>("onFeedRefresh")) {
            // The receiver is registered against the application context's LocalBroadcastManager,
            // and onDestroy unregisters it from the same one.
            LocalBroadcastManager.getInstance(activity!!.applicationContext).registerReceiver(broadcastReceiver, IntentFilter(action))
        }
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(activity!!.applicationContext).unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }

    /**
     * Called when the feed is refreshed; currently only logs the request.
     */
    override fun refreshContent() {
        Log.d(TAG, "Reloading content...")
    }

    /**
     * Define the span sizes by screen size
     */
    private fun defineSpanSizes() {
        // getScreenSize
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Masking screenLayout leaves only the size class: small, normal, large, xlarge or
            // undefined.
            val screenSize = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

            // Gives the full row width, for example 3 on an xlarge screen and 1 on a normal one.
            mMaximumSpanWidth = when (screenSize) {
                Configuration.SCREENLAYOUT_SIZE_XLARGE -> 3
                Configuration.SCREENLAYOUT_SIZE_LARGE -> 2
                Configuration.SCREENLAYOUT_SIZE_SMALL, Configuration.SCREENLAYOUT_SIZE_NORMAL -> 1
                else -> 1 // fallback width
            }
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape doubles the row, so xlarge landscape gives 3 × 2 = 6 columns.
                mMaximumSpanWidth *= 2
            }
            // Sections always take the full row.
            mSectionSpanWidth = mMaximumSpanWidth
            // Articles take one column whenever the row is at least 1 wide: with 6 columns, each
            // article gets 1 and each section gets 6.
            mArticleSpanWidth = min(mSectionSpanWidth, 1)
        }
    }

    companion object {
        val TAG = "Fabric.${StorefrontIssueTabFragment::class.java.simpleName}"

        /**
         * Returns a new fragment for the given storefront tab.
         */
        fun newInstance(tab: StorefrontTab): StorefrontIssueTabFragment = StorefrontIssueTabFragment().apply {
            // These keys and values match those written by
            // StorefrontNativeMoreFromUsFragment.newInstance.
            arguments = Bundle().apply {
                putString("storefrontTabTitle", tab.title)
                putString("storefrontTabType", tab.displayType.toString().toLowerCase(Locale.getDefault()))
                putString("storefrontTabUrl", tab.url)
            }
        }
    }
}
