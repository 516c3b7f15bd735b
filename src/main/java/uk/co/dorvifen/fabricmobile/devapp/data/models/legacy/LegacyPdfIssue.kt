package uk.co.dorvifen.fabricmobile.devapp.data.models.legacy

/**
 * An issue imported from the older reader's folder: its manifest's text and its folder.
 */
data class LegacyPdfIssue(
    val id: String,
    val legacyIssueId: Int,
    val manifest: String,
    val rootPath: String
)
