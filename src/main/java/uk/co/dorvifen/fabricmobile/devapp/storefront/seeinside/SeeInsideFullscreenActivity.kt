/*
 * Opens an issue's see-inside screenshots full screen, one a page. Everything comes from the
 * launching intent: the screenshot URLs, the small screenshot width and height, and the index to
 * open at.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.seeinside

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import uk.co.dorvifen.fabricmobile.devapp.R

/**
 * An issue's see-inside screenshots full screen, one a page, opened at the tapped one.
 */
class SeeInsideFullscreenActivity : AppCompatActivity() {

    lateinit var viewPager: ViewPager
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_see_inside_fullscreen)

        val pagerAdapter = SeeInsideFullscreenActivityPagerAdapter(supportFragmentManager).apply {
            // A missing URL list becomes an empty one, which leaves the pager with no pages. A
            // missing width or height arrives as -1.
            screenshotUrls = intent.getStringArrayListExtra(SeeInsideScreenshotAdapter.SCREENSHOT_URL_ARRAY) ?: arrayListOf()
            smallWidth = intent.getIntExtra(SeeInsideScreenshotAdapter.SMALL_SCREENSHOT_WIDTH, -1)
            smallHeight = intent.getIntExtra(SeeInsideScreenshotAdapter.SMALL_SCREENSHOT_HEIGHT, -1)
        }
        viewPager = findViewById(R.id.vp_see_inside_fullscreen)
        viewPager.adapter = pagerAdapter
        // This is set only after the adapter is in place, because a ViewPager with no adapter
        // ignores setCurrentItem. With no index given, the pager opens at the first screenshot.
        viewPager.currentItem = intent.getIntExtra(SeeInsideScreenshotAdapter.SCREENSHOT_INDEX, 0)
    }
}
