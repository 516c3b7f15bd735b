/*
 * Links issue folders found in public external storage to issues in the database.
 * migrateLegacyIssues walks two levels below the IMCReader directory. For each numeric-named
 * folder whose name matches a stored issue's legacy id, and whose content object exists,
 * migrateIssue marks the issue downloaded and records its folder, its JSON manifest and a
 * LegacyPdfIssue. The checkedForLegacyIssues preference is set true at the end, whether or not
 * anything was found.
 */
package uk.co.dorvifen.fabricmobile.devapp.services

import android.os.Environment
import android.util.Log
import java.io.File
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.legacy.LegacyPdfIssue
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

class LegacyIssueMigrationHelper {

    companion object {
        val TAG = "Fabric." + LegacyIssueMigrationHelper::class.java.simpleName
        const val PREFERENCE_HAS_CHECKED_FOR_LEGACY_ISSUES = "checkedForLegacyIssues"
    }

    val databaseService = RealmDatabaseService()

    fun migrateLegacyIssues() {
        val rootDirectory = Environment.getExternalStoragePublicDirectory("IMCReader")
        if (rootDirectory?.isDirectory == true) {
            rootDirectory.listFiles()?.let {
                Log.i(TAG, "Found ${it.size} folders.")
                it.forEach {
                    val waysideIssueDir = it
                    waysideIssueDir.listFiles()?.forEach {
                        val firebaseIssueDir = it
                        // Only directories named as an integer, such as "1234", are considered,
                        // and that name is looked up as the issue's legacy id.
                        if (firebaseIssueDir != null && firebaseIssueDir.isDirectory && firebaseIssueDir.name.toIntOrNull() != null) {
                            DatabaseController(databaseService).getIssue(legacyId = it.name)?.let { legacyIssue ->
                                DatabaseController(databaseService).getContentObject(legacyIssue.id)?.let { contentObject ->
                                    migrateIssue(firebaseIssueDir, contentObject, legacyIssue)
                                }
                            }
                        }
                    }
                }
            }
        }
        DatabaseController(databaseService).setBooleanPreference(PREFERENCE_HAS_CHECKED_FOR_LEGACY_ISSUES, true)
    }

    private fun migrateIssue(folder: File, contentObject: ContentObject, legacyIssue: Issue) {
        Log.i(TAG, "Going to migrate issue '${contentObject.title}'")
        legacyIssue.downloadStatus = Issue.DownloadStatus.DOWNLOADED
        legacyIssue.legacyRootDirectory = folder
        var manifestFile : File? = null
        // Every file ending in .json is checked; when there are several, the last one in listing
        // order becomes the manifest.
        folder.listFiles().forEach {
            val fileExpansion = it.name.substringAfterLast(".")
            if (fileExpansion == "json") {
                manifestFile = it
            }
        }

        // Without a manifest nothing is saved: the download status and folder set above stay only
        // on this in-memory issue.
        if (manifestFile != null) {
            legacyIssue.legacyManifestFile = manifestFile
            val manifestText = manifestFile?.readText(Charsets.UTF_8) ?: ""

            // Update issue with new fields.
            DatabaseController(databaseService).updateIssue(legacyIssue)

            // Add pdf specific fields to storage.
            val legacyPdfIssue : LegacyPdfIssue = LegacyPdfIssue(contentObject.id, Integer.valueOf(legacyIssue.legacyIssueId ?: ""), manifestText, folder.path)
            DatabaseController(databaseService).addLegacyIssue(legacyPdfIssue)
        }


    }
}
