/*
 * Checks that an "openIssue" local broadcast makes StorefrontActivity start RendererActivity with
 * the stored issue's folder and last-read page. It also checks that the reader's page-change
 * broadcast is written back to the database, and that an issue without a folder starts nothing.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Intent
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alrefen.imcreader.data.Issue as ReaderIssue
import com.alrefen.imcreader.renderer.RendererActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

/** The storefront opens a downloaded issue in the reader and keeps the last page read. */
@RunWith(RobolectricTestRunner::class)
class OpenIssueTest {

    @Test
    fun opensTheIssueFolderInTheReaderAtTheLastPageReadAndStoresTheNextOne() {
        val app = RuntimeEnvironment.getApplication()
        val db = DatabaseController(RealmDatabaseService())
        db.initialise(app)
        // Only tri-1 gets a saved page, 2, which the reader intent must carry; its legacy id
        // "1006" and the 1000 passed here are expected back as the reader issue's issueId and
        // onSaleDate.
        db.addIssue(Issue("tri-1", 1000L).also { it.legacyIssueId = "1006"; it.lastOpenedPage = 2 })
        db.addIssue(Issue("tri-2", 2000L).also { it.legacyIssueId = "1007" })
        // The folder is set by a later update on the issue read back through getIssue; tri-2 keeps
        // none, which is what makes it count as not downloaded below.
        db.updateIssue(db.getIssue("tri-1")!!.also { it.legacyRootDirectory = File("stubs/data/issues/sample-pdf") })
        val storefront = Robolectric.buildActivity(StorefrontActivity::class.java).setup().get()
        val broadcasts = LocalBroadcastManager.getInstance(app)

        broadcasts.sendBroadcast(Intent("openIssue").putExtra("issueId", "tri-1"))
        // Local broadcasts are delivered through the main looper, so it must run before the
        // started activity can be read.
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity takes the start off the shadow's queue, so each later read sees only
        // newer starts, and null when there are none.
        val reader = shadowOf(storefront).nextStartedActivity
        assertEquals(RendererActivity::class.java.name, reader.component!!.className)
        assertEquals(2, reader.getIntExtra(RendererActivity.INTENT_KEY_PAGE, -1))
        val issue = reader.getParcelableExtra<ReaderIssue>(RendererActivity.INTENT_KEY_ORM_ISSUE)!!
        assertEquals(listOf(1006L, 1000L, "stubs/data/issues/sample-pdf"), listOf(issue.issueId, issue.onSaleDate, issue.rootDirectory))

        broadcasts.sendBroadcast(Intent(RendererActivity.BROADCAST_HISTORIC_PAGE_MODIFIED).putExtra(RendererActivity.INTENT_KEY_HISTORIC_PAGE, 3))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, db.getIssue("tri-1")!!.lastOpenedPage)
        // A direct call now has to use the page 3 stored above, not the 2 first saved.
        storefront.openIssue("tri-1", null)
        assertEquals(3, shadowOf(storefront).nextStartedActivity.getIntExtra(RendererActivity.INTENT_KEY_PAGE, -1))

        storefront.openIssue("tri-2", null) // not downloaded: no folder
        assertNull(shadowOf(storefront).nextStartedActivity)
    }
}
