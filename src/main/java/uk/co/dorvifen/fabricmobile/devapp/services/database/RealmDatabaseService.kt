/*
 * Maps each model to a table row: per-type toValues and Cursor helpers convert between
 * ContentValues and rows, and a few private helpers hold every statement pattern. The companion
 * owns the one SQLiteOpenHelper and reopens it when another application context is given or after
 * dropDatabase closes it. Feed lists are rewritten whole inside a transaction, keyed rows are
 * upserted, and one-row tables use a fixed id so that a set replaces the previous row.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import uk.co.dorvifen.fabricmobile.devapp.data.enums.AccessLevel
import uk.co.dorvifen.fabricmobile.devapp.data.enums.ArticleContentType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.ContentObjectType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.StorefrontTabDisplayType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.VisibilityLevel
import uk.co.dorvifen.fabricmobile.devapp.data.models.Article
import uk.co.dorvifen.fabricmobile.devapp.data.models.CarouselItem
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.DSBCredential
import uk.co.dorvifen.fabricmobile.devapp.data.models.DownloadRecord
import uk.co.dorvifen.fabricmobile.devapp.data.models.DownloadRecord.DownloadRecordStatus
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
import uk.co.dorvifen.fabricmobile.devapp.services.web.FabricMobileBackend

/**
 * The app's store. Realm's native library cannot load on every host, so the data is kept in
 * Android's SQLite. Every instance shares one open database, that of the running application, and
 * each statement takes its values as parameters.
 */
class RealmDatabaseService : DatabaseServiceInterface {

    companion object {
        val TAG = "Fabric." + RealmDatabaseService::class.java.simpleName

        /**
         * The helper, checkIfInitialised and dropDatabase all use this name, so they always look
         * at the same file.
         */
        const val DATABASE_NAME = "fabricmobile.db"
        /**
         * Raising this makes SQLiteOpenHelper run onUpgrade on an existing file, which drops every
         * table and its data.
         */
        private const val DATABASE_VERSION = 1

        /**
         * onCreate runs these in order, and each index follows its table. Booleans are stored as 0
         * or 1 and enums as their names, while lists are kept as JSON array text.
         */
        private val SCHEMA = listOf(
            "CREATE TABLE interface_feed (id INTEGER PRIMARY KEY, lastChecked INTEGER NOT NULL, checksum TEXT NOT NULL)",
            "CREATE TABLE storefront_tabs (position INTEGER PRIMARY KEY, title TEXT NOT NULL, displayType TEXT NOT NULL, url TEXT NOT NULL)",
            "CREATE TABLE subscription_page (id INTEGER PRIMARY KEY, bannerUrl TEXT, issuesPublishedPerYear INTEGER NOT NULL, promotionalText TEXT NOT NULL, purchasableProducts TEXT)",
            "CREATE TABLE carousel_items (position INTEGER PRIMARY KEY, carouselType TEXT NOT NULL, marketingAction TEXT, link TEXT, filePath TEXT NOT NULL, filePathMobile TEXT NOT NULL, timestamp INTEGER NOT NULL, adaptDeepLink TEXT)",
            "CREATE TABLE footer_items (position INTEGER PRIMARY KEY, marketingAction TEXT, link TEXT, filePath TEXT NOT NULL, filePathMobile TEXT NOT NULL, timestamp INTEGER NOT NULL, adaptDeepLink TEXT)",
            "CREATE TABLE products (productSku TEXT PRIMARY KEY, productType TEXT NOT NULL, digitalId TEXT, productFriendlyName TEXT, promotionalText TEXT, priceTag TEXT, priceMicros INTEGER, subsPeriodString TEXT)",
            "CREATE TABLE purchases (sku TEXT NOT NULL, timestamp INTEGER NOT NULL, ifsId TEXT, PRIMARY KEY (sku, timestamp))",
            "CREATE TABLE content_objects (id TEXT PRIMARY KEY, parentId TEXT, rootId TEXT, title TEXT NOT NULL, subtitle TEXT, access TEXT NOT NULL, visibility TEXT NOT NULL, sortOrder INTEGER NOT NULL, thumbnail TEXT, displayType TEXT NOT NULL)",
            "CREATE INDEX content_objects_parent ON content_objects (parentId)",
            "CREATE TABLE issues (id TEXT PRIMARY KEY, publishDate INTEGER NOT NULL, description TEXT, downloadStatus TEXT, special INTEGER NOT NULL, free INTEGER NOT NULL, hidden INTEGER NOT NULL, owned INTEGER NOT NULL, productSku TEXT, screenshotUrls TEXT, legacyManifest TEXT, legacyIssueId TEXT, lastOpenedPage INTEGER, legacyType TEXT NOT NULL, legacyUrl TEXT, legacyRoot TEXT)",
            "CREATE TABLE sections (id TEXT PRIMARY KEY)",
            "CREATE TABLE articles (id TEXT PRIMARY KEY, articleFormat TEXT NOT NULL, contentUrl TEXT NOT NULL)",
            "CREATE TABLE legacy_issues (id TEXT PRIMARY KEY, legacyIssueId INTEGER NOT NULL, manifest TEXT NOT NULL, rootPath TEXT NOT NULL)",
            "CREATE TABLE download_records (id TEXT PRIMARY KEY, contentObjectId TEXT NOT NULL, url TEXT NOT NULL, downloadId INTEGER NOT NULL, batch INTEGER NOT NULL, status TEXT NOT NULL)",
            "CREATE TABLE dsb_credentials (id INTEGER PRIMARY KEY, username TEXT NOT NULL, token TEXT NOT NULL)",
            "CREATE TABLE dynamic_screens (id TEXT PRIMARY KEY, screenTitle TEXT, menuTitle TEXT, json TEXT NOT NULL)",
            "CREATE TABLE preferences (type TEXT NOT NULL, key TEXT NOT NULL, value TEXT NOT NULL, PRIMARY KEY (type, key))"
        )
        /**
         * Third space-separated word of each CREATE TABLE, so "CREATE TABLE issues (" gives
         * issues; index statements are skipped because dropping a table drops its indexes.
         */
        private val TABLES = SCHEMA.filter { it.startsWith("CREATE TABLE") }.map { it.split(" ")[2] }

        /** The issue columns that getIssues may sort by: the fields' names. */
        private val ISSUE_SORT_FIELDS = setOf(
            Issue.FIELD_ID, Issue.FIELD_PUBLISH_DATE, Issue.FIELD_DESCRIPTION, Issue.FIELD_DOWNLOAD_STATUS,
            Issue.FIELD_SPECIAL, Issue.FIELD_FREE, Issue.FIELD_HIDDEN, Issue.FIELD_OWNED, Issue.FIELD_PRODUCT_SKU,
            Issue.FIELD_LEGACY_ID, Issue.FIELD_LAST_OPENED_PAGE, Issue.FIELD_PDF_VERSION, Issue.FIELD_LEGACY_URL
        )

        /**
         * Fixed primary key of the one-row tables (interface_feed, subscription_page,
         * dsb_credentials), so each set replaces the row instead of adding one.
         */
        private const val SINGLE_ROW = 1L
        /**
         * The statuses that getRemainingDownloadsForBatch counts as not yet finished.
         */
        private val REMAINING_STATUSES = listOf(DownloadRecordStatus.QUEUED, DownloadRecordStatus.DOWNLOADING)

        /**
         * Shared by every instance; it is read and changed only inside the synchronized helper and
         * close.
         */
        private var openHelper: OpenHelper? = null

        /** The database of the given context's application; by default that of the running one. */
        @Synchronized
        private fun helper(c: Context? = FabricMobileBackend.instance): OpenHelper {
            // With no context, the helper already open is reused, and before any helper is open
            // this throws.
            val app = c?.applicationContext ?: return openHelper ?: throw IllegalStateException("The database is not initialised")
            // The same application object reuses the helper, so every instance keeps one
            // connection.
            openHelper?.let { if (it.app === app) return it }
            // A different application context closes the old database before a new helper is made.
            openHelper?.close()
            return OpenHelper(app).also { openHelper = it }
        }

        /**
         * Forgets the helper; the next db access reopens it through helper(), which creates a
         * fresh schema if the file was deleted.
         */
        @Synchronized
        private fun close() {
            openHelper?.close()
            openHelper = null
        }
    }

