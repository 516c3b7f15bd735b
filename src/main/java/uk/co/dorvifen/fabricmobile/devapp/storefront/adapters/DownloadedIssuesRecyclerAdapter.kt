/*
 * Backs a RecyclerView list of downloaded issues, binding each ContentObject's title, cover and
 * size label into one row layout. Data comes in through onNewData, which the secondary constructor
 * also calls. Size labels arrive later through issueSizeUpdated, which caches them and asks for a
 * rebind that carries the size as a payload. Selection is a set of row positions: a long click
 * toggles it, and a plain click toggles it only while something is already selected. Both clicks
 * then call the OnRecyclerEventListener and redraw the row. The bin button asks for confirmation
 * and then sends a local "issueHasBeenArchived" broadcast with the issue id, without changing the
 * dataset itself.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.adapters

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject

class DownloadedIssuesRecyclerAdapter() :
    RecyclerView.Adapter<DownloadedIssuesRecyclerAdapter.ViewHolder>() {

    private var fragmentManager: FragmentManager? = null
    /**
     * Source of all rows, so getItemCount, getItemId and binding all index into this list by
     * position.
     */
    val issueDataset: MutableList<ContentObject>
    /**
     * Only the secondary constructor assigns this, and every row click calls it, so it must be set
     * before any row is clicked.
     */
    private lateinit var clickListener: OnRecyclerEventListener
    /**
     * Caches size strings by issue id, so a full rebind without a payload still shows the last
     * known size instead of "Calculating...".
     */
    private val issueSizeDataset = mutableMapOf<String, String>()
    /**
     * Holds row positions, not issue ids, which is why onNewData clears it when the list is
     * replaced.
     */
    val selected = mutableSetOf<Int>()

    companion object {
        // This is the only type getItemViewType returns, and binding fills only rows of this type.
        const val VIEW_TYPE_ISSUE = 2
        val TAG = "Fabric.${DownloadedIssuesRecyclerAdapter::class.java.simpleName}"
    }

    class ViewHolder(thisItem: View) : SwipableViewHolder(itemView = thisItem)

    /**
     * Runs before the secondary constructor body, so issueDataset already exists when that body
     * calls onNewData.
     */
    init {
        issueDataset = mutableListOf()
    }

    constructor(
        context: Context,
        fragManager: FragmentManager,
        importDataset: List<ContentObject>,
        clickListener: OnRecyclerEventListener
    ) : this() {
        fragmentManager = fragManager
        onNewData(importDataset)
        this.clickListener = clickListener
    }

    /**
     * Both branches inflate the same row layout, so every view type gets an identical row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        when (viewType) {
            VIEW_TYPE_ISSUE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_downloaded_issue_view, parent, false)

                return ViewHolder(thisItem = view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_downloaded_issue_view, parent, false)

                return ViewHolder(thisItem = view)
            }
        }
    }

    /**
     * Clears the cover ImageView's tag so a reused holder does not carry the previous row's tag.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        ((holder.itemView).findViewById<ImageView>(R.id.iv_downloaded_image_view))?.tag = null
    }

    /**
     * Passes an empty payload list, so the size label is read from issueSizeDataset.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        onBindViewHolder(holder, position, ArrayList())
    }

    /**
     * For example, issueSizeUpdated("a", "12 MB") with issue "a" at index 3 triggers a bind of
     * position 3 with payloads ["12 MB"], and the label shows "12 MB". The rest of the row is
     * bound again as well.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        // getOrNull makes an out-of-range position bind nothing instead of throwing.
        val item: ContentObject? = issueDataset.getOrNull(position)
        if (item != null) {
            when (holder.itemViewType) {
                VIEW_TYPE_ISSUE -> {
                    val issueSize: String = if (payloads.isNotEmpty()) {
                        Log.d(
                            TAG,
                            "OnBind with payload. Position: $position ID: ${item.id} Payload: $payloads"
                        )
                        payloads[0].toString()
                    } else {
                        Log.d(TAG, "OnBind. Position: $position ID: ${item.id}")
                        issueSizeDataset[item.id] ?: "Calculating..."
                    }

                    holder.itemView.findViewById<TextView>(R.id.tv_downloaded_issue_total_size).text = issueSize

                    // Sets selected state
                    if (selected.contains(position)) {
                        // Both branches set isSelected and the background, so a recycled holder
                        // never keeps another row's selected look.
                        holder.itemView.isSelected = true
                        holder.itemView.findViewById<ConstraintLayout>(R.id.view_foreground)
                            .setBackgroundResource(R.color.downloadedIssueCellSelectedColor)
                    } else {
                        holder.itemView.isSelected = false
                        holder.itemView.findViewById<ConstraintLayout>(R.id.view_foreground)
                            .setBackgroundResource(R.color.downloadedIssueCellNotSelectedColor)
                    }

                    //Load values into the view
                    holder.itemView.findViewById<TextView>(R.id.tv_downloaded_issue_title).text = item.title
                    val cover = holder.itemView.findViewById<ImageView>(R.id.iv_downloaded_image_view)
                    // With a blank thumbnail nothing is loaded and the view shows the placeholder,
                    // not a recycled row's cover.
                    if (!item.thumbnail.isNullOrBlank()) {
                        Glide.with(cover.context)
                            .load(item.thumbnail)
                            .into(cover)
                    } else {
                        Glide.with(cover.context).clear(cover)
                        cover.setImageResource(R.drawable.issue_placeholder)
                    }

                    // Try to find the delete button in the view, it may be absent
                    val button = holder.itemView.findViewById<ImageView>(R.id.bt_downloaded_issue_delete)
                    if (button != null) {
                        // Adds click listener for the delete button
                        button.setOnClickListener {
                            // Nothing is deleted here; the dialog only asks the user to confirm.
                            val materialAlertDialog =
                                MaterialAlertDialogBuilder(holder.itemView.context)
                            materialAlertDialog.setTitle(
                                holder.itemView.context.getString(R.string.downloaded_issues_screen_dialog_delete_downloaded_issue_warning_title)
                            )
                            materialAlertDialog.setMessage(
                                holder.itemView.context.getString(
                                    R.string.downloaded_issues_screen_dialog_delete_downloaded_issue_warning_singular
                                )
                            )
                            materialAlertDialog.setPositiveButton(
                                R.string.downloaded_issues_screen_dialog_delete_downloaded_issue_warning_positive_button_text,
                                DialogInterface.OnClickListener { _, _ ->

                                    Log.i(TAG, "Deleting issue from bin click")
                                    // The broadcast carries only the id, and removing the issue
                                    // and refreshing the list are left to whatever receives
                                    // "issueHasBeenArchived".
                                    val intent = Intent("issueHasBeenArchived")
                                    intent.putExtra("issueId", item.id)
                                    LocalBroadcastManager.getInstance(holder.itemView.context)
                                        .sendBroadcast(intent)
                                }
                            ).setNegativeButton(android.R.string.cancel, null).show()
                        }
                    }

                    //Sets the click listeners for the view
                    with(holder.itemView) {
                        isLongClickable = true
                        // Selection is toggled before the listener is called, so the listener sees
                        // the updated set. The returned value decides whether the long click is
                        // consumed. The position used is the one captured at bind time.
                        setOnLongClickListener {
                            if (selected.contains(position)) {
                                selected.remove(position)
                            } else {
                                selected.add(position)
                            }
                            val handled = clickListener.onLongClick(it, position)
                            notifyItemChanged(position)
                            return@setOnLongClickListener handled
                        }
                        setOnClickListener {
                            // A tap toggles selection only in selection mode. For example, with
                            // selected = {2}, tapping row 5 gives {2, 5}; with selected empty,
                            // tapping row 5 leaves it empty and only reports the click.
                            if (selected.isNotEmpty()) {
                                //Toggles the selection while in selection mode
                                if (selected.contains(position)) {
                                    selected.remove(position)
                                } else {
                                    selected.add(position)
                                }
                            }
                            clickListener.onClick(it, position)
                            // Rebinding this row applies the new background for its selection
                            // state.
                            notifyItemChanged(position)
                        }
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return issueDataset.size
    }

    override fun getItemId(position: Int): Long {
        // Ids come from each item's order field, not from its position in the list.
        return issueDataset[position].order.toLong()
    }

    /**
     * Replaces the dataset with new data and clears the selection
     */
    fun onNewData(newDataSet: List<ContentObject>) {
        // Stored positions would point at the wrong items once the list is replaced, so the
        // selection is cleared first.
        selected.clear()

        issueDataset.clear()
        issueDataset.addAll(newDataSet)
        // Also runs from the secondary constructor before clickListener is assigned; binding
        // happens later, so the lateinit is set by then.
        notifyDataSetChanged()
    }

    /**
     * Notifies the adapter to update UI with the new issue size
     */
    fun issueSizeUpdated(issueId: String, issueSize: String) {
        issueSizeDataset[issueId] = issueSize
        // If the issue is not in the current list, its size is still cached and is shown when that
        // issue later appears through onNewData.
        val itemIndex = issueDataset.indexOfFirst { it.id == issueId }
        if (itemIndex >= 0) {
            // Passing the size as a payload sends binding down the payload branch, which shows it
            // directly.
            notifyItemChanged(itemIndex, issueSize)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Every position reports VIEW_TYPE_ISSUE, so the binding branch for that type always runs.
        return VIEW_TYPE_ISSUE
    }
}
