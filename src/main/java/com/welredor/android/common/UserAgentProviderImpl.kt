package com.welredor.android.common

import android.os.Build

/**
 * The platform's HTTP user agent, or one made from the device's build when the platform has none.
 */
internal class UserAgentProviderImpl : UserAgentProvider {
    override fun getUserAgent(): String =
        System.getProperty("http.agent")
            ?: "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}; ${Build.MANUFACTURER} ${Build.MODEL})"
}
