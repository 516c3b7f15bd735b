package uk.co.dorvifen.fabricmobile.devapp.storefront.issuecarousel

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

/**
 * Pages of the article tab's issue carousel: one per stored top-level content object (the issues),
 * in the store's order.
 */
class IssueCarouselPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    /**
     * Read once when the adapter is built, so issues stored later appear only in a new adapter. A
     * null result from the store gives no pages.
     */
    private val issues = DatabaseController(RealmDatabaseService()).getContentObjects(null, false).orEmpty()

    override fun getCount(): Int = issues.size

    override fun getItem(position: Int): Fragment = IssueCarouselItem.newInstance(issues[position])
}
