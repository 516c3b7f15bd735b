package uk.co.dorvifen.fabricmobile.devapp.data.models

import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType

/**
 * A product of the store: a subscription or a single issue. digitalId is the feed's "id", which
 * deep links use as the product's alias. Prices come from the billing service.
 */
data class PurchasableProduct(
    val productSku: String,
    val productType: PurchasableProductType,
    val digitalId: String?,
    var productFriendlyName: String? = null,
    var promotionalText: String? = null
) {
    /**
     * These prices are declared outside the constructor, so equals, hashCode and copy ignore them.
     * The database stores and reads them all the same.
     */
    var priceTag: String? = null
    var priceMicros: Long? = null
    var subsPeriodString: String? = null
}
