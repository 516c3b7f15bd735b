/*
 * DatabaseController implements DatabaseServiceInterface by forwarding every call to the injected
 * implementation held in service, passing arguments and results through unchanged. It keeps no
 * state of its own beyond that reference, so nullability, Boolean meanings, ordering and error
 * behaviour all come from the injected service. Because the controller is itself a
 * DatabaseServiceInterface, callers can hold either one, and any implementation can be swapped in
 * through the constructor. The companion object only exposes a log tag.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.database

import android.content.Context
import uk.co.dorvifen.fabricmobile.devapp.data.models.Article
import uk.co.dorvifen.fabricmobile.devapp.data.models.CarouselItem
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.DSBCredential
import uk.co.dorvifen.fabricmobile.devapp.data.models.DownloadRecord
import uk.co.dorvifen.fabricmobile.devapp.data.models.DynamicScreen
import uk.co.dorvifen.fabricmobile.devapp.data.models.FooterItem
import uk.co.dorvifen.fabricmobile.devapp.data.models.InterfaceFeed
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasedProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.Section
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.data.models.SubscriptionPage
import uk.co.dorvifen.fabricmobile.devapp.data.models.legacy.LegacyPdfIssue

/**
 * Database controller, implements the database service interface and nests the applied class.
 */

class DatabaseController(databaseInjection: DatabaseServiceInterface): DatabaseServiceInterface {

    //Class Properties
    private val service = databaseInjection

    //Operational controls - including creation and deletion

    override fun initialise(c: Context): Boolean {
        // Returns whatever the service reports. The controller does not call checkIfInitialised
        // first, so any ordering between initialise and the other calls is left to the caller and
        // the service.
        return service.initialise(c)
    }

    /**
     * Each Context-taking call receives the caller's Context as given. The controller neither
     * stores it nor reuses it between calls.
     */
    override fun dumpDatabase(c: Context): Boolean {
        return service.dumpDatabase(c)
    }

    /**
     * The result is passed straight back to the caller. What a dropped database means for later
     * get or set calls is decided by the service.
     */
    override fun dropDatabase(c: Context): Boolean {
        return service.dropDatabase(c)
    }

    /**
     * Reports the service's own answer and keeps no cached flag, so every call asks the service
     * again.
     */
    override fun checkIfInitialised(c: Context): Boolean {
        return service.checkIfInitialised(c)
    }

    //Interface Feed Interactions

    override fun getInterfaceFeedDetails(): InterfaceFeed? {
        // A null result means the service returned no feed. The controller adds no fallback value.
        return service.getInterfaceFeedDetails()
    }

    override fun setInterfaceFeedDetails(i: InterfaceFeed) {
        service.setInterfaceFeedDetails(i)
    }

    /**
     * Clearing goes straight to the service, so a later getInterfaceFeedDetails returns whatever
     * the service then holds.
     */
    override fun clearInterfaceFeedDetails() {
        service.clearInterfaceFeedDetails()
    }

    //Storefront Tab Interactions

    override fun getStorefrontTabs(): List<StorefrontTab> {
        return service.getStorefrontTabs()
    }

    /**
     * The list is handed over as given. Whether it replaces or merges with stored tabs is the
     * service's rule.
     */
    override fun setStorefrontTabs(t: List<StorefrontTab>) {
        service.setStorefrontTabs(t)
    }

    //Subscription Page Interactions

    override fun getSubscriptionPage(): SubscriptionPage? {
        return service.getSubscriptionPage()
    }

    override fun setSubscriptionPage(s: SubscriptionPage) {
        service.setSubscriptionPage(s)
    }

    //Carousel Interactions

    override fun getCarouselItems(): List<CarouselItem> {
        return service.getCarouselItems()
    }

    override fun setCarouselItems(c: List<CarouselItem>) {
        service.setCarouselItems(c)
    }

    //Footer Interactions

    override fun getFooterItems(): List<FooterItem> {
        return service.getFooterItems()
    }

    override fun setFooterItems(f: List<FooterItem>) {
        service.setFooterItems(f)
    }

    //StoreKitInfo Interactions

    override fun getProducts(): List<PurchasableProduct> {
        return service.getProducts()
    }

    /**
     * Both keys may be null, and the interface defaults each to null when a caller omits it. For
     * example, getProduct(sku = "x") forwards sku = "x" and alias = null, and the service decides
     * which key wins.
     */
    override fun getProduct(sku: String?, alias: String?): PurchasableProduct? {
        return service.getProduct(sku = sku, alias = alias)
    }

    override fun setProducts(p: List<PurchasableProduct>) {
        service.setProducts(p)
    }

