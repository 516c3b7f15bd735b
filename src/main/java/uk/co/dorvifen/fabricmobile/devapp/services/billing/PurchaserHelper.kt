package uk.co.dorvifen.fabricmobile.devapp.services.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kotlin.concurrent.thread
import stubs.billing.StoreBilling
import uk.co.dorvifen.fabricmobile.devapp.data.models.BooleanAppPreference
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasedProduct
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

/**
 * The app's side of the store's billing service. It starts purchases, records what the store
 * reports as paid, marks the issues whose SKU was paid for as owned ("issueModified") and keeps
 * the subscription status (the "lastSubscriptionStatus" preference). Nothing is owned or
 * subscribed unless the store says so.
 */
class PurchaserHelper(private val context: Context) {

    companion object {
        val TAG = "Fabric." + PurchaserHelper::class.java.simpleName
    }

    /**
     * Each helper has its own service object, but all of them share one open database.
     */
    private val databaseService = RealmDatabaseService()

    fun buyBundle(activity: Activity, sku: String) = buy(activity, sku, false)

    fun buySubscription(activity: Activity, sku: String) = buy(activity, sku, true)

    private fun buy(activity: Activity, sku: String, subscription: Boolean) {
        Log.i(TAG, "Buying $sku...")
        // A null purchase means nothing was bought, and then nothing is recorded.
        StoreBilling.launchPurchaseFlow(activity, sku, subscription) { _, purchase ->
            if (purchase == null) {
                Log.i(TAG, "- $sku was not bought")
            } else {
                claim(listOf(purchase))
            }
        }
    }

    /**
     * Reads the store's purchases again, claims them and answers "subscriptionCheckResponse" with
     * whether one of them is a subscription.
     */
    fun refreshPurchases() {
        val purchases = StoreBilling.queryPurchases(context)
        // Claiming comes first, so purchases and owned issues are stored before the status is
        // announced.
        claim(purchases)

        // The status comes from this list alone, so it turns false when the store reports no
        // subscription, even though claim only ever sets it true.
        val isSubscriber = purchases.any { it.subscription }
        DatabaseController(databaseService).setBooleanPreference(BooleanAppPreference.PREF_LAST_SUBSCRIPTION_STATUS, isSubscriber)
        broadcast(Intent("subscriptionCheckResponse").putExtra("isActiveSubscriber", isSubscriber))

        // The flex id is fetched off the calling thread, and only when FlexHelper reports none yet
        // and some stored purchase has an ifsId.
        if (!FlexHelper().hasFlexId(context) && DatabaseController(databaseService).getPurchases().any { it.ifsId != null }) {
            thread { FlexHelper().getFlexId(context) }
        }
    }

    /** Keeps the store's prices on the products that it sells and announces them ("onPrices"). */
    fun refreshPrices() {
        val dbc = DatabaseController(databaseService)
        val products = dbc.getProducts().associateBy { it.productSku }
        for (details in StoreBilling.queryProductDetails(products.keys.toList())) {
            // getValue throws if the store returns details for a SKU that was not asked for.
            val product = products.getValue(details.sku)
            product.priceTag = details.priceTag
            product.priceMicros = details.priceMicros
            product.subsPeriodString = details.subscriptionPeriod
            dbc.updateProduct(product)
        }
        // This is sent even when no product was updated.
        broadcast(Intent("onPrices"))
    }

    private fun claim(purchases: List<StoreBilling.Purchase>) {
        val dbc = DatabaseController(databaseService)
        for (purchase in purchases) {
            // The store may list a purchase again, and (sku, time) keeps it from being recorded
            // twice. An existing record is left as it is.
            if (dbc.getPurchase(purchase.sku, purchase.time) == null) {
                dbc.addPurchase(PurchasedProduct(purchase.sku, purchase.time, purchase.accountId))
            }
            // A subscription sets the status true at once; only refreshPurchases can set it false
            // again.
            if (purchase.subscription) {
                dbc.setBooleanPreference(BooleanAppPreference.PREF_LAST_SUBSCRIPTION_STATUS, true)
                broadcast(Intent("subscriptionModified").putExtra("isActiveSubscriber", true))
            }
            // A purchase whose SKU names no issue is only recorded.
            val issue = dbc.getIssue(sku = purchase.sku) ?: continue
            // An issue already owned sends no issueModified, so claiming it again changes nothing.
            if (!issue.owned) {
                Log.v(TAG, "- Claiming ${issue.productSku}")
                issue.owned = true
                dbc.updateIssue(issue)
                broadcast(Intent("issueModified").putExtra("issueId", issue.id))
            }
        }
    }

    private fun broadcast(intent: Intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
