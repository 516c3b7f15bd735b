/*
 * Reads the app's interface feed and the content feeds it points to, stores parsed models through
 * DatabaseController and reports progress with local broadcasts. readFeeds starts a background
 * thread. The feed's SHA-1 is compared with the stored one to decide whether dynamic screens,
 * products and the subscription page are rewritten; carousel and tabs are parsed whenever present.
 * Grid tabs give SFIS URLs, each SFIS names a superfeed, and its top-level objects are saved
 * recursively on a small thread pool. Receivers get "NoConnection", or "FinishedReadingFeed" (with
 * error extras on failure) followed by "finishedRefreshing" or "finishedRefreshingNoChanges".
 */
package uk.co.dorvifen.fabricmobile.devapp.managers

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.crashlytics.android.Crashlytics

import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

import uk.co.dorvifen.fabricmobile.devapp.BuildConfig
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.enums.AccessLevel
import uk.co.dorvifen.fabricmobile.devapp.data.enums.ArticleContentType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.ContentObjectType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.StorefrontTabDisplayType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.VisibilityLevel
import uk.co.dorvifen.fabricmobile.devapp.data.models.Article
import uk.co.dorvifen.fabricmobile.devapp.data.models.CarouselItem
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.DynamicScreen
import uk.co.dorvifen.fabricmobile.devapp.data.models.FooterItem
import uk.co.dorvifen.fabricmobile.devapp.data.models.InterfaceFeed
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.Section
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.data.models.SubscriptionPage
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.web.ConnectivityChecker
import uk.co.dorvifen.fabricmobile.devapp.services.web.VolleyWebService
import uk.co.dorvifen.fabricmobile.devapp.services.web.WebServiceController

/**
 * Each of these returns null when the key is missing or holds JSON null; otherwise it delegates to
 * the matching getter, which still throws JSONException if the value can't be read as that type.
 */
fun JSONObject.getIntOrNull(field: String): Int? = if (has(field)) if (isNull(field)) null else getInt(field) else null

fun JSONObject.getStringOrNull(field: String): String? = if (has(field)) if (isNull(field)) null else getString(field) else null

fun JSONObject.getLongOrNull(field: String): Long?  = if (has(field)) if (isNull(field)) null else getLong(field) else null

fun JSONObject.getBooleanOrNull(field: String): Boolean?  = if (has(field)) if (isNull(field)) null else getBoolean(field) else null

fun JSONObject.getArrayOrNull(field: String): JSONArray? = if (has(field)) if (isNull(field)) null else getJSONArray(field) else null

/**
 * Several reads can run on one instance; they share service, databaseService and
 * feedReaderThreadPool, and a new DatabaseController is made for each database call.
 */
class FeedManager {

    companion object {
        /**
         * Inside the companion object, this is the companion itself, so the class name taken here
         * is that of the companion, Companion.
         */
        val TAG = "Fabric.${this::class.java.simpleName}"

        private const val JSON_KEY_CAROUSEL_MEDIA = "carouselmedia"

        private const val TESTING_SKU_TO_REPLACE = "com.im.xsgold.annual.2018"
        private const val TESTING_SKU_REPLACE_WITH = "com.dorvifen.crossstitchgoldmag.introductorypricetestingyearlysubscription"

        private const val TESTING_SKU_INTRO_MONTHLY = "com.dorvifen.crossstitchgoldmag.introductorypricetestingmonthlysubscription"
        private const val TESTING_SKU_INTRO_YEARLY = "com.dorvifen.crossstitchgoldmag.introductorypricetestingyearlysubscription"
        private const val TESTING_SKU_INTRO_FREE_YEARLY = "com.dorvifen.crossstitchgoldmag.introductorypricetestingyearlysubscriptionandfreetrial"
        private const val TESTING_SKU_FREE_YEARLY = "com.dorvifen.crossstitchgoldmag.freetrialtestingyearlysubscription"
        private const val TESTING_SKU_10_DAY_INTRO_YEARLY = "com.dorvifen.crossstitchgoldmag.introductoryprice10daytestingyearlysubscription"
        private const val TESTING_SKU_BUNDLE = "com.dorvifen.crossstitchgoldmag.prev12months"
        private const val useFakeFeed = false
        private const val fakeFeedUrl = "https://feeds.example/fake-feeds/wildlife/fake-feed.json"
    }

    private val service = VolleyWebService()

    val databaseService = RealmDatabaseService()

    /**
     * Replaced by a new fixed pool on every parseSuperfeed call; null until the first superfeed
     * arrives.
     */
    var feedReaderThreadPool: ExecutorService? = null

