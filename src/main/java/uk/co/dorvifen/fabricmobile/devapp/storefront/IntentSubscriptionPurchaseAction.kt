/*
 * A no-argument callback that buys the subscription named by the intent's "sku" extra through the
 * activity's purchaser helper whenever the device is online. Otherwise it shows a no-connection
 * popup. Unlike the other subscription action, it does not first check whether the user is already
 * actively subscribed.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Intent
import kotlin.jvm.internal.Ref
import uk.co.dorvifen.fabricmobile.devapp.Broadcasts
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.services.web.ConnectivityChecker

internal class IntentSubscriptionPurchaseAction internal constructor(
    private val broadcasts: Broadcasts,
    private val storefrontActivity: StorefrontActivity,
    private val intent: Intent,
    private val hasHandledIntent: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() {
        val isConnected = ConnectivityChecker.isConnected(storefrontActivity.applicationContext)
        if (isConnected) {
            // Without a "sku" extra, no purchase starts and no message is shown.
            intent.getStringExtra("sku")
                ?.let { skuId ->
                    storefrontActivity.purchaserHelper.buySubscription(
                        storefrontActivity,
                        skuId
                    )
                }
        } else {
            storefrontActivity.showPopup(
                storefrontActivity.getString(R.string.no_internet_connection), storefrontActivity.getString(
                    R.string.no_internet_connection_buy_bundle_reason
                ), "OK"
            )
        }
    }
}