    /**
     * onCreate runs the first time an absent database is opened, and onUpgrade runs when
     * DATABASE_VERSION is higher than the file's version.
     */
    private class OpenHelper(val app: Context) : SQLiteOpenHelper(app, DATABASE_NAME, null, DATABASE_VERSION) {

        override fun onCreate(db: SQLiteDatabase) {
            SCHEMA.forEach { db.execSQL(it) }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // An upgrade discards all stored rows instead of migrating them.
            TABLES.forEach { db.execSQL("DROP TABLE IF EXISTS $it") }
            onCreate(db)
        }
    }

    /**
     * Each access goes through the synchronized helper(), so code that needs one connection across
     * several steps reads this once, as transaction does.
     */
    private val db: SQLiteDatabase
        get() = helper().writableDatabase

    // Statements and rows

    private fun values(vararg pairs: Pair<String, Any?>) = ContentValues().apply {
        // null becomes an explicit NULL and a Boolean becomes 1 or 0 for flag() to read back. Any
        // other type is stored as toString(), which for the enums shown is the name that valueOf
        // reads back.
        for ((key, value) in pairs) {
            when (value) {
                null -> putNull(key)
                is String -> put(key, value)
                is Long -> put(key, value)
                is Int -> put(key, value)
                is Boolean -> put(key, if (value) 1 else 0)
                else -> put(key, value.toString())
            }
        }
    }

    /**
     * Runs a parameterised SELECT and maps each row in cursor order; use closes the cursor even if
     * row throws, and no rows give an empty list.
     */
    private fun <T> query(sql: String, args: List<String> = emptyList(), row: (Cursor) -> T): List<T> =
        db.rawQuery(sql, args.toTypedArray()).use { cursor ->
            val rows = ArrayList<T>()
            while (cursor.moveToNext()) rows.add(row(cursor))
            rows
        }

