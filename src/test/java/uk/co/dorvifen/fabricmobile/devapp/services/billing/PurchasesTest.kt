/*
 * Exercises buying through StorefrontActivity. Actions arrive as local broadcasts or direct
 * onAction calls, the storefront launches flows in StoreBilling, and the test reads back the
 * launched SKUs, the recorded purchases and the owned issues. Setup resets local broadcasts,
 * initialises the database, adds two issues with SKUs and stores an annual subscription and a
 * back-issue bundle product. StoreBilling.setPurchase decides whether the store reports a SKU as
 * held. Without it, a launched flow ends unpaid. Only the feed test starts StubServer, though
 * teardown always stops it.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.billing

import android.content.Intent
import android.net.ConnectivityManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.billing.StoreBilling
import stubs.server.StubServer
import uk.co.dorvifen.fabricmobile.devapp.AppHost
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.SplashActivity
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.data.models.DSBCredential
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.LogInActivity

/** Buying through the storefront's purchaser helper and the billing stand-in, and ownership. */
@RunWith(RobolectricTestRunner::class)
class PurchasesTest {

    private val app = RuntimeEnvironment.getApplication()
    private val db = DatabaseController(RealmDatabaseService())
    /**
     * The June issue's SKU. Owning jun comes only through a held purchase of it.
     */
    private val issueSku = "com.im.220triathlon.issue.2024_06"
    private val annual = "com.im.220triathlon.annual"
    private val bundle = "com.im.220triathlon.backissues.bundle"

    @Before
    fun setUp() {
        AppHost.resetLocalBroadcasts()
        db.initialise(app)
        db.addIssue(Issue("jun", 1L).also { it.productSku = issueSku })
        db.addIssue(Issue("may", 2L).also { it.productSku = "com.im.220triathlon.issue.2024_05" })
        // The third field is an alias. specialSubscriptionPopup finds the annual product by the
        // alias annual.
        db.setProducts(listOf(PurchasableProduct(annual, PurchasableProductType.SUBSCRIPTION, "annual"),
            PurchasableProduct(bundle, PurchasableProductType.INAPPPURCHASE, "backissuebundle")))
    }

    @After
    fun stopServer() = StubServer.stop()

    private fun storefront() = Robolectric.buildActivity(StorefrontActivity::class.java).setup().get()

