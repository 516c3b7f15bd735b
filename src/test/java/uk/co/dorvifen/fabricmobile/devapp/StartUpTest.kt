/*
 * Drives SplashActivity under Robolectric against StubServer and checks two things: where the app
 * goes next, and what the feeds leave in the database. StubServer is started before every test and
 * stopped after it. Each test runs the splash, takes the next started activity from AppHost and
 * reads results back through a DatabaseController over RealmDatabaseService. The stubs.data system
 * property points StubServer at another data directory and is cleared in teardown. The offline
 * tests remove the active network through the ConnectivityManager shadow.
 */
package uk.co.dorvifen.fabricmobile.devapp

import android.content.Intent
import android.net.ConnectivityManager
import android.widget.Button
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.nio.file.Files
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
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer
import uk.co.dorvifen.fabricmobile.devapp.data.models.InterfaceFeed
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.tabs.StorefrontFragment

/** App start: the splash reads the feeds from the stand-in server and moves on. */
@RunWith(RobolectricTestRunner::class)
class StartUpTest {

    /**
     * Read after the splash has run. The two tests that write to it before the splash first call
     * initialise on it themselves.
     */
    private val db = DatabaseController(RealmDatabaseService())

    @Before
    fun startServer() {
        StubServer.start()
    }

    @After
    fun stopServer() {
        StubServer.stop()
        // Cleared here so a data directory set by one test does not carry over to the next server
        // start.
        System.clearProperty("stubs.data")
    }

    private fun startSplash(): Intent? {
        // Runs the splash through the full create, start and resume setup, then returns the intent
        // it started, or null if it started none. Callers force the result with !!, so a missing
        // start fails the test.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        return AppHost.nextStartedActivity()
    }

    private fun goOffline() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // A null active network info makes the device look offline to any code that asks the
        // ConnectivityManager.
        shadowOf(manager).setActiveNetworkInfo(null)
    }

    @Test
    fun splashStoresTheFeedsThenTheStorefrontShowsTheirTabs() {
        // The checks below run without waiting, so the splash must have stored every feed before
        // it starts the storefront.
        val next = startSplash()!!
        assertEquals(StorefrontActivity::class.java.name, next.component!!.className)

        // The expected values are those of the feed files StubServer serves when stubs.data is not
        // set, for example four issues and two carousel items.
        assertEquals(4, db.getIssues().size)
        assertTrue(db.getIssue(legacyId = "1004")!!.free)
        assertEquals("com.im.220triathlon.special.ironman2024", db.getIssue(id = "tri-special-2024")!!.productSku)
        assertEquals(listOf("com.im.220triathlon.annual", "com.im.220triathlon.monthly"), db.getSubscriptionPage()!!.purchasableProducts)
        assertEquals("Best value", db.getProduct("com.im.220triathlon.annual")!!.promotionalText)
        assertEquals("220 Triathlon June 2024", db.getProduct("com.im.220triathlon.issue.2024_06")!!.productFriendlyName)
        assertEquals(2, db.getCarouselItems().size)
        assertEquals("Your library", db.getDynamicScreenForMenuTitle("Library guide")!!.screenTitle)
        // The titles are compared as a list, so they must come back in feed order.
        assertEquals(listOf("Training", "Brick sessions", "Open water"), db.getContentObjects("tri-2024-06", true)!!.map { it.title })

        // AppHost.launch builds the activity from the splash's intent, so the storefront sees
        // exactly the extras the splash passed.
        val storefront = AppHost.launch(next) as StorefrontActivity
        val tabLayout = storefront.findViewById<TabLayout>(R.id.tl_storefront_tabs)
        assertEquals(listOf("Library", "Subscribe", "More", "Articles"), (0 until tabLayout.tabCount).map { tabLayout.getTabAt(it)!!.text.toString() })
        val tabs = db.getStorefrontTabs()
        // Each pager page must hold the StorefrontFragment for the tab at the same position in the
        // stored list, so tab order in the database sets page order.
        assertEquals(tabs, (0 until tabs.size).map { (storefront.pagerAdapter.getItem(it) as StorefrontFragment).storefrontTab })
    }

    @Test
    fun aFeedErrorIsShownInAToastAndTheAppGoesOn() {
        // The server is stopped before the splash runs, so the feed fetch gets no JSON. The splash
        // still moves on to the storefront and reports the error in a toast.
        StubServer.stop()

        val next = startSplash()!!

        assertEquals(StorefrontActivity::class.java.name, next.component!!.className)
        assertEquals("An error occurred: No JSON returned from feed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFeedWithoutAnIssueTabStillFinishesReading() {
        val data = Files.createTempDirectory("feeds").toFile()
        File(data, "feeds").mkdirs()
        // A minimal interface feed with one tab and no issue tab. Reading must still finish and
        // store just that tab.
        File(data, "feeds/interface.json").writeText("""{"fabricMobile": {"tabs": {"items": [{"title": "More", "channel": "more", "channelUrl": "x/"}]}}}""")
        StubServer.stop()
        // The server is stopped, pointed at the temporary directory through the property, then
        // started again, so the new data is what it serves.
        System.setProperty("stubs.data", data.path)
        StubServer.start()

        val next = startSplash()!!

        assertEquals(StorefrontActivity::class.java.name, next.component!!.className)
        assertEquals(listOf("More"), db.getStorefrontTabs().map { it.title })
    }

    @Test
    fun offlineWithoutAStoredFeedShowsTheOfflineScreenWhoseRetryOnceOnlineGoesOnToTheStorefront() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Saved so the same network can be restored before the retry.
        val network = manager.activeNetworkInfo
        goOffline()
        // The splash instance is kept because the offline screen's result has to be delivered back
        // to it by hand.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val offline = AppHost.nextStartedActivity()!!
        assertEquals(NoInternetActivity::class.java.name, offline.component!!.className)

        // Back online, the retry hands its result to the splash, which reads the feeds again.
        val screen = AppHost.launch(offline)
        // The network is restored before the click so the retry sees a connection.
        shadowOf(manager).setActiveNetworkInfo(network)
        screen.findViewById<Button>(R.id.btn_retry).performClick()
        assertTrue(screen.isFinishing)
        // Robolectric does not route a finished activity's result on its own, so the result code
        // and intent are passed to the splash explicitly.
        shadowOf(splash).receiveResult(offline, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        assertEquals(StorefrontActivity::class.java.name, AppHost.nextStartedActivity()!!.component!!.className)
    }

    @Test
    fun offlineWithAStoredFeedGoesOnToTheStorefront() {
        db.initialise(RuntimeEnvironment.getApplication())
        // A stored interface feed record, a number and a checksum, counts as a feed already on the
        // device. Offline, the splash then starts the storefront instead of the offline screen.
        db.setInterfaceFeedDetails(InterfaceFeed(1L, "checksum"))
        goOffline()

        assertEquals(StorefrontActivity::class.java.name, startSplash()!!.component!!.className)
    }
}
