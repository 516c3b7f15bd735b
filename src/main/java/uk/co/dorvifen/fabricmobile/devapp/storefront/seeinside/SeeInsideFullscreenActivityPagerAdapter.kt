/*
 * Supplies a fullscreen pager with one SeeInsideFullscreenItem per screenshot URL, handing each
 * page the stored thumbnail size.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.seeinside

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class SeeInsideFullscreenActivityPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    /**
     * A value of -1 means the size has not been set yet.
     */
    var smallWidth = -1
    var smallHeight = -1
    /**
     * This must be assigned before the pager calls getCount or getItem, or the lateinit access
     * throws.
     */
    lateinit var screenshotUrls: List<String>

    override fun getItem(position: Int): Fragment {
        return if (screenshotUrls.isNotEmpty()) {
            SeeInsideFullscreenItem.newInstance(screenshotUrls[position], smallWidth, smallHeight)
        } else {
            // No screenshots: fall back to an item without an image.
            SeeInsideFullscreenItem.newInstance("", smallWidth, smallHeight)
        }
    }

    override fun getCount(): Int {
        return screenshotUrls.size
    }
}
