/*
 * Checks three rules in isolation on an in-memory Room database: how the session provider decides
 * whether a session goes on, how EventPublisher sends unpublished events in batches and what a
 * refused batch does, and which events EventPurger deletes. A fixed configuration supplies the
 * 60-second session timeout and the batch size of 2 that the expected values below are built from.
 * The user id comes from a BehaviorSubject, so a test can switch users while providers are
 * subscribed.
 */
package com.welredor.android.event

import androidx.room.Room
import com.welredor.android.common.LoggerImpl
import com.welredor.android.common.RepositoryImpl
import com.welredor.android.common.room.WelredorDb
import com.welredor.android.config.ConfigProvider
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.api.model.TrackEventResponse
import com.welredor.android.event.api.model.TrackEventsBody
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.identify.UserIdProvider
import com.welredor.android.metrics.ApiFunction
import com.welredor.android.metrics.MetricTracker
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleTransformer
import io.reactivex.subjects.BehaviorSubject
import java.util.Date
import java.util.UUID
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import retrofit2.Response

/** The session, batching and purge rules that tracking and publishing rest on. */
@RunWith(RobolectricTestRunner::class)
class EventRulesTest {

    private val context = RuntimeEnvironment.getApplication()
    private val config = object : ConfigProvider {
        // The tests depend on sessionTimeoutInSeconds = 60 and eventBatchSize = 2.
        override val configuration = Observable.just(SdkConfiguration(true, 3, 3600, sessionTimeoutInSeconds = 60, eventBatchSize = 2))
    }
    /**
     * Starts as user-1; the session test pushes user-2 to show that a new user ends the session.
     */
    private val userId = BehaviorSubject.createDefault("user-1")
    private val users = object : UserIdProvider {
        override fun userIdObservable(): Observable<String> = userId
    }
    /**
     * allowMainThreadQueries lets the tests call the DAO straight from the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, WelredorDb::class.java).allowMainThreadQueries().build()
    private val dao = db.eventDao()

    @After
    fun closeDb() = db.close()

    /**
     * Every field except id, user, time and published is fixed, so ordering and filtering depend
     * only on those four.
     */
    private fun event(id: String, time: Long, user: String = "user-1", published: Boolean = false) =
        EventEntity(id, user, "s", "v", "e", emptyMap(), emptyMap(), Date(time), published)

    private fun waitUntil(condition: () -> Boolean) {
        // Fails with "Timed out" after 10 seconds rather than hanging when an asynchronous rule
        // never takes effect.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun aSessionLastsWhileActiveWithinTheIdleTimeAndForOneUser() {
        // The clock lambda reads now at each call, so changing it moves time for every provider
        // built afterwards.
        var now = 0L
        val repository = RepositoryImpl(UUID.randomUUID().toString(), context)
        fun provider() = SessionIdProviderImpl(repository, users, config, LoggerImpl, { UUID.randomUUID().toString() }, { now })
        val visits = VisitIdProviderImpl()
        // The pair is the user and then the session id; only the session id is kept.
        fun session() = provider().session().blockingGet().second

        val first = session()
        val firstVisit = visits.visitId(first)
        now = 59_000
        assertEquals(first, session())
        // At 118 s the last activity was at 59 s, 59 s earlier, so the session goes on although
        // 118 s have passed since it began.
        now = 118_000
        // Each call is a new start: the session and its last activity are kept in the repository
        assertEquals(first, session())
        assertEquals(firstVisit, visits.visitId(first))
        // 179 s is 61 s after the activity at 118 s, past the 60-second timeout, so a new session
        // and a new visit begin.
        now = 179_000
        val second = session()
        assertNotEquals(first, second)
        assertNotEquals(firstVisit, visits.visitId(second))
        // At the same moment, a change of user alone starts a new session.
        userId.onNext("user-2")
        val (user, third) = provider().session().blockingGet()
        assertEquals("user-2", user)
        assertNotEquals(second, third)
    }

