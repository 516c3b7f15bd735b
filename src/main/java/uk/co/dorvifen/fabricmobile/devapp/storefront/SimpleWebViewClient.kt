package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

// Client for handling internal links from webview
open class SimpleWebViewClient(private val originalUrl: String?) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        url?.let {
            return handleUrl(it, view)
        }
        return false
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return request?.let {
            val url = it.url.toString()
            return handleUrl(url, view)
        } ?: false
    }

    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        handleError(view, description, errorCode)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // If error is null, the safe call gives null and toString turns it into the text "null",
        // so that case falls through to the logging branch.
        handleError(view, error?.description.toString(), error?.errorCode)
    }

    private fun handleError(view: WebView?, error: String?, code: Int?) {
        if (view == null) {
            Log.e(TAG, "Can't really handle an error if there's no webview")
            return
        }
        // Matching uses the description text, not the code, so only that exact description loads
        // the offline page.
        when (error) {
            WEB_RESOURCE_ERROR_NO_INTERNET -> {
                Log.w(TAG, "No internet connection. Showing oops page")
                view.loadUrl(OFFLINE_PAGE_PATH)
            }
            else -> {
                Log.e(TAG, "Non 'No internet connection' Error: ")
                Log.e(TAG, "- Code: '${code ?: "None"}'")
                Log.e(TAG, "- Desc: '${error ?: "None"}'")
            }
        }
    }

    open fun handleUrl(url: String, view: WebView?): Boolean {
        var handled = false
        val split = url.split("://")
        when (split.first()) {
            PREFIX_INTERNAL -> {
                val pathSplit = url.substring(PREFIX_INTERNAL.length + 3).split("/")
                if (pathSplit.isEmpty()) return false
                val path = pathSplit[0]
                when (path) {
                    URL_RELOAD -> {
                        originalUrl?.let {
                            view?.loadUrl(it)
                        }
                        // The link counts as handled even when originalUrl or view is null, so the
                        // appcall URL itself is never loaded.
                        handled = true
                    }
                }
            }
            "market" -> {
                var packageName = ""

                val params = url.split("?")
                if (params.size > 1) {
                    val paramsSplit = params[1].split("&")
                    for (param in paramsSplit) {
                        if (param.length > 0) {
                            val keyValue = param.split("=")
                            if (keyValue.isNotEmpty() && keyValue.size > 1 && keyValue[0] == "id") {
                                packageName = keyValue[1]
                            }
                        }
                    }

                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data =
                        Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                    // The intent is addressed to the Play Store app package rather than to any
                    // browser that could open the web link.
                    intent.setPackage("com.android.vending")
                    view?.context?.startActivity(intent)

                    handled = true
                }
            }
        }
        return handled
    }

    companion object {
        private const val OFFLINE_PAGE_PATH = "file:///android_asset/noconnection.html"

        private const val WEB_RESOURCE_ERROR_NO_INTERNET = "net::ERR_INTERNET_DISCONNECTED"

        val TAG: String = "Fabric.${SimpleWebViewClient::class.java.simpleName}"

        const val PREFIX_INTERNAL = "appcall"
        const val URL_RELOAD = "refreshPage"
    }
}
