package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alrefen.imcreader.renderer.RendererActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import kotlin.jvm.internal.Ref
import uk.co.dorvifen.fabricmobile.devapp.Broadcasts
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.enums.IssueBundle
import uk.co.dorvifen.fabricmobile.devapp.data.models.BooleanAppPreference
import uk.co.dorvifen.fabricmobile.devapp.SimpleWebViewActivity
import uk.co.dorvifen.fabricmobile.devapp.data.enums.StorefrontTabDisplayType
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.IntentHelper
import uk.co.dorvifen.fabricmobile.devapp.services.billing.DSBUtilities
import uk.co.dorvifen.fabricmobile.devapp.services.billing.PurchaserHelper
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.downloading.IssueDownloadManager
import uk.co.dorvifen.fabricmobile.devapp.storefront.adapters.StorefrontPagerAdapter
import uk.co.dorvifen.fabricmobile.devapp.storefront.seeinside.SeeInsideScreenshotAdapter
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.DownloadedIssuesActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.ManageAccountActivity

/**
 * The storefront: the feed's tabs in a pager. It acts on the local broadcasts that its tabs send
 * and on the action of the intent that opens it (deep links), both through onAction.
 */
class StorefrontActivity : AppCompatActivity() {

    companion object {
        val TAG = "Fabric." + StorefrontActivity::class.java.simpleName

        /** The local broadcasts that the storefront receives; each has a branch in onAction. */
        val RECEIVED_ACTIONS = listOf<String>(
            "finishedRefreshing",
            "coverTap",
            "openIssue",
            "purchaseSingle",
            "updateIssue",
            RendererActivity.BROADCAST_HISTORIC_PAGE_MODIFIED,
            "openArticle",
            "noInternetPopup",
            // The subscribe page's links (StorefrontSubscribeWebViewFragment).
            "purchaseSubscription",
            "subsLogin",
            "subsInfo",
            "purchaseBundle", "subscriptionCheck", "broadcastRefreshPurchases",
        )

        /**
         * onActivityResult matches this code to sync entitlements after a log-in on the account
         * screen.
         */
        const val REQUEST_MANAGE_ACCOUNT = 2
    }

    /**
     * One service for the activity; each use wraps it in a new DatabaseController.
     */
    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()

    /** The issue that the reader shows (its id), whose last page read the reader reports. */
    private var readerIssueId: String? = null

    /** The tabs that the pager shows (its titles); change them with the pager's dataset. */
    var storefrontTabs: List<StorefrontTab> = emptyList()
    lateinit var pagerAdapter: StorefrontPagerAdapter
        private set
    lateinit var viewPager: ViewPager
        private set

    /** The store's billing service, through which every purchase goes. */
    val purchaserHelper by lazy { PurchaserHelper(applicationContext) }
    private val broadcasts = Broadcasts()
    /**
     * The purchase actions all share this one flag. As a Ref, each of them can change it and the
     * others see the change.
     */
    private val hasHandledIntent = Ref.BooleanRef()

    /** The subscription status that the billing service last reported. */
    val isActivelySubscribed: Boolean
        get() = DatabaseController(databaseService).getBooleanPreference(BooleanAppPreference.PREF_LAST_SUBSCRIPTION_STATUS) ?: false

