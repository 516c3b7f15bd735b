package uk.co.dorvifen.fabricmobile.devapp.data.models

/**
 * The subscribe page's settings from the interface feed; purchasableProducts holds the SKUs it
 * offers, in order.
 */
data class SubscriptionPage(
    val bannerUrl: String?,
    val issuesPublishedPerYear: Int,
    val promotionalText: String,
    val purchasableProducts: List<String>?
)
