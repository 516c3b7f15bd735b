/*
 * Obtains a Flex ID for the user and keeps it in a string preference, so the network is asked only
 * until a value has been stored. On a cache miss it counts stored purchases by ifsId and posts
 * those ids, ordered from most to least purchased, with a seller id and the publication id from
 * resources. It then reads flexId from the JSON reply. A failed or incomplete reply returns null
 * and leaves the cache empty, so the next call tries again.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.billing

import android.content.Context
import android.util.Base64
import android.util.Log
import com.android.volley.Request
import org.json.JSONArray
import org.json.JSONObject
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.managers.getStringOrNull
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.web.VolleyWebService

class FlexHelper {

    companion object {
        val TAG = "Fabric." + FlexHelper::class.java.simpleName

        const val FLEX_MAGAZINE_PARAMETER_KEY = "publicationId"
        const val FLEX_MAGAZINE_SELLER_KEY = "seller"
        const val VALUE_SELLER_ID = 2

        const val FLEX_ID_PARAMETER_KEY = "ifsIds"
        const val FLEX_ID_RETURN_KEY = "flexId"

        const val FIELD_FLEX_ID = "flexIdField"
    }

    /**
     * Checks only the cached preference, never the network; context is not used.
     */
    fun hasFlexId(context: Context): Boolean {
        val db = DatabaseController(RealmDatabaseService())
        val flexId = db.getStringPreference(FIELD_FLEX_ID)

        return (flexId != null)
    }

    fun getFlexId(context: Context): String? {
        Log.i(TAG, "Getting Flex ID using purchases...")

        // 1. Get cached value
        // 2. Calculate value
        // 3. Store value and return

        val db = DatabaseController(RealmDatabaseService())
        val flexIdPreference = db.getStringPreference(FIELD_FLEX_ID)

        if (flexIdPreference != null) {
            return flexIdPreference
        }

        // A null result is not stored, so a later call repeats the request.
        val flexId = generateFlexId(context)

        if (flexId != null) {
            DatabaseController(RealmDatabaseService()).setStringPreference(FIELD_FLEX_ID, flexId)
        }

        return flexId
    }

    private fun generateFlexId(context: Context): String? {
        val dictionary = generateIfsUserIdMap()

        val jsonArray = JSONArray()

        for ((k, _) in dictionary) {
            jsonArray.put(k)
        }

        val postBody = JSONObject()
        postBody.put(FLEX_ID_PARAMETER_KEY, jsonArray)
        postBody.put(FLEX_MAGAZINE_SELLER_KEY, VALUE_SELLER_ID)

        val magId = context.getString(R.string.legacy_magazine_id)
        // toInt throws NumberFormatException if legacy_magazine_id is not a whole number.
        postBody.put(FLEX_MAGAZINE_PARAMETER_KEY, magId.toInt())

        val headers = hashMapOf<String, String>()
        // The x-api-key value is decoded from a Base64 constant on every call.
        headers.put("x-api-key", String(Base64.decode("blgQHFSue4DzUZLYN2m1YZMTzbeoTbWMSrtTHChniuBvVqgNYDzswc==", Base64.DEFAULT)))
        headers.put("Content-Type", "application/json")
        headers.put("Accept", "application/json")

        val webService = VolleyWebService()
        val flexIdPostUrl = context.getString(R.string.flex_identity_url)
        val json = webService.networkRequest(Request.Method.POST, flexIdPostUrl, postBody, headers)

        // A reply lacking flexId is logged whole and handled the same way as no reply.
        if (json == null || json.has(FLEX_ID_RETURN_KEY) == false) {
            Log.e(TAG, "Flex Response: $json")
            return null
        }

        return json.getStringOrNull(FLEX_ID_RETURN_KEY)
    }

    /**
     * Counts purchases per ifsId and skips purchases without one. For ifsIds A, B, A and none, the
     * counts are A=2 and B=1. toMap keeps the sorted order and the sort is stable, so equal counts
     * stay in first-seen order, and generateFlexId then sends ["A","B"].
     */
    private fun generateIfsUserIdMap(): Map<String, Int> {
        val dbc = DatabaseController(RealmDatabaseService())
        val products = dbc.getPurchases()

        val dictionary = mutableMapOf<String, Int>()

        for (product in products) {
            product.ifsId?.let {
                dictionary[it] = (dictionary[it] ?: 0) + 1
            }
        }

        return dictionary.toList().sortedByDescending { (_, v) -> v }.toMap()
    }
}
