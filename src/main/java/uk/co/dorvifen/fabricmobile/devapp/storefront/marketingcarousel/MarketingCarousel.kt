package uk.co.dorvifen.fabricmobile.devapp.storefront.marketingcarousel

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * The library header's pager of marketing slides (MarketingCarouselPagerAdapter).
 */
class MarketingCarousel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs)
