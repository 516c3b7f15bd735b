package com.welredor.android.context

import android.net.Uri

/**
 * The page the app shows (title, URL, referrer), kept across starts and read into what is sent.
 */
internal interface ClientContextProvider {
    /**
     * Setters take values as given; getters return what was stored, as text.
     */
    fun setTitle(title: String?)
    fun setUrl(url: Uri?)
    fun setReferrer(referrer: Uri?)
    fun title(): String?
    fun domain(): String?
    fun url(): String?
    fun referrer(): String?
    fun userAgent(): String
}
