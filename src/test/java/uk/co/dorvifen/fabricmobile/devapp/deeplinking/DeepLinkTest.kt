/*
 * Follows deep links the way the system would. follow resolves an ACTION_VIEW intent with the
 * browsable category against the manifest and checks it lands on SplashActivity. It then runs the
 * splash against StubServer and returns the storefront intent the splash starts. Tests launch or
 * build StorefrontActivity from that intent and check which tab, reader, dialog or billing flow it
 * opens. The last test calls UriIntentMapper directly and reduces each result to its action plus
 * sorted extras. Teardown stops the server and resets AppHost's local broadcasts between tests.
 */
package uk.co.dorvifen.fabricmobile.devapp.deeplinking

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.alrefen.imcreader.renderer.RendererActivity
import com.google.android.material.tabs.TabLayout
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontActivity

/** Deep links: through the splash to the storefront, which acts on them; then the mapping rules. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {

    private val app = RuntimeEnvironment.getApplication()
    private val db = DatabaseController(RealmDatabaseService())

    @After
    fun stopServer() {
        StubServer.stop()
        AppHost.resetLocalBroadcasts()
    }

    /** Opens the link as the system would (the manifest picks the activity); returns what the app starts next. */
    private fun follow(link: String): Intent {
        // Started here rather than in a @Before method, so the mapping test, which never calls
        // follow, runs without the server.
        StubServer.start()
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        // resolveActivity returns null when no intent filter matches, and !! then fails the test.
        // Every link here must resolve to the splash.
        val target = app.packageManager.resolveActivity(view, 0)!!.activityInfo.name
        assertEquals(SplashActivity::class.java.name, target)
        Robolectric.buildActivity(SplashActivity::class.java, view).setup()
        // Every followed link, known or not, must end in a storefront intent. Its action carries
        // what the link asked for.
        return AppHost.nextStartedActivity()!!.also { assertEquals(StorefrontActivity::class.java.name, it.component!!.className) }
    }

    @Test
    fun aTabLinkOpensTheStorefrontOnThatTab() {
        val storefront = AppHost.launch(follow("comimmediatetriathlon://dlink/subs")) as StorefrontActivity
        // The subs path must select the tab titled Subscribe. The current pager item is looked up
        // in the stored tab list.
        assertEquals("Subscribe", storefront.storefrontTabs[storefront.viewPager.currentItem].title)
    }

    @Test
    fun anIssueLinkOpensTheDownloadedIssueAtItsPageElseShowsTheLibrary() {
        val link = follow("comimmediatetriathlon://dlink/pginissue/issue/1004/page/3")
        // After the splash has stored the issue, it is marked downloaded with a local PDF folder,
        // so the storefront can open it in the reader.
        db.updateIssue(db.getIssue(legacyId = "1004")!!.also { it.downloadStatus = Issue.DownloadStatus.DOWNLOADED; it.legacyRootDirectory = File("stubs/data/issues/sample-pdf") })
        // Built from the splash's intent rather than launched, so the controller can later deliver
        // a new intent to the running activity.
        val controller = Robolectric.buildActivity(StorefrontActivity::class.java, link).setup()
        val reader = shadowOf(controller.get()).nextStartedActivity
        assertEquals(RendererActivity::class.java.name, reader.component!!.className)
        // The link names page 3 and the reader gets 2, so the storefront passes on the link's page
        // minus one.
        assertEquals(2, reader.getIntExtra(RendererActivity.INTENT_KEY_PAGE, -1))

        // Already running, on another tab: a downloaded issue that is neither owned nor free stays shut.
        db.updateIssue(db.getIssue("tri-2024-06")!!.also { it.owned = false; it.downloadStatus = Issue.DownloadStatus.DOWNLOADED; it.legacyRootDirectory = File("stubs/data/issues/sample-pdf") })
        controller.get().viewPager.currentItem = 1
        // issueDeeplink with an issueId extra is what the mapper produces for issue links. It is
        // delivered here as if a second link arrived.
        controller.newIntent(Intent("issueDeeplink").putExtra("issueId", "tri-2024-06"))
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        // Instead of opening the reader, the pager moves back to item 0.
        assertEquals(0, controller.get().viewPager.currentItem)
    }

    @Test
    fun aBuySubscriptionLinkEndsAtTheBillingServiceUnpaid() {
        val storefront = AppHost.launch(follow("https://buysubscription/com.im.220triathlon.annual")) as StorefrontActivity
        // The main looper is idled so the queued billing work runs before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        // The flow launches but no purchase comes back, so nothing is stored and the storefront is
        // not subscribed.
        assertEquals(listOf("com.im.220triathlon.annual"), StoreBilling.launchedFlows(app))
        assertEquals(emptyList<Any>(), db.getPurchases())
        assertFalse(storefront.isActivelySubscribed)
    }

    @Test
    fun anUnknownLinkOpensThePlainStorefront() {
        // A null action means the storefront opens with no deep-link work to do. This holds for
        // both an unknown custom path and a storage-bucket web URL.
        assertNull(follow("comimmediatetriathlon://dlink/nowhere").action)
        assertNull(follow("https://s3-eu-west-1.amazonaws.com/bucket/storefront/").action)
    }

    @Test
    fun aFilterLinkShowsTheLibraryFilteredAndADynamicScreenLinkShowsTheScreen() {
        val storefront = AppHost.launch(follow("comimmediatetriathlon://dlink/se")) as StorefrontActivity
        shadowOf(Looper.getMainLooper()).idle()
        val filter = storefront.findViewById<TabLayout>(R.id.tl_filter)
        // The se link must leave the Specials filter tab selected once the looper has idled.
        assertEquals("Specials", filter.getTabAt(filter.selectedTabPosition)!!.text)

        // onAction takes the same action intents as the broadcasts. openDynamicScreen with the id
        // library shows a dialog titled with that screen's title.
        storefront.onAction(Intent("openDynamicScreen").putExtra("dynamicScreenID", "library"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Your library", ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
    }

    @Test
    fun linksMapToTheStorefrontsActions() {
        db.initialise(app)
        // One subscription and one in-app product are stored so the buysubscription links can be
        // told apart by product type.
        db.setProducts(listOf(PurchasableProduct("sub.annual", PurchasableProductType.SUBSCRIPTION, null), PurchasableProduct("bundle", PurchasableProductType.INAPPPURCHASE, null)))
        val mapper = UriIntentMapper(app, IntentHelper())
        // Turns a result into its action followed by key=value extras sorted by key, so the
        // expected lists do not depend on Bundle order. It stays null when the mapper returns no
        // intent.
        fun map(link: String) = mapper.createIntentFromIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))?.let { i ->
            listOf(i.action) + (i.extras?.keySet()?.sorted()?.map { "$it=${i.extras!!.get(it)}" } ?: emptyList())
        }
        // The path after buysubscription is the SKU and the query is dropped. The stored product's
        // type picks purchaseSubscription rather than purchaseBundle.
        assertEquals(listOf("purchaseSubscription", "sku=sub.annual"), map("https://buysubscription/sub.annual?x=1"))
        assertEquals(listOf("purchaseBundle", "sku=bundle"), map("https://buysubscription/bundle"))
        // An SKU with no stored product still gives an intent, but with a null action and no
        // extras.
        assertEquals(listOf(null), map("https://buysubscription/unknown"))
        assertEquals(listOf("issueDeeplink", "issueId=tri-1"), map("https://s3-eu-west-1.amazonaws.com/b/storefront/?issue/tri-1"))
        assertEquals(listOf("thirdPartyOffer", "thirdPartyCode=SUMMER"), map("comimmediatetriathlon://goto/voda/SUMMER"))
        // For pginissue, the segment positions carry the issue id and the page, not the words
        // before them. Compare issue/1004/page/3 above.
        assertEquals(listOf("issueDeeplink", "issueId=123", "pageInIssue=7"), map("comimmediatetriathlon://dlink/pginissue/x/123/y/7"))
        assertEquals(listOf("broadcastFilterChangeTab", "filter=Specials"), map("comimmediatetriathlon://dlink/se"))
        // The af_dp query value is URL-decoded and mapped as a link of its own. goto/ms gives the
        // Library tab, with or without other parameters.
        assertEquals(listOf("switchTab", "tabTitle=Library"), map("https://immediate.onelink.me/ab?pid=x&af_dp=comimmediatetriathlon%3A%2F%2Fgoto%2Fms"))
        assertEquals(listOf("switchTab", "tabTitle=Library"), map("https://immediate.onelink.me/ab?af_dp=comimmediatetriathlon%3A%2F%2Fgoto%2Fms"))
        // Without af_dp there is no inner link and the mapper returns null. An unknown custom
        // link, by contrast, gives a null-action intent.
        assertNull(map("https://immediate.onelink.me/ab"))
        // Unlock links belong to another app's build: here they only open the storefront.
        assertEquals(listOf(null), map("comimmediatetriathlon://action/unlockall"))
        // A web link from a host the mapper does not handle gives no intent at all.
        assertNull(map("https://example.com/storefront/"))
    }
}
