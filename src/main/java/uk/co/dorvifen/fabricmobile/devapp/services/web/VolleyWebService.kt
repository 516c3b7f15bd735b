/*
 * Sends HTTP requests through Volley for the rest of the app, behind WebServiceInterface. The
 * callback methods build a request whose success listener hands the parsed body to
 * completionHandler and whose error listener logs the VolleyError and hands it null. The Sync
 * methods pass one RequestFuture as both listeners, enqueue the request, then block the calling
 * thread on the future for a fixed number of seconds. Interruption, a Volley error or the wait
 * running out is logged and becomes a null result. Every request goes to the FabricMobileBackend
 * singleton's queue under TAG, with a 30-second per-attempt retry policy.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.web

import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.StringRequest
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class VolleyWebService : WebServiceInterface {

    companion object {
        /**
         * Used both as the log tag and as the request tag given to addToRequestQueue, so every
         * request from this class shares it.
         */
        val TAG = "Fabric." + VolleyWebService::class.java.simpleName


        /**
         * GET and POST hold the same values as Volley's Request.Method.GET and
         * Request.Method.POST, so they can be passed wherever Volley expects a method.
         */
        const val GET = 0
        const val POST = 1
        /**
         * Seconds that networkRequest waits on its future when no timeout is given; it does not
         * change the Volley retry policy.
         */
        const val DEFAULT_TIMEOUT = 30
    }

    /*
        Normal Asynchronous Requests
    */
    override fun post(path: String, params: JSONObject, completionHandler: (JSONObject?) -> Unit) {
        // The JSON params become the request body, and completionHandler runs once per request:
        // with the parsed JSONObject on success, or with null on any failure.
        val req = object : JsonObjectRequest(POST, path, params, Response.Listener<JSONObject> { response -> completionHandler(response) }, Response.ErrorListener { error ->
            Log.e(TAG, "POST request failed.")
            Log.e(TAG, "- Cause: ${error.cause}")
            Log.e(TAG, "- Message: ${error.message}")
            Log.e(TAG, "- Error: ${error}")

            completionHandler(null)
        }) {}
        // If getInstance() returns null the request is never queued and completionHandler is never
        // called.
        FabricMobileBackend.getInstance()?.addToRequestQueue(req, TAG)
    }

    override fun getString(path: String, completionHandler: (String?) -> Unit) {
        val req = object : StringRequest(GET, path, Response.Listener<String> { response -> completionHandler(response) }, Response.ErrorListener { error ->
            Log.e(TAG, "getString request failed.")
            Log.e(TAG, "- Cause: ${error.cause}")
            Log.e(TAG, "- Message: ${error.message}")
            Log.e(TAG, "- Error: ${error}")

            completionHandler(null)
        }) {}

        // Each attempt may take 30 seconds; with Volley's defaults of one retry and a backoff
        // multiplier of 1, the retry's timeout grows to 60 seconds, so a request can stay in
        // flight for about 90 seconds in all.
        req.retryPolicy = DefaultRetryPolicy(
                30 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        FabricMobileBackend.getInstance()?.addToRequestQueue(req, TAG)
    }

    override fun getJsonObject(path: String, completionHandler: (JSONObject?) -> Unit) {
        // The empty JSONObject is only the request body argument; the response must parse as a
        // JSON object, otherwise the error listener runs and completionHandler gets null.
        val req = object : JsonObjectRequest(GET, path, JSONObject(), Response.Listener<JSONObject> { response ->
            completionHandler(response)
        }, Response.ErrorListener { error ->
            Log.e(TAG, "getJsonObject request failed.")
            Log.e(TAG, "- Cause: ${error.cause}")
            Log.e(TAG, "- Message: ${error.message}")
            Log.e(TAG, "- Error: ${error}")

            completionHandler(null)
        }) {}

        req.retryPolicy = DefaultRetryPolicy(
                30 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        FabricMobileBackend.getInstance()?.addToRequestQueue(req, TAG)
    }

    override fun getJsonArray(path: String, completionHandler: (JSONArray?) -> Unit) {
        // Same pattern as getJsonObject, but the response must parse as a JSON array.
        val req = object : JsonArrayRequest(GET, path, JSONArray(), Response.Listener<JSONArray> { response ->
            completionHandler(response)
        }, Response.ErrorListener { error ->
            Log.e(TAG, "getJsonArray request failed.")
            Log.e(TAG, "- Cause: ${error.cause}")
            Log.e(TAG, "- Message: ${error.message}")
            Log.e(TAG, "- Error: ${error}")

            completionHandler(null)
        }) {}

        req.retryPolicy = DefaultRetryPolicy(
                30 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        FabricMobileBackend.getInstance()?.addToRequestQueue(req, TAG)
    }

    /*
        Synchronous Requests
     */
    override fun postSyncString(path: String, params: JSONObject?): String? {
        // The future is both success and error listener: success completes it with the body, and a
        // VolleyError makes get() throw ExecutionException.
        val futureResponse = RequestFuture.newFuture<String>()
        // The params go out as the JSON body, as JsonObjectRequest sends them; null sends no body.
        val req = object : StringRequest(Request.Method.POST, path, futureResponse, futureResponse) {
            override fun getBody(): ByteArray? = params?.toString()?.toByteArray(Charsets.UTF_8)

            // Sets the Content-Type header to match the JSON body built by getBody.
            override fun getBodyContentType(): String = "application/json; charset=utf-8"
        }
        req.retryPolicy = DefaultRetryPolicy(
                30 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // Add the request to the queue
        FabricMobileBackend.getInstance()?.addToRequestQueue(req, TAG)


        try {
            // Waits 60 seconds, less than the roughly 90 seconds the retry policy allows, so a
            // retried request can still be in flight when null is returned.
            val response = futureResponse.get(60, TimeUnit.SECONDS) // Blocks for at most X seconds.
            return response
        } catch (e: InterruptedException) {
            Log.e(TAG, e.toString())
        } catch (e: ExecutionException) {
            Log.e(TAG, e.toString())
        } catch (e: TimeoutException) {
            Log.e(TAG, e.toString())
        }

        // Reached only after one of the catch blocks has run.
        return null
    }

    override fun postStringWithParamsSync(path: String, params: Map<String, String>): String? {
        val futureResponse = RequestFuture.newFuture<String>()
        // Because getParams is overridden, Volley form-encodes the map as the body with content
        // type application/x-www-form-urlencoded; for example {a=1, b=x y} becomes a=1&b=x+y, and
        // an empty map sends no body.
        val req = StringWithParamsRequest(POST, path, params, futureResponse, futureResponse)

        req.retryPolicy = DefaultRetryPolicy(
                30 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // Add the request to the queue
        FabricMobileBackend.getInstance()?.addToRequestQueue(req, TAG)


        try {
            // Waits only 10 seconds, less than one 30-second attempt, so a slow server yields null
            // here even if Volley later gets a response.
            val response = futureResponse.get(10, TimeUnit.SECONDS) // Blocks for at most X seconds.
            return response
        } catch (e: InterruptedException) {
            Log.e(TAG, e.toString())
        } catch (e: ExecutionException) {
            Log.e(TAG, e.toString())
        } catch (e: TimeoutException) {
            Log.e(TAG, e.toString())
        }

        return null
    }

    override fun postSyncJson(path: String, params: JSONObject?): JSONObject? {
        val futureResponse = RequestFuture.newFuture<JSONObject>()
        // Null params send no body; the response must parse as a JSON object, or get() throws
        // ExecutionException.
        val req = JsonObjectRequest(POST, path, params, futureResponse, futureResponse)
        req.retryPolicy = DefaultRetryPolicy(
                30 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // Add the request to the queue
        FabricMobileBackend.getInstance()?.addToRequestQueue(req, TAG)


        try {
            val response = futureResponse.get(60, TimeUnit.SECONDS) // Blocks for at most X seconds.
            return response
        } catch (e: InterruptedException) {
            Log.e(TAG, e.toString())
        } catch (e: ExecutionException) {
            Log.e(TAG, e.toString())
        } catch (e: TimeoutException) {
            Log.e(TAG, e.toString())
        }

        return null
    }

    override fun getStringSync(path: String): String? {
        val futureResponse = RequestFuture.newFuture<String>()
        // Returns the raw response text, decoded with the charset from the response's Content-Type
        // header.
        val req = StringRequest(GET, path, futureResponse, futureResponse)
        req.retryPolicy = DefaultRetryPolicy(
                30 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // Add the request to the queue
        FabricMobileBackend.getInstance()?.addToRequestQueue(req, TAG)


        try {
            // Same 10-second wait as postStringWithParamsSync.
            val response = futureResponse.get(10, TimeUnit.SECONDS) // Blocks for at most X seconds.
            return response
        } catch (e: InterruptedException) {
            Log.e(TAG, e.toString())
        } catch (e: ExecutionException) {
            Log.e(TAG, e.toString())
        } catch (e: TimeoutException) {
            Log.e(TAG, e.toString())
        }

        return null
    }

    override fun getJsonObjectSync(path: String): JSONObject? {
        // Uses the networkRequest defaults: an empty JSON payload, no extra headers and a wait of
        // DEFAULT_TIMEOUT (30) seconds.
        return networkRequest(GET, path)
    }

    override fun getJsonArraySync(path: String): JSONArray? {
        val futureResponse = RequestFuture.newFuture<JSONArray>()

        // The empty JSONArray is only the request body argument; the result is whatever array the
        // server returns.
        val req = JsonArrayRequest(GET, path, JSONArray(), futureResponse, futureResponse)
        req.retryPolicy = DefaultRetryPolicy(
                30 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        FabricMobileBackend.getInstance()?.addToRequestQueue(req, TAG)


        try {
            // 10-second wait, as in getStringSync.
            val response = futureResponse.get(10, TimeUnit.SECONDS) // Blocks for at most X seconds.
            return response
        } catch (e: InterruptedException) {
            Log.e(TAG, e.toString())
        } catch (e: ExecutionException) {
            Log.e(TAG, e.toString())
        } catch (e: TimeoutException) {
            Log.e(TAG, e.toString())
        }

        return null
    }

    /**
     * The general JSON request that getJsonObjectSync builds on: it takes any method, payload and
     * headers and blocks for up to timeout seconds. The timeout bounds only this wait, not
     * Volley's attempts, so timeout = 5 returns null after 5 seconds while the request may keep
     * running for about 90.
     */
    fun networkRequest(requestMethod: Int, path: String, jsonPayload: JSONObject = JSONObject(), headers: HashMap<String, String> = HashMap<String, String>(), timeout: Int = DEFAULT_TIMEOUT): JSONObject? {
        // Perform the request synchronously
        val future = RequestFuture.newFuture<JSONObject>();

        // Sends the given headers along with the request
        val req = object : JsonObjectRequest(requestMethod, path, jsonPayload, future, future) {
            // Returns the caller's map itself rather than a copy, so its entries replace Volley's
            // default headers.
            override fun getHeaders(): MutableMap<String, String> {
                return headers
            }
        }
        req.retryPolicy = DefaultRetryPolicy(
                30 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        FabricMobileBackend.getInstance()?.addToRequestQueue(req, TAG)

        try {
            val f = future.get(timeout.toLong(), TimeUnit.SECONDS) // Blocks for at most `timeout` seconds.
            return f
        } catch (e: InterruptedException) {
            Log.e(TAG, e.toString())
        } catch (e: ExecutionException) {
            Log.e(TAG, e.toString())
        } catch (e: TimeoutException) {
            Log.e(TAG, e.toString())
        }

        return null
    }


    /**
     * A StringRequest whose only change is to return the given map from getParams, which Volley
     * form-encodes into the POST body. The future and err arguments are the success and error
     * listeners; postStringWithParamsSync passes the same RequestFuture for both.
     */
    class StringWithParamsRequest(method: Int, path: String, private val overrideParams: Map<String, String>, future: RequestFuture<String>, err: RequestFuture<String>) : StringRequest(method, path, future, err) {
        override fun getParams(): Map<String, String> {
            return overrideParams
        }
    }

}
