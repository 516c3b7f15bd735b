package uk.co.dorvifen.fabricmobile.devapp.data.models

import java.net.URL

/**
 * Another app of the publisher, from the More-from-us feed.
 */
data class MoreFromUsApp(
    val appId: String,
    val friendlyName: String,
    val storeLink: String,
    val title: String,
    val description: String,
    val coverImageUrl: URL,
    val installed: Boolean
)
