/*
 * Turns an incoming Intent's data URI into the Intent for the matching storefront screen, or falls
 * back to SplashActivity. dispatchIntent first checks the database and a login gate, then calls
 * createIntentFromIntent. That method routes http and https to createStorefrontIntentFromWebPath
 * and every other scheme to createStorefrontIntent. Both pick a handler by host, split the URI
 * into path segments and hand them to IntentHelper, which builds the final Intent.
 */
package uk.co.dorvifen.fabricmobile.devapp.deeplinking

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.crashlytics.android.Crashlytics
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.SplashActivity
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

/**
 * context starts activities and reads string resources; helper builds every storefront Intent, so
 * this class only parses URIs and picks which helper method to call.
 */
class UriIntentMapper(val context: Context, private val helper: IntentHelper) {

    companion object {
        val TAG = "Fabric." + UriIntentMapper::class.java.simpleName
    }

    /**
     * Returns null when there is no data URI or the chosen builder yields null; unknown schemes
     * still go through createStorefrontIntent, so their host decides the result.
     */
    fun createIntentFromIntent(intent: Intent) : Intent? {
        var launchIntent : Intent? = null
        intent.data?.let { uri ->
            when (uri.scheme) {
                "comimmediatetriathlon" -> {
                    launchIntent = createStorefrontIntent(uri)
                }
                "http", "https" -> {
                    launchIntent = createStorefrontIntentFromWebPath(uri)
                }
                else -> {
                    Log.e(TAG, "Unsupported scheme: ${uri.scheme}")
                    launchIntent = createStorefrontIntent(uri)
                }
            }
        }
        return launchIntent
    }

    fun dispatchIntent(passedIntent: Intent) {
        // Without an initialised database the link is not resolved here; it is passed to the
        // splash screen as its data URI.
        if (DatabaseController(RealmDatabaseService()).checkIfInitialised(context)) {
            // When the show_content_without_login string is "disabled" and getDsbCredentials
            // returns null, the link is dropped and the splash starts with no data.
            if (context.getString(R.string.show_content_without_login) == "disabled" && DatabaseController(RealmDatabaseService()).getDsbCredentials() == null) {
                Log.i(TAG, "Caught link in unauthorised but account controlled app")
                launchSplash()
            } else {
                Log.d(TAG, "Realm database already initiated, showing storefront...")
                // startActivity returns Unit, so the elvis branch runs only when no Intent was
                // built, and the splash then starts without the link.
                createIntentFromIntent(passedIntent)?.let {context.startActivity(it)} ?: launchSplash()
            }
        } else {
            Log.e(TAG, "Realm database doesn't exist, showing splash screen...")
            launchSplash(passedIntent.data)
        }
    }

    private fun launchSplash(data : Uri? = null) {
        val splashIntent = Intent(context, SplashActivity::class.java)
        data?.let {
            splashIntent.data = it
        }
        context.startActivity(splashIntent)
    }

    /**
     * Only these three hosts are handled; any other host is logged and gives null.
     */
    private fun createStorefrontIntentFromWebPath(uri: Uri): Intent? {
        var launchIntent: Intent? = null
        when (uri.host) {
            "s3-eu-west-1.amazonaws.com" -> {
                val webPath = getHijackedWebPath(uri.toString())
                Log.i(TAG, "Web Host: ${uri.host} path: ${webPath.joinToString(",")}")
                launchIntent = helper.openStorefrontFromWebPath(context, webPath)
            }
            "buysubscription" -> {
                val webPath = getDeepLinkWebPath(uri.toString())
                Log.i(TAG, "Web Host: ${uri.host} path: ${webPath.joinToString(",")}")
                launchIntent = helper.openStorefrontBuySubscription(context, webPath)
            }
            "immediate.onelink.me" -> {
                launchIntent = createStorefrontIntent(uri)
            }
            else -> Log.e(TAG, "Unsupported host: ${uri.host}")
        }
        return launchIntent
    }

    fun createStorefrontIntent(uri: Uri) : Intent? {
        var launchIntent : Intent? = null
        val deepLinkPath = getDeepLinkPath(uri.toString(), uri.host ?: "://")
        Crashlytics.setString("deepLinkHost", uri.host)
        Crashlytics.setString("deepLinkPath", uri.toString())
        Log.i(TAG, "Host: ${uri.host} path: ${deepLinkPath.joinToString(",")}")
        // For a onelink host, openOneLink resolves another URI and this method runs again on it,
        // so that URI's host picks the handler; a null from openOneLink leaves the result null.
        when (uri.host) {
            "goto" -> launchIntent = helper.openStorefrontFabricLink(context, deepLinkPath)
            "dlink" -> launchIntent = helper.openStorefrontApsLink(context, deepLinkPath)
            "action" -> launchIntent = helper.openTheManagerStorefrontLink(context, deepLinkPath)
            "immediate.onelink.me" -> {
                // Fetch the universal link, and recall this method with it.
                helper.openOneLink(uri)?.let {universalLink ->
                    launchIntent = createStorefrontIntent(universalLink)
                }
            }
            else -> Log.e(TAG, "Unsupported host: ${uri.host}")
        }
        return launchIntent
    }

    private fun getDeepLinkWebPath(uri : String) : List<String> {
        // The path after the scheme and host, e.g. https://buysubscription/<sku> gives [<sku>].
        return uri.split("?").first().split("/").filter { !it.isEmpty() }.drop(2)
    }

    private fun getHijackedWebPath(uri: String) : List<String> {
        // Keeps only what follows the last occurrence of the hijack path, then the part after the
        // first "?" (none gives one empty segment), split on "/"; empty segments are kept.
        return uri.split(context.getString(R.string.website_hijack_path)).last().split("?").getOrElse(1) { "" }.split("/")
    }

    private fun getDeepLinkPath(uri : String, host : String) : List<String> {
        // substringAfter cuts at the first occurrence of host, the query is dropped and empty
        // segments are removed, so doubled or trailing slashes add nothing.
        return uri.substringAfter(host).split("?").first().split("/").filter { !it.isEmpty() }
    }
}
