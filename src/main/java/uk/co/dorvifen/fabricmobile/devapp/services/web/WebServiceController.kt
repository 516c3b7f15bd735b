/*
 * Implements WebServiceInterface by forwarding every call, with its arguments unchanged, to the
 * service passed to the constructor, such as VolleyWebService. Results, nulls, callbacks and
 * blocking all come from that service. Callers therefore depend only on the interface, and the
 * implementation is chosen where the controller is built.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.web

import org.json.JSONArray
import org.json.JSONObject

class WebServiceController(serviceInjection: WebServiceInterface) : WebServiceInterface {

    companion object {
        val TAG = "Fabric." + WebServiceController.javaClass.simpleName
    }

    /**
     * Fixed at construction; every call goes to this one instance.
     */
    private val service = serviceInjection;

    override fun post(path: String, params: JSONObject, completionHandler: (JSONObject?) -> Unit) {
        service.post(path, params, completionHandler);
    }

    override fun postSyncString(path: String, params: JSONObject?) : String? {
        return service.postSyncString(path, params);
    }

    override fun postStringWithParamsSync(path: String, params: Map<String, String>) : String? {
        return service.postStringWithParamsSync(path, params);
    }

    override fun postSyncJson(path: String, params: JSONObject?) : JSONObject? {
        return service.postSyncJson(path, params);
    }

    override fun getString(path: String, completionHandler: (String?) -> Unit) {
        service.getString(path, completionHandler);
    }
    override fun getJsonObject(path: String, completionHandler: (JSONObject?) -> Unit) {
        service.getJsonObject(path, completionHandler);
    }
    override fun getJsonArray(path: String, completionHandler: (JSONArray?) -> Unit) {
        service.getJsonArray(path, completionHandler);
    }
    /**
     * Each Sync method blocks its caller for as long as the injected service does.
     */
    override fun getStringSync(path: String) : String? {
        return service.getStringSync(path);
    }

    override fun getJsonObjectSync(path: String) : JSONObject? {
        return service.getJsonObjectSync(path)
    }

    override fun getJsonArraySync(path: String) : JSONArray? {
        return service.getJsonArraySync(path)
    }
}
