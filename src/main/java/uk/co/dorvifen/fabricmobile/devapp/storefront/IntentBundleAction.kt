/*
 * A no-argument callback that buys the bundle named by the intent's "sku" extra through the
 * activity's purchaser helper, but only while the device is online. Offline, it shows a popup
 * explaining that buying a bundle needs a connection, and no purchase is attempted.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Intent
import kotlin.jvm.internal.Ref
import uk.co.dorvifen.fabricmobile.devapp.Broadcasts
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.services.web.ConnectivityChecker

internal class IntentBundleAction internal constructor(
    private val broadcasts: Broadcasts,
    private val storefrontActivity: StorefrontActivity,
    private val intent: Intent,
    private val hasHandledIntent: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() {
        val isConnected = ConnectivityChecker.isConnected(storefrontActivity.applicationContext)
        if (isConnected) {
            // A missing "sku" extra makes this a silent no-op: no purchase starts and no message
            // is shown.
            intent.getStringExtra("sku")
                ?.let { skuId ->
                    storefrontActivity.purchaserHelper.buyBundle(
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
