package uk.co.dorvifen.fabricmobile.devapp.data.enums

/**
 * How a storefront tab shows its content; the pager makes one kind of fragment for each.
 */
enum class StorefrontTabDisplayType {
    /**
     * Stored by name with each tab, an unknown name makes the read fail.
     */
    COVERGRID, ARTICLEGRID, SUBSCRIBE, MORE
}
