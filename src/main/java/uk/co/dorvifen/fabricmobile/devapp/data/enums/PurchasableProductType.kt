package uk.co.dorvifen.fabricmobile.devapp.data.enums

/**
 * The two kinds of product in the feed's inventory ("subscription" and "inapppurchase").
 */
enum class PurchasableProductType {
    /**
     * Stored by name in the products table, these are read back with valueOf.
     */
    SUBSCRIPTION, INAPPPURCHASE
}