    /**
     * Only the actions in the filter arrive here, and each goes to onAction; a null intent is
     * ignored.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let { onAction(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_storefront)

        // Read before the adapter is built; the adapter and getPageTitle must index the same tabs.
        storefrontTabs = DatabaseController(databaseService).getStorefrontTabs()
        pagerAdapter = object : StorefrontPagerAdapter(supportFragmentManager, storefrontTabs, getString(R.string.more_from_us_json_feed_url)) {
            // Reads the current storefrontTabs property, not the list handed to the adapter, so
            // the two must hold the same tabs in the same order.
            override fun getPageTitle(position: Int): CharSequence = storefrontTabs[position].title
        }
        viewPager = findViewById(R.id.vp_storefront)
        viewPager.adapter = pagerAdapter
        // The tab labels come from the adapter's getPageTitle.
        findViewById<TabLayout>(R.id.tl_storefront_tabs).setupWithViewPager(viewPager)

        val filter = IntentFilter()
        RECEIVED_ACTIONS.forEach { filter.addAction(it) }
        // Unregistered in onDestroy, so the storefront acts on its tabs' broadcasts for its whole
        // life, even while stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter)

        // Purchases and prices are refreshed on every create; DSB entitlements are synced only
        // when credentials are stored.
        purchaserHelper.refreshPurchases()
        purchaserHelper.refreshPrices()
        if (DSBUtilities.hasDsbCredentials()) DSBUtilities.syncDsbEntitlements(applicationContext)

        // Runs last, so the launching intent's action finds the pager, the receiver and billing
        // already set up.
        onAction(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // getIntent now returns this intent rather than the one that first started the activity.
        setIntent(intent)
        onAction(intent)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }

    /**
     * Acts on a received broadcast or on the intent that opened the storefront.
     */
    fun onAction(intent: Intent) {
        when (intent.action) {
            // A plain launch carries nothing to act on.
            null, Intent.ACTION_MAIN -> Unit
            // The deep links' actions (IntentHelper).
            "switchTab" -> switchTab(intent.getStringExtra("tabTitle"))
            "issueDeeplink" -> issueDeeplink(intent.getStringExtra("issueId"), intent.getStringExtra("pageInIssue"))
            "broadcastFilterChangeTab" -> changeLibraryFilter(intent.getStringExtra("filter"))
            "openDynamicScreen" -> openDynamicScreen(intent.getStringExtra("dynamicScreenID"))
            "unlockAllIssues" -> DatabaseController(databaseService).setBooleanPreference(IntentHelper.LMA_THE_MANAGER_UNLOCK_ALL, true)
            "unlockSingle" -> intent.getStringExtra("specialIapAlias")?.let { unlockSingle(it) }
            "thirdPartyOffer" -> intent.getStringExtra("thirdPartyCode")?.let { unlockSpecialSubscription(it) }
            "finishedRefreshing" -> onFeedRefreshed()
            // The library's cover and button taps; a cover tap shows the issue's see-inside screenshots.
            "coverTap" -> {
                Log.i(TAG, "Cover tapped: ${intent.getStringExtra("issueId")}")
                intent.getStringExtra("issueId")?.let { showSeeInside(it) }
            }
            "openIssue" -> intent.getStringExtra("issueId")?.let { openIssueOrOfferUpdate(intent, it) }
            "updateIssue" -> updateIssue(intent)
            // Records the page only for the issue last opened from here; nothing happens before
            // the first openIssue. A missing page extra stores 0.
            RendererActivity.BROADCAST_HISTORIC_PAGE_MODIFIED -> readerIssueId?.let { id ->
                DatabaseController(databaseService).getIssue(id)?.let {
                    it.lastOpenedPage = intent.getIntExtra(RendererActivity.INTENT_KEY_HISTORIC_PAGE, 0)
                    DatabaseController(databaseService).updateIssue(it)
                }
            }
            "purchaseSingle" -> purchaseSingle(intent)
            "purchaseSubscription" -> IntentSubscriptionAction(broadcasts, this, intent, hasHandledIntent).invoke()
            "purchaseBundle" -> IntentBundleAction(broadcasts, this, intent, hasHandledIntent).invoke()
            "specialSubscriptionPopup" -> IntentSpecialSubscriptionAction(broadcasts, this, intent, hasHandledIntent).invoke()
            "cycPopup" -> showBundlesPopup(IssueBundle.values().toList())
            "cysePopup" -> showBundleDialog(IssueBundle.SPECIALS)
            "bibPopup" -> showBundleDialog(IssueBundle.BACK_ISSUES)
            "subscriptionCheck", "broadcastRefreshPurchases" -> purchaserHelper.refreshPurchases()
            "subsLogin" -> startActivityForResult(Intent(this, ManageAccountActivity::class.java), REQUEST_MANAGE_ACCOUNT)
            "openArticle" -> openArticle(intent.getStringExtra("articleId"))
            "noInternetPopup" -> showPopup(getString(R.string.no_internet_connection), intent.getStringExtra("noInternetPopupReason") ?: "", "OK")
            "subsInfo" -> Log.i(TAG, "Subscribe page: ${intent.action}")
            else -> Log.w(TAG, "Unhandled action: ${intent.action}")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A log-in from the account screen claims the account's entitlements.
        if (requestCode == REQUEST_MANAGE_ACCOUNT && data?.getIntExtra(ManageAccountActivity.EXTRA_DATA, 0) == ManageAccountActivity.RESULT_LOGGEDIN) {
            DSBUtilities.syncDsbEntitlements(applicationContext)
        }
    }

    /** Shows the issue's see-inside screenshots in a row; a tap on one opens them full screen. */
    private fun showSeeInside(issueId: String) {
        val controller = DatabaseController(databaseService)
        val urls = controller.getIssue(issueId)?.screenshotUrls
        // An unknown issue, or one with no screenshots, shows nothing.
        if (urls.isNullOrEmpty()) return
        val screenshots = layoutInflater.inflate(R.layout.dialog_see_inside, null) as RecyclerView
        screenshots.adapter = SeeInsideScreenshotAdapter(this, supportFragmentManager, urls)
        // The title is null when the issue has no content object.
        MaterialAlertDialogBuilder(this).setTitle(controller.getContentObject(issueId)?.title)
            .setView(screenshots).show()
    }

    /** Buys the issue that a cover's Buy button names, as an in-app product. */
    private fun purchaseSingle(intent: Intent) {
        Log.i(TAG, "Buy issue: ${intent.getStringExtra("issueId")}")
        // A missing id or an unknown issue buys nothing.
        val issue = intent.getStringExtra("issueId")?.let { DatabaseController(databaseService).getIssue(id = it) } ?: return
        // Copies the broadcast with its extras and its action, then adds the issue's SKU.
        IntentBundleAction(broadcasts, this, Intent(intent).putExtra("sku", issue.productSku), hasHandledIntent).invoke()
    }

    fun showSnackbar(message: String) {
        val snackbar = Snackbar.make(viewPager, message, Snackbar.LENGTH_INDEFINITE)
        // Stays on screen until OK is tapped.
        snackbar.setAction(android.R.string.ok, SnackbarDismissListener(snackbar))
        snackbar.show()
    }

    /** Lets the user pick one of the bundles, then shows its dialog. */
    private fun showBundlesPopup(bundles: List<IssueBundle>) {
        MaterialAlertDialogBuilder(this).setTitle(R.string.issue_bundle_popup_title)
            .setItems(bundles.map { getString(it.title) }.toTypedArray(), BundleDialogClickListener(bundles, this))
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /** Offers the bundle's product from the store's inventory; its Buy button buys it. */
    fun showBundleDialog(bundle: IssueBundle) {
        // Null when the stored products lack the bundle's alias; the user then sees the
        // unavailable popup.
        val product = DatabaseController(databaseService).getProduct(alias = bundle.alias)
        if (product == null) {
            showPopup(getString(bundle.title), getString(R.string.issue_bundle_unavailable), "OK")
            return
        }
        MaterialAlertDialogBuilder(this).setTitle(bundle.title).setMessage(R.string.issue_bundle_message)
            .setPositiveButton(R.string.issue_bundle_buy_button) { _, _ ->
                IntentBundleAction(broadcasts, this, Intent("purchaseBundle").putExtra("sku", product.productSku), hasHandledIntent).invoke()
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /** Offers the subscription product that the alias names; its button buys it. */
    fun unlockSpecialSubscription(alias: String) {
        // An unknown alias only logs; the user sees nothing.
        val product = DatabaseController(databaseService).getProduct(alias = alias) ?: run {
            Log.w(TAG, "No product for special subscription $alias")
            return
        }
        // Falls back to the string resources when the product has no name or promotional text.
        MaterialAlertDialogBuilder(this).setTitle(product.productFriendlyName ?: getString(R.string.special_subscription_title))
            .setMessage(product.promotionalText ?: getString(R.string.special_subscription_message))
            .setPositiveButton(R.string.special_subscription_button) { _, _ ->
                IntentSubscriptionPurchaseAction(broadcasts, this, Intent().putExtra("sku", product.productSku), hasHandledIntent).invoke()
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /** Opens an issue; one whose package has changed is first offered its update, or opened as it is. */
    private fun openIssueOrOfferUpdate(intent: Intent, issueId: String) {
        // An unknown issue also takes this path; openIssue then returns without a folder.
        if (DatabaseController(databaseService).getIssue(issueId)?.downloadStatus != Issue.DownloadStatus.UPDATE_NEEDED) {
            openIssue(issueId, null)
            return
        }
        val builder = MaterialAlertDialogBuilder(this)
        // The listeners get the builder and the original intent to act on either choice.
        builder.setTitle(R.string.update_issue_dialog_title).setMessage(R.string.update_issue_dialog_message)
            .setPositiveButton(R.string.library_tab_action_button_update, UpdateIssueListener(builder, this, intent, issueId))
            .setNegativeButton(R.string.library_tab_action_button_open, OpenIssueListener(builder, this, intent, issueId))
            .show()
    }

    /** Downloads the new package of the intent's issue over the one it holds. */
    fun updateIssue(intent: Intent) {
        // A missing issue id does nothing.
        intent.getStringExtra("issueId")?.let { IssueDownloadManager.getInstance(this).updateIssue(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.storefront_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.it_storefront_downloaded_issues -> {
            startActivity(Intent(this, DownloadedIssuesActivity::class.java))
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /** The feed has changed: the tabs reload their content from the store. */
    private fun onFeedRefreshed() {
        // The storefront does not list onFeedRefresh, so this broadcast never loops back to it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("onFeedRefresh"))
        // The feed's products replace the stored ones, without their prices.
        purchaserHelper.refreshPrices()
    }

    /**
     * Opens a downloaded issue (its folder, legacyRootDirectory) in the reader at a page (a
     * portrait index), by default where it was last read; an issue without a folder stays shut.
     */
    fun openIssue(issueId: String, page: Int?) {
        Log.i(TAG, "Open issue: $issueId")
        val controller = DatabaseController(databaseService)
        val issue = controller.getIssue(issueId)
        // With no issue or no folder it returns before readerIssueId changes, so page reports keep
        // going to the previous issue.
        val folder = issue?.legacyRootDirectory ?: return
        val readerIssue = com.alrefen.imcreader.data.Issue()
        // The numeric legacy id is used when it parses; otherwise the id's hash is used, e.g.
        // "1234" gives 1234 and "abc" gives 96354. A hash can collide or be negative.
        readerIssue.issueId = issue.legacyIssueId?.toLongOrNull() ?: issue.id.hashCode().toLong()
        readerIssue.onSaleDate = issue.publishDate
        readerIssue.title = controller.getContentObject(issue.id)?.title
        readerIssue.rootDirectory = folder.path
        // Set before the reader starts, so the page it reports updates this issue.
        readerIssueId = issue.id
        startActivity(Intent(this, RendererActivity::class.java)
            .putExtra(RendererActivity.INTENT_KEY_ORM_ISSUE, readerIssue)
            .putExtra(RendererActivity.INTENT_KEY_PAGE, page ?: issue.lastOpenedPage ?: 0))
    }

    /** Opens a stored article's page in the in-app web view. */
    private fun openArticle(articleId: String?) {
        // A null id or an unknown article only logs.
        val article = articleId?.let { DatabaseController(databaseService).getArticle(it) }
        if (article == null) {
            Log.w(TAG, "No stored article $articleId")
            return
        }
        startActivity(Intent(this, SimpleWebViewActivity::class.java).putExtra(SimpleWebViewActivity.BUNDLE_URL, article.contentUrl))
    }

    fun showPopup(title: String, message: String, button: String) {
        MaterialAlertDialogBuilder(this).setTitle(title).setMessage(message).setPositiveButton(button, null).show()
    }

    /** Shows the tab of that title (the feed's), if there is one. */
    private fun switchTab(title: String?) {
        // The first tab whose title matches ignoring case, e.g. "news" selects "News".
        val position = storefrontTabs.indexOfFirst { it.title.equals(title, ignoreCase = true) }
        if (position >= 0) viewPager.currentItem = position else Log.w(TAG, "No tab $title")
    }

    /** Shows the library tab: the first cover grid. */
    private fun showLibrary() = switchTab(storefrontTabs.firstOrNull { it.displayType == StorefrontTabDisplayType.COVERGRID }?.title)

    /**
     * Opens a linked issue (its id, or its legacy id) at the linked page (counted from 1) when it
     * is downloaded and owned or free; otherwise shows the library, where it can be bought or
     * downloaded.
     */
    private fun issueDeeplink(issueId: String?, page: String?) {
        val controller = DatabaseController(databaseService)
        // Tries the id first, then the same string as a legacy id.
        val issue = issueId?.let { controller.getIssue(id = it) ?: controller.getIssue(legacyId = it) }
        // An issue waiting for an update still has a package to open.
        val downloaded = issue?.downloadStatus == Issue.DownloadStatus.DOWNLOADED || issue?.downloadStatus == Issue.DownloadStatus.UPDATE_NEEDED
        if (issue != null && downloaded && (issue.owned || issue.free)) {
            // Turns the 1-based link page into an index, e.g. "5" gives 4, and "0" or "-3" give 0.
            // A page that isn't a number gives null, so the last page read is used.
            openIssue(issue.id, page?.toIntOrNull()?.let { maxOf(it - 1, 0) })
        } else {
            showLibrary()
        }
    }

    /**
     * Shows the library with the filter tab of that title selected, once the library's header is
     * drawn; the header's tabs then send the library its filter (broadcastIssueFilterTabTapped).
     */
    private fun changeLibraryFilter(filter: String?) {
        showLibrary()
        // Deferred to the UI queue so the library's header has a chance to be attached; if
        // tl_filter isn't found then, the filter is dropped.
        viewPager.post {
            val tabs = findViewById<TabLayout?>(R.id.tl_filter) ?: return@post
            (0 until tabs.tabCount).mapNotNull { tabs.getTabAt(it) }.firstOrNull { it.text == filter }?.select()
        }
    }

    /** Buys the in-app product that the alias names (an unlock-issue link). */
    private fun unlockSingle(alias: String) {
        val product = DatabaseController(databaseService).getProduct(alias = alias)
        if (product == null) {
            Log.w(TAG, "No product for $alias")
            return
        }
        // The intent has no action, only the SKU.
        IntentBundleAction(broadcasts, this, Intent().putExtra("sku", product.productSku), hasHandledIntent).invoke()
    }

    /** Shows a screen that the interface feed defines (its title). */
    private fun openDynamicScreen(id: String?) {
        // A null screen list or an unknown id only logs.
        val screen = DatabaseController(databaseService).getDynamicScreens()?.firstOrNull { it.id == id }
        if (screen == null) {
            Log.w(TAG, "No dynamic screen $id")
            return
        }
        // Falls back to the id when the screen has no title.
        showPopup(screen.screenTitle ?: screen.id, "", "OK")
    }
}
