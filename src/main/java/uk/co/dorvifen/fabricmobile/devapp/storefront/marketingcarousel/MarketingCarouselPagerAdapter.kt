package uk.co.dorvifen.fabricmobile.devapp.storefront.marketingcarousel

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.CarouselItem
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.IntentHelper
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.UriIntentMapper

/**
 * The slides of the marketing carousel. The pager runs over many times the item count, so it can
 * be swiped round both ways; page n shows item n rem size.
 */
class MarketingCarouselPagerAdapter(
    private val context: Context,
    private var carouselItems: List<CarouselItem>
) : PagerAdapter() {

    companion object {
        /**
         * Number of copies of the item list the pager runs over: 3 items give 600 pages.
         */
        const val LOOPS = 200
    }

    /**
     * Takes the new list without telling the pager; switchDataset does both.
     */
    fun setCarouselItems(items: List<CarouselItem>) {
        this.carouselItems = items
    }

    fun switchDataset(items: List<CarouselItem>) {
        setCarouselItems(items)
        notifyDataSetChanged()
    }

    /**
     * Zero when there are no items, so instantiateItem, which takes the position rem the size, is
     * never asked for a page.
     */
    override fun getCount(): Int = carouselItems.size * LOOPS

    /**
     * Each page's key is its ImageView, the same object instantiateItem adds and destroyItem
     * removes.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    /**
     * Every page is dropped and rebuilt on notifyDataSetChanged, because after a switch a position
     * can point at a different item.
     */
    override fun getItemPosition(obj: Any): Int = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // With 3 items, page 7 shows item 1.
        val item = carouselItems[position.rem(carouselItems.size)]
        // Phones show the phone image, wider screens the main one.
        val url = if (context.resources.configuration.smallestScreenWidthDp < 600) item.filePathMobile else item.filePath
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        Glide.with(context).load(url)
            .placeholder(ContextCompat.getDrawable(context, R.drawable.loading_background_with_border))
            .into(imageView)
        // A slide with a deep link follows it as a link opened from outside the app.
        item.adaptDeepLink?.let { link ->
            imageView.setOnClickListener {
                UriIntentMapper(context, IntentHelper()).createIntentFromIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                    ?.let { context.startActivity(it) }
            }
        }
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
