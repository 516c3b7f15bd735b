/*
 * Drives a RecyclerView that shows one header row at position 0 (a marketing carousel and filter
 * tabs), followed by one cover cell per library grid object. In init, a local broadcast receiver
 * is registered for subscription and download-progress actions, and it updates the carousel items
 * and the current progress details. Binding an issue cell picks the visible button, its colours,
 * its label and the action it broadcasts, based on ownership, free status, download status and
 * format. Taps go out as local broadcasts carrying the issue id, and most also log an analytics
 * action. progressDetails and interestedProgressWheelParent link incoming progress broadcasts to
 * the most recently bound downloading cell, and unregisterReceiver must be called once the adapter
 * is no longer used.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.adapters

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.CarouselItem
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.LibraryAdapterGridObject
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CircularProgressBar
import uk.co.dorvifen.fabricmobile.devapp.storefront.marketingcarousel.MarketingCarousel
import uk.co.dorvifen.fabricmobile.devapp.storefront.marketingcarousel.MarketingCarouselPagerAdapter

/**
 * The constructor copies importDataset into the adapter's own list, so later changes to the
 * caller's list appear only through onNewData or updateObjectInDataset. oldProgressDetails seeds
 * progressDetails, so a new adapter can continue showing a download that is already under way.
 */
class LibraryStorefrontRecyclerAdapter(context: Context, fragManager: FragmentManager, importDataset: MutableList<LibraryAdapterGridObject>, oldProgressDetails: CurrentIssueProgressDetails? = null) : RecyclerView.Adapter<LibraryStorefrontRecyclerAdapter.ViewHolder>() {

    companion object {
        /**
         * Log tag shared by every log line in this adapter.
         */
        val TAG = "Fabric.${LibraryStorefrontRecyclerAdapter::class.java.simpleName}"

        /**
         * Position 0 is always VIEW_TYPE_HEADER and every other position is VIEW_TYPE_ISSUE (see
         * getItemViewType).
         */
        const val VIEW_TYPE_HEADER = 1
        const val VIEW_TYPE_ISSUE = 2
    }

    /**
     * Adapter position p (p ≥ 1) maps to dataset[p - 1], because the header takes position 0.
     */
    private val dataset = mutableListOf<LibraryAdapterGridObject>()
    /**
     * Items shown by the carousel; when the user is subscribed, entries whose action is
     * "subscribePage" are removed.
     */
    private var carouselItems: List<CarouselItem> = emptyList()
    lateinit var context: Context
    /**
     * Set only when setupCarousel creates a new pager adapter; stays null until the header has
     * been bound once.
     */
    private var marketingAdapter: MarketingCarouselPagerAdapter? = null
    private var fragmentManager: FragmentManager
    /**
     * onSubscriptionStatusModified compares against this to skip unchanged statuses; every header
     * bind overwrites it from the stored preference.
     */
    private var isActivelySubscribed: Boolean = false
    /**
     * Every DatabaseController in this adapter is built on this one service instance.
     */
    val databaseService: DatabaseServiceInterface = RealmDatabaseService()
    /**
     * Makes the header send the "subscriptionCheck" broadcast only on the first bind of this
     * adapter's lifetime.
     */
    private var hasDoubleCheckedSubscriptionStatus: Boolean = false
    /**
     * Set once a tab listener is attached, so later header binds do not add duplicate listeners;
     * the flag belongs to the adapter, not to any particular TabLayout view.
     */
    private var tabLayoutHasListeners: Boolean = false
    /**
     * Progress of the single issue currently shown downloading; outside code can read it but only
     * this adapter can change it.
     */
    var progressDetails: CurrentIssueProgressDetails? = null
        private set
    /**
     * Item view of the most recently bound DOWNLOADING or DOWNLOADING_UPDATE cell; progress
     * broadcasts redraw only this view.
     */
    private var interestedProgressWheelParent: View? = null
    private lateinit var glide: RequestManager

    /**
     * Created and registered in init; it stays registered until unregisterReceiver is called.
     */
    private lateinit var broadcastReceiver: BroadcastReceiver

