/*
 * Drives the app's download flow under Robolectric against StubServer. Cover buttons and local
 * broadcasts ("downloadIssue", "cancelIssueDownload", "updateIssue" and so on) start, queue,
 * cancel, retry and update downloads. The tests then poll each issue's stored DownloadStatus with
 * AppHost.runUntil. IssueRoutes' shared hold latch, FAILING set and PACKAGES map steer how the
 * server answers. @After releases and resets them, stops the server, clears the data-folder
 * property and resets local broadcasts, so that no test inherits another's server state.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.downloading

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.alrefen.imcreader.util.FileHelper
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import stubs.server.IssueRoutes
import stubs.server.StubServer
import uk.co.dorvifen.fabricmobile.devapp.AppHost
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.SplashActivity
import uk.co.dorvifen.fabricmobile.devapp.data.enums.AccessLevel
import uk.co.dorvifen.fabricmobile.devapp.data.enums.ContentObjectType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.VisibilityLevel
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.DownloadRecord.DownloadRecordStatus
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue.DownloadStatus.*
import uk.co.dorvifen.fabricmobile.devapp.managers.FeedManager
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CircularProgressBar
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.RecyclerItemTouchHelper
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.DownloadedIssuesActivity

/** Downloads: the covers' download buttons, the state rules, the downloaded-issues screen, legacy issues. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h1600dp")
class DownloadsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val db = DatabaseController(RealmDatabaseService())
    /**
     * Filled by the receivers that listenFor registers, in arrival order.
     */
    private val received = mutableListOf<Intent>()

    @After
    fun stopServer() {
        // Releases any response still held on the latch before it is dropped, so a pending
        // transfer does not stay blocked while the server stops.
        IssueRoutes.hold?.countDown()
        IssueRoutes.hold = null
        IssueRoutes.FAILING.clear()
        // The update test adds this package; removing it restores the default routes.
        IssueRoutes.PACKAGES.remove("tri-2024-05-v2")
        StubServer.stop()
        // Tests that change the feed point the server at a copied data folder through this
        // property. Clearing it sends later starts back to the default folder.
        System.clearProperty("stubs.data")
        AppHost.resetLocalBroadcasts()
    }

    /**
     * The server must be up before the storefront starts, because start-up reads the feeds from
     * it.
     */
    private fun startApp(): StorefrontActivity {
        StubServer.start()
        return AppHost.startStorefront()
    }

    private fun listenFor(vararg actions: String) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                received.add(intent)
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter().apply { actions.forEach { addAction(it) } })
    }

    /**
     * Idling the main looper runs the receivers before returning, so a state checked straight
     * after a send, such as a queued download's CANCELLED, is already stored.
     */
    private fun send(action: String, issueId: String) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(action).putExtra("issueId", issueId))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads the stored status; the issue must exist, or the !! throws.
     */
    private fun status(id: String) = db.getIssue(id)!!.downloadStatus

    /**
     * On timeout the message shows the id and the status last seen.
     */
    private fun waitFor(id: String, status: Issue.DownloadStatus) = assertTrue("$id: ${status(id)}", AppHost.runUntil { status(id) == status })

    private fun cover(grid: RecyclerView, position: Int) = grid.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Exactly one of the two action buttons is visible on a cover; single throws on none or two.
     */
    private fun button(cover: View) = listOf(R.id.bt_issue_solid_action_button, R.id.bt_issue_outline_action_button)
        .map { cover.findViewById<Button>(it) }.single { it.visibility == View.VISIBLE }

    private fun positiveButtonOfLatestDialog() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun aCoversDownloadButtonFetchesTheIssueWithProgressIntoTheReadersFolderAndThenOpens() {
        val grid = startApp().findViewById<RecyclerView>(R.id.gv_issues)
        // Five adapter items are the header plus four issue covers.
        AppHost.runUntil { grid.adapter!!.itemCount == 5 }
        // The wheel's max is expected to equal this file's size in bytes.
        val zipSize = File("stubs/data/issues/sample-pdf.zip").length().toFloat()
        // While this latch is held the download stops partway. The wait below expects progress at
        // half the size rounded down, e.g. 1001 bytes gives 500.
        IssueRoutes.hold = CountDownLatch(1)

        // April 2024 is free.
        button(cover(grid, 3)).performClick()

        assertTrue(AppHost.runUntil { cover(grid, 3).findViewById<CircularProgressBar>(R.id.prg_wheel).progress == (zipSize / 2).toInt().toFloat() })
        val wheel = cover(grid, 3).findViewById<CircularProgressBar>(R.id.prg_wheel)
        assertEquals(View.VISIBLE, wheel.visibility)
        assertEquals(zipSize, wheel.max)
        assertEquals("Downloading", button(cover(grid, 3)).text)
        // Releasing the latch lets the transfer finish.
        IssueRoutes.hold!!.countDown()
        waitFor("tri-2024-04", DOWNLOADED)
        assertTrue(AppHost.runUntil { button(cover(grid, 3)).text == "Open" })

        // The folder is named by the issue's legacy id, and the stored root directory must point
        // to it, holding the unpacked PDF and a low-res page.
        val folder = File(FileHelper.getDownloadDirectory("1004", false))
        assertEquals(folder, db.getIssue("tri-2024-04")!!.legacyRootDirectory)
        assertTrue(File(folder, "issue.pdf").isFile && File(folder, "lowres/4.png").isFile)
        assertEquals(listOf(DownloadRecordStatus.DOWNLOADED), db.getDownloadRecordsForContentObject("tri-2024-04", null)!!.map { it.status })
    }

    @Test
    fun cancellingFailingAndUnpaidDownloadsEndAsTheRulesSay() {
        // Only the server and the store are set up here; issues are added straight to the store
        // instead of coming from the feed.
        StubServer.start()
        db.initialise(app)
        // legacyUrl points at the server's zip for that id.
        fun issue(id: String, zeusId: String, owned: Boolean) = db.addIssue(Issue(id, 1).also {
            it.owned = owned; it.legacyIssueId = zeusId; it.legacyUrl = "${StubServer.ROOT}/issues/$id.zip"
        })
        issue("tri-2024-05", "1005", true)
        issue("tri-2024-06", "1006", true)
        issue("tri-special-2024", "1090", false)
        listenFor("activeDownloadCancelled", "issueDownloadProgressed")

        // One download at a time: the second waits queued; each can be cancelled.
        IssueRoutes.hold = CountDownLatch(1)
        send("downloadIssue", "tri-2024-05")
        send("downloadIssue", "tri-2024-06")
        // Waits until the first download is in flight, so the statuses below hold one download
        // active and one queued.
        assertTrue(AppHost.runUntil { received.any { it.action == "issueDownloadProgressed" } })
        assertEquals(listOf(DOWNLOADING, QUEUED), listOf(status("tri-2024-05"), status("tri-2024-06")))
        // A queued download is cancelled at once, without polling.
        send("cancelIssueDownload", "tri-2024-06")
        assertEquals(CANCELLED, status("tri-2024-06"))
        // The active download needs polling to reach CANCELLED, announces itself with
        // activeDownloadCancelled, and leaves no root directory.
        send("cancelIssueDownload", "tri-2024-05")
        waitFor("tri-2024-05", CANCELLED)
        assertTrue(AppHost.runUntil { received.any { it.action == "activeDownloadCancelled" } })
        assertNull(db.getIssue("tri-2024-05")!!.legacyRootDirectory)
        // Lets the held transfer end and clears the latch, so the next downloads are not paused.
        IssueRoutes.hold!!.countDown()
        IssueRoutes.hold = null

        // A server error fails the download; its retry downloads it.
        IssueRoutes.FAILING.add("tri-2024-06")
        send("downloadIssue", "tri-2024-06")
        waitFor("tri-2024-06", FAILED)
        IssueRoutes.FAILING.clear()
        send("retryDownloadIssue", "tri-2024-06")
        waitFor("tri-2024-06", DOWNLOADED)

        // An issue that is neither owned nor free never downloads.
        send("downloadIssue", "tri-special-2024")
        // Gives a wrongly started download time to show. The status stays null and no download
        // record exists.
        Thread.sleep(300)
        assertNull(status("tri-special-2024"))
        assertEquals(emptyList<Any>(), db.getDownloadRecordsForContentObject("tri-special-2024", null))
    }

    @Test
    fun aDownloadedIssueWhoseFeedChangedIsUpdatedAndAFailedOrCancelledUpdateKeepsIt() {
        startApp()
        // Marks the issue owned so its download is allowed.
        db.updateIssue(db.getIssue("tri-2024-05")!!.also { it.owned = true })
        send("downloadIssue", "tri-2024-05")
        waitFor("tri-2024-05", DOWNLOADED)
        // Kept to check that the old files survive a failed update and are replaced by a
        // successful one.
        val folder = db.getIssue("tri-2024-05")!!.legacyRootDirectory!!

        // The feed now gives the issue a new package.
        val data = Files.createTempDirectory("stubs").toFile()
        File("stubs/data").copyRecursively(data)
        val library = File(data, "feeds/channels/library")
        // The new superfeed differs only in the issue's package URL, and the SFIS now points to
        // it.
        File(library, "superfeed-2.json").writeText(File(library, "superfeed.json").readText().replace("tri-2024-05.zip", "tri-2024-05-v2.zip"))
        File(library, "sfis.json").writeText("""{"latest-feed": "{{ROOT}}/feeds/channels/library/superfeed-2.json"}""")
        // Makes the server answer the new package with the manifest-style sample.
        IssueRoutes.PACKAGES["tri-2024-05-v2"] = "sample-manifest"
        // Restarting is needed for the server to read the copied data folder named by the
        // property.
        StubServer.stop()
        System.setProperty("stubs.data", data.path)
        StubServer.start()
        // Reading the changed feed marks the downloaded issue UPDATE_NEEDED.
        FeedManager().readFeeds(app)
        waitFor("tri-2024-05", UPDATE_NEEDED)

        // Opening it offers the update.
        IssueRoutes.hold = CountDownLatch(1)
        send("openIssue", "tri-2024-05")
        positiveButtonOfLatestDialog()
        waitFor("tri-2024-05", DOWNLOADING_UPDATE)
        send("cancelIssueUpdate", "tri-2024-05")
        // A cancelled update returns to UPDATE_NEEDED, not to NOT_DOWNLOADED.
        waitFor("tri-2024-05", UPDATE_NEEDED)
        IssueRoutes.hold!!.countDown()
        IssueRoutes.hold = null
        IssueRoutes.FAILING.add("tri-2024-05-v2")
        send("updateIssue", "tri-2024-05")
        waitFor("tri-2024-05", FAILED_UPDATE)
        // A failed update leaves the old PDF in place.
        assertTrue(File(folder, "issue.pdf").isFile)

        IssueRoutes.FAILING.clear()
        send("retryIssueUpdate", "tri-2024-05")
        waitFor("tri-2024-05", DOWNLOADED)
        // A successful update replaces the folder's content: the PDF is gone and the manifest is
        // recorded.
        assertFalse(File(folder, "issue.pdf").exists())
        assertEquals(File(folder, "issue_manifest.json"), db.getIssue("tri-2024-05")!!.legacyManifestFile)
    }

    @Test
    fun theDownloadedIssuesScreenListsSizesOpensOnlyOwnedOrFreeIssuesAndDeletesThem() {
        db.initialise(app)
        val folders = mutableListOf<File>()
        fun issue(id: String, date: Long, owned: Boolean, free: Boolean, status: Issue.DownloadStatus) {
            // Each issue gets its own folder with one 3000-byte file, which the list shows as 2KB.
            val folder = File(app.filesDir, id).also { it.mkdirs(); File(it, "issue.pdf").writeBytes(ByteArray(3000)) }
            // Only folders of issues that count as downloaded are expected to be deleted at the
            // end.
            if (status != NOT_DOWNLOADED) folders.add(folder)
            // The content object gives the row its title "Issue <id>" and an order equal to the
            // date.
            db.addContentObject(ContentObject(id, null, null, "Issue $id", null, AccessLevel.ALL, VisibilityLevel.ALL, date.toInt(), null, ContentObjectType.ISSUE))
            db.addIssue(Issue(id, date).also { it.owned = owned; it.free = free; it.downloadStatus = status; it.legacyRootDirectory = folder })
        }
        issue("owned", 5, true, false, DOWNLOADED)
        issue("unpaid", 4, false, false, DOWNLOADED)
        issue("free", 3, false, true, DOWNLOADED)
        issue("update", 2, true, false, UPDATE_NEEDED)
        issue("other", 1, true, false, NOT_DOWNLOADED)
        listenFor("openIssue")
        val screen = Robolectric.buildActivity(DownloadedIssuesActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.gv_downloaded_issues)
        fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView
        fun text(position: Int, id: Int) = row(position).findViewById<TextView>(id).text.toString()

        assertTrue(AppHost.runUntil { (0..3).all { text(it, R.id.tv_downloaded_issue_total_size) == "2KB" } })
        // The four rows are the downloaded and update-needed issues, highest order first; the
        // NOT_DOWNLOADED issue is not listed.
        assertEquals(listOf("Issue owned", "Issue unpaid", "Issue free", "Issue update"), (0..3).map { text(it, R.id.tv_downloaded_issue_title) })

        // Opening: refused with the dialog for an issue neither owned nor free.
        row(1).performClick()
        val refusal = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.downloaded_issues_activity_issue_not_owned_dialog_title),
            refusal.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        refusal.dismiss()
        row(2).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Only the free issue's open went out, so the refused unpaid issue sent no broadcast.
        assertEquals(listOf("free"), received.map { it.getStringExtra("issueId") })

        // Deleting: a swipe, the bin button, then two selected rows at once, each confirmed.
        RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT, screen).onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        shadowOf(Looper.getMainLooper()).idle()
        row(1).findViewById<View>(R.id.bt_downloaded_issue_delete).performClick()
        positiveButtonOfLatestDialog()
        // Two deletions leave two rows.
        assertTrue(AppHost.runUntil { list.adapter!!.itemCount == 2 })
        // A long click starts selection, and the next plain click adds the second row.
        row(0).performLongClick()
        row(1).performClick()
        // Calls the action-mode handler directly with a menu item for the delete action; no mode
        // object is passed.
        screen.onActionItemClicked(null, RoboMenuItem(R.id.it_downloaded_issue_delete))
        positiveButtonOfLatestDialog()

        assertTrue(AppHost.runUntil { folders.none { it.exists() } })
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tv_downloaded_issues_no_issues).visibility)
        // Every issue, including the one never downloaded, ends NOT_DOWNLOADED.
        assertEquals(listOf(NOT_DOWNLOADED), db.getIssues().map { it.downloadStatus }.distinct())
    }

    @Test
    fun issuesLeftInTheOlderReadersFolderAreImportedOnce() {
        // The reader's older folder lives under the public external storage directory, one
        // subfolder per legacy id.
        val legacy = File(Environment.getExternalStoragePublicDirectory("IMCReader"), "issues")
        File("stubs/data/issues/sample-manifest").copyRecursively(File(legacy, "1006"))

        startApp()

        // Start-up matches folder 1006 to the issue with that legacy id, stores it as DOWNLOADED
        // at that folder, and records a legacy entry with its path.
        val issue = db.getIssue(legacyId = "1006")!!
        assertEquals(DOWNLOADED, issue.downloadStatus)
        assertEquals(File(legacy, "1006"), issue.legacyRootDirectory)
        assertEquals(File(legacy, "1006").path, db.getLegacyIssue("tri-2024-06")!!.rootPath)
        // This flag marks the import as done.
        assertEquals(true, db.getBooleanPreference("checkedForLegacyIssues"))

        // A folder added after the flag is set is ignored on the next start, so that issue keeps a
        // null status.
        File("stubs/data/issues/sample-pdf").copyRecursively(File(legacy, "1005"))
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        AppHost.nextStartedActivity()
        assertNull(db.getIssue(legacyId = "1005")!!.downloadStatus)
    }
}
