/*
 * Signs a user in to the DSB account service, or checks B2B access by number, and stores the
 * result as a single DSBCredential through DatabaseController. The other calls read or clear that
 * stored credential. syncDsbEntitlements depends on it: on a background thread it requests the
 * entitlements list with the stored token. If that request gives nothing, it renews the token once
 * and retries, then marks each listed issue SKU, plain or under a promotion, as owned. Each issue
 * newly marked owned is announced by a local "issueModified" broadcast, and every request URL is
 * the dsb_lambda_root string resource followed by a path and query.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.billing

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.DSBCredential
import uk.co.dorvifen.fabricmobile.devapp.managers.getStringOrNull
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.web.VolleyWebService
import uk.co.dorvifen.fabricmobile.devapp.services.web.WebServiceController

object DSBUtilities {

    val TAG = "Fabric." + DSBUtilities::class.java.simpleName

    /**
     * Sent as the uuid query parameter on the sign-in, token renewal and entitlement requests.
     */
    private val uniqueUserID = "jdoe"

    const val JSON_KEY_AUTH_TOKEN = "authToken"

    private val webService = VolleyWebService()
    /**
     * Every database call in this object wraps this one service in a fresh DatabaseController, so
     * login, sync and clear all see the same stored credential.
     */
    val databaseService = RealmDatabaseService()

    // Error Codes:
    const val DSB_OK = 200
    const val DSB_ERROR_UNAUTHORISED_NO_SUCH_USER = 404
    const val DSB_ERROR_UNAUTHORISED = 401
    const val DSB_ERROR_CONNECTION_ERROR = 500
    const val DSB_ERROR_SERVER_ERROR = 503
    const val DSB_ERROR_UNKNOWN_ERROR = 999
    const val DSB_ERROR_ENCODING_ERROR = 902
    const val DSB_ERROR_NO_STORED_USERNAME = 904
    const val DSB_ERROR_NO_STORED_TOKEN = 905
    const val DSB_ERROR_NO_CONNECTION = 903
    const val DSB_ERROR_EXPIRED_TOKEN = 401
    const val DSB_ERROR_MALFORMED_JSON_ERROR = 906
    const val DSB_ERROR_MALFORMED_XML_ERROR = 901

    /**
     * Returned by login and loginToB2BService when the request yields no JSON at all, as distinct
     * from an explicit refusal.
     */
    const val DSB_LOGIN_ERROR = 990

    // The account service's root is a setting (string resource dsb_lambda_root).
    private fun dsbLambdaRoot(context: Context) = context.getString(R.string.dsb_lambda_root)
    private const val DSB_FORGOT_PASSWORD_ENDPOINT = "https://subscriptions.example/forgot-password?showaccount=n&showfooter=n&shownavigation=n&showsearch=n&showbasket=n"

    private const val DSB_SIGN_IN = "signinwithcredentials"
    private const val DSB_SUBSCRIPTION_STATUS_PATH = "checkuserissubscribed"
    private const val DSB_RENEW_TOKEN_PATH = "renewauthtoken"
    private const val DSB_ENTITLED_ISSUES_PATH = "entitlements"

    // DSB endpoint for B2B access checks
    private const val B2B_CHECK_ACCESS_PATH = "b2b/checkaccess"

    /**
     * Posts the email and password as {"credentials":{"emailAddress":…,"password":…}} and uses the
     * reply directly, so it returns only once a reply or null is in hand. It gives DSB_OK after
     * storing the username with the returned token, or DSB_LOGIN_ERROR when no JSON comes back.
     */
    fun login(context: Context, username: String, password: String): Int {
        // Spaces become hyphens so the version can sit in the query string as it is.
        val appVersion = "6.2.12.4".replace(" ", "-")
        val endpoint = "${dsbLambdaRoot(context)}$DSB_SIGN_IN?uuid=$uniqueUserID&appId=${context.packageName}&appVersion=$appVersion"

        val postBody = JSONObject()
        val credentials = JSONObject()
        credentials.put("emailAddress", username)
        credentials.put("password", password)
        postBody.put("credentials", credentials)

        val webServiceController = WebServiceController(webService)
        val response = webServiceController.postSyncJson(endpoint, postBody) ?: return DSB_LOGIN_ERROR

        // getString throws JSONException when authToken is absent, so such a reply leaves login as
        // an exception and nothing is stored.
        val authToken = response.getString(JSON_KEY_AUTH_TOKEN)
        DatabaseController(databaseService).setDsbCredentials(DSBCredential(username, authToken))

        return DSB_OK
    }

    /**
     * Only a JSON Boolean true under "access" grants entry: the bpNumber is then stored as the
     * credential's username with the literal token "yes". A missing key, false, or a non-Boolean
     * such as the string "true" all give DSB_ERROR_UNAUTHORISED, and no reply gives
     * DSB_LOGIN_ERROR.
     */
    fun loginToB2BService(context: Context, bpNumber: String): Int {
        val endpoint = "${dsbLambdaRoot(context)}$B2B_CHECK_ACCESS_PATH?bpnumber=$bpNumber&appid=com.example.magazine"

        val webServiceController = WebServiceController(webService)
        val response = webServiceController.getJsonObjectSync(endpoint) ?: return DSB_LOGIN_ERROR

        if (response.has("access")) {
            val access = response["access"]

            if (access is Boolean) {
                if (access) {
                    DatabaseController(databaseService).setDsbCredentials(DSBCredential(bpNumber, "yes"))
                    return DSB_OK
                } else {
                    return DSB_ERROR_UNAUTHORISED
                }
            }
        }

        return DSB_ERROR_UNAUTHORISED
    }

    /**
     * True whenever any credential is stored, whether it came from login or from the B2B check.
     */
    fun hasDsbCredentials(): Boolean = getDsbCredentials() != null
    fun getDsbCredentials(): DSBCredential? = DatabaseController(databaseService).getDsbCredentials()

    /**
     * Returns at once; all the work runs on a new thread, and failures there are only logged,
     * never reported to the caller.
     */
    fun syncDsbEntitlements(context: Context) {
        Log.i(TAG, "Synchronising DSB entitlements...")

        thread {
            val credentials = getDsbCredentials()
            if (credentials == null) {
                Log.e(TAG, "Cannot sync DSB entitlements; no credentials have been stored.")
                return@thread
            }

            val appId = context.packageName
            // A local function, so the retry can pass the renewed token while the first request
            // defaults to the stored one.
            fun entitlementsEndpoint(token: String = credentials.token) = "${dsbLambdaRoot(context)}$DSB_ENTITLED_ISSUES_PATH?uuid=$uniqueUserID&appId=$appId&authToken=$token"

            // Get list of entitled issues
            val postBody = JSONObject()
            postBody.put("token", "token")
            // When the first entitlements request yields nothing, the run block renews the token
            // once. Its value becomes json only if the retried request succeeds; every other path
            // inside it ends the thread.
            val json = WebServiceController(webService).postSyncJson(entitlementsEndpoint(), postBody) ?: run {
                // Try renewing token then doing it again
                val appVersion = "6.2.12.4".replace(" ", "-")
                val endpoint = "${dsbLambdaRoot(context)}$DSB_RENEW_TOKEN_PATH?uuid=$uniqueUserID&appId=${context.packageName}&appVersion=$appVersion&authToken=${credentials.token}"

                val webServiceController = WebServiceController(webService)
                val response = webServiceController.getJsonObjectSync(endpoint)

                if (response == null) {
                    Log.w(TAG, "Renewing token attempt failed.")
                    return@thread
                }

                val authToken = response.getStringOrNull(JSON_KEY_AUTH_TOKEN)

                if (authToken == null) {
                    Log.w(TAG, "Parsing auth token failed")
                    return@thread
                }

                // The renewed token is stored before the retry, so it is kept even if the retry
                // then fails.
                DatabaseController(databaseService).setDsbCredentials(DSBCredential(credentials.username, authToken))

                WebServiceController(webService).postSyncJson(entitlementsEndpoint(authToken), postBody) ?: run {
                    Log.w(TAG, "Getting entitlements after renewing token failed.")
                    return@thread
                }
            }

            // Authenticate again as sync could have taken a while (long enough that user is no longer authed!!).
            if (getDsbCredentials() == null) {
                Log.e(TAG, "Cannot proceed with synchronising DSB entitlements; user has since logged out")
                return@thread
            }

            // Collects ids of issues switched from not owned to owned, from both the plain and the
            // promotion lists, for the broadcasts at the end.
            val changedIssueIds = arrayListOf<String>()

            // Step through issue entitlements and set as owned in database
            val entitledIssueIDs: JSONArray? = json.getJSONArray("entitlements")
            entitledIssueIDs?.let {
                val entitledIssueIDs: JSONArray = entitledIssueIDs

                Log.i(TAG, "Found ${entitledIssueIDs.length()} non-promotional entitlements from DSB")

                // Each entry is a product SKU. An unknown SKU is logged and skipped and an owned
                // issue is left alone, so only issues not yet owned are written and reported.
                for (i in 0 until entitledIssueIDs.length()) {
                    val issueProductSku = entitledIssueIDs.getString(i)

                    val dbc = DatabaseController(databaseService)
                    val issue = dbc.getIssue(sku = issueProductSku)

                    if (issue == null) {
                        Log.w(TAG, "Could not find issue for SKU of $issueProductSku")
                    }
                    else if (issue.owned) {
                        Log.v(TAG, "- Already owned ${issue.productSku}")
                    }
                    else {
                        Log.v(TAG, "- Claiming ${issue.productSku}")

                        issue.owned = true
                        DatabaseController(databaseService).updateIssue(issue)

                        changedIssueIds.add(issue.id)
                    }
                }
            }

            // Deal with promotion entitlements
            val promotions = json.getJSONObject("promotions")
            // Expected shape: {"promotions": {"<key>": {"actions": {"entitlements": [sku, …]}}}}.
            // A promotion without actions, or without an entitlements array inside them, is passed
            // over.
            promotions?.let {
                for (promoKey in it.keys()) {
                    val promo = it.getJSONObject(promoKey)

                    if (promo != null && promo.has("actions")) {
                        val actions = promo.getJSONObject("actions")

                        if (actions != null && actions.has("entitlements")) {
                            val entitledIssues: JSONArray = actions.getJSONArray("entitlements")
                            Log.i(TAG, "Found ${entitledIssues.length()} entitlements for promo '$promoKey'")

                            // The same claim rules as the plain list apply to each promotion SKU.
                            for (i in 0 until entitledIssues.length()) {
                                val productSku = entitledIssues.getString(i)

                                val dbc = DatabaseController(databaseService)
                                val issue = dbc.getIssue(sku = productSku)

                                if (issue == null) {
                                    Log.w(TAG, "Could not find issue for SKU of $productSku")
                                }
                                else if (issue.owned) {
                                    Log.v(TAG, "- Already owned ${issue.productSku}")
                                }
                                else {
                                    Log.v(TAG, "- Claiming ${issue.productSku}")

                                    issue.owned = true
                                    DatabaseController(databaseService).updateIssue(issue)

                                    changedIssueIds.add(issue.id)
                                }
                            }
                        }
                    }
                }
            }

            // Sends one broadcast per changed issue, each carrying its id under "issueId"; when
            // nothing changed, nothing is sent.
            if (changedIssueIds.isNotEmpty()) {
                val localBroadcaster = LocalBroadcastManager.getInstance(context)

                for (id in changedIssueIds) {
                    val intent = Intent("issueModified")
                    intent.putExtra("issueId", id)
                    localBroadcaster.sendBroadcast(intent)
                }
            }
        }
    }

    /**
     * Afterwards hasDsbCredentials is false, and a sync already running stops at its logout check
     * if it has not yet passed it.
     */
    fun clearDsbCredentials() {
        DatabaseController(databaseService).clearDsbCredentials()
    }
}
