package com.welredor.android

import android.net.Uri

internal object ClientContextUriParser : (String) -> Uri? {
    override fun invoke(it: String): Uri? {
        var uri: Uri? = null
        // Any exception from parsing yields null instead of propagating, so a malformed string
        // gives no Uri.
        return try {
            uri = Uri.parse(it)
            uri
        } catch (_: java.lang.Exception) {
            null
        }
    }
}
