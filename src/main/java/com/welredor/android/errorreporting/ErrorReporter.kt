/*
 * Reports a message with an optional cause; the throwable may be null.
 */
package com.welredor.android.errorreporting

internal interface ErrorReporter {
    fun report(message: String, throwable: Throwable?)
}