    /**
     * The Boolean is the service's success flag, returned unchanged. The same holds for every
     * Boolean-returning method below.
     */
    override fun addProduct(p: PurchasableProduct): Boolean {
        return service.addProduct(p)
    }

    override fun updateProduct(p: PurchasableProduct): Boolean {
        return service.updateProduct(p)
    }

    //Purchase Interactions

    override fun getPurchases(): List<PurchasedProduct> {
        return service.getPurchases()
    }

    /**
     * A purchase is looked up by the pair of sku and timestamp, so the same sku bought at two
     * timestamps gives two distinct lookups.
     */
    override fun getPurchase(sku: String, timestamp: Long): PurchasedProduct? {
        return service.getPurchase(sku = sku, timestamp = timestamp)
    }

    override fun addPurchase(p: PurchasedProduct): Boolean {
        return service.addPurchase(p)
    }

    override fun updatePurchase(p: PurchasedProduct): Boolean {
        return service.updatePurchase(p)
    }

    //Generic Content Object Interactions

    override fun addContentObject(o: ContentObject) {
        service.addContentObject(o)
    }

    override fun addContentObjects(o: List<ContentObject>) {
        service.addContentObjects(o)
    }

    /**
     * Returns the service's Long count without converting it to an Int.
     */
    override fun countContentObjects(): Long {
        return service.countContentObjects()
    }

    override fun getContentObject(id: String): ContentObject? {
        return service.getContentObject(id = id)
    }

    /**
     * Kotlin picks this overload when the call has a nullable String and a Boolean, and the ids
     * overload when the call has a List. A null list from the service reaches the caller as null,
     * not as an empty list.
     */
    override fun getContentObjects(parentId: String?, nestedObjects: Boolean): List<ContentObject>? {
        return service.getContentObjects(parentId, nestedObjects)
    }

    /**
     * This overload's return type is non-null, unlike the parentId overload.
     */
    override fun getContentObjects(ids: List<String>): List<ContentObject> {
        return service.getContentObjects(ids)
    }

    // Issue Interactions

    override fun addIssue(i: Issue) {
        service.addIssue(i)
    }

    /**
     * All three keys are optional and default to null in the interface. The controller forwards
     * all three, and precedence among them belongs to the service.
     */
    override fun getIssue(id: String?, legacyId: String?, sku: String?): Issue? {
        return service.getIssue(id = id, legacyId = legacyId, sku = sku)
    }

    override fun getIssues(
        owned: Boolean?,
        special: Boolean?,
        hidden: Boolean,
        isFree: Boolean?,
        publishedAfter: Long?,
        publishedBefore: Long?,
        sortAscending: String?,
        sortDescending: String?,
        limit: Int?,
        downloadStatus: List<Issue.DownloadStatus>?,
    ): List<Issue> {
        // Named arguments forward each value exactly as received, so the interface defaults apply
        // only at the caller's call site. For example, getIssues(owned = true) arrives here as
        // owned = true, hidden = false and every other filter null.
        return service.getIssues(
            owned = owned,
            special = special,
            hidden = hidden,
            isFree = isFree,
            publishedAfter = publishedAfter,
            publishedBefore = publishedBefore,
            sortAscending = sortAscending,
            sortDescending = sortDescending,
            limit = limit,
            downloadStatus = downloadStatus,
        )
    }

    override fun updateIssue(i: Issue): Boolean {
        return service.updateIssue(i)
    }

    /**
     * Takes the whole Issue, unlike deleteLegacyIssue, which takes only an id.
     */
    override fun deleteIssue(i: Issue): Boolean {
        return service.deleteIssue(i)
    }

    /**
     * Returns null when the service finds no issue. The controller applies no filter or ordering
     * of its own.
     */
    override fun getLatestIssue(): Issue? {
        return service.getLatestIssue()
    }

    // Section Interactions

    override fun addSection(i: Section) {
        service.addSection(i)
    }

    override fun getSection(id: String): Section? {
        return service.getSection(id)
    }

    // Article interactions

    override fun addArticle(i: Article) {
        service.addArticle(i)
    }

    override fun getArticle(id: String): Article? {
        return service.getArticle(id)
    }

    //Legacy Pdf Interactions

    override fun addLegacyIssue(i: LegacyPdfIssue) {
        service.addLegacyIssue(i)
    }

    override fun getLegacyIssue(id: String): LegacyPdfIssue? {
        return service.getLegacyIssue(id)
    }

    override fun deleteLegacyIssue(id: String): Boolean {
        return service.deleteLegacyIssue(id)
    }

