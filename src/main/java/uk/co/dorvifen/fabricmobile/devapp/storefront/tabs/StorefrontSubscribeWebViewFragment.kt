package uk.co.dorvifen.fabricmobile.devapp.storefront.tabs

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.math.BigDecimal
import org.json.JSONObject
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.SubscriptionTerm
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.data.models.SubscriptionPage
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.SubscribeWebClient

/**
 * This fragment displays the subscriptions page.
 */
class StorefrontSubscribeWebViewFragment : StorefrontFragment() {

    /**
     * One database service per fragment; each lookup wraps it in a new DatabaseController.
     */
    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()

    //  UI elements
    private lateinit var webView: WebView

    private lateinit var broadcastReceiver: BroadcastReceiver

    private var thisSubsPage: SubscriptionPage? = null

    /** Previously calculated average issue price, returned without recalculating when set */
    private var averageIssuePrice: Pair<String, Long>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(
            R.layout.fragment_storefront_webview,
            container,
            false
        )
        webView = rootView.findViewById(com.alrefen.triathlon.R.id.wv_webview)

        val databaseController = DatabaseController(databaseService)
        // Stored once per view creation and used for every product lookup by position.
        thisSubsPage = databaseController.getSubscriptionPage()
        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null && context != null) {
                    when (intent.action) {
                        "onFeedRefresh" -> refreshContent()
                        "onPrices" -> {
                            Log.i(TAG, "App now has prices. Refreshing content")
                            refreshContent()
                        }
                        "refreshWebViews" -> refreshContent()
                    }
                }
            }
        }

        // Set up some broadcast receivers to tell us when to update the screen
        val broadcastNameArray = ArrayList<String>()
        broadcastNameArray.add("onFeedRefresh")
        broadcastNameArray.add("onPrices")
        broadcastNameArray.add("refreshWebViews")

        // One receiver is registered under each action name, so a single unregisterReceiver call
        // in onDestroy removes all three.
        for (addListenerBroadcastName in broadcastNameArray) {
            // Requires the fragment to be attached to an activity; the application context keeps
            // the registration independent of the activity.
            LocalBroadcastManager.getInstance(activity!!.applicationContext).registerReceiver(
                broadcastReceiver, IntentFilter(addListenerBroadcastName)
            )
        }

        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // Must use the same manager instance as registration, which getInstance on the application
        // context provides.
        LocalBroadcastManager.getInstance(activity!!.applicationContext).unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // Runs each time the view is restored, applying the settings and loading the subscribe
        // page again.
        setupWebView()
    }

    /**
     * Reload the web view.
     */
    override fun refreshContent() {
        Log.d(TAG, "Reloading content...")
        refresh()
    }

    /**
     * Sets up the web view, adding the web client which in turn gives it the ability to send and receive Javascript calls.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        Log.i(TAG, "Setting up subscribe web view")

        val subscribeUrl = context?.getString(R.string.subscribe_url)

        val webViewSettings = webView.settings
        webViewSettings.javaScriptEnabled = true
        webViewSettings.loadsImagesAutomatically = true

        //  Force the interior aspects
        webViewSettings.loadWithOverviewMode = true
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY)

        webView.webViewClient = object : SubscribeWebClient(webView.context) {

            override fun handleUrl(url: String, view: WebView?): Boolean {
                //  A url has been loaded. Check to see if it's a Javascript request we need to respond to, or just an external URL we need to open.
                if (url.startsWith("appcall://")) {
                    //  This is a job for us

                    val call = url.substring(10)
                    val callParts = call.split("/")
                    if (callParts.isEmpty()) {
                        Log.w(TAG, "No strings left...")
                        return false
                    }

                    // The first path segment names the call and the second, when used, is the
                    // product's position in the page list.
                    when (callParts[0]) {
                        "getSubsPromoText" -> {
                            sendSubsProductPromoText(callParts[1])
                            return true
                        }
                        "getSubsProductName" -> {
                            sendSubsProductName(callParts[1])
                            return true
                        }
                        "getSubsPercentageSavings" -> {
                            sendSavingsPercent(callParts[1])
                            return true
                        }
                        "getIssuePrice" -> {
                            sendIssuePrice()
                            return true
                        }
                        "getMagIssueFrequency" -> {
                            sendMagIssueFrequency()
                            return true
                        }
                        "loadMoreInfoSubs" -> {
                            loadMoreInfo(webClientContext)
                            return true
                        }
                        "subscriberLogin" -> {
                            subscriberLogin(webClientContext)
                            return true
                        }
                        "purchaseSubsProduct" -> {
                            purchaseProduct(callParts[1])
                            return true
                        }
                        "refreshPage" -> {
                            refresh()
                            return true
                        }
                        "getFullSubsPromoText" -> {
                            sendSubscriptionPagePromoText()
                            return true
                        }
                        "getSubsPageProductPrice" -> {
                            sendSubsProductPrice(callParts[1])
                            return true
                        }
                        else -> {
                            // An unknown call is still reported as handled, and its name is
                            // broadcast for a debug dialog.
                            val intent = Intent("debugDialog")
                            intent.putExtra("debugString", "Missing func: " + callParts[0])
                            LocalBroadcastManager.getInstance(webClientContext)
                                .sendBroadcast(intent)
                        }
                    }

                    return true
                } else {
                    //  Open this in an external browser
                    val browserIntent = Intent(Intent.ACTION_VIEW)
                    browserIntent.data = Uri.parse(url)
                    startActivity(browserIntent)
                    return true
                }
            }

            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?, error: WebResourceError?
            ) {
                // Any load error replaces the page with the bundled no-connection page.
                view?.loadUrl("file:///android_asset/noconnection.html")
            }
        }

        if (subscribeUrl != null) {
            webView.loadUrl(subscribeUrl)
        }
    }

    /**
     * Refresh the web view.
     */
    internal fun refresh() {
        // Does nothing when the fragment has no context; unlike setupWebView, it only reloads and
        // leaves the client and settings unchanged.
        context?.getString(R.string.subscribe_url)
            ?.let { subscribeUrl -> webView.loadUrl(subscribeUrl) }
    }

    /**
     * Sends a specified URL string into the webview that has been loaded.
     *
     * @param url The URL to be loaded.
     */
    private fun loadUrlIntoWebview(url: String) {
        webView.loadUrl(url)
    }

    /**
     * Sends the savings percentage.
     *
     * @param productIdentifier The javascript identifier of the product to calculate the saving against.
     */
    fun sendSavingsPercent(productIdentifier: String) {
        //  Get the saving percentage, and display this in the subscription page
        val subsProduct = getProductFromJavascriptIdentifier(productIdentifier)
        if (subsProduct != null) {
            val grossPrice = getAverageIssuePricePair()?.second
            if (grossPrice != null) {
                val subsProductPrice = subsProduct.priceMicros
                if (subsProductPrice != null) {
                    val thisSubsPeriod = subsProduct.subsPeriodString
                    if (thisSubsPeriod != null) {
                        val databaseController = DatabaseController(databaseService)
                        val thisSubsPage = databaseController.getSubscriptionPage()
                        if (thisSubsPage != null) {
                            val issuesPerYear = thisSubsPage.issuesPublishedPerYear
                            // Converts the subscription period into a number of issues using the
                            // page's yearly issue count; when this gives null, no saving is sent.
                            val numSubsIssues = SubscriptionTerm.issuesPerSubscriptionPeriod(thisSubsPeriod, issuesPerYear)
                            if (numSubsIssues != null) {
                                // grossPrice is the modal single-issue price in micros, so this is
                                // what the same number of issues would cost if bought one by one.
                                val fullSubsPrice = BigDecimal.valueOf(grossPrice).multiply(
                                    BigDecimal.valueOf(numSubsIssues.toLong())
                                )
                                val savings = fullSubsPrice.subtract(
                                    BigDecimal.valueOf(subsProductPrice)
                                )
                                // Worked example: a modal issue price of 2,990,000 micros over 12
                                // issues gives 35,880,000; a subscription at 29,990,000 saves
                                // 5,890,000, about 16.4%, sent as "Save 16%".
                                val savingsPercentage = 100 * (savings.toDouble() / fullSubsPrice.toDouble())

                                //  Format the percentage with 0 decimal places.
                                val savingString = "Save " + String.format("%.0f", savingsPercentage) + "%"

                                //  Finally call Javascript back with this details
                                loadUrlIntoWebview("javascript:getSubsPercentageSavingsComplete(\"" + productIdentifier + "\", \"" + savingString + "\")")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Send the friendly name as a parameter for all the subs products.
     *
     * @param productIdentifier The javascript identifier of the product.
     */
    fun sendSubsProductName(productIdentifier: String) {
        //  Take out all the product friendly names for subs products and send them into the subs view
        val subsProduct = getProductFromJavascriptIdentifier(productIdentifier)
        if (subsProduct != null) {
            // JSONObject.quote adds the surrounding quotes and escapes the text so it can sit
            // inside the Javascript call.
            loadUrlIntoWebview("javascript:getSubsProductNameComplete(" + "\"" + productIdentifier + "\"" + ", " + JSONObject.quote(subsProduct.productFriendlyName) + ")")
        }
    }

    /**
     * Send the promotional text as a parameter for all the subs products.
     *
     * @param productIdentifier The javascript identifier of the product.
     */
    fun sendSubsProductPromoText(productIdentifier: String) {
        //  Take out the promotional text for subs products and send it into the subs view
        val subsProduct = getProductFromJavascriptIdentifier(productIdentifier)
        if (subsProduct != null) {
            loadUrlIntoWebview("javascript:getSubsPromoTextComplete(" + "\"" + productIdentifier + "\"" + ", " + JSONObject.quote(subsProduct.promotionalText) + ")")
        }
    }

    /**
     * Send the price as a parameter for all the subs products.
     *
     * @param productIdentifier The javascript identifier of the product.
     */
    fun sendSubsProductPrice(productIdentifier: String) {
        //  Take out all the prices for subs products and send them into the subs view as parameters
        val subsProduct = getProductFromJavascriptIdentifier(productIdentifier)
        if (subsProduct != null) {
            var priceText = subsProduct.priceTag
            if (priceText == null) {
                // Shown until a price tag is stored; the "onPrices" broadcast reloads the page so
                // the price is asked for again.
                priceText = "Loading"
            }
            // Unlike the name and promo callbacks, the price comes first here and the identifier
            // second.
            loadUrlIntoWebview("javascript:getSubsPriceComplete(" + JSONObject.quote(priceText) + ", " + "\"" + productIdentifier + "\"" + ")")
        }
    }

    /**
     * Send the promotional text for the subscription page.
     */
    fun sendSubscriptionPagePromoText() {
        val thisSubsPage = DatabaseController(databaseService).getSubscriptionPage()
        if (thisSubsPage != null) {
            val promo = thisSubsPage.promotionalText
            loadUrlIntoWebview("javascript:getFullSubsPromoTextComplete(" + JSONObject.quote(promo) + ")")
        }
    }

    /**
     * @return Pair containing the issue price tag and issue price.
     */
    private fun getAverageIssuePricePair(): Pair<String, Long>? {
        //  Return previously calculated value if it exists
        if (averageIssuePrice != null) {
            return averageIssuePrice
        }

        //  Most common product price for issues (InAppPurchase type) within app.

        val databaseController = DatabaseController(databaseService)
        val allProducts = databaseController.getProducts()
        val inAppProductList = allProducts.filter { product ->
            product.productType == PurchasableProductType.INAPPPURCHASE
        }.map {
            //  Return a Pair of the price tag and the price in micros.
            Pair(it.priceTag, it.priceMicros)
        }

        // Products are counted by their (price tag, micros) pair, so equal micros with different
        // tags count as different prices.
        val eachCount = inAppProductList.groupingBy { it }.eachCount()

        if (eachCount.isEmpty()) {
            return null
        }

        //  We want to get the price that occurs the most, i.e. the Mode
        val modalProduct = eachCount.toList().maxBy { it.second }

        // When the most common pair lacks a tag or a price, null is returned rather than falling
        // back to the next most common pair.
        if(modalProduct != null) {
            val tag = modalProduct.first.first
            val price = modalProduct.first.second
            if (tag != null && price != null) {
                return Pair(tag, price)
            }
        }
        return null
    }

    /**
     * Get the info for the issue price.
     */
    fun sendIssuePrice() {
        //  Load the issue price tag into the subs view as a parameter
        val priceTag = getAverageIssuePricePair()?.first
        if(priceTag != null) {
            loadUrlIntoWebview("javascript:getIssuePriceComplete(" + JSONObject.quote(priceTag) + ")")
        }
    }

    /**
     * Get the info for the mag issue frequency.
     */
    fun sendMagIssueFrequency() {
        //  Load the issue frequency into the subs view as a parameter
        val databaseController = DatabaseController(databaseService)
        val thisSubsPage = databaseController.getSubscriptionPage()
        if (thisSubsPage != null) {
            val frequency = thisSubsPage.issuesPublishedPerYear
            // The yearly issue count is passed to Javascript as a quoted string.
            loadUrlIntoWebview("javascript:getMagIssueFrequencyComplete(" + "\"" + frequency + "\"" + ")")
        }
    }

    /**
     * Load more info in a dialog.
     */
    fun loadMoreInfo(c: Context) {
        // The "subsInfo" listener decides how the extra information is shown.
        val intent = Intent("subsInfo")
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent)
    }

    /**
     * subscriber login.
     */
    fun subscriberLogin(c: Context) {
        // The "subsLogin" listener handles the actual login.
        val intent = Intent("subsLogin")
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent)
    }

    /**
     * Gets a purchasable product from a javascript identifier.
     *
     * @param productIdentifier The identifier, which is expected as a string number.
     * @return Product matching the identifier, or null if something failed.
     */
    private fun getProductFromJavascriptIdentifier(productIdentifier: String): PurchasableProduct? {
        if (thisSubsPage == null) {
            Log.w(TAG, "No subs page details to show..?")
            return null
        }

        // Uses the page read in onCreateView, while the other senders read the page from the
        // database again on each call.
        val thisSubsProductIds = thisSubsPage!!.purchasableProducts
        if (thisSubsProductIds == null) {
            Log.w(TAG, "No subs page products to show..?")
            return null
        }
        else if (thisSubsProductIds.isEmpty()) {
            Log.w(TAG, "No valid purchasable products were found in this subs page. Do the products and the SKUs match up?")
            return null
        }

        // The identifier is a position in the page's product id list; text that is not a number
        // throws NumberFormatException.
        val index = Integer.parseInt(productIdentifier)
        if (index >= thisSubsProductIds.size) {
            val plural = if (thisSubsProductIds.size != 1) {
                thisSubsProductIds.size.toString() + " products"
            } else {
                "one product"
            }
            // The index is zero-based, so with 3 products an identifier of 3 or more is rejected.
            Log.e(TAG, "Looking for product $index but we only have $plural...")
            return null
        }

        val databaseController = DatabaseController(databaseService)
        return databaseController.getProduct(thisSubsProductIds[index])
    }

    /**
     * Purchase a product.
     */
    fun purchaseProduct(productIdentifier: String) {
        //  Fabric analytics event
        FabricEventLogger.getInstance(context!!).logAction("Component - Subscribe", "Button tapped", "Subscribe")

        val thisSubsProduct = getProductFromJavascriptIdentifier(productIdentifier)
        if (thisSubsProduct == null) {
            return
        }

        //  Send a message to the app to open a payment modal for this product.
        val intent = Intent("purchaseSubscription")
        intent.putExtra("sku", thisSubsProduct.productSku)
        LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)
    }

    companion object {
        /**
         * Prefixes the class name so this fragment's log lines can be filtered with the app's
         * other tags.
         */
        val TAG = "Fabric." + StorefrontSubscribeWebViewFragment::class.java.simpleName

        fun newInstance(tab: StorefrontTab): StorefrontSubscribeWebViewFragment
        {
            val frag = StorefrontSubscribeWebViewFragment()
            val bundle = Bundle()
            bundle.putString("storefrontTabTitle", tab.title)
            // The tab display type is stored lower-cased.
            bundle.putString("storefrontTabType", tab.displayType.toString().toLowerCase())
            bundle.putString("storefrontTabUrl", tab.url)
            frag.arguments = bundle

            return frag
        }
    }
}
