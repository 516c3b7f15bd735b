/*
 * Writes messages to the Android log under one tag, filtering by a minimum priority held in this
 * singleton. Each severity method goes through prepareLog, which drops low-priority entries and
 * appends any stack trace, then log emits the text, splitting it when it reaches the length limit.
 */
package com.welredor.android.common

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter

object LoggerImpl : Logger {

    private const val TAG = "Welredor"
    private const val MAX_LOG_LENGTH = 4000

    /**
     * Defaults to ERROR, so until setLogLevel lowers it only e() output passes.
     */
    private var logLevel = Log.ERROR

    override fun setLogLevel(level: Int) {
        logLevel = level
    }

    override fun i(message: String, throwable: Throwable?) {
        prepareLog(Log.INFO, message, throwable)
    }

    override fun v(message: String, throwable: Throwable?) {
        prepareLog(Log.VERBOSE, message, throwable)
    }

    override fun d(message: String, throwable: Throwable?) {
        prepareLog(Log.DEBUG, message, throwable)
    }

    override fun e(message: String, throwable: Throwable?) {
        prepareLog(Log.ERROR, message, throwable)
    }

    override fun w(message: String, throwable: Throwable?) {
        prepareLog(Log.WARN, message, throwable)
    }

    private fun prepareLog(priority: Int, message: String, throwable: Throwable?) {
        // Priorities rise from VERBOSE to ERROR; at level WARN, w and e log while v, d and i stop
        // here.
        if (priority < logLevel) return

        val detail = if (throwable != null) "$message\n${getStackTraceString(throwable)}" else message
        log(priority, detail)
    }

    private fun getStackTraceString(th: Throwable): String {
        val sw = StringWriter(256)
        val pw = PrintWriter(sw, false)
        th.printStackTrace(pw)
        pw.flush()
        return sw.toString()
    }

    private fun log(priority: Int, detail: String) {
        // A 9000-character single line takes the split path and comes out as chunks of 4000, 4000
        // and 1000; text of exactly 4000 characters also splits.
        if (detail.length < MAX_LOG_LENGTH) {
            if (priority == Log.ASSERT) {
                Log.wtf(TAG, detail)
            } else {
                Log.println(priority, TAG, detail)
            }
            return
        }

        // Long messages are split by line, then into chunks that fit the logcat limit
        detail.lineSequence()
            .flatMap { it.chunkedSequence(MAX_LOG_LENGTH) }
            .forEach {
                if (priority == Log.ASSERT) {
                    Log.wtf(TAG, it)
                } else {
                    Log.println(priority, TAG, it)
                }
            }
    }
}
