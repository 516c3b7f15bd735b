// Build placeholder: the build compiles it only while src/main/java has no compiled StorefrontLibraryTabFragment
// (its gaps belong to a later issue); delete it when the real class compiles.
package uk.co.dorvifen.fabricmobile.devapp.storefront.tabs

import android.os.Bundle
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab

class StorefrontLibraryTabFragment : StorefrontFragment() {

    companion object {
        fun newInstance(tab: StorefrontTab): StorefrontLibraryTabFragment = StorefrontLibraryTabFragment().apply {
            arguments = Bundle().apply {
                putString("storefrontTabTitle", tab.title)
                putString("storefrontTabType", tab.displayType.name.lowercase())
                putString("storefrontTabUrl", tab.url)
            }
        }
    }
}