    var maxThreads = 1

    init {
        // Core count is clamped to 1..2: an 8-core device gets 2 workers and a single-core one
        // gets 1.
        maxThreads = Runtime.getRuntime().availableProcessors().coerceIn(1, 2)
        Log.i(TAG, "Setting max threads to $maxThreads (available processing cores: ${Runtime.getRuntime().availableProcessors()})")
    }

    /**
     * Failures reuse the FinishedReadingFeed action and add errorString and url extras, so
     * receivers tell failure from success by those extras.
     */
    private fun broadcastFailure(c: Context, errorString: String, url: String) {
        Log.v(TAG, "Failed to get feeds. Sending broadcast...")

        val intent = Intent()
        intent.putExtra("errorString", errorString)
        intent.putExtra("url", url)
        intent.action = "FinishedReadingFeed"
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent)
    }

    private fun broadcastConnectionProblem(c: Context) {
        Log.v(TAG, "Connection problem. Sending broadcast...")

        val intent = Intent()
        intent.action = "NoConnection"
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent)
    }

    /**
     * Sends two broadcasts in order: FinishedReadingFeed with no extras, then finishedRefreshing
     * when hasChanges is true or finishedRefreshingNoChanges otherwise.
     */
    internal fun broadcastCompletion(c: Context, hasChanges: Boolean) {
        var intent = Intent()
        intent.action = "FinishedReadingFeed"
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent)

        intent = Intent()
        if (hasChanges) {
            intent.action = "finishedRefreshing"
        } else {
            intent.action = "finishedRefreshingNoChanges"
        }

        LocalBroadcastManager.getInstance(c).sendBroadcast(intent)
    }

    fun readFeeds(c: Context, forceRefresh: Boolean = false) {
        // thread(true) starts the thread at once, so readFeeds returns before any network work
        // begins.
        thread(true) {
            readFeedFromAdapt(c, forceRefresh)
        }
    }

    private fun readFeedFromAdapt(c: Context, forceRefresh: Boolean) {
        Log.i(TAG, "Fetching feed. Force refresh: $forceRefresh")
        val url = c.resources.getString(R.string.adapt_feed_url)

        // Offline, the thread waits one second, broadcasts NoConnection and returns without
        // fetching or touching the stored feed details.
        if (!ConnectivityChecker.isConnected(c)) {
            Thread.sleep(1000)
            broadcastConnectionProblem(c)
            return
        }

        WebServiceController(service).getJsonObject(url) { json ->
            if (json == null) {
                broadcastFailure(c, "No JSON returned from feed", url)
                return@getJsonObject
            }

            parseFeedFromAdapt(c, json, forceRefresh)
        }
    }

    /**
     * SHA-1 hex digest of the feed, used to detect changes between fetches.
     */
    internal fun createChecksumForFeed(feed: String): String {
        val digest = MessageDigest.getInstance("SHA1")
        digest.update(feed.toByteArray())
        val messageDigest = digest.digest()

        val hexString = StringBuffer()
        // Each byte is masked to 0..255 and appended with no zero padding, so 0x0A adds "a" and
        // 0xAB adds "ab".
        for (aMessageDigest in messageDigest) {
            hexString.append(Integer.toHexString(0xFF and aMessageDigest.toInt()))
        }
        return hexString.toString()
    }

    /**
     * Formats with the default locale, e.g. 1.234.format(2) gives "1.23" (a comma decimal in some
     * locales); used only in the log line below.
     */
    private fun Double.format(digits: Int) = "%.${digits}f".format(this)

    /**
     * Get interface feed checksum from database. If it's the same as the fetched json, we can skip
     * updating any online keys, as it means nothing has changed on the back end.
     */
    private fun parseFeedFromAdapt(c: Context, feedJson: JSONObject, forceRefresh: Boolean) {
        Log.i(TAG, "Checking checksums before parsing feed from Adapt...")
        var shouldUpdate = true

        // The checksum covers the whole serialised feed, so a change anywhere in it counts as a
        // change.
        val checksumFromFeed = createChecksumForFeed(feedJson.toString())

        // Check against local checksum
        val interfaceFeedDetails = DatabaseController(databaseService).getInterfaceFeedDetails()

        if (interfaceFeedDetails != null) {
            val lastFetched = interfaceFeedDetails.lastChecked
            val lastChecksum = interfaceFeedDetails.checksum
            val timeDiffMillis = (System.currentTimeMillis() - lastFetched).toDouble()
            // Example: 5,400,000 ms since lastChecked gives "1.50" hours.
            val timeDiffHours = (timeDiffMillis / 1000.0 / 3600.0).format(2)
            Log.v(TAG, "- Feed last saved: $lastFetched ($timeDiffHours hours ago)")

            // shouldUpdate ends false only when stored details exist, their checksum equals this
            // feed's and no force refresh was asked for; a first run always updates.
            if (lastChecksum != checksumFromFeed || forceRefresh) {
                Log.i(TAG, "- Interface feed checksums differ, or force refresh requested.")
                shouldUpdate = true
            } else {
                Log.i(TAG, "- Interface feed checksums match. Not updating dynamic screens, product inventory or subscription page")
                shouldUpdate = false
            }
        } else {
            shouldUpdate = true
        }

        // A feed without fabricMobile stops here, before the new checksum is saved, so the next
        // fetch compares against the earlier stored details.
        if (!feedJson.has("fabricMobile")) {
            Log.e(TAG, "- No fabricMobile object returned from feed")
            broadcastFailure(c, "No fabricMobile object returned from feed.", "")
            return
        }

        val fabricMobile = feedJson.getJSONObject("fabricMobile")

        // Parse settings
        if (fabricMobile.has("settings")) {
            // Settings and the carousel are handled on every read, whether or not shouldUpdate is
            // set.
            val settings = fabricMobile.getJSONObject("settings")

            val carouselUrl = settings.getString("carouselUrl")

            // TODO: Better checking for query string already existing on the carousel URL?
            val url = "$carouselUrl?platform=android&type=tablet&storefront=2.1"

            // The carousel request runs on its own and nothing below waits for it, so completion
            // broadcasts may go out before the carousel is saved.
            WebServiceController(service).getJsonObject(url) { json ->
                if (json == null) {
                    Log.e(TAG, "- Problems getting carousel URL...")
                    broadcastFailure(c, "No JSON returned from feed", carouselUrl)
                    return@getJsonObject
                }

                parseCarouselJson(json)
            }
        }

        // Conditionally parse products etc.
        if (shouldUpdate) {
            // Parse dynamic screens
            if (fabricMobile.has("dynamicScreens")) {
                val dynamicScreensJson = fabricMobile.getJSONObject("dynamicScreens")
                parseDynamicScreens(dynamicScreensJson)
            }

            // Parse products
            if (fabricMobile.has("productsInventory")) {
                // Products must be stored before parseSubscriptionPage runs, since it only updates
                // SKUs it can find in the products table.
                val productsJson = fabricMobile.getJSONArray("productsInventory")
                parseProducts(productsJson)
            }

            // Parse subscription
            if (fabricMobile.has("subscriptionPage")) {
                val subJson = fabricMobile.getJSONObject("subscriptionPage")
                parseSubscriptionPage(subJson)
            }
        }

        // Parse tabs
        if (fabricMobile.has("tabs")) {
            // Tabs are parsed regardless of shouldUpdate and then read back below, so a feed
            // without tabs reuses the tabs already stored.
            val tabsJson = fabricMobile.getJSONObject("tabs")
            parseTabs(tabsJson)
        }

        // Get list of SFIS URLs to fetch
        val urlsToFetch = LinkedHashSet<String>()

        // Only ARTICLEGRID and COVERGRID tabs have SFIS feeds; the LinkedHashSet drops duplicate
        // URLs while keeping tab order.
        val tabs = DatabaseController(databaseService).getStorefrontTabs()
        for (storefrontTab in tabs) {
            if (storefrontTab.displayType == StorefrontTabDisplayType.ARTICLEGRID ||
                    storefrontTab.displayType == StorefrontTabDisplayType.COVERGRID) {
                val url = storefrontTab.url
                urlsToFetch.add(url)
            }
        }

        // Without a feed of issues to fetch, reading ends here.
        if (urlsToFetch.isEmpty()) broadcastCompletion(c, false)

        // Each SFIS URL is fetched separately and each chain ends in its own broadcasts, so two
        // grid tabs can give receivers two completion pairs.
        for (url in urlsToFetch) {
            WebServiceController(service).getJsonObject(url) { json ->
                if (json == null) {
                    Log.e(TAG, "- Problems getting SFIS feed")
                    broadcastFailure(c, "No JSON returned from feed", url)
                    return@getJsonObject
                }

                parseSfisFeed(c, json)
            }
        }

        // Save feed details
        val currentTime = System.currentTimeMillis()
        // Details are saved once the requests are issued, not after they finish, and also when
        // checksums matched, which refreshes lastChecked.
        val newFeedDetails = InterfaceFeed(currentTime, checksumFromFeed)
        DatabaseController(databaseService).setInterfaceFeedDetails(newFeedDetails)
    }

    /**
     * The notifiedOfCleartextBug string preference holds the last SFIS checksum; an unchanged SFIS
     * ends the chain with a no-changes completion.
     */
    private fun parseSfisFeed(c: Context, jsonFeed: JSONObject) {
        Log.v(TAG, "Parsing SFIS feed...")

        if (jsonFeed.has("latest-feed")) {
            val pref = DatabaseController(databaseService).getStringPreference("notifiedOfCleartextBug")

            val checksum = createChecksumForFeed(jsonFeed.toString())

            if (pref != null && checksum == pref) {
                Log.i(TAG, "- SFIS checksum equality. Skipping...")
                broadcastCompletion(c, false)
                return
            }

            Log.i(TAG, "- SFIS checksum differs.")
            // The checksum is stored before the superfeed is fetched, so after a failed superfeed
            // fetch an unchanged SFIS is skipped on the next read.
            DatabaseController(databaseService).setStringPreference("notifiedOfCleartextBug", checksum)

            // has() passes for a JSON null value, which arrives here as null.
            val latestFeedUrl = jsonFeed.getStringOrNull("latest-feed")

            if (latestFeedUrl == null) {
                Log.i(TAG, "- No URL to use for superfeed")
                broadcastCompletion(c, false)
                return
            }

            Log.i(TAG, "- SFIS checksum differs. Now fetching superfeed")

            val url = "$latestFeedUrl?minimal=true"

            WebServiceController(service).getJsonArray(url) { json ->
                if (json == null) {
                    Log.e(TAG, "Got problems...")
                    broadcastFailure(c, "No JSON returned from feed", latestFeedUrl)
                    return@getJsonArray
                }

                parseSuperfeed(c, json)
            }
        } else {
            Log.w(TAG, "- SFIS does not have latest feed object...")
            broadcastCompletion(c, false)
        }
    }

    private fun parseSuperfeed(context: Context, jsonFeed: JSONArray) {
        // Runs on its own thread, so waiting on the pool below doesn't block the thread that
        // delivered the JSON.
        thread {
            Log.i(TAG, "Parsing superfeed (${jsonFeed.length()} top level objects)")
            Crashlytics.setInt("superfeed_json_object_count", jsonFeed.length())
            Crashlytics.setInt("maxThreads", maxThreads)

            val checksum = createChecksumForFeed(jsonFeed.toString())
            val pref = DatabaseController(databaseService).getStringPreference("notifiedOfCleartextBug")
            // True when this superfeed's checksum differs from the stored preference value, which
            // parseSfisFeed last set; it becomes hasChanges in the completion broadcast.
            val hasDiffRootChecksum = pref != checksum

            // Save the top level objects of the superfeed on a pool of worker threads
            feedReaderThreadPool = Executors.newFixedThreadPool(maxThreads)

            val threadPool = feedReaderThreadPool

            if (threadPool != null) {
                // One task per top-level object; workers read jsonFeed concurrently, and each
                // saves its object and all of that object's children.
                for (i in 0 until jsonFeed.length()) {
                    threadPool.execute {
                        val jsonObject = jsonFeed.getJSONObject(i)
                        saveObject(jsonObject, null, null)
                    }
                }

                threadPool.shutdown() // Disable new tasks from being submitted
                // The boolean from awaitTermination is ignored, so completion is broadcast when
                // all tasks finish or after one minute, whichever comes first.
                threadPool.awaitTermination(1, TimeUnit.MINUTES)

                broadcastCompletion(context, hasDiffRootChecksum)
            }
        }
    }

    /**
     * Parse and save JSON carousel items to Realm.
     */
    private fun parseCarouselJson(jsonFeed: JSONObject) {
        val carouselItems = ArrayList<CarouselItem>()
        val footerItems = ArrayList<FooterItem>()

        // Saving empty lists replaces the stored carousel and footer items, so a response without
        // carouselmedia clears both.
        if (!jsonFeed.has(JSON_KEY_CAROUSEL_MEDIA)) {
            // If there are no carousel items, just save the empty lists
            DatabaseController(databaseService).setFooterItems(footerItems)
            DatabaseController(databaseService).setCarouselItems(carouselItems)
            return
        }

        val carouselMedia = jsonFeed.getJSONArray(JSON_KEY_CAROUSEL_MEDIA)
        for (i in 0 until carouselMedia.length()) {
            val media = carouselMedia.getJSONObject(i)

            // All possible carousel items should always have all the fields below. If those fields
            // don't exist, skip trying to create a carousel item
            val action = media.getStringOrNull("action")
            // link and a timestamp string are required; a timestamp that isn't a whole number
            // makes toLong throw.
            val link = media.getStringOrNull("link") ?: continue
            val timestamp = media.getStringOrNull("timestamp")?.toLong() ?: continue
            // Every item built here is an IMAGE carousel item.
            val carouselType = CarouselItem.CarouselType.IMAGE
            val adaptDeepLink = media.getStringOrNull("adaptdeeplink")

            // Only create carousel item for the keys we have
            if (media.has("filepath") || media.has("filepathphone")) {
                // The check passes when only "filepathphone" is present, but the URL is read from
                // "filepath". If that is absent, continue skips the footer for this entry as well.
                val imageUrl = media.getStringOrNull("filepath") ?: continue
                // The phone image falls back to the tablet path when filepathphone is missing.
                val imageUrlMobile = media.getStringOrNull("filepathphone") ?: imageUrl

                val carouselItem = CarouselItem(
                        carouselType,
                        action,
                        link,
                        imageUrl,
                        imageUrlMobile,
                        timestamp,
                        adaptDeepLink)

                carouselItems.add(carouselItem)
            }

            // Only create footer item for the keys we have
            if (media.has("footerpath") || media.has("footerpathphone")) {
                // This continue only ends the current entry; a carousel item already added for it
                // is kept.
                val imageUrl = media.getStringOrNull("footerpath") ?: continue
                val imageUrlMobile = media.getStringOrNull("footerpathphone") ?: imageUrl

                val footerItem = FooterItem(
                        action,
                        link,
                        imageUrl,
                        imageUrlMobile,
                        timestamp,
                        adaptDeepLink)
                footerItems.add(footerItem)
            }
        }

        // Both lists are passed whole after the loop, in feed order.
        DatabaseController(databaseService).setCarouselItems(carouselItems)
        DatabaseController(databaseService).setFooterItems(footerItems)
    }

    /**
     * Parse dynamic screens object and save to database
     */
    private fun parseDynamicScreens(j: JSONObject) {
        val dynamicScreens = ArrayList<DynamicScreen>()

        for (key in j.keys()) {
            // Every value under dynamicScreens must be a JSON object; entries lacking screen or
            // menu are left out, and each kept screen stores its full JSON object.
            val jsonObject = j.getJSONObject(key)

            if (jsonObject.has("screen") && jsonObject.has("menu")) {
                val screen = jsonObject.getJSONObject("screen")
                val menu = jsonObject.getJSONObject("menu")

                val screenTitle = screen.getStringOrNull("title")
                val menuTitle = menu.getStringOrNull("title")

                val dynamicScreen = DynamicScreen(key, screenTitle, menuTitle, jsonObject)
                dynamicScreens.add(dynamicScreen)
            }
        }

        DatabaseController(databaseService).setDynamicScreens(dynamicScreens)
    }

    /**
     * Parse products (in-app purchases and subscription) and save to database
     */
    private fun parseProducts(j: JSONArray) {

        // For this application id, a fixed subscription SKU is appended to the incoming array
        // before parsing, so it is stored like any feed product.
        if (BuildConfig.APPLICATION_ID == "com.alrefen.triathlon") {
            val introductory = JSONObject()
            introductory.put("type", "subscription")
            introductory.put("sku", "com.im.220triathlon.voda.monthly")
            j.put(introductory)
        }

        val products = ArrayList<PurchasableProduct>()
        Log.i(TAG, "Parsing ${j.length()} products from JSON...")

        for (i in 0 until j.length()) {
            val product = j.getJSONObject(i)
            // Entries without sku, without type, or with a type other than subscription or
            // inapppurchase are skipped.
            val sku = product.getStringOrNull("sku") ?: run {
                Log.i(TAG, "- null")
                continue
            }
            val typeString = product.getStringOrNull("type") ?: run {
                Log.i(TAG, "- null type")
                continue
            }

            Log.i(TAG, "- $sku ($typeString)")

            val type = when (typeString) {
                "subscription" -> PurchasableProductType.SUBSCRIPTION
                "inapppurchase" -> PurchasableProductType.INAPPPURCHASE
                else -> {
                    Log.w(TAG, "- Product type not set")
                    null
                }
            } ?: run {
                Log.i(TAG, "- invalid type")
                continue
            }

            var digitalId = product.getStringOrNull("id")
            // Example: an id of "Do Not Promote" or "" stores null, while "1234" is kept.
            if (digitalId != null && digitalId.isNotEmpty() && digitalId != "Do Not Promote") {
                // Usable id, keep it
            } else {
                digitalId = null
            }

            products.add(PurchasableProduct(sku, type, digitalId))
        }

        DatabaseController(databaseService).setProducts(products)
    }

    /**
     * Parse and save store front tabs data to database.
     */
    private fun parseTabs(j: JSONObject) {
        val tabs = ArrayList<StorefrontTab>()
        // Without items the method returns before saving, so the stored tabs stay; an empty items
        // array saves an empty list.
        val array = j.getArrayOrNull("items") ?: return

        for (i in 0 until array.length()) {
            val jsonObject = array.getJSONObject(i)
            var type: StorefrontTabDisplayType? = null

            val title = jsonObject.getStringOrNull("title") ?: continue
            val channel = jsonObject.getStringOrNull("channel") ?: continue
            val displayType = jsonObject.getStringOrNull("displayType")

            // displayType decides first; other values fall back to the channel name, where
            // "subscription" and "more" in any case map to fixed tabs and anything else drops the
            // tab.
            type = when (displayType) {
                "coverGrid" -> StorefrontTabDisplayType.COVERGRID
                "articleGrid" -> StorefrontTabDisplayType.ARTICLEGRID
                else -> {
                    // Guess it's a hardcoded tab?
                    when (channel.toLowerCase(Locale.getDefault())) {
                        "subscription" -> StorefrontTabDisplayType.SUBSCRIBE
                        "more" -> StorefrontTabDisplayType.MORE
                        else -> null // We have a problem...
                    }
                }
            }

            // If we don't know how to display it, give up for now!
            if (type == null) continue

            val channelUrl = jsonObject.getStringOrNull("channelUrl") ?: continue
            val fullUrl = channelUrl + channel + "/sfis" + ".json"
            val tab = StorefrontTab(title, type, fullUrl)
            tabs.add(tab)
        }

        DatabaseController(databaseService).setStorefrontTabs(tabs)
    }

    /**
     * Parse subscription page data from JSON. If there was correctly formatted data (i.e. at minimum
     * the issues published per year and a products array), store that in the database - if not, it
     * wasn't set correctly for this app, so don't bother.
     */
    private fun parseSubscriptionPage(j: JSONObject) {
        val bannerUrl = j.getStringOrNull("subscriptionBannerUrl")
        // Returns without saving when issuesPublishedPerYear or products is missing or null, so
        // any stored subscription page stays as it was.
        val issuesPerYear = j.getIntOrNull("issuesPublishedPerYear") ?: return
        val promoText = j.getStringOrNull("promotionalText") ?: ""
        val subscriptionIds = ArrayList<String>()

        // We need to add data from here without wiping anything from the database, so just manually
        // update the table in question.

        val products = j.getArrayOrNull("products") ?: return
        for (i in 0 until products.length()) {
            // Make sure the array entry we're trying to read is the right type!
            if (products.isNull(i) || products.get(i) !is JSONObject) { continue }

            val product = products.getJSONObject(i)
            val sku = product.getStringOrNull("productId") ?: continue
            val friendlyName = product.getStringOrNull("name")
            val promoTxt = product.getStringOrNull("promotionalText")

            // Only SKUs already in the products table are updated and listed on the page; others
            // are skipped.
            val item = DatabaseController(databaseService).getProduct(sku)
            item?.let {
                item.productFriendlyName = friendlyName
                item.promotionalText = promoTxt
                DatabaseController(databaseService).updateProduct(item)

                subscriptionIds.add(sku)
            }
        }

        // Create and save subscription page object
        val subscriptionPage = SubscriptionPage(
                bannerUrl, issuesPerYear, promoText,
                subscriptionIds)

        // subscriptionIds follows the order of the products array, minus skipped entries.
        DatabaseController(databaseService).setSubscriptionPage(subscriptionPage)
    }



    /**
     * Save (recursively) interface object and children to database
     */
    internal fun saveObject(j: JSONObject, parent: String?, rootId: String?) {
        // Top-level calls pass a null parent and root; a child gets its parent's id and the
        // top-level id as root. Example: issue A holding section B holding article C saves A(null,
        // null), B(A, A), C(B, A).
        var root: String? = rootId

        if (!j.has("type")) {
            Log.w(TAG, "Encountered object with blank type")
            return
        }

        // has() is true for a JSON null type, which this second check catches.
        j.getStringOrNull("type") ?: run {
            Log.w(TAG, "Encountered object with blank type")
            return
        }

        // If the shared content fields don't parse, nothing is saved for this object and its
        // children are skipped.
        var contentObject = parseContentObject(j, parent, root)
        contentObject ?: return

        // The ContentObject is stored before the type-specific record, which parseIssue,
        // parseSection or parseArticle adds from the same JSON.
        DatabaseController(databaseService).addContentObject(contentObject)

        val type = j.getString("type")
        when (type) {
            "issue" -> parseIssue(j)
            "section" -> parseSection(j)

            "article" -> parseArticle(j)

            else -> Log.w(TAG, "Unexpected object in root of superfeed array of type $type")
        }

        if (!j.has("children")) return
        if (j.isNull("children")) return

        val children = j.getJSONArray("children") ?: return

        if (root == null) root = contentObject.id

        // At most the first 1000 children of any one object are saved; each child must be a JSON
        // object or getJSONObject throws.
        val iterations = Math.min(1000, children.length())

        for (i in 0 until iterations) {
            val child = children.getJSONObject(i)
            saveObject(child, contentObject.id, root)
        }
    }

    /**
     * Returns null when id, a known type, either access level, the content title or order is
     * missing; type and access strings are upper-cased before the enum lookups.
     */
    private fun parseContentObject(j: JSONObject, parentId: String?, rootId: String?): ContentObject? {

        val id = j.getStringOrNull("id") ?: return null

        val typeStr = j.getStringOrNull("type") ?: return null
        val type = ContentObjectType.fromString(typeStr.toUpperCase(Locale.getDefault())) ?: return null

        val accessObj = j.getJSONObject("access") ?: return null
        val accessBy = accessObj.getStringOrNull("accessibleBy") ?: return null
        val access = AccessLevel.fromString(accessBy.toUpperCase(Locale.getDefault())) ?: return null
        val visibleTo = accessObj.getStringOrNull("visibleTo") ?: return null
        val visibility = VisibilityLevel.fromString(visibleTo.toUpperCase(Locale.getDefault())) ?: return null

        val content = j.getJSONObject("content") ?: return null
        val title = content.getStringOrNull("title") ?: return null

        // When the subtitle key exists it is used even if null; description is read only when
        // subtitle is absent.
        var descOrSubtitle: String?
        if (content.has("subtitle")) {
            descOrSubtitle = content.getStringOrNull("subtitle")
        } else {
            descOrSubtitle = content.getStringOrNull("description")
        }

        val order = j.getIntOrNull("order") ?: return null
        var thumbnailUrl: String? = content.getThumbnailFromJson()

        // Make object and store in database
        return ContentObject(id, parentId, rootId,
                title, descOrSubtitle, access, visibility,
                order, thumbnailUrl, type)
    }

    private fun parseIssue(j: JSONObject) {
        // Get required data for all issues
        val id = j.getStringOrNull("id") ?: return
        val content = j.getJSONObject("content") ?: return
        // An issue needs id, content and publishDate; without them no Issue record is written.
        val pubDate = content.getLongOrNull("publishDate") ?: return
        val issue = Issue(id, pubDate)

        // Populate fields from JSON
        issue.hidden = content.getBooleanOrNull("hiddenOnAndroid") ?: false
        issue.free = content.getBooleanOrNull("isFree") ?: false
        issue.special = content.getBooleanOrNull("specialIssue") ?: false
        issue.issueDescription = content.getStringOrNull("description")

        // SKU precedence is androidProductIdOverride, then androidProductId, then productId; the
        // first non-null one wins.
        var sku: String? = content.getStringOrNull("androidProductIdOverride")
        if (sku == null) sku = content.getStringOrNull("androidProductId")
        if (sku == null) sku = content.getStringOrNull("productId")
        issue.productSku = sku

        issue.legacyIssueId = content.getStringOrNull("zeusIdentifier")
        val title = content.getStringOrNull("title") ?: ""

        // For this application id, a true lmaTheManagerUnlockAll preference marks the issue owned;
        // when a stored issue is rewritten below, its owned value replaces this one.
        if (BuildConfig.APPLICATION_ID == "lma.themanager" &&
                DatabaseController(databaseService).getBooleanPreference("lmaTheManagerUnlockAll") == true) {
            Log.i(TAG, "Setting LMA issue to owned")
            issue.owned = true
        }

        // seeInsideImages entries become screenshot URLs in order; without that array the
        // thumbnail, if there is one, is the only screenshot.
        val screenshots = content.getArrayOrNull("seeInsideImages")
        if (screenshots != null) {
            val shots = ArrayList<String>()
            for (i in 0 until screenshots.length()) {
                val shot = screenshots.getString(i)
                shots.add(shot)
            }

            issue.screenshotUrls = shots
        } else {
            // If no screenshots, use the thumbnail as the only screenshot
            val thumb = content.getThumbnailFromJson()
            if (thumb != null) {
                issue.screenshotUrls = listOf(thumb)
            }
        }

        // Get URL data
        val pdfFormat = content.getStringOrNull("typeAndroid")
        // Only "streaming" selects STREAMING; any other value, or none, gives NON_STREAMING.
        issue.legacyType = when (pdfFormat) {
            "streaming" -> Issue.PdfFormat.STREAMING
            else -> Issue.PdfFormat.NON_STREAMING
        }
        // Without urlAndroid the issue is neither stored nor given a product record.
        val importUrlStr = content.getStringOrNull("urlAndroid") ?: return
        issue.legacyUrl = importUrlStr


        // Save to database
        var existingObject = DatabaseController(databaseService).getIssue(id)

        // If no existing object, just store. If one is found, retain some data
        if (existingObject == null) {
            DatabaseController(databaseService).addIssue(issue)
        } else {
            // Compare stored and loaded data..
            if (existingObject.publishDate != issue.publishDate
                    || existingObject.productSku != issue.productSku
                    || existingObject.hidden != issue.hidden
                    || existingObject.legacyUrl != issue.legacyUrl) {

                // Real managed issue and existing issue differ. Overwrite stored issue, but keep certain data intact
                issue.downloadStatus = existingObject.downloadStatus
                issue.legacyRootDirectory = existingObject.legacyRootDirectory
                issue.legacyManifestFile = existingObject.legacyManifestFile
                issue.lastOpenedPage = existingObject.lastOpenedPage
                issue.owned = existingObject.owned

                // A changed download URL marks a DOWNLOADED issue UPDATE_NEEDED, so the new
                // file can be fetched over the one it holds.
                if (existingObject.legacyUrl != issue.legacyUrl) {
                    if (existingObject.downloadStatus == Issue.DownloadStatus.DOWNLOADED) {
                        issue.downloadStatus = Issue.DownloadStatus.UPDATE_NEEDED
                    }
                }

                DatabaseController(databaseService).updateIssue(issue)
            }
        }

        val productSku = issue.productSku

        // A SKU not yet in the products table is added as an in-app purchase named after the issue
        // title.
        if (productSku != null && !productSku.isEmpty()
                && DatabaseController(databaseService).getProduct(productSku) == null) {
            // Not been added to local database yet
            val product = PurchasableProduct(productSku, PurchasableProductType.INAPPPURCHASE, null, title, null)
            DatabaseController(databaseService).addProduct(product)
        }

    }

    private fun parseSection(j: JSONObject) {
        val id = j.getStringOrNull("id") ?: return

        // Children are handled by saveObject
        val section = Section(id)
        DatabaseController(databaseService).addSection(section)
    }

    private fun parseArticle(j: JSONObject) {
        val id = j.getStringOrNull("id") ?: return

        val formatStr = j.getStringOrNull("format") ?: return
        // An article with an unknown format, no content or no url is not stored, but the
        // ContentObject saved by saveObject remains.
        val format = ArticleContentType.fromString(formatStr.toUpperCase(Locale.getDefault())) ?: return

        val content = j.getJSONObject("content") ?: return
        val url = content.getStringOrNull("url") ?: return

        val article = Article(id, format, url)
        // Save to database
        DatabaseController(databaseService).addArticle(article)

        // Children are only logged here; saveObject still recurses into them after this returns.
        if (!j.has("children") || j.isNull("children")) return

        Log.w(TAG, "Article has children..?")
    }

    /**
     * image may be a URL string or an object; for an object the phone URL is preferred over
     * tablet, and any other form gives null.
     */
    private fun JSONObject.getThumbnailFromJson(): String? {
        if (!has("image")) {
            return null
        }
        val image = get("image")
        if (image is String) {
            return image
        } else if (image is JSONObject) {
            var url = image.getStringOrNull("phone")
            if (url == null) url = image.getStringOrNull("tablet")
            if (url != null) {
                return url
            }
        }
        return null
    }

}
