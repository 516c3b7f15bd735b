/*
 * Shows the stored issues as a grid, keeping one adapter that is rebuilt from the database store
 * whenever a local broadcast reports a feed refresh, new prices, a filter tap or a changed issue.
 * onCreate registers the receiver, and onDestroy removes it together with the adapter's own
 * receiver. Each grid row joins an issue with its content object and, when the issue has a product
 * SKU, that product's price tag. Issues without a content object are left out. A filter tap stores
 * the tapped tab title, and the next reload keeps special issues only when that title equals the
 * specials string.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.tabs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.LibraryAdapterGridObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.adapters.LibraryStorefrontRecyclerAdapter

/**
 * Storefront tab that shows the stored issues as a grid of covers, newest first, under a header
 * with the marketing carousel and the filter tabs (all issues or specials only).
 */
class StorefrontLibraryTabFragment : StorefrontFragment() {

    /**
     * Created by the first onCreateView and then reused when the view is rebuilt, so a recreated
     * view gets the same adapter and its data.
     */
    var libraryGridAdapter: LibraryStorefrontRecyclerAdapter? = null

    /** The title of the filter tab last tapped; the specials tab shows special issues only. */
    var filter: String? = null

    /**
     * Assigned in onCreate and read again in onDestroy, because the same instance must be the one
     * unregistered.
     */
    private lateinit var broadcastReceiver: BroadcastReceiver
    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val result = inflater.inflate(R.layout.fragment_storefront_library_tab, container, false)

        if (libraryGridAdapter == null) {
            libraryGridAdapter = LibraryStorefrontRecyclerAdapter(requireContext(), childFragmentManager, getLibraryDataset())
        }

        // Columns of about 160dp each, at least two; the header takes the whole row.
        val columns = maxOf(2, resources.configuration.screenWidthDp / 160)
        result.findViewById<RecyclerView>(R.id.gv_issues).apply {
            layoutManager = GridLayoutManager(requireContext(), columns).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // Position 0 spans every column and each later position takes one. On a
                        // 360dp-wide screen, 360 / 160 = 2 columns, so the first item fills both.
                        // At 800dp there are 5 columns.
                        return if (position == 0) columns else 1
                    }
                }
            }
            adapter = libraryGridAdapter
        }
        return result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Any other registered action, such as onFeedRefresh or onPrices, reloads the
                // whole grid.
                when (intent?.action) {
                    "broadcastIssueFilterTabTapped" -> {
                        // The filter must be stored before refreshContent, because
                        // getLibraryDataset reads it. A broadcast without the extra sets it to
                        // null, which shows all issues.
                        filter = intent.getStringExtra("filter")
                        refreshContent()
                    }
                    "issueModified", "issueHasBeenArchived" -> onIssueModified(intent.getStringExtra("issueId"))
                    else -> refreshContent()
                }
            }
        }

        // This local hides the filter field only inside onCreate. The receiver above still reads
        // and writes the field.
        val filter = IntentFilter()
        for (action in listOf("onFeedRefresh", "onPrices", "broadcastIssueFilterTabTapped", "issueModified", "issueHasBeenArchived")) {
            filter.addAction(action)
        }
        // Registered for the fragment's whole life, from onCreate to onDestroy, not only while its
        // view exists. Reloads therefore reach the adapter even when there is no view.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(broadcastReceiver, filter)
    }

    override fun onDestroy() {
        // requireContext is used here, so this must run while the fragment is still attached.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver)
        libraryGridAdapter?.unregisterReceiver()
        super.onDestroy()
    }

    /**
     * Reloads the grid from the store.
     */
    override fun refreshContent() {
        Log.d(TAG, "Reloading content...")
        // Does nothing until the first onCreateView has created the adapter.
        libraryGridAdapter?.onNewData(getLibraryDataset())
    }

    /** Redraws the one issue that changed, or the whole grid when no issue is named. */
    private fun onIssueModified(issueId: String?) {
        // If the broadcast names no issue, or the store has no issue with that id, the whole grid
        // is reloaded instead.
        val issue = issueId?.let { DatabaseController(databaseService).getIssue(it) } ?: return refreshContent()
        // An issue whose content object is gone leaves the grid unchanged.
        gridObjectFor(issue)?.let { libraryGridAdapter?.updateObjectInDataset(it) }
    }

    private fun getLibraryDataset(): MutableList<LibraryAdapterGridObject> {
        // Any other filter value, including null, queries with special left as null, so the
        // special flag does not narrow the result.
        val specialsOnly = filter == getString(R.string.library_screen_issue_filter_specials)
        return DatabaseController(databaseService)
            .getIssues(special = if (specialsOnly) true else null, sortDescending = Issue.FIELD_PUBLISH_DATE)
            .mapNotNull { gridObjectFor(it) }
            .toMutableList()
    }

    /** The issue's row: its content object gives the title, cover and order, its product the price. */
    private fun gridObjectFor(issue: Issue): LibraryAdapterGridObject? {
        val controller = DatabaseController(databaseService)
        val contentObject = controller.getContentObject(issue.id) ?: return null
        // Null when the issue has no SKU or its product is not stored; the row then carries no
        // price.
        val priceTag = issue.productSku?.let { controller.getProduct(it)?.priceTag }
        return LibraryAdapterGridObject(
            issue.id, contentObject.title, contentObject.thumbnail, issue.owned, issue.free,
            issue.downloadStatus, issue.legacyType, priceTag, contentObject.order.toLong()
        )
    }

    companion object {
        val TAG = "Fabric.${StorefrontLibraryTabFragment::class.java.simpleName}"

        /**
         * Returns a new fragment for the given storefront tab.
         */
        fun newInstance(tab: StorefrontTab): StorefrontLibraryTabFragment = StorefrontLibraryTabFragment().apply {
            arguments = Bundle().apply {
                putString("storefrontTabTitle", tab.title)
                // Stored as lower case in the default locale. storefrontTab reads it back by
                // upper-casing with Locale.ROOT before valueOf.
                putString("storefrontTabType", tab.displayType.toString().lowercase(Locale.getDefault()))
                putString("storefrontTabUrl", tab.url)
            }
        }
    }
}
