package uk.co.dorvifen.fabricmobile.devapp.data.models

import org.json.JSONObject

/**
 * A screen that the interface feed defines, with its screen and menu titles and its whole JSON.
 */
data class DynamicScreen(
    val id: String,
    val screenTitle: String?,
    val menuTitle: String?,
    val json: JSONObject
)
