/*
 * Tests the engine end to end: each test creates Welredor through WelredorExample.create, which
 * also starts the local server for the API and CDN. It then polls with waitFor, which idles the
 * main looper each round, until currentSegments, currentReactions or queryStatesSubject reach the
 * expected values. The repository shares the SDK's storage for the project. Tests therefore seed a
 * cached script, its version, a user id or query states before start, and read back what the SDK
 * cached. Every instance is recorded in started and closed after each test.
 */
package com.welredor.android

import android.content.Context
import android.net.Uri
import android.os.Looper
import com.welredor.android.WelredorExample.Companion.API
import com.welredor.android.WelredorExample.Companion.API_KEY
import com.welredor.android.WelredorExample.Companion.PROJECT_ID
import com.welredor.android.WelredorExample.Companion.create
import com.welredor.android.WelredorExample.Companion.startServer
import com.welredor.android.WelredorExample.Companion.waitFor
import com.welredor.android.WelredorExample.CrmAliasProvider
import com.welredor.android.common.RepositoryImpl
import com.welredor.android.engine.EngineTracker
import com.welredor.android.engine.model.QueryState
import com.welredor.android.metrics.ApiFunction
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The engine, its triggers and the data it reads, through Welredor as the example creates it. */
@RunWith(RobolectricTestRunner::class)
class WelredorEngineTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Random per test instance, so the user ids and event ids built from it do not clash with
     * other tests' data on the shared server.
     */
    private val unique = UUID.randomUUID().toString()
    /**
     * Lazy, and keyed by the same project id as create's default, which is why it sees the script
     * and version the SDK stores (the test at 118 relies on this).
     */
    private val repository by lazy { RepositoryImpl(PROJECT_ID.toString(), context) }
    private val started = mutableListOf<Welredor>()

    private fun start(aliasProviders: List<CrmAliasProvider> = emptyList(), engineTracker: EngineTracker? = null) =
        create(context, aliasProviders = aliasProviders, engineTracker = engineTracker).also { started += it }

    @After
    fun closeAll() = started.forEach { it.close() }

    /**
     * The second element of the subject's latest pair, or an empty map before any emission, so
     * lookups such as ["22"] give null instead of failing.
     */
    private fun Welredor.states() = queryStatesSubject.value?.second.orEmpty()

    @Test
    fun theEngineRunsTheFetchedScriptOverTheUsersEventsAndCachesIt() {
        val runs = CopyOnWriteArrayList<Int>()
        // Records the event count of each run that ended without an error.
        val welredor = start(engineTracker = object : EngineTracker {
            override fun engineRun(durationInMs: Long, events: Int, error: Throwable?) {
                if (error == null) runs += events
            }
        })
        val tracker = welredor.eventTracker()
        tracker.track("issue_opened")
        repeat(3) { tracker.track("page_viewed") }
        waitFor("the segments") { welredor.currentSegments == listOf(1, 2) }
        assertEquals(3L, welredor.states()["22"]?.value)
        // 4 is the one issue_opened plus the three page_viewed events; state 22 counted the three
        // page views.
        assertEquals(4, runs.last())
        assertTrue(repository.get("script")!!.contains("function queryStates"))
        assertEquals("1", repository.get("scriptVersion"))
    }

    @Test
    fun eventsOfTheUsersProfileOnTheServerAreFetchedForTheEngine() {
        // Stored before start, so the SDK takes this id as its user and fetches that user's events
        // from the server.
        repository.store("userId", "fetched-$unique")
        val event = """{"id":"$unique","user_id":"fetched-$unique","session_id":"earlier","visit_id":"v","name":"issue_opened",
            "properties":{},"context":{},"time":"2024-05-01T10:00:00.000Z"}"""
        // create has not run yet, so the server is started here before the event is posted
        // directly to the API.
        startServer()
        OkHttpClient().newCall(
            Request.Builder().url(API + "events").header("X-API-Key", API_KEY.toString())
                .post("""{"events":[$event]}""".toRequestBody("application/json".toMediaType())).build()
        ).execute().close()
        val welredor = start()
        // Nothing is tracked locally, so segment 1 and reaction welcome_back can only come from
        // the fetched event.
        waitFor("the fetched event's segment and reaction") {
            welredor.currentSegments == listOf(1) && welredor.currentReactions["welcome_back"] == listOf(11)
        }
    }

    @Test
    fun triggersCallBackWithTheCurrentValuesAndEachChangeUntilClosed() {
        val welredor = start()
        val triggers = welredor.triggersProvider()
        val segments = CopyOnWriteArrayList<List<Int>>()
        val upsell = CopyOnWriteArrayList<List<Int>>()
        val pages = CopyOnWriteArrayList<Long>()
        val summaries = CopyOnWriteArrayList<Map<String, Any>>()
        val actions = listOf(
            triggers.querySegments { segments += it },
            triggers.queryReactions("upsell") { upsell += it },
            triggers.triggerAction<Long>(22) { pages += it },
            triggers.triggerActionMap(20) { summaries += it }
        )
        waitFor("the current values") { listOf(segments, upsell, pages, summaries).all { it.isNotEmpty() } }
        // Each trigger first calls back with the current value: empty lists, since no events are
        // tracked yet.
        assertEquals(listOf(emptyList<Int>(), emptyList()), listOf(segments.first(), upsell.first()))
        // Five page views give upsell [10] and state 22 the value 5.
        repeat(5) { welredor.eventTracker().track("page_viewed") }
        waitFor("the changes") { upsell.last() == listOf(10) && pages.last() == 5L }
        assertEquals(listOf(2), segments.last())
        assertEquals("page_viewed", summaries.last()["last_event"])

        // After closing, an issue_opened that adds segment 1 must not reach the segments callback.
        // The main looper is idled first, so any pending callback would have landed and changed
        // the size.
        actions.forEach { it.close() }
        val seen = segments.size
        welredor.eventTracker().track("issue_opened")
        waitFor("the new segment") { 1 in welredor.currentSegments }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(seen, segments.size)
    }

    @Test
    fun lookalikeModelsAndThirdPartyDataAreFetchedCachedAndFedToTheEngine() {
        val crm = CrmAliasProvider()
        val welredor = start(aliasProviders = listOf(crm))
        // The URL's domain and the CRM alias below are the two keys the engine's scores are looked
        // up by, as the comment on the wait notes.
        welredor.setUrl(Uri.parse("https://magazine.example/issues/12"))
        crm.signedIn("crm-7", "pro")
        welredor.eventTracker().track("issue_opened")
        // sporty: interests:cycling (crm-7) 0.6 + topics:sport (magazine.example) 0.2
        waitFor("the scores") { welredor.states()["21"]?.value == mapOf("subscribers" to 0.4, "sporty" to 0.8) }
        waitFor("the segments") { welredor.currentSegments == listOf(1, 4) }
        // Both fetched data sets are also cached in the repository under these keys.
        assertTrue(repository.get("lookalikeData")!!.contains("\"sporty\""))
        assertTrue(repository.get("thirdPartyData")!!.contains("cycling"))
    }

    @Test
    fun aTriggerClosedBeforeTheStartIsNeverCreatedAndClosingTwiceCountsTwice() {
        val welredor = start()
        val segments = CopyOnWriteArrayList<List<Int>>()
        val action = welredor.triggersProvider().querySegments { segments += it }
        // Closed twice before the engine started: the trigger never calls back, yet each close is
        // counted in the metrics.
        action.close()
        action.close()
        // Waits until the engine has emitted, then idles the main looper so a callback would have
        // been delivered if the trigger existed.
        waitFor("the engine") { welredor.queryStatesSubject.hasValue() }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(segments.isEmpty())
        assertEquals(2, welredor.currentMetrics.apiCalls[ApiFunction.CLOSE_TRIGGER])
    }

    @Test
    fun aCachedScriptOfTheConfiguredVersionRunsWithoutAFetch() {
        // The cached script marks only segment 99, so any other segment would show that a fetched
        // script ran.
        repository.store("script", "function queryStates(input) { return {'99': {type: 'segment', value: true}} }")
        repository.store("scriptVersion", "1")
        val welredor = start()
        waitFor("the cached script's segment") { welredor.currentSegments == listOf(99) }
        welredor.eventTracker().track("issue_opened")
        // Real time, since the engine runs off the main looper; the segments are still [99]
        // afterwards, so no fetched script took over.
        Thread.sleep(1000)
        assertEquals(listOf(99), welredor.currentSegments)
    }

    @Test
    fun aCachedScriptOfAnotherVersionRunsUntilTheConfiguredOneIsFetched() {
        repository.store("script", "function queryStates(input) { return {'99': {type: 'segment', value: true}} }")
        // Version 0 differs from the configured 1, so the SDK fetches the script; segment 1 after
        // issue_opened comes from the fetched one.
        repository.store("scriptVersion", "0")
        val welredor = start()
        welredor.eventTracker().track("issue_opened")
        waitFor("the fetched script's segment") { welredor.currentSegments == listOf(1) }
        assertEquals("1", repository.get("scriptVersion"))
    }

    @Test
    fun cachedQueryStatesComeFirstForTheSameUserOnly() {
        val cached = """{"7": {"type": "segment", "value": true}}"""
        repository.store("userId", "cached-$unique")
        // Cached query states are stored as a JSON pair of user id and states.
        repository.store("queryStates", """["cached-$unique", $cached]""")
        // blockingFirst takes the first emission, which is the cached states only when their user
        // id matches the stored one.
        assertEquals(mapOf("7" to QueryState(QueryState.SEGMENT, null, true)), start().queryStatesSubject.blockingFirst().second)

        // Closes the first instance before a second starts on the same storage.
        started.first().close()
        repository.store("queryStates", """["another-$unique", $cached]""")
        assertTrue("7" !in start().queryStatesSubject.blockingFirst().second)
    }
}
