/*
 * A no-argument callback that buys the subscription named by the intent's "sku" extra after
 * passing two gates in order. If the user already has an active subscription, it shows a snackbar
 * saying so. Otherwise, if the device is offline, it shows a no-connection popup. Only when both
 * checks pass does the activity's purchaser helper receive the SKU.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Intent
import kotlin.jvm.internal.Ref
import uk.co.dorvifen.fabricmobile.devapp.Broadcasts
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.services.web.ConnectivityChecker

internal class IntentSubscriptionAction internal constructor(
    private val broadcasts: Broadcasts,
    private val storefrontActivity: StorefrontActivity,
    private val intent: Intent,
    private val hasHandledIntent: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() {
        // This is checked before connectivity, so a subscribed user sees the already-subscribed
        // message even while offline.
        val isActivelySubscribed = storefrontActivity.isActivelySubscribed
        if (isActivelySubscribed) {
            val message =
                storefrontActivity.getString(R.string.purchase_sub_already_subscribed)
            storefrontActivity.showSnackbar(message)
        } else {
            val isConnected = ConnectivityChecker.isConnected(storefrontActivity.applicationContext)
            if (isConnected) {
                // A null extra skips the purchase silently, with no popup or snackbar.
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
                        R.string.no_internet_connection_buy_subscription_reason
                    ), "OK"
                )
            }
        }
    }
}
