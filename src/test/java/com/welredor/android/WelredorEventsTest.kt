/*
 * Tests event tracking, publishing and purging through one Welredor per test, created when the
 * test instance is built and closed afterwards. Events reach the server under the SDK's user id,
 * and serverEvents reads them back from the API. Room calls go through background, because Room
 * rejects database access on the main thread by default.
 */
package com.welredor.android

import android.content.Context
import android.net.Uri
import com.welredor.android.WelredorExample.Companion.create
import com.welredor.android.WelredorExample.Companion.get
import com.welredor.android.WelredorExample.Companion.waitFor
import com.welredor.android.event.EventPurger
import com.welredor.android.event.db.model.EventEntity
import java.util.Date
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Tracking, publishing and purging events through Welredor as the example creates it. */
@RunWith(RobolectricTestRunner::class)
class WelredorEventsTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Created at construction, and JUnit builds a new instance for every test method, so each test
     * gets a fresh Welredor.
     */
    private val welredor = create(context)

    @After
    fun close() = welredor.close()

    /**
     * Lazy, so the id is read the first time a test needs it; blockingFirst waits for the first
     * emitted id.
     */
    private val userId by lazy { welredor.userIdStorage.userIdObservable().blockingFirst() }

    /**
     * Runs the block on a new thread and joins it. runCatching keeps any exception, so it is
     * rethrown on the test thread instead of being lost, and join makes the worker's write to
     * result visible here.
     */
    private fun <T> background(block: () -> T): T {
        var result: Result<T>? = null
        thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }

    /**
     * Turns the JSONArray into a list of objects, so tests can destructure and map it.
     */
    private fun serverEvents() = get("users/$userId/events").let { events -> (0 until events.length()).map { events.getJSONObject(it) } }

    @Test
    fun bothTrackFormsStoreTheEventWithItsSessionVisitPageAndPlace() {
        // Set before tracking, so both events carry the title and domain in their context.
        welredor.setTitle("Issue 12")
        welredor.setUrl(Uri.parse("https://magazine.example/issues/12"))
        welredor.eventTracker().track("issue_opened")
        welredor.eventTracker().track("page_viewed", mapOf("page" to 3, "zoomed" to true))
        waitFor("the events") { serverEvents().size == 2 }
        val (opened, viewed) = serverEvents()
        assertEquals(listOf("issue_opened", "page_viewed"), listOf(opened.getString("name"), viewed.getString("name")))
        // The one-argument form stores an empty properties object.
        assertEquals(0, opened.getJSONObject("properties").length())
        assertEquals(3, viewed.getJSONObject("properties").getInt("page"))
        assertEquals(true, viewed.getJSONObject("properties").getBoolean("zoomed"))
        // Both events share one session and one visit id.
        assertEquals(opened.getString("session_id"), viewed.getString("session_id"))
        assertEquals(opened.getString("visit_id"), viewed.getString("visit_id"))
        val page = viewed.getJSONObject("context")
        assertEquals("Issue 12", page.getString("title"))
        assertEquals("magazine.example", page.getString("domain"))
        assertEquals("London", page.getString("city"))
    }

    @Test
    fun storedEventsArePublishedAndMarkedSent() {
        val tracker = welredor.eventTracker()
        repeat(3) { tracker.track("event-$it") }
        waitFor("the published events") { serverEvents().size == 3 }
        // Waited on separately, because the server can hold the events before the local rows are
        // marked sent. A total of 3 afterwards shows the rows are kept, not deleted.
        waitFor("the marks") { background { welredor.database.eventDao().countUnpublishedEvents().blockingFirst() } == 0 }
        assertEquals(3, background { welredor.database.eventDao().countEvents().blockingFirst() })
        assertEquals(listOf("event-0", "event-1", "event-2"), serverEvents().map { it.getString("name") })
    }

    @Test
    fun oldPublishedEventsArePurged() {
        background {
            welredor.database.runInTransaction {
                // Two more than the cap, inserted in one transaction, each with a distinct early
                // timestamp from Date(it).
                repeat(EventPurger.MAX_PUBLISHED_EVENTS + 2) {
                    welredor.database.eventDao()
                        .insertEvent(EventEntity("old-$it", userId, "s", "v", "old", emptyMap(), emptyMap(), Date(it.toLong()), true))
                }
            }
        }
        // The wait succeeds only once exactly MAX_PUBLISHED_EVENTS rows remain, so the purge must
        // remove exactly the two extra rows.
        waitFor("the purge") {
            background { welredor.database.eventDao().countEvents().blockingFirst() } == EventPurger.MAX_PUBLISHED_EVENTS
        }
    }
}