    /**
     * Commits only if block returns; an exception skips setTransactionSuccessful, so
     * endTransaction rolls back. Statements inside that reach db use the same shared database and
     * so join the transaction.
     */
    private fun <T> transaction(block: (SQLiteDatabase) -> T): T {
        val database = db
        database.beginTransaction()
        try {
            val result = block(database)
            database.setTransactionSuccessful()
            return result
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Clears the table and then inserts the rows in list order. A failing insert, such as a
     * duplicate key, throws and rolls back, so the old rows stay; an empty list leaves the table
     * empty.
     */
    private fun replaceAll(table: String, rows: List<ContentValues>) = transaction { database ->
        database.delete(table, null, null)
        rows.forEach { database.insertOrThrow(table, null, it) }
    }

    /**
     * Upsert: a row with the same primary key is deleted and this whole row is inserted in its
     * place.
     */
    private fun replace(table: String, row: ContentValues) {
        db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * True only for a new key; with CONFLICT_IGNORE an existing row is left as it is and -1 comes
     * back.
     */
    private fun insertNew(table: String, row: ContentValues): Boolean =
        db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_IGNORE) != -1L

    /**
     * True when at least one row matched; args bind the placeholders of where in order.
     */
    private fun update(table: String, row: ContentValues, where: String, vararg args: String): Boolean =
        db.update(table, row, where, args) > 0

    /**
     * Placeholder list for an IN clause: 3 gives "?,?,?".
     */
    private fun placeholders(count: Int) = List(count) { "?" }.joinToString(",")

    /**
     * Lookups by column name throw IllegalArgumentException when the result does not have that
     * column.
     */
    private fun Cursor.string(column: String): String = getString(getColumnIndexOrThrow(column))
    private fun Cursor.stringOrNull(column: String): String? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }
    private fun Cursor.long(column: String): Long = getLong(getColumnIndexOrThrow(column))
    /**
     * Any non-zero integer reads as true, which matches values() writing 1 and 0.
     */
    private fun Cursor.flag(column: String): Boolean = getInt(getColumnIndexOrThrow(column)) != 0
    /**
     * Bound as the text 1 or 0; SQLite converts it to a number when it is compared with an INTEGER
     * column.
     */
    private fun Boolean.arg() = if (this) "1" else "0"

    // Operational controls

    override fun initialise(c: Context): Boolean = try {
        // Opening for writing creates the file and runs onCreate on first use; only
        // SQLiteException becomes false, and other exceptions propagate.
        helper(c).writableDatabase
        true
    } catch (e: SQLiteException) {
        Log.e(TAG, "Could not open the database", e)
        false
    }

    /**
     * Writes every row of every table to the debug log with DatabaseUtils and returns true once
     * all tables are written.
     */
    override fun dumpDatabase(c: Context): Boolean {
        val database = helper(c).readableDatabase
        for (table in TABLES) {
            database.rawQuery("SELECT * FROM $table", null).use { Log.d(TAG, "$table: " + DatabaseUtils.dumpCursorToString(it)) }
        }
        return true
    }

    /**
     * Closes the shared helper first so that no open connection is left on the deleted file; the
     * next access creates an empty database.
     */
    override fun dropDatabase(c: Context): Boolean {
        close()
        return c.deleteDatabase(DATABASE_NAME)
    }

    /**
     * Only checks that the file exists, without opening it or reading its schema.
     */
    override fun checkIfInitialised(c: Context): Boolean = c.getDatabasePath(DATABASE_NAME).exists()

    // Interface feed

    override fun getInterfaceFeedDetails(): InterfaceFeed? =
        query("SELECT * FROM interface_feed") { InterfaceFeed(it.long(InterfaceFeed.FIELD_LAST_CHECKED), it.string(InterfaceFeed.FIELD_CHECKSUM)) }.firstOrNull()

    /**
     * Stored under SINGLE_ROW, so only one checksum and check time are kept at a time.
     */
    override fun setInterfaceFeedDetails(i: InterfaceFeed) =
        replace("interface_feed", values("id" to SINGLE_ROW, InterfaceFeed.FIELD_LAST_CHECKED to i.lastChecked, InterfaceFeed.FIELD_CHECKSUM to i.checksum))

    /**
     * After this, getInterfaceFeedDetails returns null.
     */
    override fun clearInterfaceFeedDetails() {
        db.delete("interface_feed", null, null)
    }

    // Storefront tabs

    override fun getStorefrontTabs(): List<StorefrontTab> =
        query("SELECT * FROM storefront_tabs ORDER BY position") {
            // Rows come back in the position order written by setStorefrontTabs; a displayType
            // that is not an enum name makes valueOf throw.
            StorefrontTab(it.string("title"), StorefrontTabDisplayType.valueOf(it.string("displayType")), it.string("url"))
        }

    /**
     * The position is the list index, so tabs read back in the order they were given.
     */
    override fun setStorefrontTabs(t: List<StorefrontTab>) =
        replaceAll("storefront_tabs", t.mapIndexed { i, tab -> values("position" to i, "title" to tab.title, "displayType" to tab.displayType, "url" to tab.url) })

    // Subscription page

    override fun getSubscriptionPage(): SubscriptionPage? =
        query("SELECT * FROM subscription_page") { c ->
            val skus = c.stringOrNull("purchasableProducts")?.let { JSONArray(it) }
            // A stored NULL gives a null list, which stays different from an empty list stored as
            // [].
            SubscriptionPage(
                c.stringOrNull("bannerUrl"), c.long("issuesPublishedPerYear").toInt(), c.string("promotionalText"),
                skus?.let { array -> List(array.length()) { array.getString(it) } })
        }.firstOrNull()

    /**
     * A list of the SKUs a and b is stored as the text ["a","b"], which getSubscriptionPage parses
     * back.
     */
    override fun setSubscriptionPage(s: SubscriptionPage) =
        replace("subscription_page", values("id" to SINGLE_ROW, "bannerUrl" to s.bannerUrl, "issuesPublishedPerYear" to s.issuesPublishedPerYear,
            "promotionalText" to s.promotionalText, "purchasableProducts" to s.purchasableProducts?.let { JSONArray(it).toString() }))

    // Carousel and footer

    override fun getCarouselItems(): List<CarouselItem> =
        query("SELECT * FROM carousel_items ORDER BY position") {
            // The carousel type is read with valueOf, so the stored text must be a CarouselType
            // name.
            CarouselItem(CarouselItem.CarouselType.valueOf(it.string(CarouselItem.FIELD_CAROUSEL_TYPE)), it.stringOrNull(CarouselItem.FIELD_MARKETING_ACTION),
                it.stringOrNull(CarouselItem.FIELD_LINK), it.string(CarouselItem.FIELD_FILE_PATH), it.string(CarouselItem.FIELD_FILE_PATH_MOBILE),
                it.long(CarouselItem.FIELD_TIMESTAMP), it.stringOrNull(CarouselItem.FIELD_ADAPT_DEEP_LINK))
        }

    /**
     * Rewrites every carousel row, and the position keeps the list's order for getCarouselItems.
     */
    override fun setCarouselItems(c: List<CarouselItem>) =
        replaceAll("carousel_items", c.mapIndexed { i, item ->
            values("position" to i, CarouselItem.FIELD_CAROUSEL_TYPE to item.carouselType, CarouselItem.FIELD_MARKETING_ACTION to item.action,
                CarouselItem.FIELD_LINK to item.link, CarouselItem.FIELD_FILE_PATH to item.filePath, CarouselItem.FIELD_FILE_PATH_MOBILE to item.filePathMobile,
                CarouselItem.FIELD_TIMESTAMP to item.timestamp, CarouselItem.FIELD_ADAPT_DEEP_LINK to item.adaptDeepLink)
        })

    override fun getFooterItems(): List<FooterItem> =
        query("SELECT * FROM footer_items ORDER BY position") {
            FooterItem(it.stringOrNull(FooterItem.FIELD_MARKETING_ACTION), it.stringOrNull(FooterItem.FIELD_LINK), it.string(FooterItem.FIELD_FILE_PATH),
                it.string(FooterItem.FIELD_FILE_PATH_MOBILE), it.long(FooterItem.FIELD_TIMESTAMP), it.stringOrNull(FooterItem.FIELD_ADAPT_DEEP_LINK))
        }

    /**
     * The same whole-table rewrite as the carousel, without a carousel type.
     */
    override fun setFooterItems(f: List<FooterItem>) =
        replaceAll("footer_items", f.mapIndexed { i, item ->
            values("position" to i, FooterItem.FIELD_MARKETING_ACTION to item.action, FooterItem.FIELD_LINK to item.link,
                FooterItem.FIELD_FILE_PATH to item.filePath, FooterItem.FIELD_FILE_PATH_MOBILE to item.filePathMobile,
                FooterItem.FIELD_TIMESTAMP to item.timestamp, FooterItem.FIELD_ADAPT_DEEP_LINK to item.adaptDeepLink)
        })

    // Products

    private fun PurchasableProduct.toValues() = values(
        "productSku" to productSku, "productType" to productType, "digitalId" to digitalId, "productFriendlyName" to productFriendlyName,
        "promotionalText" to promotionalText, "priceTag" to priceTag, "priceMicros" to priceMicros, "subsPeriodString" to subsPeriodString)

    /**
     * The prices are not constructor parameters, so they are set once the product is built.
     */
    private fun Cursor.toProduct() = PurchasableProduct(
        string("productSku"), PurchasableProductType.valueOf(string("productType")), stringOrNull("digitalId"),
        stringOrNull("productFriendlyName"), stringOrNull("promotionalText")
    ).also {
        it.priceTag = stringOrNull("priceTag")
        // Read as text and parsed, so a NULL stays null instead of becoming 0 as getLong would
        // return.
        it.priceMicros = stringOrNull("priceMicros")?.toLong()
        it.subsPeriodString = stringOrNull("subsPeriodString")
    }

    override fun getProducts(): List<PurchasableProduct> = query("SELECT * FROM products ORDER BY productSku") { it.toProduct() }

    /**
     * The SKU wins when both are given, and the alias is matched against digitalId. With neither,
     * the result is null; if several products share a digitalId, the first row returned is used.
     */
    override fun getProduct(sku: String?, alias: String?): PurchasableProduct? = when {
        sku != null -> query("SELECT * FROM products WHERE productSku = ?", listOf(sku)) { it.toProduct() }.firstOrNull()
        alias != null -> query("SELECT * FROM products WHERE digitalId = ?", listOf(alias)) { it.toProduct() }.firstOrNull()
        else -> null
    }

    /**
     * distinctBy keeps the first product for each SKU, because a second one would break the
     * primary key and make replaceAll roll back.
     */
    override fun setProducts(p: List<PurchasableProduct>) = replaceAll("products", p.distinctBy { it.productSku }.map { it.toValues() })

    /**
     * An existing product with this SKU is left unchanged, and false is returned.
     */
    override fun addProduct(p: PurchasableProduct): Boolean = insertNew("products", p.toValues())

    /**
     * Matches by SKU; when no such product is stored, nothing is written and the result is false.
     */
    override fun updateProduct(p: PurchasableProduct): Boolean = update("products", p.toValues(), "productSku = ?", p.productSku)

    // Purchases

    private fun Cursor.toPurchase() = PurchasedProduct(string("sku"), long("timestamp"), stringOrNull("ifsId"))

    private fun PurchasedProduct.toValues() = values("sku" to sku, "timestamp" to timestamp, "ifsId" to ifsId)

    /**
     * Oldest purchase first.
     */
    override fun getPurchases(): List<PurchasedProduct> = query("SELECT * FROM purchases ORDER BY timestamp") { it.toPurchase() }

    /**
     * The pair of SKU and timestamp is the primary key; the time is bound as text and compared as
     * an integer.
     */
    override fun getPurchase(sku: String, timestamp: Long): PurchasedProduct? =
        query("SELECT * FROM purchases WHERE sku = ? AND timestamp = ?", listOf(sku, timestamp.toString())) { it.toPurchase() }.firstOrNull()

    /**
     * A purchase already stored with the same SKU and time is kept and false is returned, so a
     * store report that repeats adds no second row.
     */
    override fun addPurchase(p: PurchasedProduct): Boolean = insertNew("purchases", p.toValues())

    /**
     * Only ifsId can change, because the SKU and timestamp are the key the update matches on.
     */
    override fun updatePurchase(p: PurchasedProduct): Boolean =
        update("purchases", p.toValues(), "sku = ? AND timestamp = ?", p.sku, p.timestamp.toString())

    // Content objects

    private fun Cursor.toContentObject() = ContentObject(
        string("id"), stringOrNull("parentId"), stringOrNull("rootId"), string("title"), stringOrNull("subtitle"),
        AccessLevel.valueOf(string("access")), VisibilityLevel.valueOf(string("visibility")), long("sortOrder").toInt(),
        stringOrNull("thumbnail"), ContentObjectType.valueOf(string("displayType")))

    /**
     * The model's order is stored in the sortOrder column, because ORDER is an SQL keyword.
     */
    private fun ContentObject.toValues() = values(
        "id" to id, "parentId" to parentId, "rootId" to rootId, "title" to title, "subtitle" to subtitle, "access" to access,
        "visibility" to visibility, "sortOrder" to order, "thumbnail" to thumbnail, "displayType" to displayType)

    /**
     * Upsert by id, so adding an object again overwrites it.
     */
    override fun addContentObject(o: ContentObject) = replace("content_objects", o.toValues())

    /**
     * The whole list goes into one transaction, so a failure rolls back every object in it.
     */
    override fun addContentObjects(o: List<ContentObject>) = transaction { o.forEach { addContentObject(it) } }

    /**
     * Counts the rows without loading them.
     */
    override fun countContentObjects(): Long = DatabaseUtils.queryNumEntries(db, "content_objects")

    override fun getContentObject(id: String): ContentObject? =
        query("SELECT * FROM content_objects WHERE id = ?", listOf(id)) { it.toContentObject() }.firstOrNull()

    /**
     * The children of parentId (the top-level objects for null) by their order; with nestedObjects,
     * each is followed by its own descendants, depth first. Null when parentId names no object.
     */
    override fun getContentObjects(parentId: String?, nestedObjects: Boolean): List<ContentObject>? {
        // Checking the parent first makes an unknown id give null instead of an empty list.
        if (parentId != null && getContentObject(parentId) == null) return null
        val children = if (parentId == null) {
            // IS NULL is needed because parentId = NULL matches no row in SQL. Objects with equal
            // sortOrder are ordered by id.
            query("SELECT * FROM content_objects WHERE parentId IS NULL ORDER BY sortOrder, id") { it.toContentObject() }
        } else {
            query("SELECT * FROM content_objects WHERE parentId = ? ORDER BY sortOrder, id", listOf(parentId)) { it.toContentObject() }
        }
        if (!nestedObjects) return children
        // Depth first: with top-level objects A then B, where A holds A1, the result is A, A1, B.
        // Each level runs its own queries, and a cycle in the parent links would recurse without
        // end.
        return children.flatMap { listOf(it) + getContentObjects(it.id, true).orEmpty() }
    }

    /** The objects with the given ids, in the order of the ids. */
    override fun getContentObjects(ids: List<String>): List<ContentObject> {
        if (ids.isEmpty()) return emptyList()
        // One IN query, then reordered by the ids given: c, a, c, x, where x is unknown, gives c,
        // a, c.
        val found = query("SELECT * FROM content_objects WHERE id IN (${placeholders(ids.size)})", ids) { it.toContentObject() }.associateBy { it.id }
        return ids.mapNotNull { found[it] }
    }

    // Issues

    private fun Issue.toValues() = values(
        Issue.FIELD_ID to id, Issue.FIELD_PUBLISH_DATE to publishDate, Issue.FIELD_DESCRIPTION to issueDescription,
        Issue.FIELD_DOWNLOAD_STATUS to downloadStatus, Issue.FIELD_SPECIAL to special, Issue.FIELD_FREE to free,
        Issue.FIELD_HIDDEN to hidden, Issue.FIELD_OWNED to owned, Issue.FIELD_PRODUCT_SKU to productSku,
        Issue.FIELD_SCREENSHOT_URLS to screenshotUrls?.let { JSONArray(it).toString() },
        Issue.FIELD_LEGACY_MANIFEST to legacyManifestFile?.path, Issue.FIELD_LEGACY_ID to legacyIssueId,
        Issue.FIELD_LAST_OPENED_PAGE to lastOpenedPage, Issue.FIELD_PDF_VERSION to legacyType,
        Issue.FIELD_LEGACY_URL to legacyUrl, Issue.FIELD_LEGACY_ROOT to legacyRootDirectory?.path)

    /**
     * Only the id and publish date go to the constructor; the other fields are set from the row,
     * and NULL columns stay null.
     */
    private fun Cursor.toIssue() = Issue(string(Issue.FIELD_ID), long(Issue.FIELD_PUBLISH_DATE)).also { issue ->
        issue.issueDescription = stringOrNull(Issue.FIELD_DESCRIPTION)
        // values() stores the status name, so a name outside the enum makes valueOf throw.
        issue.downloadStatus = stringOrNull(Issue.FIELD_DOWNLOAD_STATUS)?.let { Issue.DownloadStatus.valueOf(it) }
        issue.special = flag(Issue.FIELD_SPECIAL)
        issue.free = flag(Issue.FIELD_FREE)
        issue.hidden = flag(Issue.FIELD_HIDDEN)
        issue.owned = flag(Issue.FIELD_OWNED)
        issue.productSku = stringOrNull(Issue.FIELD_PRODUCT_SKU)
        // The screenshot URLs are kept as JSON array text and parsed back into a list.
        issue.screenshotUrls = stringOrNull(Issue.FIELD_SCREENSHOT_URLS)?.let { JSONArray(it) }?.let { array -> List(array.length()) { array.getString(it) } }
        issue.legacyManifestFile = stringOrNull(Issue.FIELD_LEGACY_MANIFEST)?.let { File(it) }
        issue.legacyIssueId = stringOrNull(Issue.FIELD_LEGACY_ID)
        // Read as text so that a NULL stays null; SQLite gives a stored integer as its digits.
        issue.lastOpenedPage = stringOrNull(Issue.FIELD_LAST_OPENED_PAGE)?.toInt()
        // Read with string(), not stringOrNull, so this value must be present and must be a
        // PdfFormat name.
        issue.legacyType = Issue.PdfFormat.valueOf(string(Issue.FIELD_PDF_VERSION))
        issue.legacyUrl = stringOrNull(Issue.FIELD_LEGACY_URL)
        issue.legacyRootDirectory = stringOrNull(Issue.FIELD_LEGACY_ROOT)?.let { File(it) }
    }

    /**
     * Upsert by id, so an existing issue is fully overwritten.
     */
    override fun addIssue(i: Issue) = replace("issues", i.toValues())

    /** The issue that matches every key given; null when no key is given. */
    override fun getIssue(id: String?, legacyId: String?, sku: String?): Issue? {
        // Only the keys given are used: an id of x and a SKU of s give the id and SKU columns each
        // compared to a placeholder, joined by AND, with x and s bound.
        val keys = listOf(Issue.FIELD_ID to id, Issue.FIELD_LEGACY_ID to legacyId, Issue.FIELD_PRODUCT_SKU to sku).filter { it.second != null }
        if (keys.isEmpty()) return null
        // When several issues match, the first row the query returns is used.
        return query("SELECT * FROM issues WHERE " + keys.joinToString(" AND ") { "${it.first} = ?" }, keys.map { it.second!! }) { it.toIssue() }.firstOrNull()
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
        // The hidden filter is always applied; each other filter is added only when its argument
        // is not null.
        val where = mutableListOf("${Issue.FIELD_HIDDEN} = ?")
        val args = mutableListOf(hidden.arg())
        owned?.let { where.add("${Issue.FIELD_OWNED} = ?"); args.add(it.arg()) }
        special?.let { where.add("${Issue.FIELD_SPECIAL} = ?"); args.add(it.arg()) }
        isFree?.let { where.add("${Issue.FIELD_FREE} = ?"); args.add(it.arg()) }
        // Both publish-date bounds are exclusive.
        publishedAfter?.let { where.add("${Issue.FIELD_PUBLISH_DATE} > ?"); args.add(it.toString()) }
        publishedBefore?.let { where.add("${Issue.FIELD_PUBLISH_DATE} < ?"); args.add(it.toString()) }
        // An empty status list turns the filter into IN (), which matches nothing, and issues with
        // no status never match.
        downloadStatus?.let { statuses ->
            where.add("${Issue.FIELD_DOWNLOAD_STATUS} IN (${placeholders(statuses.size)})")
            args.addAll(statuses.map { it.name })
        }
        // Column names cannot be bound as parameters, so sort fields pass sortField's allow list;
        // when both are given, the ascending key sorts first.
        val order = listOfNotNull(sortAscending?.let { "${sortField(it)} ASC" }, sortDescending?.let { "${sortField(it)} DESC" })
        var sql = "SELECT * FROM issues WHERE " + where.joinToString(" AND ")
        if (order.isNotEmpty()) sql += " ORDER BY " + order.joinToString(", ")
        // For example, owned true, publishedAfter 1000 and limit 10 give the hidden, owned and
        // date conditions followed by LIMIT ?, bound to the hidden flag, 1, 1000 and 10.
        limit?.let { sql += " LIMIT ?"; args.add(it.toString()) }
        return query(sql, args) { it.toIssue() }
    }

    private fun sortField(field: String): String {
        // Throws IllegalArgumentException for any name not in ISSUE_SORT_FIELDS.
        require(field in ISSUE_SORT_FIELDS) { "Issues cannot be sorted by $field" }
        return field
    }

    /**
     * Matches by id; the result is false if no issue has that id.
     */
    override fun updateIssue(i: Issue): Boolean = update("issues", i.toValues(), "${Issue.FIELD_ID} = ?", i.id)

    /**
     * The result is false when no row had the issue's id.
     */
    override fun deleteIssue(i: Issue): Boolean = db.delete("issues", "${Issue.FIELD_ID} = ?", arrayOf(i.id)) > 0

    /**
     * The newest issue by publish date, using getIssues with its other parameters at their
     * defaults.
     */
    override fun getLatestIssue(): Issue? = getIssues(sortDescending = Issue.FIELD_PUBLISH_DATE, limit = 1).firstOrNull()

    // Sections and articles

    override fun addSection(i: Section) = replace("sections", values("id" to i.id))

    /**
     * A section row holds only its id; its title and place are in content_objects.
     */
    override fun getSection(id: String): Section? = query("SELECT id FROM sections WHERE id = ?", listOf(id)) { Section(it.string("id")) }.firstOrNull()

    override fun addArticle(i: Article) =
        replace("articles", values(Article.FIELD_ID to i.id, Article.FIELD_ARTICLE_FORMAT to i.articleContentType, Article.FIELD_CONTENT_URL to i.contentUrl))

    override fun getArticle(id: String): Article? =
        query("SELECT * FROM articles WHERE id = ?", listOf(id)) {
            // The format is read back by its ArticleContentType name.
            Article(it.string(Article.FIELD_ID), ArticleContentType.valueOf(it.string(Article.FIELD_ARTICLE_FORMAT)), it.string(Article.FIELD_CONTENT_URL))
        }.firstOrNull()

    // Legacy PDF issues

    private fun LegacyPdfIssue.toValues() = values("id" to id, "legacyIssueId" to legacyIssueId, "manifest" to manifest, "rootPath" to rootPath)

    /**
     * Upsert by id.
     */
    override fun addLegacyIssue(i: LegacyPdfIssue) = replace("legacy_issues", i.toValues())

    override fun getLegacyIssue(id: String): LegacyPdfIssue? =
        query("SELECT * FROM legacy_issues WHERE id = ?", listOf(id)) {
            LegacyPdfIssue(it.string("id"), it.long("legacyIssueId").toInt(), it.string("manifest"), it.string("rootPath"))
        }.firstOrNull()

    /**
     * The result is false when no row had this id.
     */
    override fun deleteLegacyIssue(id: String): Boolean = db.delete("legacy_issues", "id = ?", arrayOf(id)) > 0

    override fun updateLegacyIssue(i: LegacyPdfIssue): Boolean = update("legacy_issues", i.toValues(), "id = ?", i.id)

    // Downloads

    private fun Cursor.toDownloadRecord() = DownloadRecord(
        string("id"), string("contentObjectId"), string("url"), long("downloadId"), long("batch"), DownloadRecordStatus.valueOf(string("status")))

    private fun DownloadRecord.toValues() = values(
        "id" to id, "contentObjectId" to contentObjectId, "url" to url, "downloadId" to downloadId, "batch" to batch, "status" to status)

    /**
     * Every record read uses this order, by batch and then id; where is built in code and args are
     * bound to it.
     */
    private fun downloadRecords(where: String, args: List<String>): List<DownloadRecord> =
        query("SELECT * FROM download_records WHERE $where ORDER BY batch, id", args) { it.toDownloadRecord() }

    /**
     * One placeholder for each status; the callers bind the status names.
     */
    private fun statusIn(statuses: List<Any>) = "status IN (${placeholders(statuses.size)})"

    override fun addDownloadRecord(i: DownloadRecord) = replace("download_records", i.toValues())

    override fun getDownloadRecord(id: String): DownloadRecord? = downloadRecords("id = ?", listOf(id)).firstOrNull()

    /** The content object's records; a null status list leaves the status unfiltered. */
    override fun getDownloadRecordsForContentObject(id: String, statuses: List<String>?): List<DownloadRecord>? =
        if (statuses == null) downloadRecords("contentObjectId = ?", listOf(id))
        else downloadRecords("contentObjectId = ? AND " + statusIn(statuses), listOf(id) + statuses)

    /**
     * A null id gives null instead of an empty list.
     */
    override fun getDownloadRecordsForDownloadId(id: Long?): List<DownloadRecord>? =
        id?.let { downloadRecords("downloadId = ?", listOf(it.toString())) }

    override fun updateDownloadRecord(i: DownloadRecord): Boolean = update("download_records", i.toValues(), "id = ?", i.id)

    /**
     * Counts only DOWNLOADING records, so QUEUED records do not count as active.
     */
    override fun getNumberOfActiveDownloads(): Int =
        DatabaseUtils.queryNumEntries(db, "download_records", "status = ?", arrayOf(DownloadRecordStatus.DOWNLOADING.name)).toInt()

    /**
     * DISTINCT returns each download id once, even when several records share it.
     */
    override fun getDownloadIds(statusFilterList: List<DownloadRecordStatus>): List<Long> =
        query("SELECT DISTINCT downloadId FROM download_records WHERE " + statusIn(statusFilterList) + " ORDER BY downloadId", statusFilterList.map { it.name }) {
            it.long("downloadId")
        }

    /** The queued records of the lowest batch that has any. */
    override fun getNextBatchOfQueuedDownloads(): List<DownloadRecord> {
        val queued = DownloadRecordStatus.QUEUED.name
        // MIN over no rows still returns one row holding NULL, so first() succeeds and the null
        // gives an empty list. For example, queued records in batches 3 and 5 give batch 3, and
        // then batch 3's queued records.
        val batch = query("SELECT MIN(batch) AS batch FROM download_records WHERE status = ?", listOf(queued)) { it.stringOrNull("batch") }.first()
            ?: return emptyList()
        // The batch is bound as text; the INTEGER column converts it to a number for the
        // comparison.
        return downloadRecords("batch = ? AND status = ?", listOf(batch, queued))
    }

    /**
     * The batch's records that are still queued or downloading; the list is empty once every
     * record is downloaded, failed or cancelled.
     */
    override fun getRemainingDownloadsForBatch(batch: Long): List<DownloadRecord> =
        downloadRecords("batch = ? AND " + statusIn(REMAINING_STATUSES), listOf(batch.toString()) + REMAINING_STATUSES.map { it.name })

    override fun getDownloadsForBatch(batch: Long): List<DownloadRecord> = downloadRecords("batch = ?", listOf(batch.toString()))

    override fun getFailedDownloadsForBatch(batch: Long): List<DownloadRecord> =
        downloadRecords("batch = ? AND status = ?", listOf(batch.toString(), DownloadRecordStatus.FAILED.name))

    // Account credentials

    override fun getDsbCredentials(): DSBCredential? =
        query("SELECT * FROM dsb_credentials") { DSBCredential(it.string("username"), it.string("token")) }.firstOrNull()

    /**
     * Stored as one row under SINGLE_ROW, so a new sign-in replaces the old credential.
     */
    override fun setDsbCredentials(credential: DSBCredential) =
        replace("dsb_credentials", values("id" to SINGLE_ROW, "username" to credential.username, "token" to credential.token))

    /**
     * After this, getDsbCredentials returns null.
     */
    override fun clearDsbCredentials() {
        db.delete("dsb_credentials", null, null)
    }

    // Dynamic screens

    private fun Cursor.toDynamicScreen() = DynamicScreen(string("id"), stringOrNull("screenTitle"), stringOrNull("menuTitle"), JSONObject(string("json")))

    override fun getDynamicScreens(): List<DynamicScreen>? = query("SELECT * FROM dynamic_screens ORDER BY id") { it.toDynamicScreen() }

    /**
     * Rewrites every screen; each screen's JSON is kept as text and parsed back by
     * toDynamicScreen.
     */
    override fun setDynamicScreens(screens: List<DynamicScreen>) =
        replaceAll("dynamic_screens", screens.map { values("id" to it.id, "screenTitle" to it.screenTitle, "menuTitle" to it.menuTitle, "json" to it.json.toString()) })

    /**
     * Exact match on the menu title, so a screen with a null menu title never matches.
     */
    override fun getDynamicScreenForMenuTitle(title: String): DynamicScreen? =
        query("SELECT * FROM dynamic_screens WHERE menuTitle = ?", listOf(title)) { it.toDynamicScreen() }.firstOrNull()

    // Preferences: each type has its own keys.

    private fun getPreference(type: String, key: String): String? =
        query("SELECT value FROM preferences WHERE type = ? AND key = ?", listOf(type, key)) { it.string("value") }.firstOrNull()

    /**
     * The value is stored as toString(), so a Boolean becomes true or false and a Long its digits;
     * the same key under another type is a separate row.
     */
    private fun setPreference(type: String, key: String, value: Any) = replace("preferences", values("type" to type, "key" to key, "value" to value.toString()))

    /**
     * Any stored text other than true, ignoring case, reads as false.
     */
    override fun getBooleanPreference(key: String): Boolean? = getPreference("boolean", key)?.toBoolean()

    override fun setBooleanPreference(key: String, value: Boolean) = setPreference("boolean", key, value)

    /**
     * Throws NumberFormatException when the text is not a number; setLongPreference writes only a
     * Long's digits.
     */
    override fun getLongPreference(key: String): Long? = getPreference("long", key)?.toLong()

    override fun setLongPreference(key: String, value: Long) = setPreference("long", key, value)

    override fun getStringPreference(key: String): String? = getPreference("string", key)

    override fun setStringPreference(key: String, value: String) = setPreference("string", key, value)
}