    init {
        this.context = context
        this.fragmentManager = fragManager
        this.dataset.addAll(importDataset)
        this.progressDetails = oldProgressDetails
        glide = Glide.with(context)
        // Each action is dispatched by name, and intents with a null context or intent are
        // ignored.
        broadcastReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (context == null || intent == null) {
                    return
                }
                when (intent.action) {
                    "subscriptionCheckResponse" -> {
                        // A reply to the "subscriptionCheck" broadcast sent from the header bind;
                        // a missing extra counts as not subscribed.
                        Log.i(TAG, "Subscription status has been verified")
                        onSubscriptionStatusModified(
                            intent.getBooleanExtra(
                                "isActiveSubscriber", false
                            )
                        )
                    }
                    "activeDownloadCancelled" -> {
                        // Only clears the stored progress; no cell is redrawn here, so the wheel
                        // keeps its last drawn state until the next bind.
                        progressDetails = null
                    }
                    "subscriptionModified" -> {
                        onSubscriptionStatusModified(
                            intent.getBooleanExtra(
                                "isActiveSubscriber", false
                            )
                        )
                    }
                    "issueDownloadProgressed" -> {
                        this@LibraryStorefrontRecyclerAdapter.onIssueDownloadProgressed(intent)
                    }
                }
            }
        }

        // The same receiver is registered once per action with a separate filter; a single
        // unregisterReceiver call on LocalBroadcastManager removes all of these registrations.
        listOf(
            "subscriptionCheckResponse",
            "activeDownloadCancelled",
            "issueDownloadProgressed",
            "subscriptionModified",

        ).forEach { action ->
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, IntentFilter(action))
        }
    }

    /** Stops the broadcasts that the adapter receives; its screen calls this when destroyed. */
    fun unregisterReceiver() {
        // Uses the context captured at construction, which is the same one used to register.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver)
    }

    /**
     * Builds progress from the "total" and "remaining" extras, e.g. total 40 and remaining 10 give
     * progress 30 of 40. Missing extras default to 1, giving 0 of 1, and an intent without
     * "issueId" is ignored entirely.
     */
    private fun onIssueDownloadProgressed(i: Intent) {
        i.getStringExtra("issueId")?.let { issueId ->
            val total = i.getIntExtra("total", 1)
            val remaining = i.getIntExtra("remaining", 1)
            val progress = total - remaining
            this.progressDetails = CurrentIssueProgressDetails(issueId, progress, total)

            // Only the remembered cell is redrawn; updateProgressBar also checks the wheel's tag,
            // so a recycled view that now shows another issue is left alone.
            interestedProgressWheelParent?.let {
                updateProgressBar(it)
            }
        }
    }

    /**
     * Does nothing if the status is unchanged. On becoming subscribed it filters the current items
     * in memory; on becoming unsubscribed it reloads the full list from the database, because
     * filtered-out entries cannot be restored from memory.
     */
    private fun onSubscriptionStatusModified(isSubscriber: Boolean) {
        if (this.isActivelySubscribed == isSubscriber) {
            return
        }

        isActivelySubscribed = isSubscriber

        this.carouselItems = if (isSubscriber) {
            this.carouselItems.filter {
                (it.action != "subscribePage")
            }
        } else {
            DatabaseController(databaseService).getCarouselItems()
        }

        // If the carousel has not been created yet, marketingAdapter is null and the new items are
        // used at the next setupCarousel.
        this.marketingAdapter?.setCarouselItems(this.carouselItems)
        this.marketingAdapter?.notifyDataSetChanged()
    }


    override fun getItemCount(): Int {
        // One extra row for the header
        return (this.dataset.count() + 1)
    }

    /**
     * The header always gets id 0, and each issue row uses its grid object's order as its id.
     */
    override fun getItemId(position: Int): Long {
        if (position == 0) {
            return 0
        }
        return this.dataset[position-1].order.toLong()
    }

    /**
     * Any view type other than VIEW_TYPE_ISSUE inflates the header layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val adapterLayout: View
        when (viewType) {
            VIEW_TYPE_ISSUE -> {
                adapterLayout = LayoutInflater.from(parent.context).inflate(
                    R.layout.view_cover_view,
                    parent,
                    false
                )
            }
            else -> {
                Log.i(TAG, "Created other view holder type")
                adapterLayout = LayoutInflater.from(parent.context).inflate(
                    R.layout.view_storefront_library_tab_header,
                    parent,
                    false
                )
            }
        }

        return ViewHolder(adapterLayout)
    }

    /**
     * Any value other than landscape, including undefined, is reported as portrait, so callers
     * only need to test for landscape.
     */
    private fun getCurrentOrientation(): Int {
        var orientation = context.resources.configuration.orientation
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            orientation = Configuration.ORIENTATION_PORTRAIT
        }
        return orientation
    }

    /**
     * The carousel is hidden in landscape and when there are no items. An existing pager adapter
     * is given the new items through switchDataset, while a missing one is created together with
     * its page listener, so the listener is added only once per carousel view.
     */
    private fun setupCarousel(carousel: MarketingCarousel) {
        if (getCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE || this.carouselItems.isEmpty()) {
            carousel.visibility = View.GONE
            return
        }
        carousel.visibility = View.VISIBLE

        if (carousel.adapter != null) {
            (carousel.adapter as MarketingCarouselPagerAdapter).switchDataset(this.carouselItems)
        } else {

            this.marketingAdapter = MarketingCarouselPagerAdapter(context, this.carouselItems)
            carousel.adapter = this.marketingAdapter
            // The pager starts at a multiple of the item count so that rem maps it back to the
            // first item: with 3 items it starts at page 300, and 300 rem 3 = 0.
            carousel.currentItem = this.carouselItems.size * 100

            carousel.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

                override fun onPageScrollStateChanged(state: Int) {}

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {}

                override fun onPageSelected(position: Int) {
                    // Maps the pager position to an item index, e.g. with 3 items, page 301 gives
                    // index 1. carouselItems is read when the page is selected, so the current
                    // list is used.
                    val correctPosition = position.rem(carouselItems.size)

                    // For analytics logging. If the slide is a buy action, then try to fetch the issue title
                    var dimension = carouselItems[correctPosition].adaptDeepLink ?: carouselItems[correctPosition].link
                        ?: ""

                    val itemAction = carouselItems[correctPosition].action
                    // For "buy" slides, the label is looked up as an issue (passed as getIssue's
                    // second argument) and replaced by that issue's content title when both
                    // lookups succeed; otherwise the link stays as the label.
                    if (!itemAction.isNullOrBlank() && itemAction == "buy") {
                        if (dimension.isNotBlank()) {
                            val issueObject = DatabaseController(databaseService)
                                .getIssue(null, dimension, null)

                            if (issueObject != null) {
                                val thisIssueObject = DatabaseController(databaseService)
                                    .getContentObject(issueObject.id)

                                if (thisIssueObject != null) {
                                    dimension = thisIssueObject.title
                                }
                            }
                        }
                    }

                    // Logs the slide shown, with the resolved label and the wrapped index.
                    val analyticsData = FabricEventLogger.getInstance(context)
                    analyticsData.logAction(
                        withCategory = "Component - Carousel",
                        withEvent = "Slide shown",
                        withLabel = dimension,
                        withIndex = correctPosition.toLong()
                    )
                }
            })
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Converts the adapter position to a dataset index; it is only valid for issue rows,
        // because the header would give -1.
        val gridPosition = position - 1
        when (holder.itemViewType) {
            VIEW_TYPE_ISSUE -> {
                val thisIssueObject = this.dataset[gridPosition]

                holder.itemView.findViewById<TextView>(R.id.tv_cover_view_issue_title).text = thisIssueObject.title
                // The item view is tagged with the issue id so other code can identify the cell.
                holder.itemView.tag = thisIssueObject.id

                val coverImageView = holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image)
                // Resets alpha from any earlier binding of this recycled view;
                // bindViewHolderForIssue may lower it again.
                coverImageView.alpha = 1f

                val cover = holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image)

                // Clears any pending load on this recycled view before the new thumbnail is
                // requested.
                glide.clear(cover)

                glide.load(
                    thisIssueObject.thumbnail
                )
                    .placeholder(
                        ContextCompat.getDrawable(
                            cover.context,
                            R.drawable.issue_placeholder
                        )
                    )
                    .into(cover)

                // The listener reads dataset[gridPosition] at tap time, so it uses whatever object
                // is at that index then, not the one captured at bind.
                cover.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        broadcastCoverTap(dataset[gridPosition].id)
                    }
                })

                bindViewHolderForIssue(thisIssueObject, holder)
            }
            VIEW_TYPE_HEADER -> {

                // Reads the stored subscription status on every header bind, treating a missing
                // value as false; this overwrites the in-memory flag that the receiver compares
                // against.
                val prefsBoolResult = DatabaseController(databaseService).getBooleanPreference("lastSubscriptionStatus")

                this.isActivelySubscribed = prefsBoolResult ?: false

                this.carouselItems = if (isActivelySubscribed) {
                    DatabaseController(databaseService).getCarouselItems().filter {
                        (it.action != "subscribePage")
                    }
                } else {
                    DatabaseController(databaseService).getCarouselItems()
                }

                // The carousel is set up only if the header layout contains it.
                val marketingCarousel = holder.itemView.findViewById<MarketingCarousel>(R.id.vp_marketing_carousel)
                marketingCarousel?.let {
                    setupCarousel(it)
                }

                // Sends the local status once; the answer comes back as
                // "subscriptionCheckResponse" and passes through onSubscriptionStatusModified.
                if (!hasDoubleCheckedSubscriptionStatus) {
                    Log.i(TAG, "Double checking subscription status...")
                    hasDoubleCheckedSubscriptionStatus = true
                    val intent = Intent("subscriptionCheck")
                    intent.putExtra("isActiveSubscriber", isActivelySubscribed)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                }

                // The flag is set only when a TabLayout was found, so a header without tabs is
                // checked again on the next bind.
                if (!tabLayoutHasListeners) {
                    holder.itemView.findViewById<TabLayout>(R.id.tl_filter)?.let {
                        it.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                            override fun onTabReselected(tab: TabLayout.Tab) {
                            }

                            override fun onTabUnselected(tab: TabLayout.Tab) {
                            }

                            override fun onTabSelected(tab: TabLayout.Tab) {
                                // Sends the tab's visible text as the filter value.
                                broadcastFilterChange(tab.text.toString())
                            }
                        })

                        tabLayoutHasListeners = true
                    }
                }
            }
        }
    }

    /**
     * Chooses which of a cell's two buttons becomes the visible one.
     */
    private enum class ButtonType {
        SOLID, OUTLINE
    }

    /**
     * Each cell has a solid and an outline button; the one matching typeToUse gets the text,
     * colours, click and long-click handlers and is shown, while the other is made INVISIBLE, so
     * it keeps its layout space. buttonTextColor and buttonColor are colour resource ids, not
     * colour values.
     */
    private fun setupButtons(
        solidButton: Button,
        outlineButton: Button,
        typeToUse: ButtonType,
        buttonTextColor: Int,
        buttonColor: Int,
        buttonText: String,
        broadcastString: String,
        issueId: String
    ) {

        val primaryButton = when (typeToUse) {
            ButtonType.SOLID -> solidButton
            else -> outlineButton
        }
        val secondaryButton = when (typeToUse) {
            ButtonType.OUTLINE -> solidButton
            else -> outlineButton
        }

        val contextResources = primaryButton.resources
        primaryButton.text = buttonText
        primaryButton.setTextColor(contextResources.getColor(buttonTextColor))

        when (typeToUse) {
            ButtonType.OUTLINE -> {
                // Requires the outline button to be a MaterialButton; any other Button type throws
                // a ClassCastException here.
                val materialButton = primaryButton as MaterialButton
                materialButton.strokeColor = ColorStateList.valueOf(
                    contextResources.getColor(buttonColor)
                )
            }
            else -> {
                // Set the background colour of the button in an SDK appropriate way
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    primaryButton.backgroundTintList = ContextCompat.getColorStateList(
                        primaryButton.context, buttonColor
                    )
                } else {
                    primaryButton.setBackgroundColor(contextResources.getColor(buttonColor))
                }
            }
        }
        // An empty action string leaves the tap unhandled (a recycled button drops its earlier
        // listener), used for states such as unzipping or cancelling where no action is offered.
        if (broadcastString.isEmpty()) {
            primaryButton.setOnClickListener(null)
        } else {
            // A tap broadcasts broadcastString with the issue id, then logs an analytics event
            // named after the button text, with the issue's title (or "no-title") under dimension
            // key 9.
            primaryButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    val intent = Intent(broadcastString)
                    intent.putExtra("issueId", issueId)
                    val localBroadcastManager =
                        LocalBroadcastManager.getInstance(primaryButton.context)
                    localBroadcastManager.sendBroadcast(intent)


                    val thisIssueObject = DatabaseController(databaseService)
                        .getContentObject(issueId)

                    val analyticsLabel = thisIssueObject?.title ?: "no-title"

                    val anlyticsDimensionsMap = mapOf<Int, String?>(
                        Pair<Int, String?>(
                            9,
                            analyticsLabel
                        )
                    )

                    val primaryButtonContext = primaryButton.context
                    val analyticsData = FabricEventLogger.getInstance(primaryButtonContext)
                    analyticsData.logAction(
                        withCategory = "Component - Library",
                        withEvent = "$buttonText button tapped",
                        withLabel = null,
                        withDimensions = anlyticsDimensionsMap
                    )

                }
            })
        }

        // When user long-presses on button, broadcast the long-press
        primaryButton.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(p0: View?): Boolean {
                val intent = Intent("longclickIssue")
                intent.putExtra("issueId", issueId)
                val localBroadcastManager =
                    LocalBroadcastManager.getInstance(primaryButton.context)
                return localBroadcastManager.sendBroadcast(intent)
            }
        })

        // Setting both visibilities here undoes whatever an earlier binding of this recycled view
        // chose.
        primaryButton.visibility = View.VISIBLE
        secondaryButton.visibility = View.INVISIBLE
    }

    /**
     * Issues that are neither owned nor free get a solid button chosen by format. Owned or free
     * issues first get a button chosen by downloadStatus; if no status branch matches, they fall
     * back to a "free" button or a button chosen by format. Every branch ends with exactly one
     * setupButtons call.
     */
    private fun bindViewHolderForIssue(
        thisIssueObject: LibraryAdapterGridObject,
        holder: ViewHolder
    ) {
        val primaryButton = holder.itemView.findViewById<Button>(R.id.bt_issue_solid_action_button)
        val secondaryButton = holder.itemView.findViewById<Button>(R.id.bt_issue_outline_action_button)
        val circularProgressBar = holder.itemView.findViewById<CircularProgressBar>(R.id.prg_wheel)
        // The wheel is tagged with the issue id so that updateProgressBar and setProgressBarToZero
        // touch it only while it still shows this issue.
        circularProgressBar?.tag = thisIssueObject.id

        if (!thisIssueObject.owned && !thisIssueObject.free) {
            /**
             * User does not own this issue and it is not free
             */

            /**
             * Hide circular progress bar
             */
            circularProgressBar?.visibility = View.INVISIBLE

            // Both streaming formats offer a purchase using the price tag, or "Buy" when there is
            // none; PDF_ONLY broadcasts "unsupportedIssue".
            when(thisIssueObject.legacyType) {
                Issue.PdfFormat.NON_STREAMING -> {
                    setupButtons(primaryButton, secondaryButton, ButtonType.SOLID, R.color.libraryButtonBuyText, R.color.libraryButtonBuy, thisIssueObject.priceTag ?: "Buy", "purchaseSingle", thisIssueObject.id)
                    return
                }
                Issue.PdfFormat.STREAMING -> {
                    setupButtons(primaryButton, secondaryButton, ButtonType.SOLID, R.color.libraryButtonBuyText, R.color.libraryButtonBuy, thisIssueObject.priceTag ?: "Buy", "purchaseSingle", thisIssueObject.id)
                    return
                }
                Issue.PdfFormat.PDF_ONLY -> {
                    setupButtons(primaryButton, secondaryButton, ButtonType.SOLID, R.color.libraryButtonSystemText, R.color.libraryButtonSystem, context.getString(R.string.library_tab_action_button_unsupported), "unsupportedIssue", thisIssueObject.id)
                    return
                }
                else -> {}
            }

            // No supported issue format and/or missing Zeus ID.
            setupButtons(primaryButton, secondaryButton, ButtonType.SOLID, R.color.libraryButtonSystemText, R.color.libraryButtonSystem, context.getString(R.string.library_tab_action_button_no_zeus_id), "unsupportedIssue", thisIssueObject.id)
            return

        } else {
            /**
             * User owns this issue or it is free
             */

            when(thisIssueObject.downloadStatus) {
                Issue.DownloadStatus.PREPARING_UPDATE -> {
                    setupButtons(primaryButton, secondaryButton, ButtonType.OUTLINE, R.color.libraryButtonWaitText, R.color.libraryButtonWait, context.getString(R.string.library_tab_action_button_preparing), "cancelIssueUpdate", thisIssueObject.id)
                    setProgressBarToZero(holder.itemView, thisIssueObject.id)
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image).alpha = .6f
                    return
                }
                // Makes this cell the one that progress broadcasts redraw. Progress is reset to 0
                // of 100 only when the stored details belong to a different issue, so a rebind
                // keeps the progress already received.
                Issue.DownloadStatus.DOWNLOADING_UPDATE -> {
                    setupButtons(primaryButton, secondaryButton, ButtonType.OUTLINE, R.color.libraryButtonWaitText, R.color.libraryButtonWait, context.getString(R.string.library_tab_action_button_downloading_update), "cancelIssueUpdate", thisIssueObject.id)
                    holder.itemView.findViewById<TextView>(R.id.tv_cover_view_issue_title).text = context.getString(R.string.library_screen_issue_title_downloading)
                    interestedProgressWheelParent = holder.itemView
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image).alpha = .6f

                    if (progressDetails?.issueId != thisIssueObject.id) {
                        progressDetails = CurrentIssueProgressDetails(thisIssueObject.id, 0, 100)
                    }
                    this.updateProgressBar(holder.itemView)

                    return

                }
                // Unzipping offers no tap action and resets the wheel, but unlike UNZIPPING it
                // leaves the wheel's visibility unchanged.
                Issue.DownloadStatus.UNZIPPING_UPDATE -> {
                    setupButtons(primaryButton, secondaryButton, ButtonType.OUTLINE, R.color.libraryButtonWaitText, R.color.libraryButtonWait, context.getString(R.string.library_tab_action_button_unzipping), "", thisIssueObject.id)
                    setProgressBarToZero(holder.itemView, thisIssueObject.id)
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image).alpha = 1f
                    return
                }
                Issue.DownloadStatus.FAILED_UPDATE -> {
                    setupButtons(primaryButton, secondaryButton, ButtonType.OUTLINE, R.color.libraryButtonWaitText, R.color.libraryButtonWait, context.getString(R.string.library_tab_action_button_failed), "retryIssueUpdate", thisIssueObject.id)
                    setProgressBarToZero(holder.itemView, thisIssueObject.id)
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image).alpha = 1f
                    return
                }
                Issue.DownloadStatus.PREPARING -> {
                    setupButtons(primaryButton, secondaryButton, ButtonType.OUTLINE, R.color.libraryButtonWaitText, R.color.libraryButtonWait, context.getString(R.string.library_tab_action_button_preparing), "cancelIssueDownload", thisIssueObject.id)
                    setProgressBarToZero(holder.itemView, thisIssueObject.id)
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image).alpha = .6f
                    return
                }
                // The update state uses the interactive colours and hides the wheel.
                Issue.DownloadStatus.UPDATE_NEEDED -> {
                    setupButtons(primaryButton, secondaryButton, ButtonType.OUTLINE, R.color.libraryButtonInteractText, R.color.libraryButtonInteract, context.getString(R.string.library_tab_action_button_update), "updateIssue", thisIssueObject.id)
                    setProgressBarToZero(holder.itemView, thisIssueObject.id)
                    circularProgressBar?.visibility = View.INVISIBLE
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image).alpha = 1f
                    return
                }
                // Both queued states replace the title with the queued text and hide the wheel;
                // they differ only in whether the tap cancels a download or an update.
                Issue.DownloadStatus.QUEUED -> {
                    setupButtons(primaryButton, secondaryButton, ButtonType.OUTLINE, R.color.libraryButtonWaitText, R.color.libraryButtonWait, context.getString(R.string.library_tab_action_button_queued), "cancelIssueDownload", thisIssueObject.id)
                    setProgressBarToZero(holder.itemView, thisIssueObject.id)
                    holder.itemView.findViewById<TextView>(R.id.tv_cover_view_issue_title).text = context.getString(R.string.library_screen_issue_title_queued)
                    circularProgressBar?.visibility = View.INVISIBLE
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image).alpha = .6f
                    return
                }
                Issue.DownloadStatus.QUEUED_UPDATE -> {
                    setupButtons(primaryButton, secondaryButton, ButtonType.OUTLINE, R.color.libraryButtonWaitText, R.color.libraryButtonWait, context.getString(R.string.library_tab_action_button_queued), "cancelIssueUpdate", thisIssueObject.id)
                    setProgressBarToZero(holder.itemView, thisIssueObject.id)
                    holder.itemView.findViewById<TextView>(R.id.tv_cover_view_issue_title).text = context.getString(R.string.library_screen_issue_title_queued)
                    circularProgressBar?.visibility = View.INVISIBLE
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image).alpha = .6f
                    return
                }
                // Same progress handling as DOWNLOADING_UPDATE, but the tap cancels the download
                // rather than the update.
                Issue.DownloadStatus.DOWNLOADING -> {
                    setupButtons(primaryButton, secondaryButton, ButtonType.OUTLINE, R.color.libraryButtonWaitText, R.color.libraryButtonWait, context.getString(R.string.library_tab_action_button_downloading), "cancelIssueDownload", thisIssueObject.id)
                    holder.itemView.findViewById<TextView>(R.id.tv_cover_view_issue_title).text = context.getString(R.string.library_screen_issue_title_downloading)
                    interestedProgressWheelParent = holder.itemView
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image).alpha = .6f

                    if (progressDetails?.issueId != thisIssueObject.id) {
                        progressDetails = CurrentIssueProgressDetails(thisIssueObject.id, 0, 100)
                    }

                    this.updateProgressBar(holder.itemView)

                    return
                }
                Issue.DownloadStatus.UNZIPPING -> {
                    setupButtons(primaryButton, secondaryButton, ButtonType.OUTLINE, R.color.libraryButtonWaitText, R.color.libraryButtonWait, context.getString(R.string.library_tab_action_button_unzipping), "", thisIssueObject.id)
                    setProgressBarToZero(holder.itemView, thisIssueObject.id)
                    circularProgressBar?.visibility = View.INVISIBLE
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image).alpha = .6f
                    return
                }
                // A finished download offers "openIssue" with the interactive colours.
                Issue.DownloadStatus.DOWNLOADED -> {
                    setupButtons(primaryButton, secondaryButton, ButtonType.OUTLINE, R.color.libraryButtonInteractText, R.color.libraryButtonInteract, context.getString(R.string.library_tab_action_button_open), "openIssue", thisIssueObject.id)
                    setProgressBarToZero(holder.itemView, thisIssueObject.id)
                    circularProgressBar?.visibility = View.INVISIBLE
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image).alpha = 1f
                    return
                }
                Issue.DownloadStatus.CANCELLING_UPDATE -> {
                    setupButtons(primaryButton, secondaryButton, ButtonType.OUTLINE, R.color.libraryButtonWaitText, R.color.libraryButtonWait, context.getString(R.string.library_tab_action_button_cancelling), "", thisIssueObject.id)
                    setProgressBarToZero(holder.itemView, thisIssueObject.id)
                    circularProgressBar?.visibility = View.INVISIBLE
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image).alpha = .6f
                    return
                }
                Issue.DownloadStatus.CANCELLING -> {
                    setupButtons(primaryButton, secondaryButton, ButtonType.OUTLINE, R.color.libraryButtonWaitText, R.color.libraryButtonWait, context.getString(R.string.library_tab_action_button_cancelling), "", thisIssueObject.id)
                    setProgressBarToZero(holder.itemView, thisIssueObject.id)
                    circularProgressBar?.visibility = View.INVISIBLE
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image).alpha = .6f
                    return
                }
                // A failed download uses the system colours and broadcasts "retryDownloadIssue",
                // while a failed update broadcasts "retryIssueUpdate".
                Issue.DownloadStatus.FAILED -> {
                    setupButtons(primaryButton, secondaryButton, ButtonType.OUTLINE, R.color.libraryButtonSystemText, R.color.libraryButtonSystem, context.getString(R.string.library_tab_action_button_failed), "retryDownloadIssue", thisIssueObject.id)
                    setProgressBarToZero(holder.itemView, thisIssueObject.id)
                    circularProgressBar?.visibility = View.INVISIBLE
                    holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image).alpha = 1f
                    return
                }
                else -> {}
            }

            /**
             * Hide circular progress bar
             */
            circularProgressBar?.visibility = View.INVISIBLE

            /**
             * Set alpha of cover
             */
            holder.itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image).alpha = 1f

            // The free check comes before the format check, so a free issue always offers the free
            // download, whatever its format.
            if (thisIssueObject.free) {
                setupButtons(primaryButton, secondaryButton, ButtonType.SOLID, R.color.libraryButtonBuyText, R.color.libraryButtonBuy, context.getString(
                    R.string.library_tab_action_button_free), "downloadIssue", thisIssueObject.id)
                return
            }

            when(thisIssueObject.legacyType) {
                Issue.PdfFormat.NON_STREAMING -> {
                    setupButtons(primaryButton, secondaryButton, ButtonType.OUTLINE, R.color.libraryButtonInteractText, R.color.libraryButtonInteract, context.getString(
                        R.string.library_tab_action_button_download), "downloadIssue", thisIssueObject.id)
                    return
                }
                Issue.PdfFormat.STREAMING -> {
                    setupButtons(primaryButton, secondaryButton, ButtonType.OUTLINE, R.color.libraryButtonInteractText, R.color.libraryButtonInteract, context.getString(
                        R.string.library_tab_action_button_download), "downloadIssue", thisIssueObject.id)
                    return
                }
                Issue.PdfFormat.PDF_ONLY -> {
                    setupButtons(primaryButton, secondaryButton, ButtonType.OUTLINE, R.color.libraryButtonInteractText, R.color.libraryButtonInteract, context.getString(
                        R.string.library_tab_action_button_unsupported), "unsupportedIssue", thisIssueObject.id)
                    return
                }
                else -> {}
            }

            // Reached when the format matches no branch.
            setupButtons(primaryButton, secondaryButton, ButtonType.SOLID, R.color.libraryButtonSystemText, R.color.libraryButtonSystem, context.getString(R.string.library_tab_action_button_no_zeus_id), "unsupportedIssue", thisIssueObject.id)

        }
    }


    /**
     * The header is kept from being recycled while attached, so RecyclerView does not give its
     * view to another position; detaching makes it recyclable again.
     */
    override fun onViewAttachedToWindow(holder: ViewHolder) {
        if (holder.itemViewType == VIEW_TYPE_HEADER) {
            holder.setIsRecyclable(false)
        }
        super.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        if (holder.itemViewType == VIEW_TYPE_HEADER) {
            holder.setIsRecyclable(true)
        }
        super.onViewDetachedFromWindow(holder)
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return VIEW_TYPE_HEADER
        } else {
            return VIEW_TYPE_ISSUE
        }
    }

    /**
     * Public so that other code can broadcast a filter change; the filter value is passed as the
     * "filter" extra.
     */
    fun broadcastFilterChange(filter: String) {
        val filterBroadcast = Intent()
        filterBroadcast.putExtra("filter", filter)
        filterBroadcast.action = "broadcastIssueFilterTabTapped"
        LocalBroadcastManager.getInstance(context).sendBroadcast(filterBroadcast)
    }

    /**
     * Does nothing without progress details, without a wheel, or when the wheel's tag shows
     * another issue. For example, progress 30 of 40 sets max to 40, animates to 30 and writes
     * progressPercentage followed by "%" into the title.
     */
    private fun updateProgressBar(itemView: View) {
        val progressDetails = this.progressDetails ?: return

        val circularProgressBar = itemView.findViewById<CircularProgressBar>(R.id.prg_wheel) ?: return
        if (circularProgressBar.tag != progressDetails.issueId) {
            // Only update the wheel belonging to the issue in progress
            return
        }
        circularProgressBar.visibility = View.VISIBLE

        itemView.findViewById<ImageView>(R.id.iv_recycler_issue_image).alpha = .6f
        itemView.findViewById<TextView>(R.id.tv_cover_view_issue_title).text = "${progressDetails.progressPercentage}%"
        Log.i(TAG, "Update progress bar: ${progressDetails.progress} of ${progressDetails.total} completed (${progressDetails.progressPercentage}%)")
        circularProgressBar.setMax(progressDetails.total.toFloat())
        circularProgressBar.setProgressWithAnimation(progressDetails.progress.toFloat())
    }

    /**
     * Resets the wheel to 0 of 100 without animation, only when it is tagged with this issue; its
     * visibility is left to the caller.
     */
    private fun setProgressBarToZero(itemView: View, issueId: String) {
        val circularProgressBar = itemView.findViewById<CircularProgressBar>(R.id.prg_wheel) ?: return

        if (circularProgressBar.tag != issueId) {
            return
        }

        circularProgressBar.setMax(100f)
        circularProgressBar.setProgressWithoutAnimation(0f)
    }

    /**
     * Attaches a tap handler only when broadcastString is non-empty; with an empty string, any
     * listener set earlier on the view is kept. The handler broadcasts the action with thisId and
     * logs a download tap with the title under dimension key 9.
     */
    private fun downloadIconSetup(
        downloadImageView: View,
        broadcastString: String,
        thisId: String
    ) {

        if (broadcastString.isNotEmpty()) {
            downloadImageView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    val intent = Intent(broadcastString)
                    intent.putExtra("issueId", thisId)
                    val localBroadcastManager =
                        LocalBroadcastManager.getInstance(downloadImageView.context)
                    localBroadcastManager.sendBroadcast(intent)


                    val thisIssueObject = DatabaseController(databaseService)
                        .getContentObject(thisId)

                    val analyticsLabel = thisIssueObject?.title ?: "no-title"

                    val anlyticsDimensionsMap = mapOf<Int, String?>(
                        Pair<Int, String?>(
                            9,
                            analyticsLabel
                        )
                    )

                    val downloadImageViewContext = downloadImageView.context
                    val analyticsData =
                        FabricEventLogger.getInstance(downloadImageViewContext)
                    analyticsData.logAction(
                        withCategory = "Component - Library",
                        withEvent = "Download button tapped",
                        withLabel = null,
                        withDimensions = anlyticsDimensionsMap
                    )


                }
            })
        }

    }

    /**
     * Broadcasts "coverTap" with the issue id, then logs the tap with the issue's title, or
     * "no-title", under dimension key 9.
     */
    private fun broadcastCoverTap(objId: String) {
        val intent = Intent("coverTap")
        intent.putExtra("issueId", objId)
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent)


        val thisIssueObject = DatabaseController(databaseService)
            .getContentObject(objId)

        val analyticsLabel = thisIssueObject?.title ?: "no-title"

        val anlyticsDimensionsMap = mapOf<Int, String?>(
            Pair<Int, String?>(
                9,
                analyticsLabel
            )
        )

        val analyticsData =
            FabricEventLogger.getInstance(this.context)
        analyticsData.logAction(
            withCategory = "Component - Library",
            withEvent = "Issue cover tapped",
            withLabel = null,
            withDimensions = anlyticsDimensionsMap
        )

    }

    /**
     * Replaces all rows and redraws the whole list; the new list's elements are copied into the
     * adapter's own list.
     */
    fun onNewData(newDataSet: MutableList<LibraryAdapterGridObject>) {
        this.dataset.clear()
        this.dataset.addAll(newDataSet)
        notifyDataSetChanged()
    }

    /**
     * Finds the first row with the same id and replaces it. A repeated PREPARING status for that
     * row is ignored with no redraw, and an id that is not found changes nothing.
     */
    fun updateObjectInDataset(contentObject: LibraryAdapterGridObject) {
        for (i in 0 until this.dataset.size) {
            if (this.dataset[i].id == contentObject.id) {
                if (this.dataset[i].downloadStatus == contentObject.downloadStatus
                    && contentObject.downloadStatus == Issue.DownloadStatus.PREPARING) {
                    return
                }

                this.dataset[i] = contentObject
                // Adds 1 because the header takes adapter position 0.
                notifyItemChanged(i+1)
                break
            }
        }
    }


    /**
     * Holds only the root view; every bind looks up child views by id.
     */
    class ViewHolder(thisItem: View) : RecyclerView.ViewHolder(thisItem)
}
