package com.welredor.android

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.util.Log
import com.welredor.android.common.LoggerImpl
import com.welredor.android.identify.AliasProvider
import com.welredor.android.metrics.ApiFunction
import com.welredor.android.metrics.SdkState
import java.net.BindException
import java.util.UUID
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.server.StubServer

/**
 * The library's example (not a test; see README): creates Welredor against the stand-in server,
 * calls each public job (page context, identity and aliases, events, errors, metrics, close) and
 * prints what the server then holds. The tests create it the same way.
 */
@RunWith(RobolectricTestRunner::class)
class WelredorExample {

    /** The app's own alias provider: its sign-in knows the reader's CRM id. */
    class CrmAliasProvider : AliasProvider("crm") {
        fun signedIn(crmId: String, plan: String) = setAlias(crmId, mapOf("plan" to plan))
        fun signedOut() = clearAlias()
        fun failed(error: Throwable) = reportError(error)
    }

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val crm = CrmAliasProvider()
        val welredor = create(
            context,
            aliasProviders = listOf(crm),
            identity = "reader-42",
            customAliases = listOf(Alias("newsletter", "reader@example.com", mapOf("weekly" to true)))
        )
        LoggerImpl.setLogLevel(Log.VERBOSE)
        ShadowLog.stream = System.out
        welredor.setTitle("Issue 12")
        welredor.setUrl(Uri.parse("https://magazine.example/issues/12"))
        welredor.setReferrer(Uri.parse("https://search.example/?q=fabric"))
        welredor.trackApiCall(ApiFunction.SET_IDENTITIES) {
            welredor.setIdentity(listOf(Alias("loyalty", "L-1001", mapOf("points" to 120))))
        }
        crm.signedIn("crm-7", "pro")
        waitFor("the profile") { profileOf("crm", "crm-7")?.getJSONObject("properties")?.length() == 3 }
        println("Profile: ${profileOf("crm", "crm-7")?.toString(2)}")

        welredor.eventTracker().track("issue_opened")
        welredor.eventTracker().track("page_viewed", mapOf("page" to 3))
        val userId = welredor.userIdStorage.userIdObservable().blockingFirst()
        waitFor("the events") { get("users/$userId/events").length() == 2 }
        println("Events: ${get("users/$userId/events").toString(2)}")

        // A provider's errors are reported once it is registered, that is once started
        crm.failed(IllegalStateException("CRM token expired"))
        waitFor("the error and the metrics") { get("errors").length() > 0 && get("metrics").length() > 0 }
        val error = get("errors").getJSONObject(0)
        println("Error: ${error.getString("message")} at ${error.getString("location_url")}")
        println("Metrics: ${get("metrics").length()} published; now ${welredor.currentMetrics}")

        welredor.close()
        waitFor("close") { welredor.currentMetrics.sdkState is SdkState.Stopped }
        println("Closed: ${welredor.currentMetrics.sdkState}")
        // Off the main thread, as Room asks
        thread { Welredor.clearPersistentData(context, PROJECT_ID) }.join()
        println("Stored data cleared")
    }

    companion object {
        val PROJECT_ID: UUID = UUID.fromString("5d0c7a3e-41b2-4f6e-9a8d-2e7b1c9f0a64")
        val API_KEY: UUID = UUID.fromString("c8e4f1a2-7b3d-4e59-8f06-1d2a3b4c5e6f")
        val API = StubServer.ROOT + "/welredor/api/v2.0/"
        val CDN = StubServer.ROOT + "/welredor/cdn/"

        fun create(
            context: Context,
            projectId: UUID = PROJECT_ID,
            apiKey: UUID = API_KEY,
            aliasProviders: List<AliasProvider> = emptyList(),
            identity: String? = null,
            customAliases: List<Alias> = emptyList()
        ): Welredor {
            try {
                StubServer.start()
            } catch (_: BindException) {
                // Started by another Robolectric sandbox of this JVM: it serves the same routes
            }
            return Welredor(
                context, projectId, apiKey, aliasProviders, identity, customAliases,
                engineTracker = null, baseUrl = API, cdnBaseUrl = CDN
            )
        }

        /** What the stand-in API has stored for the project: errors, metrics, profiles/ID, aliases/TAG/IDENTITY, users/ID/events. */
        fun get(path: String, apiKey: UUID = API_KEY): JSONArray {
            val request = Request.Builder().url(API + path).header("X-API-Key", apiKey.toString()).build()
            val text = OkHttpClient().newCall(request).execute().use { if (it.isSuccessful) it.body!!.string() else "[]" }
            return if (text.startsWith("[")) JSONArray(text) else JSONArray().put(JSONObject(text))
        }

        /** The server's profile that an alias is linked to, if it is. */
        fun profileOf(tag: String, identity: String): JSONObject? = get("aliases/$tag/$identity").optJSONObject(0)

        fun waitFor(what: String, seconds: Int = 20, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + seconds * 1000L
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                Thread.sleep(50)
            }
            fail("Timed out waiting for $what")
        }
    }
}