    /**
     * Sends through LocalBroadcastManager, then runs the looper with a limit of 500 and a
     * condition that never holds, so the handling completes.
     */
    private fun send(intent: Intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent)
        AppHost.runUntil(500) { false }
    }

    /**
     * Unsorted, in database order. Each check here expects at most one id.
     */
    private fun owned() = db.getIssues(owned = true).map { it.id }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun dialogText(id: Int) = dialog().findViewById<TextView>(id)!!.text.toString()

    @Test
    fun aCoverBuyReachesTheStoreWhichAnswersUnpaid() {
        val storefront = storefront()
        send(Intent("purchaseSingle").putExtra("issueId", "jun"))

        // The flow for the issue SKU launched, but the store holds no purchase, so nothing is
        // owned or recorded.
        assertEquals(listOf(issueSku), StoreBilling.launchedFlows(app))
        assertEquals(emptyList<String>(), owned())
        assertEquals(emptyList<Any>(), db.getPurchases())
        assertFalse(storefront.isActivelySubscribed)
    }

    @Test
    fun aPurchaseThatTheStoreHoldsIsRecordedAndOwnsItsIssue() {
        storefront()
        // The store now reports the SKU as held with the id IFS-1. The buy then records that
        // purchase and marks jun owned.
        StoreBilling.setPurchase(app, issueSku, false, "IFS-1")
        send(Intent("purchaseSingle").putExtra("issueId", "jun"))

        assertEquals(listOf("jun"), owned())
        assertEquals(listOf(issueSku to "IFS-1"), db.getPurchases().map { it.sku to it.ifsId })
    }

    @Test
    fun anActiveSubscriberGetsTheSnackbarInsteadOfAPurchase() {
        val storefront = storefront()
        send(Intent("purchaseSubscription").putExtra("sku", annual))
        assertEquals(listOf(annual), StoreBilling.launchedFlows(app))
        // First request: no subscription is held, so a flow launches and ends unpaid.
        assertFalse(storefront.isActivelySubscribed)

        StoreBilling.setPurchase(app, annual, true, null)
        // The store now holds the subscription with the flag true, and subscriptionCheck makes the
        // storefront pick it up.
        send(Intent("subscriptionCheck"))
        assertTrue(storefront.isActivelySubscribed)
        send(Intent("purchaseSubscription").putExtra("sku", annual))

        // Still only one flow. The second request shows the already-subscribed snackbar instead of
        // launching.
        assertEquals(listOf(annual), StoreBilling.launchedFlows(app))
        val snackbar = storefront.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(storefront.getString(R.string.purchase_sub_already_subscribed), snackbar.text.toString())
    }

    @Test
    fun offlinePurchasesAreRefusedWithTheReason() {
        val storefront = storefront()
        // Offline from here on. Each buy then shows a No internet dialog whose message depends on
        // the action.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

        for ((action, reason) in listOf("purchaseBundle" to R.string.no_internet_connection_buy_bundle_reason,
                "purchaseSubscription" to R.string.no_internet_connection_buy_subscription_reason)) {
            // The same SKU is sent for both actions, so only the action picks the reason text.
            send(Intent(action).putExtra("sku", bundle))
            assertEquals(storefront.getString(R.string.no_internet_connection), dialogText(androidx.appcompat.R.id.alertTitle))
            assertEquals(storefront.getString(reason), dialogText(android.R.id.message))
        }
        assertEquals(emptyList<String>(), StoreBilling.launchedFlows(app))
    }

    @Test
    fun bundlePopupsAndTheSpecialSubscriptionBuyTheirProducts() {
        val storefront = storefront()
        storefront.onAction(Intent("cycPopup"))
        // Selects the first list entry and confirms it. That entry launches the bundle SKU.
        dialog().listView.performItemClick(null, 0, 0)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.runUntil(500) { false }

        storefront.onAction(Intent("specialSubscriptionPopup").putExtra("specialSubscriptionAlias", "annual"))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.runUntil(500) { false }
        assertEquals(listOf(bundle, annual), StoreBilling.launchedFlows(app))

        storefront.onAction(Intent("cysePopup"))
        // Of the two stored products, this popup offers nothing to buy and shows the unavailable
        // message instead.
        assertEquals(storefront.getString(R.string.issue_bundle_unavailable), dialogText(android.R.id.message))
    }

    @Test
    fun issuesFromTheFeedAreOwnedOnlyThroughAPurchase() {
        // The setup issues are removed so that every issue checked below comes from the feed the
        // splash reads.
        listOf("jun", "may").forEach { db.deleteIssue(db.getIssue(it)!!) }
        StubServer.start()
        // The May issue's SKU is held at the store before the splash runs.
        StoreBilling.setPurchase(app, "com.im.220triathlon.issue.2024_05", false, null)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val next = AppHost.nextStartedActivity()!!

        assertEquals(listOf("tri-2024-04"), db.getIssues(isFree = true).map { it.id })
        // After the splash, only the free issue tri-2024-04 is present, and no paid issue is owned
        // yet.
        assertEquals(emptyList<String>(), db.getIssues(owned = true, isFree = false).map { it.id })
        AppHost.launch(next)
        // Starting the storefront claims the held store purchase, so tri-2024-05, the issue with
        // that SKU, becomes owned.
        assertEquals(listOf("tri-2024-05"), db.getIssues(owned = true, isFree = false).map { it.id })
    }

    @Test
    fun logOutDropsEntitlementsButStorePurchasesAreClaimedAgain() {
        StoreBilling.setPurchase(app, issueSku, false, null)
        storefront()
        db.setDsbCredentials(DSBCredential("4000123456", "yes"))
        // The June SKU is held at the store, while may is owned only through the stored
        // credential.
        db.updateIssue(db.getIssue("may")!!.also { it.owned = true })

        val login = Robolectric.buildActivity(LogInActivity::class.java).setup().get()
        // logout is called directly, bypassing the confirm dialog. Afterwards may is dropped, but
        // jun is owned again from the store purchase.
        login.logout()

        assertTrue(AppHost.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertEquals(listOf("jun"), owned())
    }
}
