/*
 * Gives the SDK a user agent string; implementations choose its source.
 */
package com.welredor.android.common

interface UserAgentProvider {
    fun getUserAgent(): String
}
