package uk.co.dorvifen.fabricmobile.devapp.storefront.tabs

import androidx.fragment.app.Fragment
import java.util.Locale
import uk.co.dorvifen.fabricmobile.devapp.data.enums.StorefrontTabDisplayType
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab

/**
 * Base of the storefront's tab fragments. Each newInstance puts its tab into the arguments
 * (storefrontTabTitle, storefrontTabType in lower case, storefrontTabUrl); the pager matches
 * fragments to tabs through storefrontTab.
 */
open class StorefrontFragment : Fragment() {

    /**
     * Null unless all three arguments are present. The type must name a StorefrontTabDisplayType
     * once upper-cased, or valueOf throws.
     */
    val storefrontTab: StorefrontTab?
        get() {
            val args = arguments ?: return null
            val title = args.getString("storefrontTabTitle") ?: return null
            val type = args.getString("storefrontTabType") ?: return null
            val url = args.getString("storefrontTabUrl") ?: return null
            return StorefrontTab(title, StorefrontTabDisplayType.valueOf(type.uppercase(Locale.ROOT)), url)
        }

    /** Reloads the tab's content from the store; each tab does its own. */
    open fun refreshContent() {
    }
}
