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
 * Database service interface.
 */
interface DatabaseServiceInterface {

    /**
     * Initialise the database.
     */
    fun initialise(c: Context): Boolean

    /**
     * Dump the database.
     */
    fun dumpDatabase(c: Context): Boolean

    /**
     * Drop the database
     */
    fun dropDatabase(c: Context): Boolean

    /**
     * Check if the database is initialised
     */
    fun checkIfInitialised(c: Context): Boolean

//Interface Feed Interactions

    /**
     * Get the interface feed
     */
    fun getInterfaceFeedDetails(): InterfaceFeed?

    /**
     * Set the interface feed details
     */
    fun setInterfaceFeedDetails(i: InterfaceFeed)

    /**
     * Clear the interface feed from the database
     */

    fun clearInterfaceFeedDetails()

//Storefront Tab Interactions

    //Get all storefront tabs.
    fun getStorefrontTabs(): List<StorefrontTab>

    //Set the storefront tabs.
    fun setStorefrontTabs(t: List<StorefrontTab>)

//Subscription Page Interactions

    //Get the subscription page
    fun getSubscriptionPage(): SubscriptionPage?

    //Set the subscription page
    fun setSubscriptionPage(s: SubscriptionPage)

//Carousel Interactions

    //get the carousel items.
    fun getCarouselItems(): List<CarouselItem>

    //set the carousel items.
    fun setCarouselItems(c: List<CarouselItem>)

//Footer Interactions

    //get the footer items.
    fun getFooterItems(): List<FooterItem>

    //set the footer items.
    fun setFooterItems(f: List<FooterItem>)

//StoreKitInfo Interactions

    //Get all the products
    fun getProducts(): List<PurchasableProduct>

    //Get a single product by sku or alias
    fun getProduct(sku: String? = null, alias: String? = null): PurchasableProduct?

    //Set the products
    fun setProducts(p: List<PurchasableProduct>)

    //Add a product
    fun addProduct(p: PurchasableProduct): Boolean

    //Update a product
    fun updateProduct(p: PurchasableProduct): Boolean

//Purchase Interactions

    // Get purchased products
    fun getPurchases(): List<PurchasedProduct>

    // Get a purchased product by sku and timestamp
    fun getPurchase(sku: String, timestamp: Long): PurchasedProduct?

    // Add a new purchase to DB
    fun addPurchase(p: PurchasedProduct): Boolean

    // Update a purchase in the DB
    fun updatePurchase(p: PurchasedProduct): Boolean

//General Content Object Interactions

    // Adds a content object to the database
    fun addContentObject(o: ContentObject)

    // Adds multiple content objects to the database
    fun addContentObjects(o: List<ContentObject>)

    // Count content objects
    fun countContentObjects(): Long

    // Gets a content object from the DB
    fun getContentObject(id: String): ContentObject?

    // Gets the content objects under a parent
    fun getContentObjects(parentId: String?, nestedObjects: Boolean): List<ContentObject>?

    // Gets the content objects with the given ids
    fun getContentObjects(ids: List<String>): List<ContentObject>

//Issue Interactions

    //Add a new Issue to the DB
    fun addIssue(i: Issue)

    //Fetch an issue either by ID, Legacy ID or SKU
    fun getIssue(id: String? = null, legacyId: String? = null, sku: String? = null): Issue?

    //Fetch a set of Issues. By default hidden issues are excluded and no other filter is applied
    fun getIssues(
        owned: Boolean? = null,
        special: Boolean? = null,
        hidden: Boolean = false,
        isFree: Boolean? = null,
        publishedAfter: Long? = null,
        publishedBefore: Long? = null,
        sortAscending: String? = null,
        sortDescending: String? = null,
        limit: Int? = null,
        downloadStatus: List<Issue.DownloadStatus>? = null,
    ): List<Issue>

    //Update an existing Issue
    fun updateIssue(i: Issue): Boolean

    //Delete an Issue
    fun deleteIssue(i: Issue): Boolean

    //Get the latest issue
    fun getLatestIssue(): Issue?

// Section Interactions

    //Add a section
    fun addSection(i: Section)

    //Get a section
    fun getSection(id: String): Section?

// Article interactions

    //Add an article
    fun addArticle(i: Article)

    //Get an article
    fun getArticle(id: String): Article?

//Legacy Pdf Interactions

    //Add a new Legacy Pdf Issue
    fun addLegacyIssue(i: LegacyPdfIssue)

    //Get a Single legacy pdf Issue by ID
    fun getLegacyIssue(id: String): LegacyPdfIssue?

    //Delete a Legacy Pdf Issue
    fun deleteLegacyIssue(id: String): Boolean

    //Update a Legacy Pdf Issue
    fun updateLegacyIssue(i: LegacyPdfIssue): Boolean

//Download Interactions

    fun addDownloadRecord(i: DownloadRecord)

    /**
     * Download records are keyed by a String id. Download ids used for batching and status queries
     * are Longs.
     */
    fun getDownloadRecord(id: String): DownloadRecord?

    fun getDownloadRecordsForContentObject(id: String, statuses: List<String>?): List<DownloadRecord>?

    fun getDownloadRecordsForDownloadId(id: Long?): List<DownloadRecord>?

    fun updateDownloadRecord(i: DownloadRecord): Boolean

    /**
     * This is a count rather than a list, so callers must not assume it matches the size of any
     * batch query.
     */
    fun getNumberOfActiveDownloads(): Int

    /**
     * Only records whose status is in statusFilterList are included. An empty filter list is
     * passed through as it is.
     */
    fun getDownloadIds(statusFilterList: List<DownloadRecord.DownloadRecordStatus>): List<Long>

    /**
     * Batches are numbered by a Long, which the per-batch queries below take as their key.
     */
    fun getNextBatchOfQueuedDownloads(): List<DownloadRecord>

    /**
     * These are the records of the given batch that are still outstanding. Compare
     * getDownloadsForBatch, which returns the whole batch.
     */
    fun getRemainingDownloadsForBatch(batch: Long): List<DownloadRecord>

    /**
     * This returns every record in the batch, whatever its status.
     */
    fun getDownloadsForBatch(batch: Long): List<DownloadRecord>

    /**
     * This returns only the failed records of the batch. The batch value is the same Long used by
     * the other batch queries.
     */
    fun getFailedDownloadsForBatch(batch: Long): List<DownloadRecord>

//DSB Credential Interactions

    fun getDsbCredentials(): DSBCredential?

    fun setDsbCredentials(credential: DSBCredential)

    /**
     * This clears the stored credential. After it, getDsbCredentials is declared to return a
     * nullable result.
     */
    fun clearDsbCredentials()

//Dynamic Screen Interactions

    fun getDynamicScreens(): List<DynamicScreen>?

    fun setDynamicScreens(screens: List<DynamicScreen>)

    /**
     * This looks up a single screen by its menu title. It returns null when nothing matches.
     */
    fun getDynamicScreenForMenuTitle(title: String): DynamicScreen?

//General Preferences Interactions

    fun getBooleanPreference(key: String): Boolean?

    fun setBooleanPreference(key: String, value: Boolean)

    /**
     * Each preference getter returns null when no value is stored, so callers can tell a missing
     * key from false, 0 or an empty string.
     */
    fun getLongPreference(key: String): Long?

    fun setLongPreference(key: String, value: Long)

    /**
     * Preferences of each type are read and written through a separate getter and setter pair that
     * share the same key string.
     */
    fun getStringPreference(key: String): String?

    fun setStringPreference(key: String, value: String)

}
