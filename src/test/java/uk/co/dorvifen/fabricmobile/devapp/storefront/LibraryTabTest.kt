/*
 * Tests the storefront's library tab under Robolectric, either after a full start-up against
 * StubServer (startApp) or over a store seeded directly with one COVERGRID tab and chosen issues
 * (startWith). Assertions read the grid's view holders: position 0 is the header with the carousel
 * and filter tabs, and issue covers start at position 1. Clicks are observed through local
 * broadcasts collected in sent and through StorefrontActivity's log lines. @After stops the
 * server, clears the data-folder property and resets local broadcasts.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import stubs.server.StubServer
import uk.co.dorvifen.fabricmobile.devapp.AppHost
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.enums.AccessLevel
import uk.co.dorvifen.fabricmobile.devapp.data.enums.ContentObjectType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.StorefrontTabDisplayType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.VisibilityLevel
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue.DownloadStatus.*
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue.PdfFormat.*
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.managers.FeedManager
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CircularProgressBar
import uk.co.dorvifen.fabricmobile.devapp.storefront.marketingcarousel.MarketingCarousel
import uk.co.dorvifen.fabricmobile.devapp.storefront.seeinside.SeeInsideFullscreenActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.seeinside.SeeInsideFullscreenActivityPagerAdapter

/** The storefront's library tab: covers, carousel, filter tabs, cover buttons, see-inside. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h1600dp")
class LibraryTabTest {

    private val app = RuntimeEnvironment.getApplication()
    private val db = DatabaseController(RealmDatabaseService())
    /**
     * Each entry is "<action> <issueId>", in arrival order.
     */
    private val sent = mutableListOf<String>()

    @After
    fun stopServer() {
        StubServer.stop()
        System.clearProperty("stubs.data")
        AppHost.resetLocalBroadcasts()
    }

    /** The app from its splash over the stand-in server, on to the storefront. */
    private fun startApp(): StorefrontActivity {
        StubServer.start()
        return AppHost.startStorefront()
    }

    /** The storefront over a store that holds only a library tab and these issues, newest first. */
    private fun startWith(issues: List<Issue>): StorefrontActivity {
        db.initialise(app)
        // The tab's last argument is not checked by these tests.
        db.setStorefrontTabs(listOf(StorefrontTab("Library", StorefrontTabDisplayType.COVERGRID, "unused")))
        // Each issue's content object takes its list index as its order, so callers pass issues
        // newest first, keeping order and date in step.
        issues.forEachIndexed { i, issue ->
            db.addContentObject(ContentObject(issue.id, null, null, "Issue ${issue.id}", null, AccessLevel.ALL, VisibilityLevel.ALL, i, null, ContentObjectType.ISSUE))
            db.addIssue(issue)
        }
        // The activity is launched directly, skipping the splash, so no feed is read.
        return AppHost.launch(Intent(app, StorefrontActivity::class.java)) as StorefrontActivity
    }

    private fun grid(storefront: StorefrontActivity) = storefront.findViewById<RecyclerView>(R.id.gv_issues)

    private fun row(grid: RecyclerView, position: Int) = grid.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Starts at 1 to skip the header row.
     */
    private fun titles(grid: RecyclerView) = (1 until grid.adapter!!.itemCount).map { title(row(grid, it)) }

    private fun title(cover: View) = cover.findViewById<TextView>(R.id.tv_cover_view_issue_title).text.toString()

    private fun visibleButton(cover: View) = listOf(R.id.bt_issue_solid_action_button, R.id.bt_issue_outline_action_button)
        .map { cover.findViewById<Button>(it) }.single { it.visibility == View.VISIBLE }

    private fun listenFor(vararg actions: String) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                sent.add("${intent.action} ${intent.getStringExtra("issueId")}")
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter().apply { actions.forEach { addAction(it) } })
    }

    /**
     * Runs pending main-looper work, so broadcasts sent by clicks reach the receivers.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun theLibraryShowsTheFeedsIssuesNewestFirstUnderTheCarouselAndTheFilterTabs() {
        val grid = grid(startApp())
        // Five items are the header plus the feed's four issues.
        AppHost.runUntil { grid.adapter!!.itemCount == 5 }

        assertEquals(listOf("220 Triathlon June 2024", "220 Triathlon May 2024", "220 Triathlon April 2024", "Ironman Special 2024"), titles(grid))
        // An issue that the store sells shows its price on its buy button.
        assertEquals(listOf("£5.99", "£5.99", "Free"), (1..3).map { visibleButton(row(grid, it)).text.toString() })
        val header = row(grid, 0)
        val carousel = header.findViewById<MarketingCarousel>(R.id.vp_marketing_carousel)
        assertEquals(View.VISIBLE, carousel.visibility)
        assertEquals(2 * 100, carousel.currentItem)
        val filters = header.findViewById<TabLayout>(R.id.tl_filter)
        // The second filter tab keeps only the special issue, leaving the header and one cover.
        filters.getTabAt(1)!!.select()
        AppHost.runUntil { grid.adapter!!.itemCount == 2 }
        assertEquals("Specials", filters.getTabAt(1)!!.text)
        assertEquals(listOf("Ironman Special 2024"), titles(grid))
        filters.getTabAt(0)!!.select()
        AppHost.runUntil { grid.adapter!!.itemCount == 5 }
    }

    @Test
    fun aChangedFeedShowsInTheGrid() {
        val grid = grid(startApp())
        AppHost.runUntil { grid.adapter!!.itemCount == 5 }

        // The feed server now lists a newer issue (a new superfeed behind a new SFIS).
        val data = Files.createTempDirectory("stubs").toFile()
        // Only the feeds are copied, since this test downloads nothing.
        File("stubs/data/feeds").copyRecursively(File(data, "feeds"))
        val library = File(data, "feeds/channels/library")
        val superfeed = JSONArray(File(library, "superfeed.json").readText())
        // The added issue has order 0 and the newest publish date, so it goes to the top.
        superfeed.put(JSONObject("""{"id": "tri-2024-07", "type": "issue", "order": 0, "access": {"accessibleBy": "all", "visibleTo": "all"},
            "content": {"title": "220 Triathlon July 2024", "publishDate": 1719792000000, "urlAndroid": "{{ROOT}}/issues/tri-2024-07.zip"}}"""))
        File(library, "superfeed-2.json").writeText(superfeed.toString())
        File(library, "sfis.json").writeText("""{"latest-feed": "{{ROOT}}/feeds/channels/library/superfeed-2.json"}""")
        StubServer.stop()
        System.setProperty("stubs.data", data.path)
        StubServer.start()

        // Reading the feeds again is expected to refresh the grid without restarting the activity.
        FeedManager().readFeeds(app)

        AppHost.runUntil { grid.adapter!!.itemCount == 6 }
        assertEquals("220 Triathlon July 2024", titles(grid).first())
    }

    @Test
    fun theCoverAndItsButtonsSendTheirBroadcastsToTheStorefrontAndTheDownloads() {
        // STREAMING keeps the issues downloadable, so their buttons act on their state.
        fun issue(id: String, date: Long, owned: Boolean, status: Issue.DownloadStatus?) =
            Issue(id, date).also { it.owned = owned; it.downloadStatus = status; it.legacyType = STREAMING }
        val storefront = startWith(listOf(issue("paid", 3, false, null), issue("owned", 2, true, null), issue("downloaded", 1, true, DOWNLOADED)))
        listenFor("downloadIssue")
        // Clears earlier logs, so only the clicks below are counted.
        ShadowLog.clear()
        val grid = grid(storefront)

        row(grid, 1).findViewById<View>(R.id.iv_recycler_issue_image).performClick()
        visibleButton(row(grid, 1)).performClick()
        visibleButton(row(grid, 2)).performClick()
        visibleButton(row(grid, 3)).performClick()
        idle()

        // Cover taps, buys and opens are logged by the storefront, while the owned issue's
        // download goes out only as a broadcast.
        assertEquals(listOf("Cover tapped: paid", "Buy issue: paid", "Open issue: downloaded"),
            ShadowLog.getLogsForTag(StorefrontActivity.TAG).map { it.msg })
        assertEquals(listOf("downloadIssue owned"), sent)
    }

    /**
     * Input state (owned, free, status, format) and the expected label, button style and broadcast
     * action for one cover.
     */
    private class Case(val owned: Boolean, val free: Boolean, val status: Issue.DownloadStatus?, val format: Issue.PdfFormat,
                       val text: String, val solid: Boolean, val action: String)

    @Test
    fun eachButtonShowsTheStateOfItsIssueAndAnUnpaidIssueNeverOpens() {
        /**
         * The second case shows that a downloaded but unowned issue still offers Buy, so it never
         * opens. A PDF_ONLY issue is unsupported unless it is free.
         */
        val cases = listOf(
            Case(false, false, null, STREAMING, "Buy", true, "purchaseSingle"),
            Case(false, false, DOWNLOADED, NON_STREAMING, "Buy", true, "purchaseSingle"),
            Case(false, false, null, PDF_ONLY, "Unsupported", true, "unsupportedIssue"),
            Case(false, true, null, PDF_ONLY, "Free", true, "downloadIssue"),
            Case(true, false, null, STREAMING, "Download", false, "downloadIssue"),
            Case(true, false, null, NONE, "Unavailable", true, "unsupportedIssue"),
            Case(true, false, QUEUED, STREAMING, "Queued", false, "cancelIssueDownload"),
            Case(true, false, DOWNLOADING, STREAMING, "Downloading", false, "cancelIssueDownload"),
            Case(true, false, DOWNLOADED, STREAMING, "Open", false, "openIssue"),
            Case(true, false, UPDATE_NEEDED, STREAMING, "Update", false, "updateIssue"),
            Case(true, false, FAILED, STREAMING, "Retry", false, "retryDownloadIssue"),
            Case(true, false, FAILED_UPDATE, STREAMING, "Retry", false, "retryIssueUpdate"),
        )
        /**
         * The ids are the case indices and the dates fall with the index, so case i sits at row i
         * + 1.
         */
        val grid = grid(startWith(cases.mapIndexed { i, case ->
            Issue("$i", 100L - i).also { it.owned = case.owned; it.free = case.free; it.downloadStatus = case.status; it.legacyType = case.format }
        }))
        /**
         * Listens for every action in the table; the spread passes them as the vararg.
         */
        listenFor(*cases.map { it.action }.toTypedArray())

        cases.forEachIndexed { i, case ->
            val button = visibleButton(row(grid, i + 1))
            assertEquals(case.text, button.text)
            // A solid style means the solid button is the visible one.
            assertEquals(case.solid, button.id == R.id.bt_issue_solid_action_button)
            button.performClick()
        }
        idle()
        /**
         * Each click sent exactly one broadcast, in row order, carrying its issue's id.
         */
        assertEquals(cases.mapIndexed { i, case -> "${case.action} $i" }, sent)

        // The downloading cover shows its wheel, and the download's progress on it.
        val downloading = row(grid, 8)
        val wheel = downloading.findViewById<CircularProgressBar>(R.id.prg_wheel)
        assertEquals(View.VISIBLE, wheel.visibility)
        assertEquals(View.INVISIBLE, row(grid, 9).findViewById<View>(R.id.prg_wheel).visibility)
        /**
         * Progress is total minus remaining: 50 - 20 = 30. That is 30 of 50, shown as "60%" in
         * place of the title, and the wheel's max becomes the total, 50.
         */
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("issueDownloadProgressed").putExtra("issueId", "7").putExtra("total", 50).putExtra("remaining", 20))
        AppHost.runUntil { wheel.progress == 30f }
        assertEquals("60%", title(downloading))
        assertEquals(50f, wheel.max)
    }

    @Test
    fun aButtonReboundToAStateWithoutAnActionSendsNothing() {
        val storefront = startWith(listOf(Issue("1", 1).also { it.owned = true; it.downloadStatus = DOWNLOADING; it.legacyType = STREAMING }))
        // The status changes in the store behind the UI, and the feed-refresh broadcast rebinds
        // the grid to it.
        db.updateIssue(db.getIssue("1")!!.also { it.downloadStatus = UNZIPPING })
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("onFeedRefresh"))
        idle()
        // Registered after the refresh, so only what the click sends is caught.
        listenFor("cancelIssueDownload")

        val button = visibleButton(row(grid(storefront), 1))
        assertEquals("Unzipping", button.text)
        button.performClick()
        idle()
        assertEquals(emptyList<String>(), sent)
    }

    @Test
    fun aCoverTapShowsItsIssuesScreenshotsAndTappingOneOpensThemFullScreenAtThatOne() {
        val storefront = startApp()
        val grid = grid(storefront)
        AppHost.runUntil { grid.adapter!!.itemCount == 5 }

        row(grid, 1).findViewById<View>(R.id.iv_recycler_issue_image).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("220 Triathlon June 2024", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        val screenshots = dialog.findViewById<RecyclerView>(R.id.rv_see_inside_screenshots)
        // Taps the second screenshot, so full screen should open at index 1.
        screenshots.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        // Launches the activity the storefront asked to start, using its intent.
        val fullscreen = AppHost.launch(shadowOf(storefront).nextStartedActivity) as SeeInsideFullscreenActivity
        assertEquals(1, fullscreen.viewPager.currentItem)
        val urls = listOf("${StubServer.ROOT}/feeds/images/tri-2024-06-inside-1.png", "${StubServer.ROOT}/feeds/images/tri-2024-06-inside-2.png")
        // The pager holds both of the issue's screenshot URLs, in order.
        assertEquals(urls, (fullscreen.viewPager.adapter as SeeInsideFullscreenActivityPagerAdapter).screenshotUrls)
    }

    @Test
    fun aCarouselSlideWithADeepLinkFollowsIt() {
        val storefront = startApp()
        val grid = grid(storefront)
        AppHost.runUntil { grid.adapter!!.itemCount == 5 }
        val carousel = row(grid, 0).findViewById<MarketingCarousel>(R.id.vp_marketing_carousel)

        // Only the subscribe slide has a deep link (comimmediatetriathlon://goto/marketing/subscription).
        (0 until carousel.childCount).map { carousel.getChildAt(it) }.single { it.hasOnClickListeners() }.performClick()

        // Following the link starts a new storefront opened on its Subscribe tab.
        val followed = AppHost.launch(shadowOf(storefront).nextStartedActivity) as StorefrontActivity
        assertEquals("Subscribe", followed.storefrontTabs[followed.viewPager.currentItem].title)
    }
}
