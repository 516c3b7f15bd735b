package com.welredor.android

import android.net.Uri

internal object ClientContextUriParser : (String) -> Uri? {
    override fun invoke(it: String): Uri? {
        // Any exception from parsing yields null instead of propagating, so a malformed string
        // gives no Uri.
        return try {
            Uri.parse(it)
        } catch (_: java.lang.Exception) {
            null
        }
    }
}
