/*
 * Feeds the storefront RecyclerView a list with one header row in front of the content objects:
 * position 0 is always the carousel header, and every later position maps to dataset[position-1].
 * getItemViewType picks the header, section or article type, onCreateViewHolder inflates a
 * matching layout, and onBindViewHolder fills it in. The header's ViewPager is given its pager
 * adapter and first carousel fragment through the FragmentManager passed to the three-argument
 * constructor, and the header holder is kept from being recycled while it is attached. Tapping an
 * article sends a local broadcast that either asks to open the article or asks for a no-internet
 * popup.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.adapters

import android.content.Context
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
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide

import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.enums.ContentObjectType
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.web.ConnectivityChecker
import uk.co.dorvifen.fabricmobile.devapp.storefront.issuecarousel.IssueCarouselItem
import uk.co.dorvifen.fabricmobile.devapp.storefront.issuecarousel.IssueCarouselPagerAdapter

/**
 * Adapter implementation for the Storefront screen's RecyclerView
 */
class IssueStorefrontRecyclerAdapter : RecyclerView.Adapter<IssueStorefrontRecyclerAdapter.ViewHolder> {

    companion object {
        val TAG = "Fabric." + IssueStorefrontRecyclerAdapter::class.java.simpleName
        /**
         * Row type codes; any displayType other than SECTION or ARTICLE yields 0, which
         * onCreateViewHolder inflates with the article layout and onBindViewHolder leaves unbound.
         */
        const val VIEW_TYPE_HEADER = 1
        const val VIEW_TYPE_ARTICLE = 7
        const val VIEW_TYPE_SECTION = 8
    }

    /**
     * Used only when the header is bound, to fetch the carousel's content objects.
     */
    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()
    private var dataset: MutableList<ContentObject> = mutableListOf()

    /**
     * Leaves context and fragmentManager uninitialised; binding a header row then reads
     * fragmentManager and throws, so only the three-argument constructor supports a header.
     */
    constructor()

    /**
     * The elements are copied into this adapter's own list, so later changes to the caller's list
     * do not reach the rows.
     */
    constructor(context: Context, fragManager: FragmentManager, importDataset: List<ContentObject>) : this() {
        this.context = context
        this.fragmentManager = fragManager
        this.dataset.clear()
        this.dataset.addAll(importDataset)
    }

    class ViewHolder(thisItem: View) : RecyclerView.ViewHolder(thisItem)

    /**
     * While the header is on screen it holds a ViewPager with a committed fragment, so it is
     * marked non-recyclable here and made recyclable again on detach, keeping the two calls
     * paired.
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

    lateinit var context: Context
    private lateinit var fragmentManager: FragmentManager


    /**
     * Example: with three content objects, positions 0..3 exist; 0 is the header and position 2
     * reads dataset[1].
     */
    override fun getItemViewType(position: Int): Int {

        if (position == 0) {
            return VIEW_TYPE_HEADER
        }

        val contentObject = dataset[position-1]
        return when (contentObject.displayType) {
            ContentObjectType.SECTION -> VIEW_TYPE_SECTION
            ContentObjectType.ARTICLE -> VIEW_TYPE_ARTICLE
            else -> 0
        }

    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        return when (viewType) {
            VIEW_TYPE_HEADER -> {
                Log.d(TAG, "Creating header...")

                // create the new view, which will become the header
                val thisView = LayoutInflater.from(parent.context).inflate(R.layout.view_issue_carousel, parent, false)
                ViewHolder(thisView)
            }
            VIEW_TYPE_SECTION -> {
                val thisView = LayoutInflater.from(parent.context).inflate(R.layout.view_section_view, parent, false)
                ViewHolder(thisView)
            }
            VIEW_TYPE_ARTICLE -> {
                val thisView = LayoutInflater.from(parent.context).inflate(R.layout.view_article_view, parent, false)
                ViewHolder(thisView)
            }
            else -> {
                val thisView = LayoutInflater.from(parent.context).inflate(R.layout.view_article_view, parent, false)
                ViewHolder(thisView)
            }
        }

    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Dispatches on the holder's type rather than re-reading the dataset, so type-0 rows fall
        // through with no binding.
        when (holder.itemViewType) {
            VIEW_TYPE_HEADER -> {
                val viewPager = holder.itemView.findViewById<ViewPager>(R.id.vp_issue_carousel)
                if (viewPager != null) {
                    // A ViewPager that already has an adapter was set up by an earlier bind of
                    // this same view, so the fragment transaction is skipped.
                    if (viewPager.adapter == null) {
                        viewPager.adapter = IssueCarouselPagerAdapter(fragmentManager)
                        val transaction = fragmentManager.beginTransaction()
                        // The result must be non-null and non-empty, otherwise the !! or the [0]
                        // index below throws; only its first element becomes the initial carousel
                        // page.
                        val carouselData = DatabaseController(databaseService).getContentObjects(null, false)
                        transaction.add(
                            viewPager.id, IssueCarouselItem.newInstance(carouselData!![0])
                        )
                        transaction.commit()
                    }
                }
            }
            VIEW_TYPE_ARTICLE -> {
                // Shifted by one because position 0 is the header.
                val item = dataset[position-1]

                val titleTextView = holder.itemView.findViewById<TextView>(R.id.tv_article_title)
                val subtitleTextView = holder.itemView.findViewById<TextView>(R.id.tv_article_subtitle)

                titleTextView.text = item.title
                subtitleTextView.text = item.subtitle

                val imageView = holder.itemView.findViewById<ImageView>(com.alrefen.triathlon.R.id.iv_recycler_issue_image)
                Glide.with(imageView.context).load(item.thumbnail).into(imageView)

                val articleContainer = holder.itemView.findViewById<ConstraintLayout>(R.id.cl_article)

                // Layouts without this container get no tap handling.
                if (articleContainer != null) {
                    articleContainer.setOnClickListener {
                        Log.d(TAG, "OnTap...")
                        // Connectivity is checked when the tap happens, not when the row is bound.
                        if (ConnectivityChecker.isConnected(holder.itemView.context)) {
                            val openArticleIntent = Intent()
                            // Only receivers registered with LocalBroadcastManager for this exact
                            // action string receive it, with the article id under "articleId".
                            openArticleIntent.action = "openArticle"
                            openArticleIntent.putExtra("articleId", item.id)
                            LocalBroadcastManager.getInstance(holder.itemView.context).sendBroadcast(openArticleIntent)
                        } else {
                            val popUpIntent = Intent()
                            popUpIntent.action = "noInternetPopup"
                            popUpIntent.putExtra("noInternetPopupReason", "No internet")
                            LocalBroadcastManager.getInstance(holder.itemView.context).sendBroadcast(
                                popUpIntent
                            )
                        }
                    }
                }
                holder.itemView.setOnClickListener {

                }
            }
            VIEW_TYPE_SECTION -> {
                val item = dataset[position-1]
                val titleTextView = holder.itemView.findViewById<TextView>(R.id.tv_section_name)
                titleTextView.text = item.title
            }
        }
    }

    // Return the number of rows, including the header (invoked by the layout manager)
    override fun getItemCount(): Int {
        // An empty dataset shows nothing at all, not even the header; otherwise one extra row is
        // added for the header, so three items give four rows.
        return if (dataset.isEmpty()) 0 else dataset.size + 1
    }
}
