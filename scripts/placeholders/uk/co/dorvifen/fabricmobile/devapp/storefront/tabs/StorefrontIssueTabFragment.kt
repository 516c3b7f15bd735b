// Build placeholder: the build compiles it only while src/main/java has no compiled StorefrontIssueTabFragment
// (its gaps belong to a later issue); delete it when the real class compiles.
package uk.co.dorvifen.fabricmobile.devapp.storefront.tabs

import android.os.Bundle
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab

class StorefrontIssueTabFragment : StorefrontFragment() {

    companion object {
        fun newInstance(tab: StorefrontTab): StorefrontIssueTabFragment = StorefrontIssueTabFragment().apply {
            arguments = Bundle().apply {
                putString("storefrontTabTitle", tab.title)
                putString("storefrontTabType", tab.displayType.name.lowercase())
                putString("storefrontTabUrl", tab.url)
            }
        }
    }
}
