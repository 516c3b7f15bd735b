/*
 * Supplies the storefront ViewPager with one fragment per StorefrontTab, choosing the fragment
 * class from the tab's displayType. changeDataset replaces the tab list and calls
 * notifyDataSetChanged, after which the pager asks getItemPosition about each fragment it holds.
 * That method finds the fragment's storefrontTab in the new list by equality, so tabs that remain
 * move to their new index, tabs that were dropped are destroyed, and fragments of any other type
 * are left where they are.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.adapters

import android.util.Log

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import uk.co.dorvifen.fabricmobile.devapp.data.enums.StorefrontTabDisplayType
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.storefront.tabs.StorefrontFragment
import uk.co.dorvifen.fabricmobile.devapp.storefront.tabs.StorefrontIssueTabFragment
import uk.co.dorvifen.fabricmobile.devapp.storefront.tabs.StorefrontLibraryTabFragment
import uk.co.dorvifen.fabricmobile.devapp.storefront.tabs.StorefrontNativeMoreFromUsFragment
import uk.co.dorvifen.fabricmobile.devapp.storefront.tabs.StorefrontSubscribeWebViewFragment

/**
 *  Adapter implementation for the Storefront list
 */
open class StorefrontPagerAdapter: FragmentStatePagerAdapter {

    companion object {
        val TAG = "Fabric." + StorefrontPagerAdapter::class.java.simpleName
    }

    private var storefrontTabs: MutableList<StorefrontTab> = mutableListOf()
    private var moreFromUsPageUrl: String? = null

    constructor(fm: FragmentManager) : super(fm)

    /**
     * A copy of the tabs is taken, so later changes to the caller's list are not seen until
     * changeDataset is called.
     */
    constructor(fm: FragmentManager, tabs: List<StorefrontTab>, moreFromUsUrl: String) : this(fm) {
        this.storefrontTabs = tabs.toMutableList()
        this.moreFromUsPageUrl = moreFromUsUrl
    }

    override fun getCount(): Int {
        return this.storefrontTabs.size
    }

    override fun getItem(position: Int): Fragment {
        val thisTabData = this.storefrontTabs[position]
        // The when is used as an expression with no else branch, so each StorefrontTabDisplayType
        // value must have a case here.
        return when(thisTabData.displayType) {
            StorefrontTabDisplayType.MORE -> {
                StorefrontNativeMoreFromUsFragment.newInstance(thisTabData)
            }
            StorefrontTabDisplayType.SUBSCRIBE -> {
                StorefrontSubscribeWebViewFragment.newInstance(thisTabData)
            }
            StorefrontTabDisplayType.COVERGRID -> {
                StorefrontLibraryTabFragment.newInstance(thisTabData)
            }
            StorefrontTabDisplayType.ARTICLEGRID -> StorefrontIssueTabFragment.newInstance(thisTabData)
        }
    }

    /**
     * Only the list reference is swapped; the pager then rebuilds its pages through
     * getItemPosition and getItem.
     */
    fun changeDataset(newTabs: List<StorefrontTab>) {
        this.storefrontTabs = newTabs.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * Example: if the old tabs are [A, B, C] and the new ones are [C, A], the fragment for A
     * returns 1, the one for C returns 0, and the one for B returns POSITION_NONE and is removed.
     */
    override fun getItemPosition(obj: Any): Int {
        if (obj is StorefrontFragment) {
            for (i in 0 until this.storefrontTabs.size) {
                if (obj.storefrontTab == this.storefrontTabs[i]) {
                    return i
                }
            }
            return POSITION_NONE
        } else {
            Log.w(TAG, "Not a storefront fragment view")
            return POSITION_UNCHANGED
        }
    }
}
