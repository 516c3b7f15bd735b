/*
 * When invoked, deletes the manifest file and then the whole root folder tree, skipping either one
 * that is null.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import java.io.File

internal class ArchiveIssueDeleter internal constructor(
    private val manifestFile: File?,
    private val rootFolder: File?
) : () -> Unit {
    override fun invoke() {
        manifestFile?.delete()
        rootFolder?.deleteRecursively()
    }
}