    @Test
    fun eventsGoInBatchesOldestFirstAndAFailedBatchWaitsForTheNext() {
        val batches = mutableListOf<List<String>>()
        var refuse = false
        val api = object : EventApi {
            override fun trackEvents(body: TrackEventsBody): Single<List<TrackEventResponse>> = Single.fromCallable {
                // While refuse is set, the batch gets an HTTP 400, is not recorded and its events
                // stay unpublished.
                if (refuse) throw HttpException(Response.error<Any>(400, "{}".toResponseBody()))
                batches += body.events.map { it.id }
                body.events.map { TrackEventResponse(it.userId, it.sessionId, it.name, it.properties, it.id, it.time, null) }
            }
            override fun events(userId: String, since: Long?) = throw UnsupportedOperationException()
            override fun geoInformation() = throw UnsupportedOperationException()
        }
        val noRetry = object : NetworkErrorHandler {
            // Hands the Single back unchanged, so a refused request fails at once, with no retry.
            override fun <T> retryWhenConnected() = SingleTransformer<T, T> { it }
        }
        val metrics = object : MetricTracker {
            override fun <T> trackApiCall(name: ApiFunction, func: () -> T) = func()
            override fun trackNetworkRequest(failed: Boolean) = Unit
            override fun track(): Completable = Completable.never()
        }
        // Inserted out of order, so the batch order shows that time, not insertion order, decides.
        db.runInTransaction { listOf("c" to 3L, "a" to 1L, "e" to 5L, "b" to 2L, "d" to 4L).forEach { (id, time) -> dao.insertEvent(event(id, time)) } }
        val publishing = EventPublisher(api, dao, noRetry, metrics, LoggerImpl, config).publishEvents().subscribe()
        waitUntil { dao.countUnpublishedEvents().blockingFirst() == 0 }
        // Five events in batches of 2 go out as a and b, then c and d, then e.
        assertEquals(listOf(listOf("a", "b"), listOf("c", "d"), listOf("e")), batches)

        refuse = true
        dao.insertEvent(event("f", 6))
        Thread.sleep(300)
        // After the refused attempt, f is still the one unpublished event, and the publisher keeps
        // running.
        assertEquals(1, dao.countUnpublishedEvents().blockingFirst())
        refuse = false
        dao.insertEvent(event("g", 7))
        waitUntil { dao.countUnpublishedEvents().blockingFirst() == 0 }
        // Inserting g sets off the next attempt, which sends f and g together as one batch of 2.
        assertEquals(listOf("f", "g"), batches.last())
        publishing.dispose()
    }

    @Test
    fun onlyPublishedEventsOfOtherUsersOrBeyondTheUsersNewestArePurged() {
        val max = EventPurger.MAX_PUBLISHED_EVENTS
        // Inserts user-1's max + 2 published events at times 1 to max + 2, one published and one
        // unpublished event for user-0, and one unpublished event for user-1: max + 5 rows in all.
        db.runInTransaction {
            for (time in 1L..max + 2) dao.insertEvent(event("user-$time", time, published = true))
            dao.insertEvent(event("other-published", 0, "user-0", published = true))
            dao.insertEvent(event("other-waiting", 0, "user-0"))
            dao.insertEvent(event("waiting", 0))
        }
        val purging = EventPurger(users, dao).monitor().subscribe()
        // Three rows go: user-0's published event and user-1's two oldest published ones, leaving
        // user-1's newest max published events and both unpublished ones.
        waitUntil { dao.countEvents().blockingFirst() == max + 2 }
        assertEquals(2, dao.countUnpublishedEvents().blockingFirst())
        // The oldest two went
        assertEquals(listOf("user-3", "user-4"), db.query("SELECT id FROM events WHERE published = 1 ORDER BY time LIMIT 2", null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() })
        purging.dispose()
    }
}
