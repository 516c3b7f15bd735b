/*
 * Tests the storefront's Articles, More and Subscribe tabs under Robolectric, with StubServer
 * started before and stopped after each test so the tabs' feeds and pages come from it. showTab
 * moves the view pager to a tab by title and returns its one attached fragment. views and texts
 * flatten a view tree depth-first to find cells and labels, startedActivity pops the application's
 * next started intent, and received collects local broadcasts. The tests tap views or call the
 * subscribe page's web client directly, then check which activity, script or broadcast results.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer
import uk.co.dorvifen.fabricmobile.devapp.AppHost
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.SimpleWebViewActivity
import uk.co.dorvifen.fabricmobile.devapp.SplashActivity
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.tabs.StorefrontIssueTabFragment
import uk.co.dorvifen.fabricmobile.devapp.storefront.tabs.StorefrontNativeMoreFromUsFragment
import uk.co.dorvifen.fabricmobile.devapp.storefront.tabs.StorefrontSubscribeWebViewFragment

/** The storefront's Articles, More and Subscribe tabs, fed by the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StorefrontTabsTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        StubServer.start()
    }

    @After
    fun stopServer() {
        StubServer.stop()
    }

    private fun openStorefront(): StorefrontActivity = AppHost.startStorefront()

    private inline fun <reified T : Fragment> StorefrontActivity.showTab(title: String): T {
        // An unknown title gives -1 here; idling lets the pager attach the page's fragment, and
        // single() fails the test if no fragment of type T, or more than one, is attached.
        viewPager.currentItem = storefrontTabs.indexOfFirst { it.title == title }
        shadowOf(Looper.getMainLooper()).idle()
        return supportFragmentManager.fragments.filterIsInstance<T>().single()
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Buttons are TextViews too, so their labels appear here as well.
     */
    private fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    private fun startedActivity(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * The receiver is never unregistered, and the returned list fills as broadcasts are delivered
     * on the main looper, so it must be read after idling.
     */
    private fun received(vararg actions: String): MutableList<Intent> {
        val intents = mutableListOf<Intent>()
        val filter = IntentFilter().apply { actions.forEach { addAction(it) } }
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) { intents.add(intent) }
        }, filter)
        return intents
    }

    @Test
    fun articlesTabShowsTheFirstIssuesSectionsAndArticlesAndATapOpensTheArticle() {
        val storefront = openStorefront()
        val grid = storefront.showTab<StorefrontIssueTabFragment>("Articles").view!!.findViewById<RecyclerView>(R.id.gv_articles)
        // The grid fills only once the server's feed has been fetched and bound, so the test waits
        // for an article title before reading it.
        AppHost.runUntil { "Brick sessions" in texts(grid) }

        assertTrue(texts(grid).containsAll(listOf("220 Triathlon June 2024", "Training", "Brick sessions", "Bike to run, faster")))
        // Several views may contain the title; the first article cell in depth-first order is the
        // one clicked.
        val article = views(grid).first { it.id == R.id.cl_article && "Brick sessions" in texts(it) }
        article.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val opened = startedActivity()!!
        assertEquals(SimpleWebViewActivity::class.java.name, opened.component!!.className)
        assertEquals(StubServer.ROOT + "/pages/articles/brick-sessions.html", opened.getStringExtra("url"))

        // With no active network the same tap must start nothing and show the no-connection dialog
        // instead.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        article.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The web view start was already taken by startedActivity above, so null here means the
        // second tap started nothing.
        assertEquals(null, startedActivity())
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(texts(dialog.window!!.decorView).containsAll(listOf("No internet connection", "No internet")))
    }

    @Test
    fun moreTabListsThePublishersAppsAndOpensAnInstalledOneOrItsStoreLink() {
        val installed = ComponentName("com.alrefen.running", "com.alrefen.running.Main")
        // The running app is registered as installed with a launcher activity, so the storefront
        // can find an intent to launch it; the cycling app is not installed.
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = installed.packageName })
            addActivityIfNotPresent(installed)
            addIntentFilterForActivity(installed, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val list = openStorefront().showTab<StorefrontNativeMoreFromUsFragment>("More").view!!.findViewById<RecyclerView>(R.id.rv_more_from_us)
        // Two rows, one per app in the feed.
        AppHost.runUntil { list.childCount == 2 }

        val buttons = views(list).filterIsInstance<Button>()
        // The uninstalled cycling app offers Download, which opens its Play store page; the
        // installed running app offers Open, which starts its launcher activity.
        assertEquals(listOf("Download", "Open"), buttons.map { it.text.toString() })
        buttons[0].performClick()
        val store = startedActivity()!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.alrefen.cycling"), store.data)
        buttons[1].performClick()
        assertEquals(installed, startedActivity()!!.component)
    }

    @Test
    fun aTabLeftBeforeItsFeedArrivesAndTheClosedStorefrontsTabsStopListening() {
        // Clears receivers left from earlier tests, so the check at the end sees only this
        // storefront's.
        AppHost.resetLocalBroadcasts()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The storefront is built from the intent that the splash activity started, as the app
        // would open it.
        val controller = Robolectric.buildActivity(StorefrontActivity::class.java, AppHost.nextStartedActivity()).setup()
        val storefront = controller.get()
        // The pager keeps only the tabs beside the one shown: back on the first, More (and Articles) is gone when its feed,
        // asked for 200 ms on, arrives.
        storefront.viewPager.setCurrentItem(storefront.storefrontTabs.indexOfFirst { it.title == "More" }, false)
        val more = storefront.supportFragmentManager.fragments.filterIsInstance<StorefrontNativeMoreFromUsFragment>().single()
        val spinner = more.view!!.findViewById<View>(R.id.pb_more_from_us_progress)
        storefront.viewPager.setCurrentItem(0, false)
        // Advancing the looper clock 200 ms runs the delayed feed request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // runUntil returns whether the condition came true; the detached fragment must still hide
        // its spinner when the feed arrives.
        assertTrue(AppHost.runUntil { spinner.visibility == View.INVISIBLE })
        controller.pause().stop().destroy()
        val broadcasts = LocalBroadcastManager.getInstance(app)
        // sendBroadcast returns true only when some registered receiver matches the action, so any
        // action left in the list is still heard after destroy.
        assertEquals(emptyList<String>(), listOf("onFeedRefresh", "onPrices", "refreshWebViews", "subscriptionModified").filter { broadcasts.sendBroadcast(Intent(it)) })
    }

    @Test
    fun subscribeTabLoadsTheSubscribePageAndItsLinksReachTheFragmentsHandlers() {
        val storefront = openStorefront()
        val subscribe = storefront.showTab<StorefrontSubscribeWebViewFragment>("Subscribe")
        val webView = subscribe.view!!.findViewById<WebView>(com.alrefen.triathlon.R.id.wv_webview)
        // The subscribe page is loaded when the tab's view is created.
        assertEquals(StubServer.ROOT + "/pages/subscribe.html", shadowOf(webView).lastLoadedUrl)
        val client = webView.webViewClient as SubscribeWebClient
        // Each link must be taken over by the client, which answers by loading a javascript: call
        // to the page's completion function; the last loaded URL is that call.
        val lastScript = { url: String -> assertTrue(client.shouldOverrideUrlLoading(webView, url)); shadowOf(webView).lastLoadedUrl }

        // The trailing number is the product's index on the page and comes back as the script's
        // first argument.
        assertEquals("javascript:getSubsProductNameComplete(\"1\", \"Monthly\")", lastScript("appcall://getSubsProductName/1"))
        assertEquals("javascript:getSubsPromoTextComplete(\"0\", \"Best value\")", lastScript("appcall://getSubsPromoText/0"))
        // Quotes and backslashes in a text stay inside the script's string.
        val db = DatabaseController(RealmDatabaseService())
        // The annual product, index 0, gets a promo text with quotes and a backslash, which must
        // appear escaped as \" and \\ in the script.
        db.updateProduct(db.getProduct("com.im.220triathlon.annual")!!.also { it.promotionalText = "Best \"value\" \\ year" })
        assertEquals("""javascript:getSubsPromoTextComplete("0", "Best \"value\" \\ year")""", lastScript("appcall://getSubsPromoText/0"))
        assertEquals("javascript:getMagIssueFrequencyComplete(\"13\")", lastScript("appcall://getMagIssueFrequency"))
        assertEquals("javascript:getFullSubsPromoTextComplete(\"Every issue, delivered to your library\")", lastScript("appcall://getFullSubsPromoText"))
        // Prices come from the store (its stand-in's catalogue); a year of 13 issues at the usual issue price saves this much.
        assertEquals("javascript:getSubsPriceComplete(\"£44.99\", \"0\")", lastScript("appcall://getSubsPageProductPrice/0"))
        assertEquals("javascript:getIssuePriceComplete(\"£5.99\")", lastScript("appcall://getIssuePrice"))
        // 13 issues at £5.99 cost £77.87 a year; £44.99 is about 57.8% of that, so the saving
        // shown is 42%.
        assertEquals("javascript:getSubsPercentageSavingsComplete(\"0\", \"Save 42%\")", lastScript("appcall://getSubsPercentageSavings/0"))

        // Registered before the links are followed, so their broadcasts are collected.
        val intents = received("purchaseSubscription", "subsLogin", "subsInfo")
        listOf("purchaseSubsProduct/0", "subscriberLogin", "loadMoreInfoSubs").forEach { client.shouldOverrideUrlLoading(webView, "appcall://$it") }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("purchaseSubscription", "subsLogin", "subsInfo"), intents.map { it.action })
        // purchaseSubsProduct/0 names the annual product by its sku.
        assertEquals("com.im.220triathlon.annual", intents[0].getStringExtra("sku"))
        // Each broadcast action must be one the storefront listens for.
        assertTrue(StorefrontActivity.RECEIVED_ACTIONS.containsAll(intents.map { it.action }))
    }

    @Test
    fun subscribePageLinkRules() {
        val subscribe = openStorefront().showTab<StorefrontSubscribeWebViewFragment>("Subscribe")
        val webView = subscribe.view!!.findViewById<WebView>(com.alrefen.triathlon.R.id.wv_webview)
        val client = webView.webViewClient as SubscribeWebClient

        // A product the page does not have sends nothing; an unknown function asks for the debug dialog.
        val intents = received("purchaseSubscription", "debugDialog")
        client.shouldOverrideUrlLoading(webView, "appcall://purchaseSubsProduct/2")
        client.shouldOverrideUrlLoading(webView, "appcall://getColour")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("debugDialog"), intents.map { it.action })
        assertEquals("Missing func: getColour", intents[0].getStringExtra("debugString"))

        // Other links open in the browser; any load error shows the offline page, whose link reloads the subscribe page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/terms"))
        assertEquals(Uri.parse("https://example.com/terms"), startedActivity()!!.data)
        // A null request and error suffice here: the client loads the offline asset page whatever
        // the error.
        client.onReceivedError(webView, null, null)
        assertEquals("file:///android_asset/noconnection.html", shadowOf(webView).lastLoadedUrl)
        client.shouldOverrideUrlLoading(webView, "appcall://refreshPage")
        assertEquals(StubServer.ROOT + "/pages/subscribe.html", shadowOf(webView).lastLoadedUrl)
    }
}