    override fun updateLegacyIssue(i: LegacyPdfIssue): Boolean {
        return service.updateLegacyIssue(i)
    }

    //Download Interactions

    override fun addDownloadRecord(i: DownloadRecord) {
        service.addDownloadRecord(i)
    }

    override fun getDownloadRecord(id: String): DownloadRecord? {
        return service.getDownloadRecord(id)
    }

    /**
     * Statuses arrive here as plain Strings, unlike getDownloadIds, which takes
     * DownloadRecordStatus values. A null statuses list is forwarded as null.
     */
    override fun getDownloadRecordsForContentObject(
        id: String,
        statuses: List<String>?
    ): List<DownloadRecord>? {
        return service.getDownloadRecordsForContentObject(id = id, statuses = statuses)
    }

    /**
     * The id is nullable and passed on as is, so the service decides what a null download id
     * matches.
     */
    override fun getDownloadRecordsForDownloadId(id: Long?): List<DownloadRecord>? {
        return service.getDownloadRecordsForDownloadId(id = id)
    }

    override fun updateDownloadRecord(i: DownloadRecord): Boolean {
        return service.updateDownloadRecord(i)
    }

    /**
     * Returns the service's count. Nothing is tracked or cached here between calls.
     */
    override fun getNumberOfActiveDownloads(): Int {
        return service.getNumberOfActiveDownloads()
    }

    /**
     * Filters by the enum status list given and returns the matching download ids as Longs.
     */
    override fun getDownloadIds(statusFilterList: List<DownloadRecord.DownloadRecordStatus>): List<Long> {
        return service.getDownloadIds(statusFilterList = statusFilterList)
    }

    /**
     * The batch is chosen by the service. The batch numbers it uses are what the batch-keyed
     * methods below expect.
     */
    override fun getNextBatchOfQueuedDownloads(): List<DownloadRecord> {
        return service.getNextBatchOfQueuedDownloads()
    }

    /**
     * Takes the same Long batch value as getDownloadsForBatch and getFailedDownloadsForBatch, so
     * one batch number can be used to query all three.
     */
    override fun getRemainingDownloadsForBatch(batch: Long): List<DownloadRecord> {
        return service.getRemainingDownloadsForBatch(batch)
    }

    override fun getDownloadsForBatch(batch: Long): List<DownloadRecord> {
        return service.getDownloadsForBatch(batch = batch)
    }

    // Failed downloads for a batch
    override fun getFailedDownloadsForBatch(batch: Long): List<DownloadRecord> {
        return service.getFailedDownloadsForBatch(batch = batch)
    }

    //DSB Credential Interactions

    override fun getDsbCredentials(): DSBCredential? {
        // Returns null when the service holds no credential. clearDsbCredentials is forwarded the
        // same way and adds no extra step.
        return service.getDsbCredentials()
    }

    override fun setDsbCredentials(credential: DSBCredential) {
        service.setDsbCredentials(credential)
    }

    override fun clearDsbCredentials() {
        service.clearDsbCredentials()
    }

    //Dynamic Screen Interactions

    override fun getDynamicScreens(): List<DynamicScreen>? {
        return service.getDynamicScreens()
    }

    override fun setDynamicScreens(screens: List<DynamicScreen>) {
        service.setDynamicScreens(screens)
    }

    /**
     * The lookup goes by the exact title String given. Matching rules such as case belong to the
     * service.
     */
    override fun getDynamicScreenForMenuTitle(title: String): DynamicScreen? {
        return service.getDynamicScreenForMenuTitle(title)
    }

    //Preference Interactions

    override fun getBooleanPreference(key: String): Boolean? {
        // Each typed getter returns null when the service has no value for the key, so callers
        // must supply their own default.
        return service.getBooleanPreference(key)
    }

    override fun setBooleanPreference(key: String, value: Boolean) {
        service.setBooleanPreference(key, value)
    }

    override fun getLongPreference(key: String): Long? {
        return service.getLongPreference(key)
    }

    override fun setLongPreference(key: String, value: Long) {
        service.setLongPreference(key, value)
    }

    override fun getStringPreference(key: String): String? {
        return service.getStringPreference(key)
    }

    override fun setStringPreference(key: String, value: String) {
        service.setStringPreference(key, value)
    }

    /**
     * Holds only the log tag. The class itself never uses it.
     */
    companion object {

        //Constants
        private val TAG = "Fabric.${Companion::class.java.simpleName}"

        /**
         * Returns the private TAG, built once when the companion is initialised from the "Fabric."
         * prefix and the simple name of the companion class.
         */
        fun getTAG(): String {
            return this@Companion.TAG
        }
    }

}
