package com.welredor.android

import android.util.Log

internal object WelredorLogger : () -> com.welredor.android.common.LoggerImpl {
    override fun invoke(): com.welredor.android.common.LoggerImpl =
        com.welredor.android.common.LoggerImpl.apply {
            // Only warnings and above are logged by default.
            setLogLevel(Log.WARN)
        }
}
