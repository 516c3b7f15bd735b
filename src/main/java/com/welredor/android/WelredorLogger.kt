/*
 * Sets the shared LoggerImpl to the WARN level and returns that same instance.
 */
package com.welredor.android

import android.util.Log
import com.welredor.android.common.LoggerImpl

internal object WelredorLogger : () -> LoggerImpl {
    override fun invoke(): LoggerImpl =
        LoggerImpl.apply {
            setLogLevel(Log.WARN)
        }
}
