/*
 * Checks DatabaseController over RealmDatabaseService against the Robolectric application: @Before
 * initialises the store, and each test writes records through the controller and reads them back
 * through its filters, sorts and lookups. Issues, content objects, products and download records
 * are each covered, along with credentials and preferences. The first test shows that separate
 * RealmDatabaseService instances see the same stored data.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.database

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.dorvifen.fabricmobile.devapp.data.enums.AccessLevel
import uk.co.dorvifen.fabricmobile.devapp.data.enums.ContentObjectType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.VisibilityLevel
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.DSBCredential
import uk.co.dorvifen.fabricmobile.devapp.data.models.DownloadRecord
import uk.co.dorvifen.fabricmobile.devapp.data.models.DownloadRecord.DownloadRecordStatus.DOWNLOADING
import uk.co.dorvifen.fabricmobile.devapp.data.models.DownloadRecord.DownloadRecordStatus.FAILED
import uk.co.dorvifen.fabricmobile.devapp.data.models.DownloadRecord.DownloadRecordStatus.QUEUED
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct

/** The store's rules that start-up and the later jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RealmDatabaseServiceTest {

    /**
     * JUnit builds a new test instance, and so a new controller, for each test, but the stored
     * data is shared across service instances.
     */
    private val db = DatabaseController(RealmDatabaseService())

    @Before
    fun initialise() {
        // Every test needs the store open, so a false result fails the test before any data call.
        assertTrue(db.initialise(RuntimeEnvironment.getApplication()))
    }

    /**
     * The legacy id and SKU come from the id ("c" gives "Lc" and "sku.c"), so lookups by either
     * key can be written from the id alone.
     */
    private fun issue(id: String, date: Long, hidden: Boolean = false, free: Boolean = false) =
        Issue(id, date).also { it.hidden = hidden; it.free = free; it.owned = false; it.legacyIssueId = "L$id"; it.productSku = "sku.$id" }

    @Test
    fun everyInstanceSharesTheStoreAndAnUnsetValueIsNull() {
        // Credentials set through one instance are read through a second and cleared through a
        // third, and the controller then sees null.
        RealmDatabaseService().setDsbCredentials(DSBCredential("jdoe", "token"))
        assertEquals("token", RealmDatabaseService().getDsbCredentials()!!.token)
        RealmDatabaseService().clearDsbCredentials()
        assertNull(db.getDsbCredentials())

        // One key holds a boolean and a string side by side. Reading it as a long gives null
        // because no long was ever stored under it.
        db.setBooleanPreference("key", true)
        db.setStringPreference("key", "text")
        assertEquals(true, db.getBooleanPreference("key"))
        assertEquals("text", db.getStringPreference("key"))
        assertNull(db.getLongPreference("key"))
    }

    @Test
    fun issuesAreFilteredSortedAndFoundByAnyKey() {
        db.addIssue(issue("a", 1))
        db.addIssue(issue("b", 3, free = true).also { it.downloadStatus = Issue.DownloadStatus.DOWNLOADED })
        db.addIssue(issue("c", 2))
        db.addIssue(issue("hidden", 4, hidden = true))

        // Hidden issues are left out unless asked for, so the issue dated 4 is absent: b(3), c(2),
        // a(1).
        assertEquals(listOf("b", "c", "a"), db.getIssues(sortDescending = Issue.FIELD_PUBLISH_DATE).map { it.id })
        // Ascending by date with a limit of 1 gives the earliest, a(1).
        assertEquals(listOf("a"), db.getIssues(sortAscending = Issue.FIELD_PUBLISH_DATE, limit = 1).map { it.id })
        assertEquals(listOf("hidden"), db.getIssues(hidden = true).map { it.id })
        assertEquals(listOf("b"), db.getIssues(isFree = true).map { it.id })
        assertEquals(listOf("b"), db.getIssues(downloadStatus = listOf(Issue.DownloadStatus.DOWNLOADED)).map { it.id })
        // Both bounds are exclusive: after 1 and before 3 leaves only c at 2.
        assertEquals(listOf("c"), db.getIssues(publishedAfter = 1, publishedBefore = 3).map { it.id })
        // The latest issue also skips hidden ones, so b at 3 wins over the hidden issue at 4.
        assertEquals("b", db.getLatestIssue()!!.id)
        assertEquals("c", db.getIssue(legacyId = "Lc")!!.id)
        assertEquals("c", db.getIssue(sku = "sku.c")!!.id)
        // When id and SKU are both given, both must match. Here they name different issues, so the
        // result is null.
        assertNull(db.getIssue(id = "c", sku = "sku.a"))

        val changed = db.getIssue("a")!!.also { it.owned = true }
        assertTrue(db.updateIssue(changed))
        assertTrue(db.getIssue("a")!!.owned)
        // An issue with an id that is not stored is not updated, and the call returns false.
        assertFalse(db.updateIssue(issue("unknown", 1)))
    }

    @Test
    fun contentObjectsComeInTreeOrder() {
        // Builds a SECTION whose title equals its id, with the given parent and order.
        fun obj(id: String, parent: String?, order: Int) = ContentObject(id, parent, null, id, null, AccessLevel.ALL, VisibilityLevel.ALL, order, null, ContentObjectType.SECTION)
        db.addContentObjects(listOf(obj("issue", null, 1), obj("s2", "issue", 2), obj("s1", "issue", 1), obj("a1", "s1", 1)))

        // Direct children come sorted by their order field, not by insertion order.
        assertEquals(listOf("s1", "s2"), db.getContentObjects("issue", false)!!.map { it.id })
        // With recursion, each child is followed by its own descendants before the next sibling:
        // s1, a1, s2.
        assertEquals(listOf("s1", "a1", "s2"), db.getContentObjects("issue", true)!!.map { it.id })
        assertEquals(listOf("issue"), db.getContentObjects(null, false)!!.map { it.id })
        // An unknown parent gives null, not an empty list.
        assertNull(db.getContentObjects("missing", true))
        // A lookup by ids keeps the requested order and skips ids that are not stored.
        assertEquals(listOf("s2", "issue"), db.getContentObjects(listOf("s2", "missing", "issue")).map { it.id })
        // The count covers all four objects at every depth.
        assertEquals(4L, db.countContentObjects())
    }

    @Test
    fun productsAreReplacedAddedOnceAndFoundByAlias() {
        db.addProduct(PurchasableProduct("old", PurchasableProductType.INAPPPURCHASE, null))
        // setProducts replaces the whole list, so the product added just before is gone.
        db.setProducts(listOf(PurchasableProduct("annual", PurchasableProductType.SUBSCRIPTION, "yearly")))

        assertEquals(listOf("annual"), db.getProducts().map { it.productSku })
        assertEquals("annual", db.getProduct(alias = "yearly")!!.productSku)
        // Adding a product whose SKU is already stored returns false and keeps the stored
        // product's type.
        assertFalse(db.addProduct(PurchasableProduct("annual", PurchasableProductType.INAPPPURCHASE, null)))
        assertEquals(PurchasableProductType.SUBSCRIPTION, db.getProduct("annual")!!.productType)
    }

    @Test
    fun downloadsAreTakenBatchByBatch() {
        // Each record belongs to "issue<batch>", with download id 10 + batch.
        fun record(id: String, batch: Long, status: DownloadRecord.DownloadRecordStatus) = DownloadRecord(id, "issue$batch", "url", 10 + batch, batch, status)
        listOf(record("a", 1, FAILED), record("b", 1, DOWNLOADING), record("c", 2, QUEUED), record("d", 3, QUEUED)).forEach { db.addDownloadRecord(it) }

        // The next batch is the lowest batch with queued records. Batch 1 has none, so batch 2
        // gives c and d in batch 3 waits.
        assertEquals(listOf("c"), db.getNextBatchOfQueuedDownloads().map { it.id })
        // Only the downloading record counts as remaining; the failed one in the same batch does
        // not.
        assertEquals(listOf("b"), db.getRemainingDownloadsForBatch(1).map { it.id })
        assertEquals(listOf("a"), db.getFailedDownloadsForBatch(1).map { it.id })
        assertEquals(1, db.getNumberOfActiveDownloads())
        // The two queued records, c and d, carry ids 12 and 13.
        assertEquals(listOf(12L, 13L), db.getDownloadIds(listOf(QUEUED)))
        assertEquals(listOf("a"), db.getDownloadRecordsForContentObject("issue1", listOf("FAILED"))!!.map { it.id })
    }
}
