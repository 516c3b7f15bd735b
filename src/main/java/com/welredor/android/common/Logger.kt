/*
 * Declares logging by severity, each method taking a message and an optional throwable, plus a
 * setter for the minimum level.
 */
package com.welredor.android.common

interface Logger {
    fun i(message: String, throwable: Throwable? = null)
    fun setLogLevel(level: Int)
    fun v(message: String, throwable: Throwable? = null)
    fun d(message: String, throwable: Throwable? = null)
    fun e(message: String, throwable: Throwable? = null)
    fun w(message: String, throwable: Throwable? = null)
}
