/*
 * Binds a list of screenshot URLs to RecyclerView thumbnails, loading each one with Glide over a
 * placeholder logo. Tapping a thumbnail starts SeeInsideFullscreenActivity with the whole URL
 * list, the tapped index and the thumbnail's measured size as extras. On API 16 and above it uses
 * a thumbnail scale-up animation.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.seeinside

import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import uk.co.dorvifen.fabricmobile.devapp.R

/**
 * SeeInsideScreenshot adapter for RecyclerView to display the see inside screenshots.
 * Sets image resources
 */
class SeeInsideScreenshotAdapter() :
    RecyclerView.Adapter<SeeInsideScreenshotAdapter.ViewHolder>() {
    companion object {
        @SuppressLint("LogNotTimber")
        private val TAG: String = "Fabric." + SeeInsideScreenshotAdapter::class.java.simpleName
        /**
         * Intent extra keys that the fullscreen activity reads back.
         */
        const val SCREENSHOT_URL_ARRAY = "screenshotUrlArray"
        const val SCREENSHOT_INDEX = "screenshotIndex"
        const val SMALL_SCREENSHOT_WIDTH = "smallScreenshotWidth"
        const val SMALL_SCREENSHOT_HEIGHT = "smallScreenshotHeight"
    }

    private lateinit var urlDataset: List<String>
    private var fragmentManager: FragmentManager? = null
    lateinit var context: Context

    /**
     * Only this constructor sets context and the dataset. With the no-argument primary constructor
     * alone, getItemCount and the click handler would hit unset lateinit fields.
     */
    constructor(
        context: Context,
        fragManager: FragmentManager,
        importDataset: List<String>
    ) : this() {
        this.context = context
        this.fragmentManager = fragManager
        this.updateIssueDataset(importDataset)
    }

    class ViewHolder(thisItem: View) : RecyclerView.ViewHolder(thisItem)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val adapterLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_see_inside_screenshot, parent, false)

        return ViewHolder(adapterLayout)
    }

    override fun getItemCount() = urlDataset.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val mainImageView = holder.itemView.findViewById<ImageView>(R.id.iv_see_inside_screenshot)
        // Set to the logo by default and the loading background - rather than leaving it
        // white, which leads to it looking like the screenshot is broken.
        mainImageView.setImageResource(R.drawable.ic_logo_white)
        mainImageView.setBackgroundResource(R.drawable.loading_background_with_border)

        // Use Glide to load the image.
        Glide.with(mainImageView.context).load(urlDataset[position])
            .into(mainImageView)

        // The handler captures the bound position, which is sent as the index into the URL list
        // passed to the fullscreen view.
        mainImageView.setOnClickListener {
            // Open the screenshot full screen
            viewScreenshot(holder.itemView.findViewById(R.id.iv_see_inside_screenshot), position)
        }
    }

    private fun viewScreenshot(item: ImageView, position: Int) {
        Log.i(TAG, "Viewing screenshot $position")
        val fullscreenIntent = Intent(context, SeeInsideFullscreenActivity::class.java).apply {
            putExtra(SCREENSHOT_INDEX, position)
            // The measured size comes from the thumbnail's last layout pass and is passed on to
            // each fullscreen page.
            putExtra(SMALL_SCREENSHOT_WIDTH, item.measuredWidth)
            putExtra(SMALL_SCREENSHOT_HEIGHT, item.measuredHeight)
            // The list is copied into an ArrayList because putStringArrayListExtra requires that
            // type.
            putStringArrayListExtra(SCREENSHOT_URL_ARRAY, ArrayList(urlDataset))
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The blank bitmap matches the thumbnail's laid-out size, and the animation scales it
            // up from offset 0,0 within the tapped view.
            val bitmap = Bitmap.createBitmap(
                item.width,
                item.height,
                Bitmap.Config.ARGB_8888
            )

            val options = ActivityOptions.makeThumbnailScaleUpAnimation(
                item, bitmap, 0,
                0
            ).toBundle()

            context.startActivity(fullscreenIntent, options)
        } else {
            context.startActivity(fullscreenIntent)
        }

    }

    private fun updateIssueDataset(dataset: List<String>) {
        this.urlDataset = dataset
    }

    /**
     * Clearing the tag and drawable drops the old image before the holder is reused, and
     * onBindViewHolder sets the placeholder again.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)

        val imageView = holder.itemView.findViewById<ImageView>(R.id.iv_see_inside_screenshot)

        if (imageView != null) {
            imageView.tag = null
            imageView.setImageDrawable(null)
        }
    }

    /**
     * Ids equal positions, so they identify rows only while the list order stays unchanged.
     */
    override fun getItemId(position: Int) = position.toLong()
}
