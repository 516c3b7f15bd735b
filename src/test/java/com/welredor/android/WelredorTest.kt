/*
 * Builds whole SDK instances with the example's create helper and checks one job per test against
 * what the server holds, read back with the example's get and profileOf helpers: fetching and
 * caching the configuration, refusing a wrong key, publishing and linking aliases, keeping page
 * context, reporting errors offline and within a quota, counting metrics, and stopping and wiping.
 * Every instance made by start is recorded so that the After hook closes it even when an assertion
 * fails. Room reads go through background, and every asynchronous result is polled with waitFor
 * rather than assumed to be ready.
 */
package com.welredor.android

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import com.welredor.android.WelredorExample.Companion.API_KEY
import com.welredor.android.WelredorExample.Companion.PROJECT_ID
import com.welredor.android.WelredorExample.Companion.create
import com.welredor.android.WelredorExample.Companion.get
import com.welredor.android.WelredorExample.Companion.profileOf
import com.welredor.android.WelredorExample.Companion.waitFor
import com.welredor.android.WelredorExample.CrmAliasProvider
import com.welredor.android.common.RepositoryImpl
import com.welredor.android.metrics.ApiFunction
import com.welredor.android.metrics.SdkState
import java.util.Date
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import retrofit2.HttpException

/** Each job through Welredor as the example creates it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class WelredorTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Appended to every identity, alias value and error message, so that server lookups by value
     * match only what this run sent.
     */
    private val unique = UUID.randomUUID().toString()
    /**
     * Tests that close an instance themselves leave it in this list, so closeAll calls close on it
     * a second time.
     */
    private val started = mutableListOf<Welredor>()

    private fun start(
        projectId: UUID = PROJECT_ID,
        apiKey: UUID = API_KEY,
        aliasProviders: List<CrmAliasProvider> = emptyList(),
        identity: String? = null,
        customAliases: List<Alias> = emptyList()
    ) = create(context, projectId, apiKey, aliasProviders, identity, customAliases).also { started += it }

    @After
    fun closeAll() = started.forEach { it.close() }

    /**
     * Blocks until the user-id storage emits, then takes the first value it gives.
     */
    private fun Welredor.userId() = userIdStorage.userIdObservable().blockingFirst()

    /** Room refuses the main thread, which Robolectric's test thread is. */
    private fun <T> background(block: () -> T): T {
        var result: Result<T>? = null
        // The block runs on a new thread that is joined at once, so the call stays synchronous,
        // and runCatching carries any exception back so that it is rethrown on the caller's thread
        // instead of being lost in the worker.
        thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }

    /**
     * Reads the configuration as cached under the project's id; the result is null until the
     * fetched configuration has been written.
     */
    private fun storedConfiguration(projectId: UUID) = RepositoryImpl(projectId.toString(), context).get("configuration")

    @Test
    fun startFetchesAndCachesTheConfiguration() {
        val welredor = start()
        // Start only begins the fetch, so the test waits for the cache to fill before it checks
        // enabled and the Running state.
        waitFor("the configuration") { storedConfiguration(PROJECT_ID) != null }
        assertTrue(JSONObject(storedConfiguration(PROJECT_ID)!!).getBoolean("enabled"))
        assertEquals(SdkState.Running, welredor.currentMetrics.sdkState)
    }

    @Test
    fun aDisabledConfigurationKeepsItIdle() {
        // A second project with its own API key, which this test expects its configuration to keep
        // idle.
        val disabled = UUID.fromString("0b9e6f12-3c4d-4a5b-8c7d-6e5f4a3b2c1d")
        val welredor = start(disabled, UUID.fromString("f3a9d7c1-2e4b-4c6d-9e8f-7a6b5c4d3e2f"), identity = "idle-$unique")
        welredor.setTitle("Idle")
        waitFor("the configuration") { storedConfiguration(disabled) != null }
        // Once the configuration is stored, one more second gives any work that would still start
        // time to run, so the null checks below show that none ran, not merely that it had not yet
        // happened.
        Thread.sleep(1000)
        // Neither the identity passed to start nor the title set before the configuration arrived
        // is kept.
        assertNull(background { welredor.database.aliasDao().alias("identity") })
        assertNull(welredor.clientContextProvider.title())
    }

    @Test
    fun aWrongApiKeyIsRefusedAndStopsIt() {
        // A random key that the server does not know; the start ends in Stopped carrying an HTTP
        // 401.
        val welredor = start(apiKey = UUID.randomUUID())
        waitFor("the refusal") { welredor.currentMetrics.sdkState is SdkState.Stopped }
        val error = (welredor.currentMetrics.sdkState as SdkState.Stopped).error
        assertEquals(401, (error as HttpException).code())
    }

    @Test
    fun identityAndAliasesArePublishedWithTheirPropertiesAndTheUserIdIsKept() {
        val crm = CrmAliasProvider()
        val welredor = start(
            aliasProviders = listOf(crm),
            identity = "id-$unique",
            customAliases = listOf(Alias("newsletter", "news-$unique", mapOf("weekly" to true)))
        )
        welredor.setIdentity(listOf(Alias("loyalty", "L-$unique", mapOf("points" to 120))))
        crm.signedIn("crm-$unique", "pro")
        // The profile counts as complete at three properties, which arrive in separate publishes:
        // weekly from the newsletter alias, points from the loyalty alias and plan from the CRM
        // sign-in.
        waitFor("the profile") {
            profileOf("identity", "id-$unique")?.getJSONObject("properties")?.length() == 3
        }
        val profile = profileOf("identity", "id-$unique")!!
        // The profile is linked to the user id stored on the device.
        assertEquals(welredor.userId(), profile.getString("welredor_id"))
        assertEquals("L-$unique", profile.getJSONObject("aliases").getString("loyalty"))
        assertEquals("crm-$unique", profile.getJSONObject("aliases").getString("crm"))
        assertEquals("news-$unique", profile.getJSONObject("aliases").getString("newsletter"))
        assertEquals("pro", profile.getJSONObject("properties").getString("plan"))
        assertEquals(120, profile.getJSONObject("properties").getInt("points"))

        welredor.close()
        // A fresh instance on the same project reads the same user id back from storage, so the id
        // outlives the closed instance.
        assertEquals(welredor.userId(), start().userId())
    }

    @Test
    fun anIdentityThatAnotherUserHasResolvesToThatUsersProfile() {
        val first = start(identity = "shared-$unique")
        waitFor("the first link") { profileOf("identity", "shared-$unique") != null }
        first.close()
        // Wiping the project's stored data makes the next start pick a new user id, which the next
        // assertion checks.
        background { Welredor.clearPersistentData(context, PROJECT_ID) }

        val second = start(identity = "shared-$unique")
        assertTrue(first.userId() != second.userId())
        // Being published is not enough: the welredorId stored with the alias must be the first
        // user's, since the server already knew this identity.
        waitFor("the second link") { background { second.database.aliasDao().alias("identity") }?.published == true }
        assertEquals(first.userId(), background { second.database.aliasDao().alias("identity") }!!.welredorId)
    }

    @Test
    fun newPropertiesAreSentAgainAndAClearedAliasIsUnlinked() {
        val crm = CrmAliasProvider()
        val welredor = start(aliasProviders = listOf(crm))
        crm.signedIn("crm-$unique", "pro")
        waitFor("the first plan") { profileOf("crm", "crm-$unique")?.getJSONObject("properties")?.optString("plan") == "pro" }
        // Waits until the local row is no longer stale, so the second sign-in below changes the
        // properties of an alias that was already sent rather than one that is still queued.
        waitFor("the properties to be published") { background { welredor.database.aliasDao().alias("crm") }?.stale == false }
        crm.signedIn("crm-$unique", "max")
        waitFor("the new plan") { profileOf("crm", "crm-$unique")?.getJSONObject("properties")?.optString("plan") == "max" }
        crm.signedOut()
        // Signing out clears the alias, and after that the server has no profile under it.
        waitFor("the unlink") { profileOf("crm", "crm-$unique") == null }
    }

    @Test
    fun pageContextIsKeptAcrossStarts() {
        val welredor = start()
        welredor.setTitle("Issue 12")
        welredor.setUrl(Uri.parse("https://magazine.example/issues/12"))
        welredor.setReferrer(Uri.parse("https://search.example/?q=fabric"))
        // Waits on the referrer, the last of the three values set.
        waitFor("the page context") { welredor.clientContextProvider.referrer() != null }
        welredor.close()

        // A new instance reads all three values back, and the domain is taken from the URL's host.
        val context = start().clientContextProvider
        assertEquals("Issue 12", context.title())
        assertEquals("magazine.example", context.domain())
        assertEquals("https://magazine.example/issues/12", context.url())
        assertEquals("https://search.example/?q=fabric", context.referrer())
    }

    /**
     * Fetches every reported error on the server and keeps only those tagged with this instance's
     * user id, so errors from other tests on the same project are ignored.
     */
    private fun errorsOf(welredor: Welredor) = get("errors").let { errors ->
        (0 until errors.length()).map { errors.getJSONObject(it) }.filter { it.optString("user_id") == welredor.userId() }
    }

    @Test
    fun anErrorIsReportedWithThePageAndSentWhenConnected() {
        val connectivity = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // With no active network, the report must be stored locally and held back.
        connectivity.setActiveNetworkInfo(null)
        val crm = CrmAliasProvider()
        val welredor = start(aliasProviders = listOf(crm))
        welredor.setUrl(Uri.parse("https://magazine.example/issues/12"))
        waitFor("the start") { welredor.clientContextProvider.url() != null }
        crm.failed(IllegalStateException("offline-$unique"))
        // Date(0) brings every stored error into the count.
        waitFor("the stored error") { background { welredor.errorDao.countErrors(Date(0)).blockingFirst() } == 1 }
        // Half a second gives a send that should not happen time to show up.
        Thread.sleep(500)
        assertTrue(errorsOf(welredor).isEmpty())

        // Restoring a connected Wi-Fi network and broadcasting the connectivity change together
        // let the queued error go out.
        connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
            )
        )
        @Suppress("DEPRECATION")
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor("the sent error") { errorsOf(welredor).isNotEmpty() }
        val error = errorsOf(welredor).first()
        assertTrue(error.getString("message").startsWith("Error in alias provider 'crm'"))
        assertTrue(error.getString("stacktrace").contains("offline-$unique"))
        // The page URL set before the failure is attached to the error, and the domain is taken
        // from its host.
        assertEquals("https://magazine.example/issues/12", error.getString("location_url"))
        assertEquals("magazine.example", error.getString("domain"))
    }

    @Test
    fun errorsBeyondTheQuotaAreDropped() {
        val crm = CrmAliasProvider()
        val welredor = start(aliasProviders = listOf(crm))
        crm.signedIn("crm-$unique", "pro")
        waitFor("the start") { profileOf("crm", "crm-$unique") != null }
        // The configuration allows 3 errors an hour
        for (i in 1..5) {
            // Each of the first three failures is awaited until the store holds 1, then 2, then 3
            // errors; the fourth and fifth get no wait because they should never be stored.
            crm.failed(IllegalStateException("quota-$unique-$i"))
            if (i <= 3) waitFor("error $i") { background { welredor.errorDao.countErrors(Date(0)).blockingFirst() } == i }
        }
        waitFor("the sent errors") { errorsOf(welredor).size >= 3 }
        // After the sent errors show up, one more second lets a late fourth or fifth error reach
        // the store; the count must still be 3.
        Thread.sleep(1000)
        assertEquals(3, background { welredor.errorDao.countErrors(Date(0)).blockingFirst() })
        // The first stacktrace line reads like "java.lang.IllegalStateException: quota-…-1", and
        // substringAfter(": ") keeps only the message.
        assertEquals(
            setOf("quota-$unique-1", "quota-$unique-2", "quota-$unique-3"),
            errorsOf(welredor).map { it.getString("stacktrace").lineSequence().first().substringAfter(": ") }.toSet()
        )
    }

    @Test
    fun metricsCountThePublicCallsAndArePublished() {
        val welredor = start()
        welredor.setTitle("Issue 12")
        // setUrl is called once, inside the wrapper, yet SET_URL counts 2: one for the wrapper and
        // one for setUrl itself.
        welredor.trackApiCall(ApiFunction.SET_URL) { welredor.setUrl(Uri.parse("https://magazine.example/")) }
        assertEquals(1, welredor.currentMetrics.apiCalls[ApiFunction.SET_TITLE])
        assertEquals(2, welredor.currentMetrics.apiCalls[ApiFunction.SET_URL])
        waitFor("the published metrics") {
            get("metrics").let { metrics ->
                (0 until metrics.length()).map { metrics.getJSONObject(it) }
                    .count { it.getString("user_id") == welredor.userId() && it.has("time") } == 3
            }
        }
        assertTrue(welredor.currentMetrics.networkRequests >= 2)
    }

    @Test
    fun closeStopsItAndClearPersistentDataWipesIt() {
        val welredor = start(identity = "wipe-$unique")
        waitFor("the stored alias") { background { welredor.database.aliasDao().alias("identity") } != null }
        welredor.close()
        // Close finishes asynchronously; Stopped with a null error marks a requested stop, unlike
        // the refused start, which carries its HttpException.
        waitFor("the stop") { welredor.currentMetrics.sdkState == SdkState.Stopped(null) }
        assertEquals(1, welredor.currentMetrics.apiCalls[ApiFunction.CLOSE])

        // The wipe touches Room, so it runs off the test thread; afterwards both the alias table
        // and the stored userId are empty.
        background { Welredor.clearPersistentData(context, PROJECT_ID) }
        assertNull(background { welredor.database.aliasDao().alias("identity") })
        assertNull(RepositoryImpl(PROJECT_ID.toString(), context).get("userId"))
    }
}
