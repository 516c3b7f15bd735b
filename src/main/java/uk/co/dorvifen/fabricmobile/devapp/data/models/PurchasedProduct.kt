package uk.co.dorvifen.fabricmobile.devapp.data.models

/**
 * A purchase made in the store, keyed by its SKU and time; ifsId is the identity service's id for
 * it, when it has one.
 */
data class PurchasedProduct(
    val sku: String,
    val timestamp: Long,
    var ifsId: String? = null
)
