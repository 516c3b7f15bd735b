/*
 * Keeps the page title, URL and referrer in the repository as strings, so they outlast the
 * process, and derives the domain from the stored URL on every read. The user agent comes straight
 * from its provider on each call, and nothing about it is stored here.
 */
package com.welredor.android.context

import android.net.Uri
import com.welredor.android.common.Repository
import com.welredor.android.common.UserAgentProvider

internal class ClientContextProviderImpl(
    private val repository: Repository,
    private val userAgentProvider: UserAgentProvider,
    private val uriParser: (String) -> Uri?
) : ClientContextProvider {

    override fun setTitle(title: String?) = repository.store(KEY_TITLE, title)

    override fun setUrl(url: Uri?) = repository.store(KEY_URL, url?.toString())

    override fun setReferrer(referrer: Uri?) = repository.store(KEY_REFERRER, referrer?.toString())

    override fun title(): String? = repository.get(KEY_TITLE)

    /**
     * Returns null when no URL is stored, when uriParser returns null, or when the parsed URI has
     * no host.
     */
    override fun domain(): String? = url()?.let(uriParser)?.host

    override fun url(): String? = repository.get(KEY_URL)

    override fun referrer(): String? = repository.get(KEY_REFERRER)

    override fun userAgent(): String = userAgentProvider.getUserAgent()

    companion object {
        private const val KEY_TITLE = "contextTitle"
        private const val KEY_URL = "contextUrl"
        private const val KEY_REFERRER = "contextReferrer"
    }
}
