package uk.co.dorvifen.fabricmobile.devapp.services.web

import org.json.JSONArray
import org.json.JSONObject

/**
 * Web service interface. Asynchronous calls report through their handler, which gets null on
 * failure; synchronous calls block and return null on failure.
 */
interface WebServiceInterface {

    fun post(path: String, params: JSONObject, completionHandler: (JSONObject?) -> Unit)

    /**
     * Blocks until the reply arrives; call the Sync forms off the main thread, where Android
     * forbids network I/O.
     */
    fun postSyncString(path: String, params: JSONObject?): String?

    fun postStringWithParamsSync(path: String, params: Map<String, String>): String?

    fun postSyncJson(path: String, params: JSONObject?): JSONObject?

    fun getString(path: String, completionHandler: (String?) -> Unit)

    fun getJsonObject(path: String, completionHandler: (JSONObject?) -> Unit)

    fun getJsonArray(path: String, completionHandler: (JSONArray?) -> Unit)

    /**
     * Same as the asynchronous form, but blocking; null stands for any failure.
     */
    fun getStringSync(path: String): String?

    fun getJsonObjectSync(path: String): JSONObject?

    fun getJsonArraySync(path: String): JSONArray?
}
