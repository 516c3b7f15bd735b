package uk.co.dorvifen.fabricmobile.devapp.data.models

import uk.co.dorvifen.fabricmobile.devapp.data.enums.StorefrontTabDisplayType

/**
 * A tab of the storefront's pager; url is the tab's SFIS feed.
 */
data class StorefrontTab(
    val title: String,
    val displayType: StorefrontTabDisplayType,
    val url: String
)
