/*
 * Opens a WebView on the URL passed in the launching intent, and can clear all cookies before
 * doing so. When the clearCookie extra is true, the page loads only after cookie removal has
 * finished. On API 21 and up, that wait uses the removal callback. On older versions, the page
 * loads right after a synchronous removal.
 */
package uk.co.dorvifen.fabricmobile.devapp

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.SimpleWebViewClient

class SimpleWebViewActivity : AppCompatActivity() {

    companion object {
        val TAG = "Fabric." + SimpleWebViewActivity::class.java.simpleName

        const val BUNDLE_URL = "url"
        const val CLEAR_COOKIE = "clearCookie"
    }

    private lateinit var startUrl: String

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i(TAG, "Created simple web view.")
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_simple_webview_activity)

        // Without a url extra, nothing is set up and the screen stays blank. setupWebview reads
        // startUrl, so startUrl must be assigned before any call to it.
        intent?.getStringExtra(BUNDLE_URL)?.let {
            startUrl = it
            if (intent?.hasExtra(CLEAR_COOKIE) == true && intent?.getBooleanExtra(CLEAR_COOKIE, false) == true) {
                val cookieManager = CookieManager.getInstance()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Removal is asynchronous here, so setupWebview runs in the callback to keep
                    // cleared cookies from being sent with the first page request.
                    cookieManager?.removeAllCookies { setupWebview() }
                } else {
                    cookieManager?.removeAllCookie()
                    setupWebview()
                }
            } else {
                setupWebview()
            }
        }
    }

    private fun setupWebview() {
        findViewById<WebView>(com.alrefen.triathlon.R.id.wv_webview)?.let { webview ->
            webview.clearCache(true)
            webview.settings.javaScriptEnabled = true
            webview.settings.domStorageEnabled = true
            // Together with clearCache(true), this makes pages come from the network each time
            // rather than from the WebView cache.
            webview.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            webview.webViewClient = SimpleWebViewClient(startUrl)
            webview.loadUrl(startUrl)
        }
    }
}
