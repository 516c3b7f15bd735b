package uk.co.dorvifen.fabricmobile.devapp.data.models

import uk.co.dorvifen.fabricmobile.devapp.data.enums.AccessLevel
import uk.co.dorvifen.fabricmobile.devapp.data.enums.ContentObjectType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.VisibilityLevel

/**
 * One object of the superfeed (an issue, section or article) with its place in the tree: parentId
 * is null at the top level, and rootId names the top-level object it belongs to.
 */
data class ContentObject(
    val id: String,
    val parentId: String?,
    val rootId: String?,
    val title: String,
    val subtitle: String?,
    val access: AccessLevel,
    val visibility: VisibilityLevel,
    val order: Int,
    val thumbnail: String?,
    val displayType: ContentObjectType
)
