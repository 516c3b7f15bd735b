/*
 * Checks SimpleWebViewActivity's web view and its SimpleWebViewClient, and how the manifest routes
 * a search intent. openPage starts the activity on a fixed local URL with optional boolean extras
 * and returns its web view. The tests then call the client's callbacks directly. They read the
 * shadow's last loaded URL to see what the client loaded, and they read activities started from
 * the client off the application shadow.
 */
package uk.co.dorvifen.fabricmobile.devapp

import android.app.SearchManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.dorvifen.fabricmobile.devapp.storefront.SimpleWebViewClient

/** The in-app web page (SimpleWebViewActivity and its client) and the search entry. */
@RunWith(RobolectricTestRunner::class)
class WebPagesTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Used only as a URL string. Robolectric's web view records loadUrl calls without fetching
     * anything.
     */
    private val url = "http://127.0.0.1:8917/pages/articles/open-water.html"

    /**
     * Each pair becomes a boolean extra on the intent, so flags such as CLEAR_COOKIE can be set
     * per test.
     */
    private fun openPage(vararg extras: Pair<String, Boolean>): WebView {
        val intent = Intent(app, SimpleWebViewActivity::class.java).putExtra(SimpleWebViewActivity.BUNDLE_URL, url)
        extras.forEach { intent.putExtra(it.first, it.second) }
        val activity = Robolectric.buildActivity(SimpleWebViewActivity::class.java, intent).setup().get()
        // The layout's view ids come from the R class of that other package.
        return activity.findViewById(com.alrefen.triathlon.R.id.wv_webview)
    }

    @Test
    fun webPageLoadsItsUrlShowsTheOfflinePageAndReloadsFromIt() {
        // A cookie is set first so the CLEAR_COOKIE extra has something to remove.
        CookieManager.getInstance().setCookie(url, "session=1")
        val webView = openPage(SimpleWebViewActivity.CLEAR_COOKIE to true)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertNull(CookieManager.getInstance().getCookie(url))
        val client = webView.webViewClient

        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The client answers it by loading the bundled
        // offline page.
        client.onReceivedError(webView, -2, "net::ERR_INTERNET_DISCONNECTED", url)
        assertEquals("file:///android_asset/noconnection.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(app.assets.open("noconnection.html").reader().readText().contains("appcall://refreshPage"))
        // Returning true means the client handled the link itself, here by reloading the page's
        // URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "appcall://refreshPage"))
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun webPageLinkRules() {
        val webView = openPage()
        val client = webView.webViewClient as SimpleWebViewClient

        // A store link opens the store app at the id it names.
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?x=1&id=com.alrefen.cycling"))
        val store = shadowOf(app).nextStartedActivity
        // The id query value is kept and moved onto a store web URL, the other parameter x is
        // dropped, and the intent is pinned to the store app's package.
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.alrefen.cycling"), store.data)
        assertEquals("com.android.vending", store.`package`)

        // A store link without a query, an unknown app call and a web link are left to the web view.
        assertFalse(client.shouldOverrideUrlLoading(webView, "market://details"))
        assertFalse(client.shouldOverrideUrlLoading(webView, "appcall://getColour"))
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8917/pages/articles/brick-sessions.html"))
        // Null shows that none of the three links above started an activity.
        assertNull(shadowOf(app).nextStartedActivity)

        // Only the offline error shows the offline page.
        client.onReceivedError(webView, -8, "net::ERR_TIMED_OUT", url)
        // -8 is WebViewClient.ERROR_TIMEOUT. The URL stays the last one loaded instead of the
        // offline page.
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun searchIntentsReachSearchResultsActivity() {
        val search = Intent(Intent.ACTION_SEARCH).setPackage(app.packageName).putExtra(SearchManager.QUERY, "brick")
        // GET_META_DATA is needed to read the activity's meta-data. That meta-data must carry a
        // non-zero searchable resource id.
        val info = app.packageManager.resolveActivity(search, PackageManager.GET_META_DATA)!!.activityInfo
        assertEquals(SearchResultsActivity::class.java.name, info.name)
        assertNotEquals(0, info.metaData.getInt("android.app.searchable"))

        val controller = Robolectric.buildActivity(SearchResultsActivity::class.java, search).setup()
        // newIntent covers a search that arrives while the activity is already open, and the
        // activity must not finish on it.
        controller.newIntent(search)
        assertFalse(controller.get().isFinishing)
    }
}
