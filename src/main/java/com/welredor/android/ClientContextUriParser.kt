/*
 * Turns a URL string into a Uri, returning null if parsing throws any exception.
 */
package com.welredor.android

import android.net.Uri

internal object ClientContextUriParser : (String) -> Uri? {
    override fun invoke(url: String): Uri? {
        return try {
            Uri.parse(url)
        } catch (_: java.lang.Exception) {
            null
        }
    }
}
