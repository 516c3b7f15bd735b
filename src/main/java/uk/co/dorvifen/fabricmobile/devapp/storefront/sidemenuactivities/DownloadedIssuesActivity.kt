/*
 * Shows the issues kept on the device in a single-column list, newest publish date first, each
 * labelled with its on-disk size or its download state. generateDataset reads issues from the
 * database, keeps those in a set of download states, records their ids in issueIdList and turns
 * them into ContentObjects for the adapter. A background thread then measures each issue's folder
 * and posts the size text to the adapter on the main thread. Swiping left, or selecting rows and
 * confirming in the contextual action bar, removes issues from the list and sends an
 * "issueHasBeenArchived" local broadcast for each one. An "issueModified" broadcast for a listed
 * issue rebuilds the list, and tapping a row sends "openIssue" unless the issue is neither owned
 * nor free.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlin.concurrent.thread
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.downloading.IssueDownloadManager
import uk.co.dorvifen.fabricmobile.devapp.storefront.adapters.DownloadedIssuesRecyclerAdapter
import uk.co.dorvifen.fabricmobile.devapp.storefront.adapters.OnRecyclerEventListener
import uk.co.dorvifen.fabricmobile.devapp.storefront.adapters.SwipableViewHolder
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CustomRecyclerView
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.RecyclerItemTouchHelper

class DownloadedIssuesActivity : AppCompatActivity(), OnRecyclerEventListener,
    ActionMode.Callback, RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {

    companion object {
        /**
         * Prefix for every log line this screen writes.
         */
        val TAG = "Fabric.${DownloadedIssuesActivity::class.java.simpleName}"
    }

    /**
     * Non-null only while the contextual bar is showing; updateActionBar creates it, and
     * updateActionBar or closeActionBar finishes and clears it.
     */
    private var actionMode: ActionMode? = null
    private lateinit var adapter: DownloadedIssuesRecyclerAdapter
    private val databaseService = RealmDatabaseService()
    /**
     * Ids of the issues in the current dataset, replaced by each generateDataset call and read by
     * the size-calculating thread.
     */
    private var issueIdList: MutableList<String> = mutableListOf()
    /**
     * The same list instance is handed to the adapter in onCreate; onSwiped and
     * deleteSelectedIssuesAndCloseActionBar change it in place before calling updateDataset.
     */
    private var dataset: MutableList<ContentObject> = mutableListOf()
    private lateinit var recycler: CustomRecyclerView
    /**
     * Stays null until the end of onCreate, and broadcastIssueArchival sends nothing while it is
     * null.
     */
    private var broadcaster: LocalBroadcastManager? = null
    private lateinit var broadcastReceiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.GlobalTheme)
        setContentView(R.layout.activity_downloaded_issues)

        //Sets up the primary action/title bar
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayUseLogoEnabled(false)
        supportActionBar?.setHomeButtonEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)

        // Must run before calculateAndSendIssueSizes, because it also fills issueIdList.
        dataset = generateDataset()

        toggleNoIssuesLabel(dataset.size == 0)

        Log.d(TAG, "Creating library view with an initial issueDataset of ${dataset.size}")

        adapter =
            DownloadedIssuesRecyclerAdapter(
                this,
                supportFragmentManager,
                dataset,
                this
            )

        adapter.setHasStableIds(true)

        //Attach adapter to recycler view
        val layoutManager = GridLayoutManager(applicationContext, 1)
        //Every item fills the single column
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // With a span count of 1, each item takes the whole row.
            override fun getSpanSize(position: Int): Int = 1
        }
        layoutManager.isItemPrefetchEnabled = true
        layoutManager.initialPrefetchItemCount = 100
        recycler = findViewById(R.id.gv_downloaded_issues)
        recycler.layoutManager = layoutManager
        recycler.adapter = adapter
        recycler.setHasFixedSize(true)
        registerForContextMenu(recycler)

        // No drag directions and only left swipes, which end in onSwiped.
        val itemTouchHelperCallback: ItemTouchHelper.Callback = RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT, this)
        ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recycler)

        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Broadcasts with a null context or intent are ignored.
                if (context != null && intent != null) {
                    when (intent.action) {
                        "issueModified" -> onIssueModified(intent)
                    }
                }
            }
        }

        // Registers the one receiver once per action; a new action here also needs its own branch
        // in onReceive.
        for (action in listOf(
            "issueModified"
        )) {
            LocalBroadcastManager.getInstance(applicationContext)
                .registerReceiver(broadcastReceiver, IntentFilter(action))
        }

        broadcaster = LocalBroadcastManager.getInstance(this)

        calculateAndSendIssueSizes()
    }

    /**
     * INVISIBLE rather than GONE, so the label keeps its space in the layout.
     */
    private fun toggleNoIssuesLabel(show: Boolean) {
        if (show) {
            findViewById<TextView>(R.id.tv_downloaded_issues_no_issues)?.visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tv_downloaded_issues_no_issues)?.visibility =
                View.INVISIBLE
        }
    }

    private fun calculateAndSendIssueSizes() {
        // Runs off the main thread because getDirSize walks the whole folder tree, after a 500 ms
        // pause; each result goes through the main looper, since the adapter is a UI object.
        thread {
            Thread.sleep(500)
            for (issueId in issueIdList) {
                val issue = DatabaseController(databaseService).getIssue(issueId)

                // Issues with no legacyRootDirectory get no size text at all.
                if (issue?.legacyRootDirectory == null) {
                    continue
                }

                val sizeText = when (issue.downloadStatus) {
                    // Only finished, failed or update-needed issues are measured on disk; other
                    // states show a word, and states not listed, such as PREPARING, get an empty
                    // string.
                    Issue.DownloadStatus.DOWNLOADED, Issue.DownloadStatus.FAILED, Issue.DownloadStatus.UPDATE_NEEDED -> IssueDownloadManager.getHumanReadableFileSize(getDirSize(issue.legacyRootDirectory!!))
                    Issue.DownloadStatus.QUEUED, Issue.DownloadStatus.QUEUED_UPDATE -> "Queued"
                    Issue.DownloadStatus.DOWNLOADING, Issue.DownloadStatus.DOWNLOADING_UPDATE -> "Downloading"
                    Issue.DownloadStatus.UNZIPPING, Issue.DownloadStatus.UNZIPPING_UPDATE -> "Processing"
                    Issue.DownloadStatus.CANCELLING, Issue.DownloadStatus.CANCELLED -> "Cancelled"
                    else -> ""
                }

                val runnable = Runnable { adapter.issueSizeUpdated(issueId, sizeText) }
                Handler(Looper.getMainLooper()).post(runnable)
            }
        }
    }

    //Returns the size of a directory and its subdirectories in bytes
    private fun getDirSize(dir: File): Long {
        var size: Long = 0
        // A missing path or a plain file adds nothing, because listFiles returns null there and
        // the empty array is used instead. For example, two files of 100 and 50 bytes plus a
        // subfolder with a 10-byte file give 160.
        if (dir.exists() || dir.isDirectory) {
            for (file in dir.listFiles() ?: arrayOf()) {
                size += if (file.isDirectory) {
                    getDirSize(file)
                } else {
                    //File has actual size
                    file.length()
                }
            }
        }
        return size
    }

    /**
     * Ignores views that can't be swiped and positions beyond the list, such as a swipe that lands
     * after the list has shrunk.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int) {
        if (viewHolder !is SwipableViewHolder) {
            return
        }

        if (dataset.size <= position) {
            return
        }

        val item = dataset[position]

        // The row is only removed and the archival broadcast only sent when the database still has
        // the issue.
        val issue: Issue? = DatabaseController(databaseService).getIssue(item.id)

        if (issue != null) {
            //Remove from dataset
            dataset.removeAt(position)
            updateDataset(dataset)
            broadcastIssueArchival(issue.id)
        }
        Toast.makeText(this, "1 issue deleted", Toast.LENGTH_SHORT).show()
    }

    /**
     * Only reacts when the changed issue is in the list: it rebuilds from the database, drops any
     * selection and measures sizes again.
     */
    fun onIssueModified(intent: Intent) {
        if (!intent.hasExtra("issueId")) {
            return
        }
        intent.getStringExtra("issueId")?.let { issueId ->
            val matchingItems = dataset.filter { it.id == issueId }

            if (matchingItems.isNotEmpty()) {
                updateDataset()
                closeActionBar()
                calculateAndSendIssueSizes()
            }
        }
    }

    // Called as soon as activity is destroyed
    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration made on the application context's LocalBroadcastManager in
        // onCreate.
        LocalBroadcastManager.getInstance(applicationContext)
            .unregisterReceiver(broadcastReceiver)
    }

    private fun deleteSelectedIssuesAndCloseActionBar() {
        val selectedArray = adapter.selected.toIntArray()

        // Not a copy: removals here change dataset directly.
        val toBeDeleted = dataset

        //Must remove items above first otherwise position numbers change...
        for (position in selectedArray.reversed()) {

            if (toBeDeleted.size <= position) {
                continue
            }

            broadcastIssueArchival(adapter.issueDataset[position].id)
            toBeDeleted.removeAt(position)
        }

        updateDataset(toBeDeleted)

        closeActionBar()

        Toast.makeText(this, "${selectedArray.size} issues deleted", Toast.LENGTH_SHORT).show()
    }

    /**
     * Clearing the selection before finish means onDestroyActionMode finds no rows to refresh;
     * callers push new data through updateDataset before calling this.
     */
    private fun closeActionBar() {
        adapter.selected.clear()
        actionMode?.finish()
        actionMode = null
    }

    private fun broadcastIssueArchival(itemId: String) {
        val intent = Intent("issueHasBeenArchived")
        intent.putExtra("issueId", itemId)
        broadcaster?.sendBroadcast(intent)
    }

