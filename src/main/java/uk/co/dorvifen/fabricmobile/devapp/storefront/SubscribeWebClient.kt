package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Context

/**
 * Client of the subscribe page's web view: the in-app web page's link and error handling, plus the
 * context that the page's handlers send their broadcasts from. The subscribe tab overrides
 * handleUrl with the page's appcall:// functions.
 */
open class SubscribeWebClient(val webClientContext: Context) : SimpleWebViewClient(null)
