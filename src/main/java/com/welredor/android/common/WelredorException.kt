package com.welredor.android.common

import com.squareup.moshi.JsonAdapter
import com.welredor.android.common.model.RequestError
import retrofit2.HttpException

/**
 * An error answer from the SDK's servers, with the message of the error body when it has one.
 */
internal class WelredorException(val code: Int, message: String?, cause: Throwable?) : Exception(message, cause)

/**
 * Turns an HTTP error into a [WelredorException] carrying the server's error body; other
 * throwables (network errors among them) are kept as they are.
 */
internal fun Throwable.mapToWelredorException(errorAdapter: JsonAdapter<RequestError>): Throwable {
    /**
     * Errors that are not HTTP errors pass through unchanged.
     */
    if (this !is HttpException) return this
    /**
     * An error body that is empty, unreadable or not JSON falls back to the HTTP status message.
     */
    val error = try {
        // peek: the body stays readable for the next reader
        response()?.errorBody()?.source()?.peek()?.readUtf8()?.let { errorAdapter.fromJson(it) }
    } catch (_: Exception) {
        null
    }
    /**
     * The HTTP exception is kept as the cause.
     */
    return WelredorException(code(), error?.message ?: message(), this)
}