/**
 * Action bar implementation
 * */

    override fun onClick(view: View, position: Int) {
        // Read before updateActionBar. An issue is opened only when nothing is selected and the
        // tapped view wasn't already selected, so taps made during a selection just update the
        // bar.
        val clickedItemIsSelectedAlready = view.isSelected

        Log.i(TAG, "On click! $position (selected: ${view.isSelected})")
        updateActionBar()

        if (adapter.selected.isEmpty() && !clickedItemIsSelectedAlready && dataset.size > 0) {
            val issue = DatabaseController(databaseService).getIssue(dataset[position].id)

            if (issue != null) {
                // Issues that are neither owned nor free get a dialog and are not opened.
                if (!issue.owned && !issue.free) {
                    with(AlertDialog.Builder(this)) {
                        setTitle(getString(R.string.downloaded_issues_activity_issue_not_owned_dialog_title))
                        setMessage(getString(R.string.downloaded_issues_activity_issue_not_owned_dialog_message))
                        setPositiveButton(android.R.string.ok, null)
                        show()
                    }
                    return
                }

                // Opening is left to whatever receives the "openIssue" local broadcast, which gets
                // the issue id.
                val intent = Intent("openIssue")
                intent.putExtra("issueId", dataset[position].id)
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
            }
        }
    }

    override fun onLongClick(view: View, position: Int): Boolean {
        Log.i(TAG, "On long click! $position (selected: ${view.isSelected})")
        updateActionBar()

        // Returning true consumes the long press, so no ordinary click follows.
        return true
    }

    /**
     * Starts the action mode once and renames it on each change, for example "3 issues selected";
     * finishes it when the selection is empty.
     */
    private fun updateActionBar() {
        if (adapter.selected.isEmpty()) {
            actionMode?.finish()
            actionMode = null
        } else {
            if (actionMode == null) {
                actionMode = startActionMode(this)
            }
            val newText = "${adapter.selected.size} issues selected"
            actionMode?.title = newText
            Log.i(TAG, "Updated action bar text to $newText")
        }
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        Log.i(TAG, "Action mode: OnCreate")
        mode?.menuInflater?.inflate(R.menu.downloaded_issues_contextual_action_bar, menu)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        Log.i(TAG, "Action mode: Prepare")
        // False tells the framework the menu needed no change.
        return false
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        Log.i(TAG, "Action mode: click")
        // Delete only asks for confirmation; the rows are removed in the positive-button callback,
        // yet true is returned at once to mark the item as handled.
        return when (item?.itemId) {
            R.id.it_downloaded_issue_delete -> {

                val selectedCount = adapter.selected.size

                with(AlertDialog.Builder(this)) {
                    // A count of exactly 1 picks the singular texts; any other count uses the
                    // plural ones.
                    if (selectedCount == 1) {
                        setTitle(getString(R.string.downloaded_issues_screen_dialog_delete_downloaded_issue_warning_title))
                        setMessage(R.string.downloaded_issues_screen_dialog_delete_downloaded_issue_warning_singular)
                    } else {
                        setTitle(getString(R.string.downloaded_issues_screen_dialog_delete_downloaded_issue_warning_title_plural))
                        setMessage(R.string.downloaded_issues_screen_dialog_delete_downloaded_issue_warning_plural)
                    }
                    setPositiveButton(R.string.downloaded_issues_screen_dialog_delete_downloaded_issue_warning_positive_button_text) { _, _ ->
                        deleteSelectedIssuesAndCloseActionBar()
                    }
                    setNegativeButton(android.R.string.cancel, null)
                    show()
                }

                true
            }
            else -> false
        }
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        Log.i(TAG, "Action mode: Destroy")
        //Make a copy of selected array before deleting
        val selected = adapter.selected.toIntArray()
        adapter.selected.clear()
        for (position in selected) {
            adapter.notifyItemChanged(position)
        }
    }

    private fun generateDataset(): MutableList<ContentObject> {

        val dbController = DatabaseController(databaseService)

        val issues =
            dbController.getIssues(sortDescending = "publishDate")

        // The list holds nullable statuses so that contains accepts an issue's nullable
        // downloadStatus.
        val desiredStatuses: MutableList<Issue.DownloadStatus?> = mutableListOf()
        desiredStatuses.add(Issue.DownloadStatus.DOWNLOADED)
        desiredStatuses.add(Issue.DownloadStatus.DOWNLOADING)
        desiredStatuses.add(Issue.DownloadStatus.UPDATE_NEEDED)
        desiredStatuses.add(Issue.DownloadStatus.QUEUED )
        desiredStatuses.add(Issue.DownloadStatus.PREPARING)
        desiredStatuses.add(Issue.DownloadStatus.FAILED)

        // Issues in other states, such as CANCELLED or UNZIPPING, are left out.
        val list = issues.filter { desiredStatuses.contains(it.downloadStatus) }

        // A new list is made instead of clearing the old one, so a size thread already looping
        // over the old list keeps its own copy.
        issueIdList = mutableListOf()

        for (issue: Issue in list) {
            issueIdList.add(issue.id)
        }

        // Content objects are looked up by the collected ids.
        return dbController.getContentObjects(issueIdList).toMutableList()
    }

    /**
     * The default argument runs generateDataset at call time, so updateDataset() reloads from the
     * database while onSwiped passes its edited list.
     */
    private fun updateDataset(newDataset: MutableList<ContentObject> = generateDataset()) {
        dataset = newDataset
        adapter.onNewData(newDataset)
        toggleNoIssuesLabel(newDataset.size == 0)
    }
}
